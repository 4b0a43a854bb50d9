package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

/**
 * ValueFormatException reports when a value is provided that does not conform to an expected
 * formatting rule.
 */
public class ValueFormatException extends BusinessEventException {

    public static final String RCS_ID = "$Header: ValueFormatException.java 26.0 2002/08/10 00:33:54 builduser ship $";
    public static final boolean RCS_ID_RECORDED =
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    /**
     * Constructs a ValueFormatException.
     */
    ValueFormatException() {
        // The constructors are package-private. Only classes in oracle.apps.fnd.wf.bes can raise
        // this exception, but any caller can catch it.
        super();
    }

    /**
     * Constructs a ValueFormatException with the given message.
     */
    ValueFormatException(String message) {
        super(message);
    }

}
