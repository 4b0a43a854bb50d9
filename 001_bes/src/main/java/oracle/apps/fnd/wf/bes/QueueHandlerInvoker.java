/*
 * Binds one queue agent, loaded by name through AgentEO, to a single queue handler and forwards
 * queue calls to it. init must run first: it stores the connection and log, loads the agent, then
 * builds either the Java class the agent names or the PL/SQL handler, and initialises that handler
 * with the same properties. Each later queue call checks that a handler exists and otherwise
 * throws QueueHandlerException, except destroy, which then does nothing.
 */
package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;

/*
 * QueueHandlerInvoker class
 * Looks up the agent and delegates queue operations to its Java or
 * PL/SQL queue handler.
 */

public final class QueueHandlerInvoker {

    public static final String RCS_ID = "$Header: QueueHandlerInvoker.java 26.14 2004/12/10 00:15:07 wfdev1 ship $";
    public static final boolean RCS_ID_RECORDED =
                                VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");
    private static final String CLASS_PREFIX = QueueHandlerInvoker.class.getName()+".";

    //
    // Public Constants
    //

  public static final String KEY_AGENT_NAME = "agentNameKey";
  /**
   * Only the agent name key is read in this class; these other keys reach the handler only through
   * the Properties object passed on to its init.
   */
  public static final String KEY_READ_TIMEOUT = "readTimeoutKey";
  public static final String KEY_CORRELATION_ID = "correlationIdKey";
  public static final String KEY_DEFER_EVTDATA_READ = "deferEvtDataRead";


  //
  // Members
  //

    private QueueHandlerInterface mQueueHandler = null;
    /**
     * Set by init and passed unchanged to the handler's own init.
     */
    private java.sql.Connection mConnection;
    private Log mLog;
    private String mUniqueLogId;
    /**
     * Agent loaded in init; it decides which kind of handler is built and supplies the Java class
     * name.
     */
    private oracle.apps.fnd.wf.bes.server.AgentEO mAgent = null;


  //
  // Public methods
  //
  public final String toString () {
    final String DELIMITER  = ",";
    StringBuffer strBuff = (
                              new StringBuffer()
                                  .append("QueueHandlerInvoker")
                                  .append("{")
                                  .append("mConnection=" + mConnection)
                                  .append(DELIMITER)
                                  .append("mLog=" + mLog)
                                  .append(DELIMITER)
                                  .append("mAgent=" + mAgent)
                                  .append("}")
                           );

    return (strBuff.toString());
  }


  /**
   * log is written to before anything is checked, and props is read without a check, so both must
   * be non-null. A missing connection or agent name fails with QueueHandlerException before the
   * agent is loaded.
   */
  public final void init(String uniqueLogId,
                          Log log,
                          java.sql.Connection conn,
                          java.util.Properties props) throws QueueHandlerException {

        final String METHOD_NAME = "init(String, Log, Connection, Properties)";
        String errorMsg = null;

        mUniqueLogId = uniqueLogId;
        mLog = log;
        mLog.write(this, METHOD_NAME+" BEGIN ("+uniqueLogId+", "+log+", "+conn+", "+props+")", Log.PROCEDURE);

        mConnection = conn;


        if (mConnection == null) {
          errorMsg = "JDBC Connection must be passed.";
          mLog.write(this, METHOD_NAME+" "+errorMsg, Log.UNEXPECTED);
          throw new QueueHandlerException(errorMsg);
        }


        // Get AGENT_NAME property
        String agentName;
        agentName = props.getProperty(KEY_AGENT_NAME);

        if (agentName == null) {
          errorMsg = "Agent name must be passed.";
          mLog.write(this, METHOD_NAME+" "+errorMsg, Log.UNEXPECTED);
          throw new QueueHandlerException(errorMsg);
        }


        try {
          // Any failure to load the agent, checked or unchecked, becomes a QueueHandlerException
          // whose message holds the original exception's text; the exception object itself is not
          // kept as a cause.
          mAgent = new oracle.apps.fnd.wf.bes.server.AgentEO(mConnection,agentName);
        }
        catch (Exception e) {
          errorMsg = "Problem querying WF_AGENTS -> "+e;
          mLog.write(this, METHOD_NAME+" "+errorMsg, Log.ERROR);
          throw new QueueHandlerException(errorMsg);
        }

        mLog.write(this, mAgent.toString(), Log.EXCEPTION);

        // Check the Agent class type; anything not Java is handled by PL/SQL
        if (mAgent.isJavaQueueHandler()) {
          // isJavaQueueHandler alone decides the branch; any agent it rejects gets the PL/SQL
          // handler, so an unrecognised handler type never fails at this step.
          initJavaQueueHandler(props);
        }
        else {
          initPLSQLQueueHandler(props);
        }

  }

  /*
   * Gets the next event from the queue handler
   */

  public final BusinessEvent dequeue() throws QueueHandlerException {

        final String METHOD_NAME = "dequeue()";

        BusinessEvent businessEvent;

        mLog.write(this, METHOD_NAME+" BEGIN", Log.PROCEDURE);
        // Delegates directly, and whatever the handler returns is passed back as is.
        if (mQueueHandler != null)
            businessEvent = mQueueHandler.dequeue();
        else
           // queue handler is null, init must be called first
           throw new QueueHandlerException("QueueHandler not initiated");

        return (businessEvent);

  }


  public final String enqueue(BusinessEvent businessEvent) throws QueueHandlerException {

        final String METHOD_NAME = "enqueue()";

        String errorMsg = null;

        mLog.write(this, METHOD_NAME+" BEGIN ", Log.PROCEDURE);

        if (mQueueHandler != null) {
            // The event is logged only after the handler accepts it, so a failed enqueue leaves no
            // such log line.
            String result = mQueueHandler.enqueue(businessEvent);
            mLog.write(this, METHOD_NAME+" Enqueued the following BusinessEvent -> "+businessEvent, Log.EXCEPTION);

            return (result);
        } else {
           errorMsg ="QueueHandler not initiated";
           throw new QueueHandlerException(errorMsg);
        }

  }

  public final void destroy() {

        final String METHOD_NAME = "destroy()";

        String errorMsg = null;

        // Calling destroy before init, or after an init that created no handler, does nothing.
        if (mQueueHandler != null)
          mQueueHandler.destroy();

  }


  //
  // Private methods
  //


  /*
   * Create the instance of the Java class implementing the QueueHandlerInterface
   */
  private void initJavaQueueHandler(java.util.Properties props) throws QueueHandlerException {

        String errorMsg = null;

        try {
            // Class.forName need canonical path
            Class qhObject = Class.forName(mAgent.getQueueHandler());
            // Needs a public no-argument constructor. The class name stored on the agent must be
            // fully qualified for Class.forName, for example a.b.MyHandler rather than MyHandler.
            mQueueHandler = (QueueHandlerInterface) qhObject.newInstance();
            // Exceptions from the handler's own init propagate unchanged, and mQueueHandler still
            // refers to the new instance in that case.
            mQueueHandler.init(mConnection, mAgent, mLog, mUniqueLogId, props);
        }
        catch (ClassNotFoundException e) {
           errorMsg = "Class "+mAgent.getQueueHandler()+" Not Found -> "+e;
           throw new QueueHandlerException(errorMsg);
        }
        catch (InstantiationException e) {
           errorMsg = "Class "+mAgent.getQueueHandler()+" Instantiation Failed -> "+e;
           throw new QueueHandlerException(errorMsg);
        }
        catch (IllegalAccessException e) {
           errorMsg = "Class "+mAgent.getQueueHandler()+" No Access Privilege -> "+e;
           throw new QueueHandlerException(errorMsg);
        }


  }

  /**
   * Used for every agent that is not a Java handler; it gets the same init arguments a Java
   * handler would.
   */
  private void initPLSQLQueueHandler(java.util.Properties props) throws QueueHandlerException {
        mQueueHandler = new PLSQLQueueHandler();
        mQueueHandler.init(mConnection, mAgent, mLog, mUniqueLogId, props);
  }

   /**
    * getMsgId, getEventData and setCorrelationId only forward to the handler, with the same
    * not-initialised check as dequeue.
    */
   public java.lang.String getMsgId() throws QueueHandlerException {
        if (mQueueHandler != null)
            return mQueueHandler.getMsgId();
        else
            throw new QueueHandlerException("QueueHandler not initiated");
    }

    public oracle.sql.CLOB getEventData() throws QueueHandlerException {
        if (mQueueHandler != null)
            return mQueueHandler.getEventData();
        else
            throw new QueueHandlerException("QueueHandler not initiated");
    }

    public void setCorrelationId(String corrId) throws QueueHandlerException {
        if (mQueueHandler != null)
            mQueueHandler.setCorrelationId(corrId);
        else
            throw new QueueHandlerException("QueueHandler not initiated");
    }

}
