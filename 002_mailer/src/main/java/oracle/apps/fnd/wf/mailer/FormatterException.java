package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;

/**
 * isFatal is true only when the three-argument constructor is given true; all other constructors
 * leave it false.
 */
public class FormatterException extends Exception 
{
    public static final String RCS_ID="$Header: FormatterException.java 26.3 2004/09/22 23:11:12 devuser ship $";
    public static final boolean RCS_ID_RECORD = 
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    private boolean mFatal;
    /**
     * Constructs an <code>FormatterException</code> with the specified 
     * detail message.<br><br>
     * mFatal is defaulted to false.
     * 
     * @param   message   the detail message.
     */
    public FormatterException(String message) 
    {
        super(message);
        mFatal = false;
    }

    /**
     * Constructs an <code>FormatterException</code> with the specified 
     * detail message.<br><br>
     * mFatal is defaulted to false.
     * 
     * @param   message   the detail message.
     * @param   cause   the cause of the exception
     */
    public FormatterException(String message, Throwable cause) 
    {
        // Only the cause's text is kept, appended to the message, so getCause() does not return
        // it. A null cause throws NullPointerException here.
        super(message + " Caused by: " + cause.toString());
        mFatal = false;
    }

    /**
     * Constructs an <code>FormatterException</code> with the specified 
     * detail message.
     * 
     * @param   message   the detail message.
     * @param   cause   the cause of the exception
     * @param   fatal   the extent of the exception
     */
    public FormatterException(String message, Throwable cause, boolean fatal) 
    {
        super(message + " Caused by: " + cause.toString());
        mFatal = fatal;
    }

    /**
     * Constructs an <code>FormatterException</code> with the specified 
     * cause.<br><br>
     * mFatal is defaulted to false.
     * 
     * @param   cause   the cause of the exception
     */
    public FormatterException(Throwable cause) 
    {
        // The message begins with a space and holds only the cause's text.
        super(" Caused by: " + cause.toString());
        mFatal = false;
    }

    public boolean isFatal() 
    {
        return(mFatal);
    }
}
