/*
 * Checked exception for queue handler setup and queue operations. It carries only a message text,
 * so any underlying cause appears only in that text.
 */
package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

/*
** Exception raised by QueueHandler operations.
*/

public class QueueHandlerException extends java.lang.Exception {

    public static final String RCS_ID = "$Header: QueueHandlerException.java 26.3 2002/11/20 18:48:37 wfdev2 ship $";
    public static final boolean RCS_ID_RECORDED =
                                VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    public QueueHandlerException (String msg) {
        super(msg);
    }

}
