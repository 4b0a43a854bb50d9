package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

/**
 * The shutdown hook to gracefully shutdown the Business Event System by
 * removing its control connections.
 *
 **/

public class BESShutdownHook extends Thread {

    public static final String RCS_ID =
      "$Header: BESShutdownHook.java 26.0 2004/04/27 00:56:01 jsmith noship $";
    public static final boolean RCS_ID_RECORDED =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    public BESShutdownHook() {
        super();
    }

    public void run() {
        // Gives the control connections at most 15 seconds to go away.
        shutdownBES(15);
    }


   /**
    * Shutdown the control connections.  We wait at most the given number
    * of seconds for them to be removed and then continue to shutdown.  This
    * is to make sure we do not wait forever for connections to shutdown.
    */
    public void shutdownBES(int wait){

        ConnectionManager connectionManager =
            BusinessEventSystem.getConnectionManager();
        if (connectionManager==null)
           return;
        //	This removes the control connections.
        connectionManager.removeControlConnections();
        //  Poll once a second until the control connections are removed or the wait expires
        int timeCounter;
        // The check runs after each one-second sleep, so at least one second passes whenever wait
        // is positive. A wait of 0 or less returns at once. An interrupt is ignored and the
        // polling continues.
        for (timeCounter = 0; timeCounter < wait; timeCounter++) {
            try {
                // Pause for 1 second
                Thread.currentThread().sleep(1000);
            } catch (InterruptedException e) {
            }
            if (connectionManager.areControlConnectionsRemoved())
                break;
        }
    }
}
