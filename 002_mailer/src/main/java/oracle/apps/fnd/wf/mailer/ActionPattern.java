/*
 * Pairs an action string with a text pattern. Equality looks only at the pattern, so
 * ActionPatternList's indexOf check treats two entries with the same pattern but different actions
 * as duplicates and keeps the first one added.
 */
package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;

public final class ActionPattern 
{
    public static final String RCS_ID="$Header: ActionPattern.java 26.2 2003/03/11 16:58:53 devuser ship $";
    public static final boolean RCS_ID_RECORD = 
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    //Constants
    private static final String CLASS_PREFIX = ActionPattern.class.getName() + ".";

    public static final String ACTION_IGNORE = "IGNORE";
    public static final String ACTION_UNAVAIL = "UNAVAIL";
    public static final String ACTION_ERROR = "ERROR";

    //Private variables
    private String mAction;
    private String mPattern;

    //Public methods
    public ActionPattern(String action, String pattern)
    {
        setAction(action);
        setPattern(pattern);
    }

    /**
     * Compares patterns only and ignores actions; for anything that is not an ActionPattern,
     * including null, it falls back to identity and returns false.
     */
    public boolean equals(Object obj)
    {
        if(obj instanceof ActionPattern)
        {
            ActionPattern a = (ActionPattern)obj;
            return(mPattern.equals(a.getPattern()));
        }
        return(super.equals(obj));
    }

    public void setAction(String action)
    {
        mAction = action;
    }

    public void setPattern(String pattern)
    {
        mPattern = pattern;
    }

    public String getAction()
    {
        return(mAction);
    }

    public String getPattern()
    {
        return(mPattern);
    }

    public String toString()
    {
        // For pattern "away" and action IGNORE this gives PTN {away} ATN {IGNORE}.
        return("PTN {" + mPattern + "} ATN {" + mAction + "}");
    }

}
