/*
 * Checked exception for email parsing failures that can also carry the mail Message being
 * processed; the Message stays null until setEmailMessage is called, so getEmailMessage may return
 * null.
 */
package oracle.apps.fnd.wf.mailer;

import javax.mail.Message;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;

public class EmailParserException extends ProcessorException
{
    public static final String RCS_ID="$Header: EmailParserException.java 26.1 2002/12/04 09:25:50 devuser ship $";
    public static final boolean RCS_ID_RECORD = 
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    //Private vars
    private Message mEmailMessage;

    //Public Methods
    public EmailParserException(String msg)
    {
        super(msg);
    }

    public Message getEmailMessage()
    {
        return(mEmailMessage);
    }

    public void setEmailMessage(Message emailMessage)
    {
        mEmailMessage = emailMessage;
    }


}
