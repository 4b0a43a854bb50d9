package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

/**
 * BusinessEventListener defines the interface to be implemented for objects that
 * want to process events received from the Business Event System
 **/

public interface BusinessEventListener {
    public static final String RCS_ID =
      "$Header: BusinessEventListener.java 26.2 2002/11/21 21:45:14 mjones ship $";
    public static final boolean RCS_ID_RECORDED =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    /**
     * onBusinessEvent should return one of these codes. Higher values mean more severe outcomes.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_WARNING = 1;
    public static final int STATUS_ERROR = 2;

    /**
     * processor method.  Process the event and return a status for processing it.
     *
     */
    int onBusinessEvent(BusinessEvent event);
}
