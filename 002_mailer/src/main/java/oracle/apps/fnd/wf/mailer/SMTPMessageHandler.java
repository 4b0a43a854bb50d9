/*
 * Sends the mail for one business event. The event payload, inline or read from a deferred CLOB,
 * goes to the formatter, which yields an array of notifications. Each notification is checked
 * against the invalid address list and sent through the inherited send. When the formatter reports
 * a notification id above zero, that row is locked and checked before sending, and after the loop
 * one status, error code and error message, built up across all messages, is written back through
 * Mailer.updateNotificationStatus. Fatal formatter errors get one retry after five seconds,
 * non-fatal ones mark the row FAILED with WFMLRSND_FAILED_EXTERNAL, and other SQL and messaging
 * failures become ProcessorException, except SQL error 1403, which is only logged.
 */
package oracle.apps.fnd.wf.mailer;

import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;
import oracle.apps.fnd.wf.bes.BusinessEvent;
import oracle.sql.CLOB;

public class SMTPMessageHandler extends SMTPOutboundProcessor {
 
  public static final String RCS_ID="$Header: SMTPMessageHandler.java 26.23 2005/03/07 07:40:22 devuser ship $";
  public static final boolean RCS_ID_RECORD = VersionInfo.recordClassVersion
  (RCS_ID, "oracle.apps.fnd.wf.mailer");
     
  /** Prefix for log messages */
  private static final String CLASS_PREFIX = SMTPMessageHandler.class.getName() + ".";
  
  /**
   * Processes a single business event
   *
   * @param readObj the business event to process
   */
  protected void processMessage(Object readObj)
    throws ProcessorException
  {
    
    final String METHOD_NAME = CLASS_PREFIX + "processMessage(Object)";
    
    OutboundFormatter formatter = null;
    // Taken before the try so the lock, the status updates and the catch blocks all use the same
    // workflow connection.
    Connection conn = getWorkflowContext().getJDBCConnection();
    // Unchecked cast: readObj must be a BusinessEvent, and a ClassCastException here is not caught
    // by any handler below.
    BusinessEvent businessEvent = (BusinessEvent) readObj;
    // A null data string means the payload is deferred; initializeXML then reads it from the event
    // data CLOB instead.
    String eventDataString = businessEvent.getData();
    
    try
    {
      formatter = getMessageFormatter(); 
      Notification[] notifications = null;
      try{
        // Kept in an inner try so a fatal formatter error can be retried once before the outer
        // handlers see it.
        initializeXML(formatter, eventDataString);
        notifications = formatter.getFormattedMessages();
      } catch(FormatterException fe){
        if(fe.isFatal()){
          /*
           * Retry once for fatal errors.
           */
          if (mIsLogEnabled[Log.ERROR]) {
            getLogger().write(METHOD_NAME, 
              "Unable to obtain HTML content so retrying immediately",
              Log.ERROR);  
          }
          try { 
            // Five second pause before the single retry; an interrupt only cuts the wait short and
            // the retry still runs.
            Thread.sleep(5000); 
          } catch(InterruptedException ie){}
          // Re-initialises from scratch, so deferred data is fetched from the CLOB again. A second
          // FormatterException here escapes the inner block and reaches the outer catch.
          initializeXML(formatter, eventDataString);
          notifications = formatter.getFormattedMessages();
        } else {
          throw fe;  // non fatal, so rethrow and handle in outer catch
        }
      }

      // Locking and the send check happen only for a positive notification id; with an id of zero
      // or less the messages are sent without any row lock.
      if (formatter.getNid() > 0) {
        if (mIsLogEnabled[Log.STATEMENT]) {
          getLogger().write(METHOD_NAME, 
            "Grabbing lock for " + formatter.getNid(), Log.STATEMENT);  
        }

        // If the lock cannot be taken, ProcessorException ends the event before anything is sent
        // or any status is written.
        if (!Mailer.lockNotification(conn, formatter.getNid()))
        {
          if (mIsLogEnabled[Log.EXCEPTION]) {
            getLogger().write(METHOD_NAME, 
              "Unable to grab lock for notification " + formatter.getNid(), Log.EXCEPTION);
          }
          throw new ProcessorException("Unable to grab lock for notification " + formatter.getNid());
        }

        if (!shouldSendNotification(formatter.getNid()))
        {
          if (mIsLogEnabled[Log.EXCEPTION]) {
            getLogger().write(METHOD_NAME, 
              "Not sending notification " + formatter.getNid() + " for one because the notification mail status is null OR not 'MAIL'", Log.EXCEPTION);
          }
          // Returns without a status update, so the row keeps whatever mail status it had.
          return;
        }
      }

      // Send everything
      if (notifications == null)
      {
        if (mIsLogEnabled[Log.EXCEPTION]) {
          getLogger().write(METHOD_NAME, 
            "No messages to send", Log.EXCEPTION);
        }
        if (formatter.getNid() > 0)
        {
          // With a positive id the row is set to Mailer.STATUS_NULL with empty error fields;
          // without one nothing is written.
          Mailer.updateNotificationStatus(conn, formatter.getNid(), Mailer.STATUS_NULL, isAutocloseFyi(), "", "");
        }
        return;
      }

      // Init a new audit/debugging buffer
      // that received the address string.
      Address[] recipients = null;
      Address[] checkedRecipients = null;
      // status, errorCode and errorMessage summarise every message of the event, because only one
      // status update follows the loop. status stays null if no message reaches a branch that sets
      // it, for example when every entry is null or has no recipients.
      String status = null;
      String errorCode = "";
      String errorMessage = "";
      // Collects "{role}" entries for invalid recipients across all messages, so the final error
      // message can list roles from several messages.
      StringBuffer badAddr = new StringBuffer();
      
      // Once true, the first failure's status and error code are kept and later ALL_VALID messages
      // no longer set SENT. The SendFailedException handler still sets its own values.
      boolean hasFailed = false;

      // Iterate though all messages to send;

      for (int k=0;k<notifications.length;k++) {
      
        if (mIsLogEnabled[Log.STATEMENT]) {
          getLogger().write(METHOD_NAME, 
            "Sending Message[" + k + "]", Log.STATEMENT);
        }

        if (notifications[k] != null) {
        
          // Get the MimeMessage object
          Message mimeMessage = notifications[k].getMessage();

          if (mIsLogEnabled[Log.STATEMENT]) {
             getLogger().write(METHOD_NAME, 
               "Notification document {" + notifications[k].isFullDocument() 
               + "} {" + notifications[k].getReason() + "}", Log.STATEMENT);
          }
        
          // Validate and clean the message recipient list.
          mimeMessage = mInvalidAddrList.checkRecipientList(notifications[k]);
          // Read right after checkRecipientList, since the code describes the notification just
          // checked.
          int chkCode = mInvalidAddrList.getCheckCode(); 
          
          //
          // Defined for the purpose of storing invalid addresses
          // for the duration of one message.
          //
          Address[] invalidAddr = null;
          RecipientRole[] invalidRoles = null;
        
          try {
          
             // Switch on the value of the address check code
             
             switch (chkCode) { 
              
                case InvalidEmailAddressList.NO_RECIPIENTS:
                
               // List is empty;
                if (mIsLogEnabled[Log.EXCEPTION]) {
                   getLogger().write(METHOD_NAME, 
                     "There are no recipients for notification {" + formatter.getNid() 
                     + "}. Notification will not be sent", Log.EXCEPTION);
                }
                // Nothing is sent, and status and error fields keep whatever earlier messages set.
                recipients = null;
               
                break;
             
                case InvalidEmailAddressList.ALL_VALID:
               
                // Everything is valid, just send
                recipients = send(mimeMessage, mimeMessage.getAllRecipients());
                
                // For example, if message 0 is ALL_INVALID and message 1 is ALL_VALID, status
                // stays FAILED with WFMLRSND_FAILED_UNDELIVERABLE.
                if (!hasFailed)
                {
                  status = "SENT";
                  errorCode = "";
                  errorMessage = "";
                }
                
                break;
               
                case InvalidEmailAddressList.ALL_INVALID:
               
                // None valid; Do not attempt to send
                if (mIsLogEnabled[Log.ERROR]) {
                   getLogger().write(METHOD_NAME, 
                     "None of the recipients for notification {" + formatter.getNid() 
                     + "} is valid. Notification will not be sent. " 
                     + "Check that the recipients email addresses are valid for " 
                     + Mailer.formatAddresses(notifications[k].getAllRecipients()), Log.ERROR);
                }
                recipients = null;
                
                if (!hasFailed)
                {
                  status = "FAILED";
                  errorCode = "WFMLRSND_FAILED_UNDELIVERABLE";
                  hasFailed = true;
                }
                
                // Roles come from the invalid address list's last check, so role names are
                // reported rather than raw addresses.
                invalidRoles = mInvalidAddrList.getInvalidRecipients();
                
                // Iterate the invalid array: Print out the actual user names
                for (int i = 0; i < invalidRoles.length; i++)
                {
                      badAddr.append("{");
                      badAddr.append("" + invalidRoles[i].getRoleName() + "}");
                }
                
                // Assigned even when an earlier failure already set hasFailed, so the message
                // grows with every invalid role seen.
                errorMessage = badAddr.toString();

                
                break;              
               
                case InvalidEmailAddressList.AT_LEAST_ONE_INVALID:

                // Mixture of valid/invalid. Send to valid addresses only
                if (mIsLogEnabled[Log.ERROR]) {
                   getLogger().write(METHOD_NAME, 
                     "At least one recipient for notification {" + formatter.getNid() 
                     + "} is invalid. Sending to valid addresses only.", Log.ERROR);
                }
                // Sends the message returned by checkRecipientList to all of its recipients. The
                // status still becomes FAILED because some recipients were invalid.
                recipients = send(mimeMessage, mimeMessage.getAllRecipients());

                if (!hasFailed)
                {
                  status = "FAILED";
                  errorCode = "WFMLRSND_FAILED_UNDELIVERABLE";
                  hasFailed = true;
                }
                
                invalidRoles = mInvalidAddrList.getInvalidRecipients();
                
                // Iterate the invalid array: Print out the actual user names
                for (int i = 0; i < invalidRoles.length; i++)
                {
                      badAddr.append("{");
                      badAddr.append("" + invalidRoles[i].getRoleName() + "}");
                }
                
                errorMessage = badAddr.toString();
                

                break;
                
                default:

                if (mIsLogEnabled[Log.ERROR]) 
                {
                   getLogger().write(METHOD_NAME, 
                     "Unhandled return code when checking recipients {" 
                     + chkCode + "}", 
                     Log.ERROR);
                }
                // An unknown check code is handled like ALL_INVALID: nothing is sent and the event
                // is marked undeliverable.
                recipients = null; 

                if (!hasFailed)
                {
                  status = "FAILED";
                  errorCode = "WFMLRSND_FAILED_UNDELIVERABLE";
                  errorMessage = "";
                  hasFailed = true;
                }
                
                invalidRoles = mInvalidAddrList.getInvalidRecipients();
                
                // Iterate the invalid array: Print out the actual user names
                for (int i = 0; i < invalidRoles.length; i++)
                {
                      badAddr.append("{");
                      badAddr.append("" + invalidRoles[i].getRoleName() + "}");
                }
                
                errorMessage = badAddr.toString();

             }
          
             // Runs after every branch of the switch, including those that sent nothing, in which
             // case recipients is null.
             if (mIsLogEnabled[Log.EXCEPTION]) {
              getLogger().write(METHOD_NAME, 
                "Successfully processed Message[" + k 
                + "] for NOTIFICATION_ID=" + formatter.getNid() 
                + " to " + Mailer.formatAddresses(recipients), Log.EXCEPTION);   
             }
          }   
          catch(SendFailedException sfe)         
          {
             // Record the roles of the invalid addresses and pass
             // the invalid addresses to the invalid address list
             //
            
             invalidAddr = sfe.getInvalidAddresses();
             // Unlike the switch branches, this handler sets status, error code and message
             // unconditionally, even after an earlier failure.
             hasFailed = true;
            
             // Iterate the invalid array: Print out the actual user names
             RecipientRole[] r = null;
             for (int i = 0; i < invalidAddr.length; i++)
             {
               // Get the map with the addr
               r = notifications[k].getRoleFromAddress(invalidAddr[i]);
               
               // Iterate the r array and print out each user name
               for (int j = 0; j < r.length; j++)
               {
                 badAddr.append("{" + r[j].getRoleName() + "}");
               }
                 
               // Adds the rejected address to the shared mInvalidAddrList, so later
               // checkRecipientList calls on this handler can flag it.
               mInvalidAddrList.add(invalidAddr[i].toString());               
               
             }

             // Written without checking mIsLogEnabled, so this error is logged whatever the level
             // settings.
             getLogger().write(METHOD_NAME, 
               "SendFailedException -> "  
                + Mailer.formatAddresses(invalidAddr) + " " 
                + sfe.toString(), Log.ERROR);          
             
             status = "FAILED";
             errorCode = "WFMLRSND_FAILED_UNDELIVERABLE";             
             errorMessage = badAddr.toString();


          } 

          // Now check if we are at the mail preferences stage
          // who wants to check every message
          if (!hasFailed && !notifications[k].isFullDocument())
          {

            // Reached only when nothing has failed yet and the notification is not a full
            // document; the reason may then carry a "COLUMN:VALUE" marker.
            String reason = notifications[k].getReason();
           
            if (mIsLogEnabled[Log.STATEMENT]) {
              getLogger().write(METHOD_NAME, 
                "Qualifying the state of the document {" + reason + "}", Log.STATEMENT);      
            }
           
            if (reason.startsWith("MAIL_STATUS:") || 
               reason.startsWith("NOTIFICATION_PREFERENCE:"))
            {

              // For example "MAIL_STATUS: FAILED" gives column "MAIL_STATUS" and value "FAILED"
              // after trimming; any text after a second colon is ignored.
              StringTokenizer st = new StringTokenizer(reason, ":");
              
              String column = st.nextToken().trim();              
              String value = st.nextToken().trim();
              
              if (column.equals("MAIL_STATUS"))
              {
               
                if (value.equals("FAILED"))
                {
                 
                  // A document error turns an otherwise successful result into FAILED with
                  // WFMLRSND_FAILED_DOCERROR. Setting hasFailed stops later messages from
                  // restoring SENT.
                  if (status == null || !status.equals("FAILED"))
                  {
                    status = "FAILED";                 
                    errorCode = "WFMLRSND_FAILED_DOCERROR";
                    hasFailed = true;
                    
                    if (mIsLogEnabled[Log.ERROR]) {
                      getLogger().write(METHOD_NAME, 
                        "Not all emails were sent. Check that all recipients " +
                        "have not had their notification preference disabled " + 
                        "because of an invalid email address", Log.ERROR);  
                    }
                  }
                } 
              } else if (column.equals("NOTIFICATION_PREFERENCE")) {
                     
                // Same result as MAIL_STATUS:FAILED; other values of either marker leave the
                // status untouched.
                if (value.equals("DISABLED")) { 

                  if (status == null || !status.equals("FAILED"))
                  {
                    status = "FAILED";
                    errorCode = "WFMLRSND_FAILED_DOCERROR";
                    hasFailed = true;
                    
                    if (mIsLogEnabled[Log.ERROR]) {
                      getLogger().write(METHOD_NAME, "Not all emails were sent. " +
                      "Check that all recipients have not had their notification preference " +
                      "disabled because of an invalid email address", Log.ERROR);  
                    }
                  }
                }
              }

            }
          }
          
        }


        // Make a call to release to dereference the
        // stored message document. Do this regardless
        if (notifications[k] != null) {
          // Runs for each non-null entry, whether it was sent, skipped or failed.
          notifications[k].release();
        }
        // Clearing the slot drops the array's reference to each notification once it has been
        // handled.
        notifications[k] = null; 
      }         
 
      if (mIsLogEnabled[Log.EXCEPTION]) {
          getLogger().write(METHOD_NAME, 
            "Updating notification {" + formatter.getNid() + "} status {" 
             + status + "} {"  + errorCode + "} {"  
             + errorMessage + "}", Log.EXCEPTION);      
      }
      // The single status write for the whole event, using the values left by the last message
      // that changed them.
      Mailer.updateNotificationStatus(conn, formatter.getNid(), status, isAutocloseFyi(), errorCode, errorMessage);



    }
    catch (FormatterException fe)
    {
      getLogger().write(METHOD_NAME, 
        "FormatterException -> " + fe.toString(), Log.ERROR);    
      // Fatal errors, including one from the retry, throw ProcessorException and leave the
      // notification row untouched.
      if (fe.isFatal())
      {
        // Cannot complete the send, DO NOT dequeue
        //
        // Don't update the row with the notification data.
        //
        getLogger().write(METHOD_NAME, 
          "Problem getting HTML content -> " + fe.toString(), Log.ERROR); 
        throw new ProcessorException("Problem getting HTML content. -> " + fe.toString());
      }
      else
      {
        // Attempt to update the row in question
        try
        {
          // Non-fatal errors mark the row FAILED with WFMLRSND_FAILED_EXTERNAL and the exception
          // text as the message; no ProcessorException follows unless this update itself fails.
          Mailer.updateNotificationStatus(conn, formatter.getNid(), "FAILED", isAutocloseFyi(), 
            "WFMLRSND_FAILED_EXTERNAL", fe.toString());
        }
        catch (SQLException se)
        {
          // 1403: no data found
          if (se.getErrorCode() != 1403)
          {
            // Any other SQL error while recording the failure is escalated to ProcessorException.
            getLogger().write(METHOD_NAME, 
              "SQLException -> " + se.toString(), Log.UNEXPECTED);  
            throw new ProcessorException("SQLException -> " + se.toString());
          }
          else
          {
            // A missing row is only logged, so the event finishes without a ProcessorException.
            getLogger().write(METHOD_NAME, 
              "Not updating status for notification " + formatter.getNid() 
              + " because could not locate the row in the notification table", Log.ERROR);
          }
        }
      }
    }
    catch (SQLException se)
    {
      // 1403: no data found
      if (se.getErrorCode() != 1403)
      {
        getLogger().write(METHOD_NAME, 
          "SQLException -> " + se.toString(), Log.UNEXPECTED);
        throw new ProcessorException("SQLException -> " + se.toString());
      }
      else
      {
        // As above, a missing row is logged and the event ends without a ProcessorException.
        getLogger().write(METHOD_NAME, 
          "Not sending notification " 
          + formatter.getNid() 
          + " because could not locate the row in the notification table", 
          Log.ERROR);
      }
    }
    catch (MessagingException me)
    {
      getLogger().write(METHOD_NAME, 
        "MessagingException -> " + me.toString(), Log.ERROR);
      // Messaging errors from send or the message API end the event with ProcessorException, and
      // no status is written.
      throw new ProcessorException("Messaging Exception -> " + me.toString());
    }

  }

  /**
   * Sets the event data in the formatter, either as a message
   * buffer or, when the data is deferred, as a Reader.
   *
   * @param formatter the notification formatter
   * @param eventDataString the event data, or null if deferred
   */
  private void initializeXML(OutboundFormatter formatter, String eventDataString)
    throws ProcessorException
  {

    final String METHOD_NAME = CLASS_PREFIX + "initializeXML(OutboundFomratter, String)";

    // The payload is copied into a new StringBuffer, the type setXmlMessage takes.
    StringBuffer message = new StringBuffer();
    Reader dataReader = null;

    if(eventDataString != null)
    {
      message.append(eventDataString);
      formatter.setXmlMessage(message);
    }
    else
    {
      // Event data is deferred and is, as such, a LOB
      // object that requires a query to access.
      if (mIsLogEnabled[Log.STATEMENT]) {
        getLogger().write(METHOD_NAME, 
          "Event data is deferred", Log.STATEMENT);  
      }
      // The CLOB is fetched only on the deferred path, so each retry fetches it again.
      CLOB eventDataLOB = getEventData();
      
      try
      {
        // Only the character stream is handed on; reading it is left to the formatter.
        dataReader = eventDataLOB.getCharacterStream();
      }
      catch (SQLException se)
      {
        if (mIsLogEnabled[Log.UNEXPECTED]) {
          getLogger().write(METHOD_NAME, 
            "Problem getting dequeued message content -> " 
            + se.toString(), Log.UNEXPECTED);
        }
        // A failure to open the stream ends the event with ProcessorException, and the formatter
        // gets no input.
        throw new ProcessorException("Problem getting dequeued message content -> " + se.toString());
      }
      
      formatter.setXmlReader(dataReader);
    }


  }

  
}
