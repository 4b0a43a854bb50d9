package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

/**
 * BusinessEventSystem is a singleton class that provides a reference to the services needed
 * by the rest of the system.
 *
 **/

public class BusinessEventSystem {
    public static final String RCS_ID =
      "$Header: BusinessEventSystem.java 26.2 2004/04/27 00:57:26 jsmith ship $";
    public static final boolean RCS_ID_RECORDED =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    //
    // Singleton pattern in a private constructor
    private BusinessEventSystem() {}

    // Service references provided by the singleton.
    private static SubscriptionManager subscriptionManager = new SubscriptionManager();
    /**
     * Static fields are set in textual order before the static block runs, so the services exist
     * before the hook is registered.
     */
    private static ConnectionManager connectionManager = new ConnectionManager();
    private static Dispatcher dispatcher = new Dispatcher();

    static {
        // Runs once when the class is first used, so the hook is registered at most once per class
        // load.
        Runtime.getRuntime().addShutdownHook(new BESShutdownHook());
    }

    public static SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    public static ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    static Dispatcher getDispatcher() {
        return dispatcher;
    }
}
