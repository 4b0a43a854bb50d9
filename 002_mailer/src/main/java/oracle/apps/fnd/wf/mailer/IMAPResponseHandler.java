/*
 * Handles replies that arrive in an IMAP inbox for the workflow mailer. processMessage walks a
 * batch of messages, and processSingleMessage reads each one's UID, parses it with one of two
 * parsers and routes it. A valid response for this node becomes a receive event through putMessage
 * and raiseEvent, bounce patterns update the notification status, and mail meant for another node
 * goes on the ignore list and is marked unread. Unsolicited mail goes to handleUnsolicited, which
 * counts hits per sender and either mails a warning, raises a threshold event or stays silent.
 * Parse failures become error events through sendError, and mMailErrorCount is shared across
 * batches to decide when mail errors become fatal.
 */
package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;
import oracle.apps.fnd.wf.bes.BusinessEvent;
import oracle.apps.fnd.wf.bes.BusinessEventNotWritableException;
import oracle.apps.fnd.wf.bes.QueueHandlerException;
import oracle.apps.fnd.wf.bes.QueueHandlerInvoker;
import oracle.apps.fnd.wf.common.MIMEUtils;
import oracle.apps.fnd.wf.common.NLSContext;
import oracle.apps.fnd.wf.common.NLSContextException;

/**
 * Takes from IMAPInboundProcessor the parsers, folder names, ignore list, unsolicited-sender list,
 * NLS context, logger and mail error counter that the methods below read and update.
 */
public class IMAPResponseHandler extends IMAPInboundProcessor
{
  public  static final String RCS_ID="$Header: IMAPResponseHandler.java 26.35 2005/03/09 07:18:43 jdoe ship $";
  /**
   * Registers the header string with VersionInfo during static initialisation, so it runs once
   * each time the class is loaded.
   */
  public  static final boolean RCS_ID_RECORD = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

  /**
   * Each method appends its own signature to this prefix to build the METHOD_NAME it passes to the
   * logger, giving the fully qualified class name followed by the method.
   */
  private static final String CLASS_PREFIX = IMAPResponseHandler.class.getName()+".";


  // process a message for unique ID
  protected void processMessage(Object readObj)
            throws ProcessorException
  {
    String METHOD_NAME = CLASS_PREFIX + "processMessage(Object)";
    // readObj must be an ArrayList whose elements are Message objects; anything else fails with a
    // ClassCastException that is not caught here.
    ArrayList msgList = (ArrayList)readObj;
    Message msg;
    Iterator msgIterator = msgList.iterator();


    try {

      // Messages are handled in list order, and a FolderClosedException or MessagingException from
      // any one of them abandons the rest of the batch. A ProcessorException passes through the
      // catches below and leaves this method after the finally block runs.
      while (msgIterator.hasNext()) {
        msg = (Message)msgIterator.next();
        processSingleMessage(msg);
      }

      // successful processing resets the mail error count
      mMailErrorCount=0;
    }


    catch (FolderClosedException fe) {
      // The count in this log text is the value before this failure is added, so the first failure
      // logs "0 of N" and then raises the count to 1.
      getLogger().write(METHOD_NAME, "INBOX is closed. Try again later. "+
                        mMailErrorCount+ " of "+
                        getMaxMailErrorCount()+" allowable sequential failures",
                        Log.EXCEPTION);
      // non-fatal error
      mMailErrorCount++;
      return;
    }
    catch (MessagingException me) {
      // transient non-fatal error
      getLogger().write(METHOD_NAME, "Messaging Exception while processing. " +
                        "Try again later "+
                        mMailErrorCount+ " of "+
                        getMaxMailErrorCount()+" allowable sequential failures",
                        Log.EXCEPTION);

      // increment error count
      mMailErrorCount++;
      // The return still runs the finally block first, which can replace this return with a
      // ProcessorException once the threshold is passed.
      return;

    }
    finally {
       // if the error count is greater than the preset threshold,
       // then stop processing, this is a fatal error
       if (mMailErrorCount > getMaxMailErrorCount())
       {
         throw new ProcessorException("Maximum mail errors limit exceeded {"+
                                      getMaxMailErrorCount());
       }
    }
  }


  // process a single message
  void processSingleMessage (Message msg)
          throws ProcessorException,
                 MessagingException
  {
    String METHOD_NAME = CLASS_PREFIX
                         + "processSingleMessage(Message)";
    // The connection is fetched before any routing because the ERROR and UNAVAIL branches lock the
    // notification row and update its status through it.
    Connection conn = getWorkflowContext().getJDBCConnection();
    EmailParser emailParser = null; // the NID email parser
    // nid starts at 0, which every later "nid > 0" test treats as no identified notification until
    // the parser supplies a value.
    int nid = 0;
    String emailNodeName = null;
    int emailVersion = 0;
    String emailPatternAction = null;

    // A null entry is only logged and skipped; it does not raise mMailErrorCount.
    if (msg == null)
    {
      getLogger().write(METHOD_NAME, "Message is null", Log.EXCEPTION);
      return;
    }

    String uid = null;
    // Obtain the Unique ID
    try {
      // A FolderClosedException is rethrown unchanged so processMessage counts it as a transient
      // error. Any other MessagingException is turned into a ProcessorException, which
      // processMessage does not catch, so the batch stops without incrementing the count.
      uid = obtainUid(msg);
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME,  new StringBuffer().
                           append ("Messasge Unique ID [").append(uid).
                           append ("]").toString(),
                           Log.STATEMENT);
      }

    } catch (FolderClosedException fe) {
      getLogger().write(METHOD_NAME, "INBOX has been closed. Try again later",
                        Log.EXCEPTION);
      throw fe;
    } catch (MessagingException me) {
      getLogger().write(METHOD_NAME,  new StringBuffer().
                         append ("MessagingException -> ").append(me.toString()).
                         toString(),
                         Log.EXCEPTION);
      throw new ProcessorException("MessagingException -> "+me.toString());
    }

    if (mIsLogEnabled[Log.EXCEPTION])
    {
      getLogger().write(METHOD_NAME,  new StringBuffer().
                         append ("Processing Message SUBJECT[").
                         append(msg.getSubject()).
                         append ("] UID[").append(uid).append ("]").
                         toString(),
                         Log.EXCEPTION);
    }


    // Messages already put on the ignore list for this node are left in the inbox untouched, so
    // each pass over the folder skips them instead of parsing them again.
    if (mIgnoreList.inIgnoreList(getNodeName(), uid))
    {
      // it is on the ignore list, do nothing.
      // this message might be a reply for a transient error
      // that was previously generated
      getLogger().write(METHOD_NAME, "Message is on the ignore list.", Log.EXCEPTION);
      return;
    }

    // Process the message
    try
    {
     if (mIsLogEnabled[Log.STATEMENT])
     {
      getLogger().write(METHOD_NAME, new StringBuffer().
                        append("Preparing to parse [").
                        append(msg.getSubject()).
                        append("]").
                        toString(),
                        Log.STATEMENT);
     }

      // step records the stage reached, so the IOException or MessagingException reports below
      // name the stage where parsing stopped.
      String step = null;

      try {

        step = "NID parser intialization";
        // The same mNidParser instance is reused for every message, so it has to be reset before
        // the next message is streamed into it.
        mNidParser.initialize();

        // parse the email (for its headers)
        step = "Writing to NID parser";
        // Streams the whole raw MIME message into the NID parser, which collects the NID, node
        // name and version from it.
        msg.writeTo(mNidParser);

        step = "Analyzing parser results";
        // A version of 2 selects the direct parser. Any other value, including a message where no
        // version was found, selects the templated parser.
        if (mNidParser.getVersion() == 2)
        {

          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "Selecting the Direct email parser",
                              Log.STATEMENT);
          }
          emailParser = mDirectParser;
        }
        else
        {

          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "Selecting the Templated email parser",
                              Log.STATEMENT);
          }
          emailParser = mTemplateParser;
        }

        // prime the email parser's header parser for inbound response parsing
        step = "Preparing parser";
        // Passes the NID parser's results to the chosen parser, so it starts from the header
        // values already found instead of scanning for them again.
        emailParser.prepareParser(msg, mNidParser);
        // parse the inbound response for recipient id, content, and attachments
        step = "Parsing email";
        emailParser.parseEmail();

      } catch (IOException  ioe) {
          getLogger().write(METHOD_NAME, "Problem parsing for NID  in step {"+
                            step+"} ->"+ioe.toString(), Log.UNEXPECTED);
          throw new ProcessorException("Problem parsing for NID in step {"+
                                        step+"} ->"+
                                        ioe.toString());

      } catch (MessagingException me) {
        getLogger().write(METHOD_NAME, "Problem reaching content in step {"+
                            step+"} -> "+ me.toString(), Log.UNEXPECTED);
          throw new ProcessorException("Problem reaching content in step {"+
                                        step+"} -> "+
                                        me.toString());
      }

      // At this point, the correct NID, NODENAME, and VERSION have been obtained.
      nid = emailParser.getNid();
      // The node name may be null when the message carries none. The pattern branch below treats a
      // null node name as belonging to this node.
      emailNodeName = emailParser.getNodeName();
      emailVersion = emailParser.getVersion();
      emailPatternAction = emailParser.getPatternAction();


      // No action pattern means the message is treated as a reply to a notification. A pattern
      // means it is a bounce or a server-generated message and takes the else branch further down.
      if (emailPatternAction == null) { // no pattern present
        // A NID of 0 or below means no notification could be identified, so the message falls to
        // the unsolicited handling near the end of this if.
        if ((nid > 0) )  // the NID is intact (positive)
        {
          // check the nodename, nodename is passed in the notification for
          // correct vs forwarded responses. If any mismatches occur, notify the
          // recipient and send the email to the Discard folder.

          if (getNodeName().equals(emailNodeName)) { // the nodename matches, continue
            // the nodename matches this node, continue with the evaluation of the email
            if (mIsLogEnabled[Log.EXCEPTION])
            {
              getLogger().write(METHOD_NAME, new StringBuffer().
                             append("Valid message for NODENAME=").
                              append(getNodeName()).
                              toString(),
                              Log.STATEMENT);
            }

            // checkUser gets the ALLOW_FORWARDED_RESPONSE setting. If forwarding is allowed it
            // passes, and otherwise the responder must match the recipient.
            if (!emailParser.checkUser(isAllowForwarded()))
            {
              // checkUser returns true if the responder matches or if
              // the forwarding check boolean is false.
              // if forwarding is not allowed and the responder does not
              // match the intended recipient, the check fails which causes the
              // message to be directed to the unsolicited handler.
              if (mIsLogEnabled[Log.EXCEPTION])
              {
                getLogger().write(METHOD_NAME, "Responder does not match recipient " +
                                    "(ALLOW_FORWARDED_RESPONSE=N)",
                                    Log.EXCEPTION);
              }
              // When the unsolicited handling succeeds the message goes to the discard folder. On
              // failure it stays in the inbox and is listed under an "ERR:"-prefixed node key, so
              // the handling can be retried later.
              if (handleUnsolicited(emailParser)) {
                moveMessage(msg,  mDiscardFolderName);
              } else {
                mIgnoreList.add("ERR:"+getNodeName(), uid);
                getLogger().write(METHOD_NAME, "Unable to handle unsolicited. " +
                                 "Try again later", Log.EXCEPTION);
              }

              return;
            } else if (!emailParser.matchAccessKey())
            {
              // responder matched, so now check for a matching accesskey
              getLogger().write(METHOD_NAME, "Accesskey mismatch", Log.EXCEPTION);
              // Same disposal as a responder mismatch: discard on success, otherwise keep the
              // message in the inbox and record it under the "ERR:" key.
              if (handleUnsolicited(emailParser)) {
                moveMessage(msg,  mDiscardFolderName);
              } else {
                mIgnoreList.add("ERR:"+getNodeName(), uid);
                getLogger().write(METHOD_NAME, "Unable to handle unsolicited. " +
                                   "Try again later", Log.EXCEPTION);
              }

              return;

            } else {

              // A false result is logged as a purged notification, and the reply is discarded
              // without raising any event.
              if (shouldReceiveNotification(nid)) {
                // raise the receive event with the parsed response
                putMessage(emailParser);
                // move to "processed" folder
                moveMessage(msg,  mProcessFolderName);

                if (mIsLogEnabled[Log.EXCEPTION])
                {
                  getLogger().write(METHOD_NAME, new StringBuffer().
                                    append("Successfully processed response for " +
                                            "NOTIFICATION_ID {").append(nid).
                                            append("} NODE {").append(emailNodeName).
                                            append("} UID {").append(uid).
                                            append("}").toString(),
                                            Log.EXCEPTION);
                }
              } else {
                // cannot find the notification in the master table
                if (mIsLogEnabled[Log.EXCEPTION])
                {
                  getLogger().write(METHOD_NAME, new StringBuffer().
                                     append("Not passing response on for " +
                                            "notification ").append(nid).
                                            append(" because the notification has been purged").
                                            toString(),
                                            Log.EXCEPTION);
                }
                moveMessage(msg,  mDiscardFolderName);
              }
            }
          } else {
            // The nodename is different so drop the message in the ignore
            // list and leave it in the folder from which we got it
            if (mIsLogEnabled[Log.EXCEPTION])
            {
              getLogger().write(METHOD_NAME, new StringBuffer().
                                 append("Incoming message NID=").append(nid).
                                  append(" is for another mailer with NODENAME=").
                                  append(emailNodeName).
                                  append(" VERSION=").append(emailVersion).
                                  toString(),
                                  Log.EXCEPTION);
            }

            // Listed under this node's own name, so the ignore-list check above skips the message
            // on later passes.
            mIgnoreList.add(getNodeName(), uid);

            // mark the message as unread so another mailer can pick it up
            msg.getFolder().setFlags(new Message[] { msg }, new Flags(Flags.Flag.SEEN)
                             , false);

          }
        } else {
          // The message has no pattern and a NID could not be found,
          // so the responder cannot be identified. Handle it as unsolicited.
          if (mIsLogEnabled[Log.EXCEPTION])
          {
            getLogger().write(METHOD_NAME, new StringBuffer().
                               append("Unsolicited message SUBJECT[").
                                    append(msg.getSubject()).
                                    append ("] From ").
                                    append(Mailer.formatAddresses(msg.
                                                              getFrom())).
                                    toString(), Log.EXCEPTION);
          }
          if (handleUnsolicited(emailParser)) {
            moveMessage(msg,  mDiscardFolderName);
          } else {
            mIgnoreList.add("ERR:"+getNodeName(), uid);
            getLogger().write(METHOD_NAME, "Unable to handle unsolicited. Try again later",
                              Log.EXCEPTION);
          }
        }
      } else {      // action pattern present
        // Only a node name that is present and different sends the message to another mailer. A
        // missing node name is handled here as this node's.
        if (emailNodeName != null && !getNodeName().equals(emailNodeName)) {
          // The nodename doesn't match, so ignore the message
          if (mIsLogEnabled[Log.EXCEPTION])
          {
            getLogger().write(METHOD_NAME, new StringBuffer().
                               append("Pattern match {").
            append(emailPatternAction).
            append("} but the message NID=").
            append(nid).
            append(" is for another mailer with NODENAME=").
            append(emailNodeName).
            append(", VERSION=").append(emailVersion).
            toString(), Log.EXCEPTION);
          }

          mIgnoreList.add(getNodeName(), uid);

          msg.getFolder().setFlags(new Message[] { msg }, new Flags(Flags.Flag.SEEN)
                                   , false);
          // the message is not to be handled by this node. Drop it in the
          // ignore list, and leave it in the in folder.
        } else {
          // The nodename matches this node or a nodename was not found, continue
          // The patterns include:
          // IGNORE   - a pattern that matches server generated
          //            messages.
          // ERROR    - an error has occured on the sender's system
          // UNAVAIL  - the recipient is not reachable
          if (emailPatternAction.equals("ERROR")) {

            if (mIsLogEnabled[Log.EXCEPTION])
            {
              getLogger().write(METHOD_NAME, new StringBuffer().
                                 append("Action Pattern ERROR {").
                                 append("NID=").
                                 append(nid).
                                 append(", NODENAME=").
                                 append(emailNodeName).
                                 append(", VERSION=").append(emailVersion).
                                 append("}").
                                 toString(),
                                 Log.EXCEPTION);
            }

            try {

              // The row is locked before its status is read and changed. If the lock fails, a
              // ProcessorException leaves processSingleMessage without moving the message, and
              // processMessage does not catch it.
              if (!Mailer.lockNotification(conn, nid)) {
                getLogger().write(METHOD_NAME, "Unable to grab lock for notification "+
                                  nid, Log.EXCEPTION);
                throw (new ProcessorException("Unable to grab lock for " +
                                         "notification "+nid));
              }

              // Only an open notification has its status changed to ERROR. The isAutocloseFyi
              // setting is passed to the update along with the other arguments.
              if (isNotificationOpen(nid)) {
                Mailer.updateNotificationStatus(conn,nid,"ERROR", isAutocloseFyi(),
                                                "WFRSPPR_BOUNCE", "");
              } else {
                if (mIsLogEnabled[Log.EXCEPTION])
                {
                  getLogger().write(METHOD_NAME, new StringBuffer().
                                     append("Notification {NID=").append(nid).
                                            append("} is not open. Ignoring " +
                                                   "ERROR action").toString(),
                                                   Log.EXCEPTION);
                }
              }

            } catch (SQLException se) {
              // Error code 1403 is NO DATA FOUND, meaning the notification row is gone, so it is
              // only logged. Any other SQL error is rethrown to the outer SQLException handler,
              // which discards the message and raises a ProcessorException.
              if (!(se.getErrorCode() == 1403)) {
                throw se;
              } else {
                if (mIsLogEnabled[Log.EXCEPTION])
                {
                  getLogger().write(METHOD_NAME, new StringBuffer().
                                     append("Notification {NID=").append(nid).
                                            append("} does not exist. Ignoring " +
                                                   "ERROR action").toString(),
                                                   Log.EXCEPTION);
                }
              }
            }
          } else if (emailPatternAction.equals("UNAVAIL")) {

            if (mIsLogEnabled[Log.EXCEPTION])
            {
              getLogger().write(METHOD_NAME, new StringBuffer().
                                 append("Action Pattern UNAVAILABLE {").
                                 append("NID=").
                                 append(nid).
                                 append(", NODENAME=").
                                 append(emailNodeName).
                                 append(", VERSION=").append(emailVersion).
                                 append("}").
                                 toString(),
                                 Log.EXCEPTION);
            }
            try {

              // Same locking rule as the ERROR branch: failing to get the lock ends the handling
              // of this message before its status is read.
              if (!Mailer.lockNotification(conn, nid)) {
                getLogger().write(METHOD_NAME, "Unable to grab lock for " +
                                            "notification "+nid, Log.EXCEPTION);
                throw (new ProcessorException("Unable to grab lock for " +
                                         "notification "+nid));
              }

              if (isNotificationOpen(nid)) {
                // Same as the ERROR branch except that the status written is UNAVAIL.
                Mailer.updateNotificationStatus(conn, nid,"UNAVAIL", isAutocloseFyi(),
                                                "WFRSPPR_BOUNCE", "");
              } else {
                if (mIsLogEnabled[Log.EXCEPTION])
                {
                  getLogger().write(METHOD_NAME, new StringBuffer().
                                    append("Notification {NID=").append(nid).
                                    append("} is not open. Ignoring UNAVAIL action").
                                    toString(), Log.EXCEPTION);
                }
              }

            } catch (SQLException se) {
              // As in the ERROR branch, NO DATA FOUND is only logged and every other SQL error is
              // rethrown.
              if (!(se.getErrorCode() == 1403)) {
                throw se;
              } else {
                if (mIsLogEnabled[Log.EXCEPTION])
                {
                  getLogger().write(METHOD_NAME, new StringBuffer().
                                     append("Notification {NID=").append(nid).
                                            append("} does not exist. Ignoring UNAVAIL action").
                                            toString(), Log.EXCEPTION);
                }
              }
            }
          } else {   // Ignore it
            // An unrecognised pattern value takes this branch without any log entry and is still
            // discarded below.
            if (emailPatternAction.equals("IGNORE")) {
              // the message has an ignore pattern, it is moved to the discard folder below
              if (mIsLogEnabled[Log.EXCEPTION])
              {
                getLogger().write(METHOD_NAME, new StringBuffer().
                                   append("Action Pattern IGNORE {").
                                   append("NID=").append(nid).
                                   append(", NODENAME=").append(emailNodeName).
                                   append(", VERSION=").append(emailVersion).
                                   append("}").toString(), Log.EXCEPTION);
              }
            }
          }
          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, new StringBuffer().
                               append("Pattern match {").
                               append(emailPatternAction).
                               append("}. Moving UID {").
                               append(uid).
                               append("} to ").
                               append(mDiscardFolderName).
                               toString(),
                               Log.STATEMENT);
          }
          // Every pattern handled for this node ends in the discard folder unless an exception
          // left the branch first.
          moveMessage(msg,  mDiscardFolderName);
        }
      }

    } catch (ResponseException re) {
      if (mIsLogEnabled[Log.ERROR])
      {
        getLogger().write(METHOD_NAME,  new StringBuffer().
                           append ("Response Exception -> ").
                           append(re.toString()).
                           toString(),
                           Log.ERROR);
      }
      // Send error to the originator and discard the message
      sendError(emailParser, re);
      moveMessage(msg,  mDiscardFolderName);

    } catch (EmailParserException pe) {
      // The error event is keyed on the NID, so it is raised only when the parser found a positive
      // NID. Otherwise the failure is only logged.
      if (emailParser.getNid() > 0) {

        // send notification of error (get parsed message)
        if (mIsLogEnabled[Log.ERROR])
        {
          getLogger().write(METHOD_NAME,  new StringBuffer().
                             append ("Email Parsing Exception NID {").
                             append(emailParser.getNid()).
                             append ("} -> ").
                             append(pe.toString()).
                             toString(),
                             Log.ERROR);
        }
        sendError(emailParser, pe);
      } else {
        // no NID is available, cannot send response error
        getLogger().write(METHOD_NAME,  new StringBuffer().
                           append("Unable to continue with this message -> ").
                           append(pe.toString()).
                           toString(),
                           Log.ERROR);
      }
      moveMessage(msg,  mDiscardFolderName);

    } catch (SQLException e) {
      // The message is moved before the error code is checked, so both a fatal SQL error and NO
      // DATA FOUND leave it in the discard folder.
      moveMessage(msg,  mDiscardFolderName);
      if (e.getErrorCode() != 1403) {
        getLogger().write(METHOD_NAME,  new StringBuffer().
                           append("SQLException -> ").append(e.toString()).
                           toString(),
                           Log.UNEXPECTED);

        throw new ProcessorException("SQLException -> "+e.toString());
      } else {
        // the error code was NO DATA FOUND,
        // therefore, do not update the notification.
        getLogger().write(METHOD_NAME,  new StringBuffer().
                           append("Not updating notification ").append(nid).
                                append("because could not locate the row in the notification table").
                                toString(),
                                Log.ERROR);
      }
    }

    catch (FolderClosedException fe) {

      getLogger().write(METHOD_NAME, "INBOX has been closed. Try again later",
                        Log.UNEXPECTED);
      // Rethrown unchanged so processMessage treats a closed inbox as a transient, counted
      // failure.
      throw fe;
    }
    catch(IndexOutOfBoundsException ioob)
    {
      getLogger().write(METHOD_NAME, ioob.toString(), Log.UNEXPECTED);
      // Converted to a MessagingException so that processMessage counts it as a transient failure
      // instead of letting it escape as a runtime exception.
      throw new MessagingException(ioob.toString());
    }
  }

  /**
   * Process an unsolicited email
   * @param parseMessage
   * @return true if the message was handled, false to try again later
   * @exception ProcessorException
   */
  private boolean handleUnsolicited(EmailParser parseMessage)
          throws ProcessorException
  {
    String METHOD_NAME = CLASS_PREFIX
                         + "handleUnsolicited(EmailParser)";

    // The connection is used only to switch and restore the NLS context while the warning text is
    // built.
    Connection conn = getWorkflowContext().getJDBCConnection();

    // get the body (content) of the email
    String ubody = parseMessage.getTextContent();
    // check the from address
    Message msg = parseMessage.getMessage();
    // A positive NID decides below whether the warning's language comes from the intended
    // responder or from the message's Content-Language header.
    int nid = parseMessage.getNid();

    try
    {
      // This holds the sender addresses of the unsolicited message, which are also the recipients
      // of the warning sent back.
      Address[] toAddress = msg.getFrom();
      String subject = msg.getSubject();
      String fromAddrStr = null;

      // A message with no From header cannot be answered. Returning true makes the caller discard
      // it without a warning.
      if (toAddress == null) {
        getLogger().write(METHOD_NAME, "Unsolicited email does not contain FROM. Not processing any further", Log.EXCEPTION);
        return true;
      }
      else
      {
        // the sender of the unsolicited message
        fromAddrStr = toAddress[0].toString();
      }

      // Add the address to the Unsolicited Emails list.
      int hitCount = mReturnedEmailList.add(fromAddrStr);

      // add returns the running hit count for the address. Worked case with a threshold of 3: hit
      // 1 gets a warning, hit 2 is silently discarded, hit 3 raises the event and hit 4 onwards is
      // silent again. With a threshold of 1, the first hit raises the event and no warning is
      // sent.
      if (hitCount == mReturnedEmailList.getEventThreshold())
      {
        // this email address has reached the threshold, raise the event
        // to let the event subscriber decide what to do
        String name = "oracle.apps.wf.mailer.unsolicited";

        if (mIsLogEnabled[Log.EXCEPTION])
        {
          getLogger().write(METHOD_NAME, new StringBuffer().
                           append("Unsolicited email from {").
                           append(fromAddrStr).
                           append("} has reached the threshold {").
                           append(hitCount).
                           append("}. Raising ").
                           append("Business event {").
                           append(name).
                           append("}").
                           toString(),
                           Log.EXCEPTION);
        }

        String key = fromAddrStr;
        BusinessEvent businessEvent = new BusinessEvent(name, key);
        // prop and value track the property being set, so that a failure report names the property
        // that could not be written.
        String prop = null;
        String value = null;

        try
        {
          // The event carries the message's text body as its data and its own name as the
          // correlation ID.
          businessEvent.setData(parseMessage.getTextContent());
          businessEvent.setCorrelationId(businessEvent.getName());

          prop = "WF_FROM_ADDRESS";
          value = fromAddrStr;
          businessEvent.setStringProperty(prop, fromAddrStr);

          prop = "WF_SUBJECT";
          value = subject;
          businessEvent.setStringProperty(prop, subject);

          prop = "WF_HIT_COUNT";
          value = String.valueOf(hitCount);
          businessEvent.setIntProperty(prop, hitCount);

          prop = "WF_EVENT_THRESHOLD";
          value = String.valueOf(mReturnedEmailList.getEventThreshold());
          businessEvent.setIntProperty(prop, mReturnedEmailList.getEventThreshold());
        }
        catch (BusinessEventNotWritableException bene)
        {
          getLogger().write(METHOD_NAME, new StringBuffer().
                           append("Problem setting event property {").
                           append(prop).
                           append(", ").
                           append(value).
                           append("} -> ").
                           append(bene.toString()).
                           toString(),
                           Log.UNEXPECTED);
          throw new ProcessorException("Problem setting event property {"+
                                       prop+", "+value+"} -> "+
                                       bene.toString());
        }

        // raise the event
        raiseEvent(businessEvent);
        // Reaching the threshold replaces the warning mail: only the event is raised for this hit.
        return true;
      }
      else if (hitCount > 1)
      {
        // the email address has hit the threshold. "ignore" the
        // message for now by doing nothing.
        getLogger().write(METHOD_NAME, new StringBuffer().
                           append("Unsolicited email from {").
                           append(fromAddrStr).
                           append("} has exceeded the threshold {").
                           append(hitCount).
                           append("}.").
                           toString(),
                           Log.STATEMENT);
        // Returning true discards repeat messages from this sender without replying.
        return true;
      }

      // from this point forward, the hit count was equal to 1.
      // the send warning section must be executed
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "Checking language",
                          Log.STATEMENT);
      }
      // if we knew whom the message was for, get his/her preferred
      // language and set the local context accordingly.

      String wContent = parseMessage.getContentType();
      String nlsLang = null;
      String encoding = MIMEUtils.getEncoding(wContent);
      String wcontent = MIMEUtils.getBaseType(wContent);

      // A known notification supplies the responder's language. Otherwise the ISO code in the
      // message's Content-Language header is mapped to the Oracle language name.
      if (nid > 0) {
        nlsLang = parseMessage.getResponderLanguage();
      } else {
        // for unsolicited responses.
        // get the NLS_LANGUAGE from the message content-language header.
        String[] language = msg.getHeader("Content-Language");
        nlsLang = null;
        // Only the first Content-Language value is read. A missing header leaves nlsLang null,
        // which leads to the encoding-based fallback.
        if (language != null && language[0] != null) {
          nlsLang = mNLSContext.mapLanguage(language[0], NLSContext.ISO_TO_ORACLE);
        }
      }
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, new StringBuffer().
                           append("nlsLang -> ").
                           append(nlsLang).
                           toString(),
                          Log.STATEMENT);
      }
      // A language was found, so only the language changes and the session's territory is kept.
      if (nlsLang != null) {

        // the language was found, set the local context and retain the
        // default territory of the session.
        mNLSContext.setLocalContext(conn,nlsLang,
        mNLSContext.getSessionTerritory());
      } else {
        // language was not found, derive the local context from the
        // encoding, falling back to AMERICAN/AMERICA.
        try {
          // Without a language the context is derived from the message encoding. If that fails,
          // AMERICAN/AMERICA is used, and a failure there propagates to the NLSContextException
          // handler below, which returns false.
          mNLSContext.setLocalContextforEncoding(conn, encoding);
        } catch (NLSContextException nce) {
          try {
            mNLSContext.setLocalContext(conn, "AMERICAN", "AMERICA");
          } catch (NLSContextException nce2) {
            throw nce2;
          }
        }
      }

      // Build the warning structure
      getWarning(getWarningTemplate(), fromAddrStr, subject, ubody);

      // Restore the NLS local context
      mNLSContext.restoreContext(conn);

      // now create the mimemessage using the provided encoding

      Session session = getSession();
      MimeMessage mimeMessage = new MimeMessage(session);
      // handleContent returns the message it fills, so the result is assigned back to mimeMessage.
      mimeMessage = MIMEUtils.handleContent(mimeMessage, getWarningBody(), wcontent, encoding, mNLSContext);
      mimeMessage.setSubject(getWarningSubject(), encoding);

      // set it to the mailer address for this node
      InternetAddress from = getFromAddr();
      // The warning is sent from this node's mailer address, not from the address that wrote in.
      mimeMessage.setFrom(from);


      Address[] fromAddr = mimeMessage.getFrom();

      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, new StringBuffer().
                           append("Set FROM -> ").
                           append(Mailer.formatAddresses(fromAddr)).
                           toString(),
                           Log.STATEMENT);
      }

      // send the mimemessage
      if (mIsLogEnabled[Log.EXCEPTION])
      {
        getLogger().write(METHOD_NAME,  new StringBuffer().
                           append ("Preparing to send -> [").
                           append(mimeMessage.getSubject()).
                           append("] ").
                           append(Mailer.formatAddresses(toAddress)).
                           toString(),
                           Log.EXCEPTION);
      }

      Address[] addresses = null;
      // When a test address is configured (not null, not empty and not "NONE") it replaces every
      // real recipient of the warning.
      if (mTestAddress != null && !mTestAddress.equals("") && !(mTestAddress.equals("NONE"))) {

        if (mIsLogEnabled[Log.EXCEPTION])
        {
          getLogger().write(METHOD_NAME,  new StringBuffer().
                             append ("Substituting test address -> ").
                             append(mTestAddress).
                             toString(),
                             Log.EXCEPTION);
        }
        // The false argument requests non-strict parsing of the address list.
        addresses = InternetAddress.parse(mTestAddress, false);
      } else {
        addresses = msg.getFrom();
      }

      // The explicit address list is used for delivery in place of any recipients stored in the
      // message.
      Transport.send(mimeMessage, addresses);
      if (mIsLogEnabled[Log.EXCEPTION])
      {
        getLogger().write(METHOD_NAME,  new StringBuffer().
                           append ("Successfully sent -> [").
                           append(mimeMessage.getSubject()).
                           append("] ").
                           append(Mailer.formatAddresses(addresses)).
                           toString(),
                           Log.EXCEPTION);
      }
    }
    catch (UnsupportedEncodingException ue)
    {
      getLogger().write(METHOD_NAME,  new StringBuffer().
                         append ("UnsupportedEncodingException -> ").
                         append(ue.toString()).
                         toString(),
                         Log.ERROR);
      // Each failure path returns false, so the caller leaves the message in the inbox under the
      // "ERR:" ignore key. The hit has already been added to mReturnedEmailList by then.
      return false;
    }
    catch (SendFailedException sfe)
    {
       getLogger().write(METHOD_NAME,  new StringBuffer().
                          append ("SendFailedException -> ").
                          append(sfe.getMessage()).
                          toString(),
                          Log.ERROR);
       return false;
    }
    catch (MessagingException me)
    {
       getLogger().write(METHOD_NAME,  new StringBuffer().
                          append ("MessagingException -> ").
                          append(me.getMessage()).
                          toString(),
                          Log.ERROR);
       return false;
    }
    catch (SQLException se)
    {
      getLogger().write(METHOD_NAME,  new StringBuffer().
                         append ("SQLException -> ").
                         append(se.toString()).
                         toString(),
                         Log.ERROR);
      return false;
    }
    catch (NLSContextException ne)
    {
      getLogger().write(METHOD_NAME,  new StringBuffer().
                         append ("NLSContextException -> ").
                         append(ne.toString()).
                         toString(),
                         Log.ERROR);
      return false;
    }
    catch (IOException ioe)
    {
      getLogger().write(METHOD_NAME,  new StringBuffer().
                         append ("IOException -> ").
                         append(ioe.toString()).
                         toString(),
                         Log.ERROR);
      return false;
    }
    finally
    {
      // clear all the warning string fields
      setWarningSubject(null);
      setWarningBody(null);
      setWarningHtmlBody(null);
    }
    // successfully processed the warning
    return true;
  }

  void putMessage(EmailParser message)
          throws ProcessorException
  {
    String METHOD_NAME = CLASS_PREFIX
                         + "putMessage(EmailParser)";

    // The NID becomes the event key, so each receive event is tied to its notification.
    int nid = message.getNid();

    // get the message content from the parsed message
    StringBuffer xmlMsg = message.getContent();

    // if the message has no content, do not raise the event
    String name = Mailer.WF_NTF_RECEIVE_MESSAGE;
    String key = Integer.toString(nid);
    BusinessEvent businessEvent = new BusinessEvent(name, key);

    if (xmlMsg != null)
    {
      businessEvent.setData(xmlMsg.toString());
      // The event name doubles as the correlation ID, the same convention used for the unsolicited
      // and error events.
      businessEvent.setCorrelationId(name);

      if (mIsLogEnabled[Log.STATEMENT])
      {
        // The full parsed content is written to the log at statement level, so enabling that level
        // logs every response body.
        getLogger().write(METHOD_NAME, message.getContent().toString(), Log.STATEMENT);
      }
      // Raise the event
      raiseEvent(businessEvent);
    }
    else
    {
      getLogger().write(METHOD_NAME, "Parsed message content is NULL", Log.UNEXPECTED);
    }
  }

  /**
   * Raises the given event
   * @param businessEvent
   * @exception ProcessorException
   */
  private void raiseEvent(BusinessEvent businessEvent)
          throws ProcessorException
  {
    String METHOD_NAME = CLASS_PREFIX
                         + "raiseEvent(BusinessEvent)";
    // The invoker may be null, which is handled below by logging instead of enqueuing.
    QueueHandlerInvoker qhi = getQueueHandlerInvoker();

    try
    {
      Date sendDate = new Date();
      // Each event is stamped with the current time just before it is enqueued.
      businessEvent.setSendDate(sendDate);

      // With no invoker the event is dropped after logging, and callers continue as if it had been
      // raised.
      if (qhi != null)
        qhi.enqueue(businessEvent);
      else
        getLogger().write(METHOD_NAME, "Queue Handler Invoker is NULL", Log.UNEXPECTED);
    }
    catch (BusinessEventNotWritableException e)
    {
      // Both enqueue failures are wrapped in a ProcessorException, which processSingleMessage does
      // not catch and which ends the batch in processMessage.
      getLogger().write(METHOD_NAME, "Problem enqueuing message -> "+
                                    e.toString(), Log.UNEXPECTED);
      throw new ProcessorException("Problem enqueuing message -> "+e.toString());
    }
    catch (QueueHandlerException e)
    {
       getLogger().write(METHOD_NAME, "Problem enqueuing message -> "+
                                    e.toString(), Log.UNEXPECTED);
       throw new ProcessorException("Problem enqueuing message -> "+e.toString());
    }
  }


  // send an error event
  // This error event tells an originator that something went
  // wrong with processing the response, for example the
  // message could not be parsed for the notification_id.

  void sendError(EmailParser parsedMsg, Exception error)
          throws ProcessorException
  {
    String METHOD_NAME = CLASS_PREFIX
                         + "sendError(EmailParser, ResponseException)";

    if (mIsLogEnabled[Log.EXCEPTION])
    {
      getLogger().write(METHOD_NAME,
                        new StringBuffer().
                        append("Sending error event for NOTIFICATION_ID=").
                        append(parsedMsg.getNid()).toString(), Log.EXCEPTION);
    }

    // get the content (body) of the email in an XML output
    StringBuffer xmlMsg = parsedMsg.getContent();

    // if the message has no content, do not raise the event
    String name = Mailer.WF_NTF_RECEIVE_ERROR;
    // Uses the default locale's medium date style, so the key's text depends on the JVM locale.
    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    String dateStr = df.format(new Date());
    // The key is today's date, a hyphen and the NID, so for NID 1234 it ends in "-1234". Two
    // errors for the same NID on the same day get the same key.
    String key = dateStr+"-"+Integer.toString(parsedMsg.getNid());
    BusinessEvent businessEvent = new BusinessEvent(name, key);
    String prop = null;
    String value = null;

    // add the error message and its stack trace to the event
    if (xmlMsg != null)
    {
        try
        {

          prop = "NID";
          value = String.valueOf(parsedMsg.getNid());
          // The NID is stored as a string property even though it is an int.
          businessEvent.setStringProperty(prop, value);

          prop = "ERROR_MESSAGE";
          value = error.toString();
          businessEvent.setStringProperty(prop, value);

          // The stack trace is printed into an in-memory buffer so it can travel as the
          // ERROR_STACK property.
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          StringBuffer sb = null;
          error.printStackTrace(pw);
          sb = sw.getBuffer();

          prop = "ERROR_STACK";
          value = sb.toString();
          businessEvent.setStringProperty(prop, value);

          // The event data is the parsed response content, so the error event carries what the
          // responder sent along with the failure details.
          businessEvent.setData(xmlMsg.toString());
          businessEvent.setCorrelationId(name);
        }
        catch (BusinessEventNotWritableException benwe)
        {
          getLogger().write(METHOD_NAME, new StringBuffer().
                            append("Problem setting event property {").
                            append(prop).append(", ").
                            append(value).append("} -> ").
                            append(benwe.toString()).toString(),
                            Log.UNEXPECTED);
          throw new ProcessorException("Problem setting event property {"+
                                       prop+", "+value+"} -> "+
                                       benwe.toString());
        }

        if (mIsLogEnabled[Log.STATEMENT])
        {
          getLogger().write(METHOD_NAME, parsedMsg.getContent().toString(),
                          Log.STATEMENT);
        }
        // Raise the event
        raiseEvent(businessEvent);
    }
    else
    {
      getLogger().write(METHOD_NAME, "Parsed message content is NULL", Log.UNEXPECTED);
    }
  }
}
