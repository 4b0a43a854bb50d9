/*
 * Checked exception raised by ActionPatternList.load when the tag query or reading its results
 * fails; it carries only the message text, which includes the failing SQL and the SQLException
 * text.
 */
package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;

public class ActionPatternException extends ProcessorException
{
    public static final String RCS_ID="$Header: ActionPatternException.java 26.1 2002/12/04 09:25:15 devuser ship $";
    public static final boolean RCS_ID_RECORD = 
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.wf.mailer");

    //Constants
    private static final String CLASS_PREFIX = ActionPatternException.class.getName() + ".";

    //Public methods
    public ActionPatternException(String msg)
    {
        super(msg);
    }
}
