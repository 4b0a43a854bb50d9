package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

/**
 * An error that indicates that the user is trying to write an attribute to a Readonly business event.
 *
 **/
public class BusinessEventNotWritableException extends BusinessEventException {
    public static final String RCS_ID =
      "$Header: BusinessEventNotWritableException.java 26.0 2002/08/10 00:31:57 mjones ship $";
    public static final boolean RCS_ID_RECORDED =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    /**
     * Package-private constructors, so only classes in this package can raise it. The type is
     * always ERROR.
     */
    BusinessEventNotWritableException() {
        super();
    }

    BusinessEventNotWritableException(String message) {
        super(message);
    }
}
