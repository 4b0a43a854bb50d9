/*
 * Turns an XML notification document into JavaMail messages. A SAX parser sends this object's
 * element callbacks the document, and they build one MimeMessage per NOTIFICATION element. Each
 * message is stored, with its To/Cc/Bcc recipient lists, in the Notification array that
 * getFormattedMessages returns. Callers run initialize first, then supply the XML through
 * setXmlMessage or setXmlReader, then parse, and finally call release to close the database
 * statements. Start tags copy attributes into instance fields and end tags consume them, so
 * element nesting and order decide the result: MESSAGE and RESOURCE fill the current body part,
 * BODYPART end collects it, CONTENT end wraps the collection into the message body, and
 * NOTIFICATION end stores the message. Content comes inline from the XML text, from PL/SQL
 * CLOB/BLOB documents through prepared calls, or from URLs fetched by URLMIMEContent, and fetched
 * text can be token-merged into the inline message.
 */
package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.Logger;
import oracle.apps.fnd.wf.common.ByteArrayDataSource;
import oracle.apps.fnd.wf.common.DataMergeUtils;
import oracle.apps.fnd.wf.common.HTMLTagReader;
import oracle.apps.fnd.wf.common.HTTPClientException;
import oracle.apps.fnd.wf.common.MIMEUtils;
import oracle.apps.fnd.wf.common.NLSContext;
import oracle.apps.fnd.wf.common.NLSContextException;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.SAXParser;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX document handler (through HandlerBase) and OutboundFormatter at once: the parser set up in
 * getFormattedMessages calls back into this same object, which is why all parse state lives in
 * fields shared by the callbacks rather than in locals.
 */
public final class NotificationFormatter extends HandlerBase
    implements OutboundFormatter
{

  /**
   * Version header string handed to VersionInfo when the class is initialised.
   */
  public static final String RCS_ID =
  "$Header: NotificationFormatter.java 26.30 2005/03/03 09:41:09 devuser ship $";
  /**
   * Evaluated once during class initialisation, so recordClassVersion runs as a side effect of
   * loading the class.
   */
  public static final boolean RCS_ID_RECORD =
  VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

  /**
   * Prefix for debug messages in this class.
   */
  private static final String CLASS_PREFIX =
  NotificationFormatter.class.getName() + ".";

  /**
   * Configured ATTACH_IMAGES, ENABLE_STYLESHEET and ATTACH_STYLESHEET flags (only an exact 'Y' is
   * true), set by initialize and refresh and pushed back into mURLMimeContent after fetches that
   * override them temporarily.
   */
  boolean mImagesAttached;
  boolean mStylesheetEnabled;
  boolean mStylesheetAttached;
  /**
   * User-Agent passed to framework page fetches; read from HTML_USER_AGENT with a default in
   * initialize.
   */
  private String mUserAgent;

  // Logger
  private Logger mLogger;
  /**
   * Per-level log switches indexed by Log constants such as Log.STATEMENT; null until initialize
   * runs, so no callback may run before it.
   */
  private boolean[] mIsLogEnabled = null;

  // DBConnection
  private Connection          mConnection;

  // NLS Context
  private NLSContext          mNLSContext;

  /**
   * Fetcher that loads a URL and splits it into a main part plus resource parts; created in
   * initialize, reset before each fetch and released by release.
   */
  private URLMIMEContent      mURLMimeContent;
  /**
   * Timeout passed to each URL fetch; FRAMEWORK_URL_TIMEOUT, 30 when unset or empty.
   */
  private int                 mTimeout;

  /**
   * Input document: setXmlMessage and setXmlReader leave exactly one of these two non-null, and
   * getFormattedMessages parses the buffer when it is set.
   */
  private StringBuffer mXmlMessage;
  private Reader       mXmlReader;

  // NLS variables
  private String mCodeset;
  private String mLanguage;
  private String mTerritory;
  /**
   * IANA charset chosen per NOTIFICATION in handleNtfStartTag and used to encode the subject,
   * personal names, text parts and file names.
   */
  private String mIANACodeset;

  /**
   * Result array sized from the group's maxcount; the slot at mNotificationCount receives the next
   * Notification.
   */
  private Notification [] mNotifications = null;
  /**
   * Numeric id from the nid attribute; also passed as pNid to the PL/SQL document calls.
   */
  private int mNid = 0;
  /**
   * String form of the id, written to the X-oracle-workflow-nid header when present.
   */
  private String mNidStr;
  /**
   * mMaxCount comes from NOTIFICATIONGROUP; mNotificationCount counts NOTIFICATION end tags
   * handled so far and indexes mNotifications.
   */
  private int mMaxCount;
  private int mNotificationCount;
  /**
   * Message under construction for the current NOTIFICATION; created by resetNotification and set
   * back to null at NOTIFICATION end.
   */
  private MimeMessage mNotification;

  /**
   * RecipientRole lists filled by RECIPIENT end tags, cleared at RECIPIENTLIST start and handed to
   * the Notification at NOTIFICATION end.
   */
  private ArrayList    mRecipientListTo;
  private ArrayList    mRecipientListCc;
  private ArrayList    mRecipientListBcc;
  /**
   * List the current RECIPIENT goes to, or the FROM marker while inside FROM; the NAME and ADDRESS
   * end tags branch on it.
   */
  private int          mRecipientType;
  /**
   * Upper-cased name attribute of the current RECIPIENT, paired with its address in a
   * RecipientRole.
   */
  private String       mRecipientRole;
  /**
   * Address being built for the current RECIPIENT; NAME sets its personal name and ADDRESS its
   * address.
   */
  private InternetAddress mRecipient;

  /**
   * Sender and reply-to built from FROM's NAME and ADDRESS children and applied to the message at
   * FROM end.
   */
  private InternetAddress mFrom;
  private InternetAddress mReplyto;
  /**
   * True when FROM's NAME held only a display name, so the ADDRESS end tag must also give mFrom
   * its address.
   */
  private boolean        mUseReplytoAddress;

  /**
   * CONTENT's type; validation admits only multipart/mixed, and its subtype names the top-level
   * multipart built at CONTENT end.
   */
  private String mContentType;
  private boolean mIsMultipartContent;
  /**
   * Finished BODYPART results in document order: a MimeBodyPart for a single-part body or a
   * MimeMultipart for a multipart one.
   */
  private ArrayList   mBodyPartList;

  /**
   * BODYPART content type; decides whether the body is multipart and, at BODYPART end, the
   * multipart subtype.
   */
  private String mBodyType;
  /**
   * Number of BODYPART elements started in the current CONTENT; 1 makes RESOURCE merge into the
   * message, more than 1 makes resources and messages separate parts.
   */
  private int mBodypartCount;
  /**
   * Set at BODYPART start from its type; MESSAGE end uses it to pick a plain URL handler or a
   * split fetch, BODYPART end to pick wrapping.
   */
  private boolean mIsMultipartBody;
  private MimeMultipart mMultipartBody;

  /**
   * Body part that MESSAGE fills and RESOURCE may rebuild; for a multipart URL body it is replaced
   * by the fetched main part.
   */
  private MimeBodyPart mMessage;
  /**
   * MESSAGE attributes, turned into empty strings when absent so later tests can call equals.
   */
  private String mMessageType;
  private String mMessageEnc;
  private String mMessageDisp;
  private String mMessageSrc;
  private String mMessageFilename;

  /**
   * Resource parts collected for the current BODYPART, appended after mMessage when the BODYPART
   * is multipart.
   */
  private ArrayList mResourceList;
  private String mResourceType;
  private String mResourceEnc;
  private String mResourceDisp;
  private String mResourceSrc;
  /**
   * Per-resource enable-stylesheet attribute, upper-cased or empty; isStylesheetEnabled lets a
   * non-empty value override mStylesheetEnabled.
   */
  private String mResourceStylesheetEnabled;
  private String mResourceFilename;
  private String mResourceID;

  /**
   * Framework page type, merge token, and language/territory used when a RESOURCE is fetched or
   * merged.
   */
  private String mResourcePageType;
  private String mResourceToken;
  private String mResourceTerr;
  private String mResourceLang;

  /**
   * Text of the latest element, built by characters and cleared at every start tag, so an end
   * handler reads the text of the element it closes.
   */
  private String              mCurrText = null;
  /**
   * Inline MESSAGE text kept so a later RESOURCE in the same BODYPART can merge fetched content
   * into it through a token.
   */
  private String              mMessageText = null;

  /**
   * REPLYTO property; used as the FROM address whenever FROM's ADDRESS text has no '@'.
   */
  private String              mDBReplyto;

  /**
   * Prepared once from mBDocSQL and mCDocSQL in initialize, reused for each PL/SQL document, and
   * closed by release.
   */
  private OracleCallableStatement   mBDocStmt;
  private OracleCallableStatement   mCDocStmt;

  /**
   * Mail session handed to each new MimeMessage.
   */
  private Session mSession = null;
  /**
   * Set when HEADER or CONTENT starts and cleared at each NOTIFICATION start; both must be true at
   * NOTIFICATION end for the message to be kept.
   */
  private boolean mHeaderSection;
  private boolean mContentSection;
  private boolean mNotificationSesion;
  /**
   * Upper-cased full-document attribute, 'Y' when absent; only its first letter is tested.
   */
  private String mFullDocument;
  /**
   * reason attribute, read only when the document is not full; an empty string otherwise.
   */
  private String mReason;
  /**
   * PL/SQL call taking the nid, the src string and an in/out BLOB at positions 1, 2 and 3;
   * getBDocContent binds them in that order.
   */
  private final String mBDocSQL = "{ call WF_XML.getBDocContent"          +
                                     "(pNid => :1,"  +
                                     " pAPI => :2,"    +
                                     " pDoc => :3)"         +
                                  " }";
  /**
   * Same call shape for character documents; getCDocContent binds a temporary CLOB at position 3.
   */
  private final String mCDocSQL = "{ call WF_XML.getDocContent"          +
                                     "(pNid => :1,"  +
                                     " pAPI => :2,"    +
                                     " pDoc => :3)"         +
                                  " }";

  /**
   * Attribute names looked up in the attribute lists of the XML elements.
   */
  private static final String NID          = "nid";
  private static final String NIDSTRING    = "nidstr";
  private static final String MAXCOUNT     = "maxcount";
  private static final String COUNT        = "count";
  private static final String CODESET      = "codeset";
  private static final String LANGUAGE     = "language";
  private static final String SRC          = "src";
  private static final String PAGETYPE     = "page-type";
  private static final String TERRITORY    = "territory";
  private static final String TOKEN        = "token";
  private static final String ENABLE_STYLESHEET = "enable-stylesheet";
  private static final String ADDRESS_TYPE = "type";
  private static final String RECIPIENT_ROLE = "name";
  private static final String FULL_DOCUMENT= "full-document";
  private static final String REASON       = "reason";

  private int MAX_NOTIFICATION_COUNT       = 100;
  private int CC_ADDRESS_COUNT             = 100;
  private Address [] mAddressArrayRef      = new Address [0];

  /**
   * Runs one SAX parse with this object as both document and error handler and returns the
   * Notification array the callbacks filled, or null when the group held no NOTIFICATION.
   * initialize and one of the input setters must have been called first.
   */
  public Notification [] getFormattedMessages()
    throws FormatterException
  {
//getFormattedMessages()
    final String METHOD_NAME = CLASS_PREFIX + "getFormattedMessages()";

    SAXParser parser = new SAXParser();

    // Registering this instance routes element events to startElement and endElement and parse
    // problems to warning, error and fatalError.
    parser.setDocumentHandler(this);
    parser.setErrorHandler(this);

    try
    {
      if (mXmlMessage != null)
      {
        String msg = mXmlMessage.toString();
        // enc is only written to the log; the parse below reads UTF-8 bytes.
        String enc = mNLSContext.mapCharset(NLSContext.ORACLE_TO_IANA);

        if (mIsLogEnabled[Log.STATEMENT])
        {
          getLogger().write(METHOD_NAME,
                            "DOCUMENT ENCODING -> {" + enc + "}",
                            Log.STATEMENT);
        }

        // The StringBuffer is encoded as UTF-8 bytes and parsed from a byte stream.
        parser.parse(new ByteArrayInputStream(msg.getBytes("UTF-8")));
      }
      else
      {
        // Reader input is parsed as characters, with no encoding step.
        parser.parse(mXmlReader);
      }
    }
    catch (FormatterSAXException se)
    {
      //Problem obtaining content
      getLogger().write(METHOD_NAME,
                        "Problem getting the HTML content -> " + se.toString(),
                        Log.UNEXPECTED);
      // Content-fetch failures arrive as FormatterSAXException; this catch must stay ahead of the
      // SAXException one, since Java rejects a subclass catch placed after its superclass. Partial
      // results are dropped before rethrowing.
      mNotifications = null;
      StringWriter sw = new StringWriter();
      PrintWriter pw  = new PrintWriter(sw);
      se.printStackTrace(pw);
      // Only this path passes true as the third FormatterException argument, so fetch failures
      // produce a different exception than XML errors.
      throw new FormatterException("Problem getting the HTML content -> " +
                                   sw.getBuffer().toString(),
                                   se,
                                   true);

    }
    catch (SAXException se)
    {
      //Problem parsing XML
      getLogger().write(METHOD_NAME, "Problem parsing XML -> " +
                        se.toString(), Log.UNEXPECTED);
      // Any other SAXException ends here, including those thrown by the element handlers and by
      // error and fatalError; the stack trace text is folded into the message.
      mNotifications = null;
      StringWriter sw = new StringWriter();
      PrintWriter pw  = new PrintWriter(sw);
      se.printStackTrace(pw);
      throw new FormatterException("Problem parsing XML-> " +
                                   sw.getBuffer().toString(),
                                   se);
    }
    catch (IOException ioe)
    {
      getLogger().write(METHOD_NAME,
                        "IOException while parsing XML -> " + ioe.toString(),
                        Log.UNEXPECTED);
      // Read errors from the byte stream or Reader also discard partial results.
      mNotifications = null;
      StringWriter sw = new StringWriter();
      PrintWriter pw  = new PrintWriter(sw);
      ioe.printStackTrace(pw);
      throw new FormatterException("IOEXception while parsing XML -> " +
                                   sw.getBuffer().toString(),
                                   ioe);
    }
    catch(OutOfMemoryError ome)
    {
      getLogger().write(METHOD_NAME,
                        "Out of Memory error while parsing XML -> " +
                        ome.toString(),
                        Log.UNEXPECTED);
      // Memory exhaustion during the parse is converted too; results are discarded first.
      mNotifications = null;
      // fillInStackTrace records the current stack in the error before it is printed into the
      // message.
      ome.fillInStackTrace();
      StringWriter sw = new StringWriter();
      PrintWriter pw  = new PrintWriter(sw);
      ome.printStackTrace(pw);
      throw new FormatterException("Out of memory error while parsing XML -> " +
                                   sw.getBuffer().toString(),
                                   ome);

    }

    // Filled by the callbacks, with trailing unused slots nulled by handleGroupEndTag.
    return mNotifications;
  } //getFormattedMessages()

  /** Returns the notification id of the current or last message processed */
  public int getNid()
  {
    // Holds the nid of the NOTIFICATION being built or last started; set to 0 by the setters and
    // at each group start.
    return mNid;
  } //getNid()

  /**
   * Only logs; per-batch reset happens at the NOTIFICATIONGROUP start tag instead.
   */
  public void startDocument()
    throws SAXException
  {
//startDocument()
    final String METHOD_NAME = CLASS_PREFIX + "startDocument()";

    getLogger().write(METHOD_NAME, "BEGIN", Log.PROCEDURE);
  } //startDocument()

  /**
   * Dispatches on the exact, case-sensitive element name; unknown elements call no handler, though
   * their text still lands in mCurrText.
   */
  public void startElement(String           name,
                           AttributeList    attributes)
    throws SAXException
  {
//startElement(String, AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
    "startElement(String, AttributeList)";

    // Clearing here means an end handler sees only text gathered since the latest start tag, e.g.
    // <SUBJECT>Hi</SUBJECT> leaves 'Hi' for handleSubjectEndTag.
    mCurrText = null;
    if (name.equals("NOTIFICATIONGROUP"))
    {
      //Starting Notification group
      handleGroupStartTag(attributes);
    }
    else if (name.equals("NOTIFICATION"))
    {
      //Starting message
      handleNtfStartTag(attributes);
    }
    else if (name.equals("HEADER"))
    {
      handleHeaderStartTag(attributes);
    }
    else if (name.equals("RECIPIENTLIST"))
    {
      // Starting recipient list.
      handleRcpListStartTag(attributes);
    }
    else if (name.equals("RECIPIENT"))
    {
      // Starting recipient.
      handleRcpStartTag(attributes);
    }
    else if (name.equals("FROM"))
    {
      // Starting from tag.
      handleFromStartTag(attributes);
    }
    else if (name.equals("NAME"))
    {
      // Starting name tag.
      handleNameStartTag(attributes);
    }
    else if (name.equals("ADDRESS"))
    {
      // Starting address tag.
      handleAddrStartTag(attributes);
    }
    else if (name.equals("SUBJECT"))
    {
      handleSubjectStartTag(attributes);
    }
    else if (name.equals("CONTENT"))
    {
      handleContentStartTag(attributes);
    }
    else if (name.equals("BODYPART"))
    {
      handleBodyStartTag(attributes);
    }
    else if (name.equals("MESSAGE"))
    {
      handleMsgStartTag(attributes);
    }
    else if (name.equals("RESOURCE"))
    {
      handleResStartTag(attributes);
    }
  } //startElement(String, AttributeList)

  /**
   * Mirrors startElement; each end handler consumes the fields set by its start handler plus
   * mCurrText.
   */
  public void endElement(String name)
    throws SAXException
  {
//endElement(String)
    final String METHOD_NAME = CLASS_PREFIX + "endElement(String)";

    if (name.equals("NOTIFICATIONGROUP"))
    {
      handleGroupEndTag();
    }
    else if (name.equals("NOTIFICATION"))
    {
      handleNtfEndTag();
    }
    else if (name.equals("HEADER"))
    {
      handleHeaderEndTag();
    }
    else if (name.equals("RECIPIENTLIST"))
    {
      // Ending recipient list.
      handleRcpListEndTag();
    }
    else if (name.equals("RECIPIENT"))
    {
      // Ending recipient.
      handleRcpEndTag();
    }
    else if (name.equals("FROM"))
    {
      // Ending from tag.
      handleFromEndTag();
    }
    else if (name.equals("NAME"))
    {
      // Ending name tag.
      handleNameEndTag();
    }
    else if (name.equals("ADDRESS"))
    {
      // Ending address tag.
      handleAddrEndTag();
    }
    else if (name.equals("SUBJECT"))
    {
      handleSubjectEndTag();
    }
    else if (name.equals("CONTENT"))
    {
      handleContentEndTag();
    }
    else if (name.equals("BODYPART"))
    {
      handleBodyEndTag();
    }
    else if (name.equals("MESSAGE"))
    {
      handleMsgEndTag();
    }
    else if (name.equals("RESOURCE"))
    {
      handleResEndTag();
    }
  } //endElement(String)

  /**
   * Logs the count only; batch finishing is done by handleGroupEndTag.
   */
  public void endDocument()
    throws SAXException
  {
//endDocument()
    final String METHOD_NAME = CLASS_PREFIX + "endDocument()";

    getLogger().write(METHOD_NAME, "BEGIN", Log.PROCEDURE);

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "Notification Count -> " +
                        mNotificationCount, Log.STATEMENT);
    } //if

  } //endDocument()

  /**
   * The text of an element may come in several calls; each is added to mCurrText, which
   * startElement empties.
   */
  public void characters(char[] ch, int start, int length)
  {
//characters(char[], int, int)
    final String METHOD_NAME = CLASS_PREFIX +
    "characters(char[], int, int)";

    // For the chunks 'Hel' then 'lo' the first call turns null into 'Hel' and the second yields
    // 'Hello'.
    mCurrText = (mCurrText == null) ? new String(ch, start, length) : mCurrText + new String(ch, start, length);
  } //characters(char[], int, int)

/**
 * Handles <em>ignorable white space</em> events forwarded internally from the SAX parser.
 *
 * @param ch The characters returned in the event.
 * @param start The index of the position in the array of characters which is the start of the current text node.
 * @param length The number of characters in the current node.
 */
  public void ignorableWhitespace(char[] ch, int start, int length)
  {
//ignorableWhitespace(char[], int, int)
    mCurrText = new String(ch, start, length);
  } //ignorableWhitespace(char[], int, int)

  /**
   * Handles <em>WARNING</em> events forwarded internally from the SAX parser.
   *
   * @param e SAXParseException containing information about the warning.
   */
  public void warning(SAXParseException e)
    throws SAXException
  {
//warning(SAXParseException)
    final String METHOD_NAME = CLASS_PREFIX + "warning(SAXParseException)";

    // Warnings are logged and parsing continues, unlike error and fatalError.
    getLogger().write(METHOD_NAME,
                      "SAXParseException -> " + e.toString(),
                      Log.UNEXPECTED);
  } //warning(SAXParseException)

/**
   * Handles <em>ERROR</em> events forwarded internally from the SAX parser.
   *
   * @param e SAXParseException containing information about the error.
   */
  public void error(SAXParseException e)
    throws SAXException
  {
//error(SAXParseException)
    final String METHOD_NAME = CLASS_PREFIX + "error(SAXParseException)";

    getLogger().write(METHOD_NAME,
                      "SAXParseException -> " + e.toString(),
                      Log.UNEXPECTED);
    // Throwing turns a recoverable parse error into a failed parse, which getFormattedMessages
    // reports as an XML problem.
    throw new SAXException("SAXParseException -> " + e.toString());
  } //error(SAXParseException)

/**
   * Handles <em>FATAL ERROR</em> events forwarded internally from the SAX parser.
   *
   * @param e SAXParseException containing information about the fatal error.
   */
  public void fatalError(SAXParseException e)
    throws SAXException
  {
//fatalError(SAXParseException)
    final String METHOD_NAME = CLASS_PREFIX + "fatalError(SAXParseException)";

    getLogger().write(METHOD_NAME,
                      "SAXParseException -> " + e.toString(),
                      Log.UNEXPECTED);
    // Fatal errors are logged and rethrown the same way.
    throw new SAXException("SAXParseException -> " + e.toString());
  } //fatalError(SAXParseException)

  /**
   * Closes both prepared statements and releases the URL fetcher; afterwards the formatter needs
   * initialize again before another parse.
   */
  public void release()
  {
//release()

    try
    {
      // Close the statements.
      if (mBDocStmt != null) { mBDocStmt.close(); }
      if (mCDocStmt != null) { mCDocStmt.close(); }
    }
    catch (SQLException e)
    {
    }
    finally
    {
      // Runs whether or not a close threw; a SQLException from closing is ignored.
      mCDocStmt = null;
      mBDocStmt = null;
      // The fetcher is released only if initialize got far enough to create it.
      if (mURLMimeContent != null) { mURLMimeContent.release(); }
      mURLMimeContent = null;
    }
  } //release()

  /**
   * Binds the logger and NLS context, stores the connection and session, creates the lists that
   * reset later clears, reads settings from parameters and prepares both PL/SQL calls. Every
   * failure is rethrown as FormatterException.
   */
  public void initialize(Connection conn, Session session, Logger logger,
                         Properties parameters)
    throws FormatterException
  {
//initialize(Connection, Logger, Properties)
    final String METHOD_NAME = CLASS_PREFIX +
                               "initialize(Connection, Logger, Properties)";
    mLogger = logger;
    // Log switches are captured now; later log level changes reach this object only through
    // refresh.
    mIsLogEnabled = getLogger().getLogEnabledState();
    // NODENAME keys the NLSContext lookup; default WFMAILER, upper-cased, so 'wfmailer' and
    // 'WFMAILER' give the same key.
    String nodename = parameters.getProperty("NODENAME", "WFMAILER").toUpperCase();
    try
    {
      mNLSContext = NLSContext.getInstance(nodename);
      getLogger().write(CLASS_PREFIX + METHOD_NAME,
                        "NODENAME {" + nodename + "} " +
                        "NLSContext instance id {" + mNLSContext.getId() + "} " +
                        "NLSContext {" +  mNLSContext.toString() + "}",
                        Log.EXCEPTION);
    }
    catch(NLSContextException nce)
    {
      getLogger().write(CLASS_PREFIX + METHOD_NAME,
                        "Unable to get an instance of NLSContext -> " +
                        nce.toString(),
                        Log.UNEXPECTED);
      throw new FormatterException("Unable to get an instance of NLSContext -> " +
                                   nce.toString());
    }
    mConnection = conn;
    mSession = session;
    mNotification = null;
    // These lists are created only here; reset and the tag handlers clear them in place.
    mRecipientListTo = new ArrayList();
    mRecipientListCc = new ArrayList();
    mRecipientListBcc = new ArrayList();
    mRecipient = null;

    mFrom = null;
    mReplyto = null;

    mBodyPartList = new ArrayList();
    mMessage = null;
    mResourceList = new ArrayList();
    mNotifications = null;
    mNotificationCount = 0;
    mMaxCount = 0;
    try
    {
      int userId = 0;
      int respId = 0;
      int appId = 0;
      // 30 stays unless FRAMEWORK_URL_TIMEOUT holds a number; an empty value leaves it, a
      // non-numeric value fails initialize.
      mTimeout = 30; // Default to 30

      mDBReplyto = parameters.getProperty("REPLYTO");

      // Each framework id defaults to '0'; an explicitly empty value is skipped and leaves 0,
      // while a value such as 'abc' raises NumberFormatException below.
      String fwkUser = parameters.getProperty("FRAMEWORK_USER", "0");
      String fwkResp = parameters.getProperty("FRAMEWORK_RESP", "0");
      String fwkApp  = parameters.getProperty("FRAMEWORK_APP",  "0");
      String fwkTime = parameters.getProperty("FRAMEWORK_URL_TIMEOUT",  "30");

      // Parse the framework user, responsibility, application and timeout
      if ((fwkUser != null) && (fwkUser.length() > 0))
      {
        userId = Integer.parseInt(fwkUser);
      }
      if ((fwkResp != null) && (fwkResp.length() > 0))
      {
        respId = Integer.parseInt(fwkResp);
      }
      if ((fwkApp != null) && (fwkApp.length() > 0))
      {
        appId = Integer.parseInt(fwkApp);
      }
      if ((fwkTime != null) && (fwkTime.length() > 0))
      {
        mTimeout = Integer.parseInt(fwkTime);
      }

      mUserAgent = parameters.getProperty("HTML_USER_AGENT",
                                          "Mozilla/4.76");

      // The fetcher is built with the framework ids, then receives the attachment and stylesheet
      // flags through its setters.
      mURLMimeContent = new URLMIMEContent(getLogger(), userId, respId, appId);
      // ATTACH_IMAGES, ATTACH_STYLESHEET and ENABLE_STYLESHEET must be present, since getProperty
      // returns null for a missing key and equals is called on the result; only an exact 'Y'
      // counts as true.
      mImagesAttached = (parameters.getProperty("ATTACH_IMAGES").equals("Y"));
      mURLMimeContent.setImagesAttached(mImagesAttached);
      mStylesheetAttached = (parameters.getProperty("ATTACH_STYLESHEET").equals("Y"));
      mStylesheetEnabled = (parameters.getProperty("ENABLE_STYLESHEET").equals("Y"));
      mURLMimeContent.setStylesheetAttached(mStylesheetAttached);
      mURLMimeContent.setStylesheetEnabled(mStylesheetEnabled);

      // Prepared once here and reused for every PL/SQL document fetched in later parses.
      mBDocStmt = (OracleCallableStatement)mConnection.prepareCall(mBDocSQL);
      mCDocStmt = (OracleCallableStatement)mConnection.prepareCall(mCDocSQL);
    }
    catch (SQLException se)
    {
      getLogger().write(METHOD_NAME, "SQL Exception when initializing OutboundFormatter", Log.UNEXPECTED);
      throw new FormatterException("SQL Exception when initializing OutboundFormatter -> " + se.toString());
    }
    catch(NoRouteToHostException nrth)
    {
      getLogger().write(METHOD_NAME, "NoRouteToHostException when initializing OutboundFormatter", Log.UNEXPECTED);
      throw new FormatterException("NoRouteToHostException when initializing OutboundFormatter -> " + nrth.toString());
    }
    catch(MalformedURLException mue)
    {
      getLogger().write(METHOD_NAME, "NoRouteToHostException when initializing OutboundFormatter", Log.UNEXPECTED);
      throw new FormatterException("NoRouteToHostException when initializing OutboundFormatter -> " + mue.toString());
    }
    catch(IOException ioe)
    {
      getLogger().write(METHOD_NAME, "IOException when initializing OutboundFormatter", Log.UNEXPECTED);
      throw new FormatterException("IOException when initializing OutboundFormatter -> " + ioe.toString());
    }
    catch(NumberFormatException nfe)
    {
      // NumberFormatException comes from the framework ids or the timeout parsed above.
      getLogger().write(METHOD_NAME, "Unable to initialize WebSession. Possible bad framework user information -> " + nfe.toString(), Log.UNEXPECTED);
      throw new FormatterException("Unable to initialize WebSession. Possible bad framework user information -> " + nfe.toString());
    }
  } //initialize(Connection, Logger, Properties)

  /**
   * Re-reads only the log switches, REPLYTO and the three flags; NLS context, timeout, framework
   * ids and statements keep their initialize values. mURLMimeContent must already exist, so
   * initialize must come first.
   */
  public void refresh(Properties parameters) throws FormatterException
  {

    mIsLogEnabled = getLogger().getLogEnabledState();
    mDBReplyto = parameters.getProperty("REPLYTO");
    mImagesAttached = (parameters.getProperty("ATTACH_IMAGES").equals("Y"));
    mURLMimeContent.setImagesAttached(mImagesAttached);
    mStylesheetAttached = (parameters.getProperty("ATTACH_STYLESHEET").equals("Y"));
    mStylesheetEnabled = (parameters.getProperty("ENABLE_STYLESHEET").equals("Y"));
    mURLMimeContent.setStylesheetAttached(mStylesheetAttached);
    mURLMimeContent.setStylesheetEnabled(mStylesheetEnabled);
  } //refresh()

  /**
   * Selects buffer input and clears the previous run's results; nulling the Reader makes
   * getFormattedMessages parse this buffer.
   */
  public void setXmlMessage(StringBuffer xmlMessage)
  {
//setXmlMessage(StringBuffer)
    final String METHOD_NAME = CLASS_PREFIX +
    "setXmlMessage(StringBuffer)";

    mXmlMessage = xmlMessage;
    mXmlReader = null;
    mNid = 0;
    mNotifications = null;
    mNotificationCount = 0;
    mMaxCount = 0;
  } //setXmlMessage(StringBuffer)

  /**
   * Selects Reader input; nulling mXmlMessage is what sends getFormattedMessages down its Reader
   * branch.
   */
  public void setXmlReader(Reader xmlReader)
  {
//setXmlReader(Reader)
    final String METHOD_NAME = CLASS_PREFIX +
    "setXmlMessage(StringBuffer)";

    mXmlReader = xmlReader;
    mXmlMessage = null;
    mNid = 0;
    mNotifications = null;
    mNotificationCount = 0;
    mMaxCount = 0;
  } //setXmlReader(Reader)


  /**
   * Called at each NOTIFICATIONGROUP start to drop all per-batch state, including mNotifications,
   * which handleGroupStartTag reallocates right after.
   */
  private void reset()
  {
//reset()
    final String  METHOD_NAME = CLASS_PREFIX + "reset()";
    mNotification = null;
    mRecipientListTo.clear();
    mRecipientListCc.clear();
    mRecipientListBcc.clear();
    mRecipient = null;
    mFrom = null;
    mReplyto = null;
    mBodyPartList.clear();
    mMessage = null;
    mResourceList.clear();
    mNotifications = null;
    mFullDocument = null;
    mReason = null;
    mNid = 0;
    // The nid string becomes empty rather than null.
    mNidStr = new String();
    mCurrText = null;
    mCodeset = "";
    // The fetcher also drops state from the previous batch.
    mURLMimeContent.reset();
  } //reset()

  /**
   * Gives each NOTIFICATION a new MimeMessage and drops leftover body and resource parts;
   * recipients are cleared separately at RECIPIENTLIST start.
   */
  private void resetNotification()
  {
//resetNotification()
    mNotification = new MimeMessage(mSession);
    mBodyPartList.clear();
    mResourceList.clear();
  } //resetNotification()

  /**
   * Rejects a content type not allowed for a tag, comparing whole strings without regard to case,
   * so parameters count: 'text/html; charset=UTF-8' fails the BODYPART check. Other tag names pass
   * unchecked, and a null contentType throws NullPointerException.
   */
  private void validateContentType(String tagName, String contentType)
    throws SAXException
  {
    boolean MIXED = contentType.equalsIgnoreCase("multipart/mixed");
    boolean RELATED = contentType.equalsIgnoreCase("multipart/related");
    boolean ALTERNATIVE = contentType.equalsIgnoreCase("multipart/alternative");
    boolean PLAIN = contentType.equalsIgnoreCase("text/plain");
    boolean HTML = contentType.equalsIgnoreCase("text/html");
    boolean error = false;

    // CONTENT accepts multipart/mixed and nothing else.
    if (tagName.equals("CONTENT"))
    {
      if (!MIXED)
      {
        error = true;
      } //if
    }
    else if (tagName.equals("BODYPART"))
    {
      // BODYPART accepts text/html, text/plain or multipart/related; multipart/alternative, for
      // example, is rejected.
      if (!HTML && !PLAIN && !RELATED)
      {
        error = true;
      } //if
    }
    else if (tagName.equals("MESSAGE"))
    {
      // MESSAGE takes any type but the three multiparts; handleMsgStartTag has already turned a
      // missing type into '', which passes.
      if (MIXED || RELATED || ALTERNATIVE)
      {
        error = true;
      } //if
    }
    else if (tagName.equals("RESOURCE"))
    {
      // RESOURCE follows the same rule but is checked before its null-to-empty step, so a RESOURCE
      // must carry a content-type attribute.
      if (MIXED || RELATED || ALTERNATIVE)
      {
        error = true;
      } //if
    } //if

    if (error)
    {
      // The SAXException ends the parse and is reported by getFormattedMessages as an XML problem.
      throw new SAXException(contentType +
                             " is not an allowed content_type for the " +
                             tagName + " tag ");
    }
  } //validateContentType(String, String)

  /**
   * Method to return the XML message passed to this OutboundFormatter
   * @return StringBuffer
   */
  StringBuffer getMessage()
  {
//getMessage()
    return mXmlMessage;
  } //getMessage()

  /**
   * Method to set the XML message for this OutboundFormatter to process.
   * @param xmlMessage StringBuffer
   */
  void setMessage(StringBuffer xmlMessage)
  {
//setMessage(StringBuffer)
    mXmlMessage = xmlMessage;
  } //setMessage(StringBuffer)

  /**
   * Method to return the processed messages
   * @return Notification []
   */
  Notification [] getMessages()
  {
//getMessages()
    return mNotifications;
  } //getMessages()

  /**
   * Fetches a PL/SQL BLOB document for the notification and wraps it as a
   * data source of the given content type.
   */

  ByteArrayDataSource getBDocContent(int nid, String api, String type)
    throws SQLException, IOException
  {
//getBDocContent(int , String, String)
    final String METHOD_NAME = CLASS_PREFIX +
                               "getBDocContent(int , String , String)";

    // Binds the nid, the src string (for instance one starting PLSQLBLOB:) and a temporary BLOB,
    // runs WF_XML.getBDocContent, then copies the returned BLOB into a byte array before freeing
    // it.
    BLOB doc = null;
    ByteArrayDataSource bds = null;

    doc = DataMergeUtils.createTemporaryBLOB(mConnection);
    // The statement is shared across calls, so defines left by the previous call are cleared
    // first.
    mBDocStmt.clearDefines();
    mBDocStmt.setInt(1, nid);
    mBDocStmt.setString(2, api);
    mBDocStmt.setBLOB(3, doc);
    // Position 3 is both input (the temporary BLOB) and output (the document).
    mBDocStmt.registerOutParameter(3, java.sql.Types.BLOB);
    mBDocStmt.execute();
    doc = mBDocStmt.getBLOB(3);

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "BUFFER SIZE {" +
                        doc.getBufferSize() + "} " + "LENGTH {" +
                        doc.length() + "}",
                        Log.STATEMENT);
    }

    // BLOB offsets start at 1, so reading length bytes from offset 1 takes the whole document; the
    // length is narrowed to int.
    int length = (int)doc.length();
    byte [] blobBytes = doc.getBytes(1, length);
    // The bytes are already copied, so freeing the LOB leaves the data source intact.
    DataMergeUtils.freeTemporaryBLOB(doc);

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "Byte Array Length {" + blobBytes.length + "}",
                        Log.STATEMENT);
    }

    // The data source carries the MESSAGE content type given by the caller.
    bds = new ByteArrayDataSource(blobBytes, type);
    return bds;
  } //getBDocContent(int, String, String)

/**
   * Fetches a PL/SQL CLOB document for the notification and wraps it as a
   * data source of the given content type.
   */

  ByteArrayDataSource getCDocContent(int nid, String api, String type)
    throws SQLException, IOException
  {
//getCDocContent(int , String, String)
    final String METHOD_NAME = CLASS_PREFIX +
                               "getCDocContent(int , String , String)";

    // Same flow as getBDocContent, but the returned CLOB is read into a String, which the data
    // source holds with the given type.
    CLOB doc = null;
    ByteArrayDataSource bds = null;

    doc = DataMergeUtils.createTemporaryCLOB(mConnection);
    mCDocStmt.clearDefines();
    mCDocStmt.setInt(1, nid);
    mCDocStmt.setString(2, api);
    mCDocStmt.setCLOB(3, doc);
    mCDocStmt.registerOutParameter(3, java.sql.Types.CLOB);
    mCDocStmt.execute();
    doc = mCDocStmt.getCLOB(3);

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "BUFFER SIZE {" +
                        doc.getBufferSize() + "} " + "LENGTH {" +
                        doc.length() + "}",
                        Log.STATEMENT);
    }

    // Text is copied out before the temporary CLOB is freed.
    String str = DataMergeUtils.readStringFromCLOB(doc);
    DataMergeUtils.freeTemporaryCLOB(doc);

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "STRING LENGTH {" + str.length() + "}",
                        Log.STATEMENT);
    }

    bds = new ByteArrayDataSource(str, type);
    return bds;
  } //getCDocContent(int, String, String)


  /**
   * Picks text or HTML merging from the subtype of sourceType: 'text/html' goes to htmlTokenMerge,
   * 'text/plain' to textTokenMerge, and any other subtype such as 'text/xml' throws. sourceDoc is
   * the fetched document and targetDoc the inline message holding the token.
   */
  final String tokenMerge(String targetDoc,
                          String sourceDoc,
                          String sourceType,
                          String token)
    throws FormatterException
 {
    final String METHOD_NAME = CLASS_PREFIX +
                               "StringBuffer tokenMerge(String, String, String, String)";

    String subType = null;

    try
    {
      // Lower-casing first makes 'TEXT/HTML' yield the subtype 'html'.
      subType = MIMEUtils.getSubType(sourceType.toLowerCase());
    }
    catch(ParseException pe)
    {
      getLogger().write(METHOD_NAME,
                        "Error when pasing [" + sourceType + "] ->" +
                        pe.toString(),
                        Log.ERROR);
      throw new FormatterException("Error when pasing [" + sourceType + "] ->" +
                                   pe.toString());
    }
    if (subType.equals("plain"))
    {
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "Merging plain content",
                        Log.STATEMENT);
      } //if
      return textTokenMerge(targetDoc, sourceDoc, token);
    }
    else if (subType.equals("html"))
    {
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "Merging HTML content",
                        Log.STATEMENT);
      } //if
      return htmlTokenMerge(targetDoc, sourceDoc, token);
    }
    else
    {
      getLogger().write(METHOD_NAME, "Subtype [" + subType + "] is not allowed " +
                        "for merging", Log.ERROR);
      throw new FormatterException("Subtype [" + subType + "] is not allowed " +
                                   "for merging");
    } //if
  } //tokenMerge(String, String, String, String)

  /**
   * Takes the inner HTML between the source's <body ...> and </body> tags and substitutes it for
   * the &token in the target. When stylesheets are enabled it also copies the source's CSS <link>
   * tags into the merged result before its </head>. Missing body tags or a pattern that fails to
   * compile raise FormatterException.
   */
  private String htmlTokenMerge(String targetDoc,
                                String sourceDoc,
                                String token)
    throws FormatterException
  {
//StringBuffer htmlTokenMerge(String, String, String)
    final String METHOD_NAME = CLASS_PREFIX +
                               (new StringBuffer("StringBuffer htmlTokenMerge(String, ")).
                               append("String, String)").toString();
    // The lazy parts stop at the first '>' after '<body', so attributes are skipped: in '<body
    // class=x>Hi</body>' the start match ends just before 'Hi'.
    String startPtn = "((<body).*?\\n*?.*?[>])";
    String endPtn = "(</body>)";
    String buffer = null;
    String step   = null;

    try
    {
      step = "matching body";
      RE startRe = new RE(startPtn);
      // 3 = case independent and multi line
      startRe.setMatchFlags(3);
      RE endRe   = new RE(endPtn, 1);
      // Both tags must be present; a fragment without a BODY element cannot be merged as HTML.
      boolean startFound = (startRe.match(sourceDoc) == true);
      boolean endFound   = (endRe.match(sourceDoc) == true);

      if (!(startFound && endFound))
      {
        getLogger().write(METHOD_NAME,
                          "Unable to locate the start/end body tags",
                          Log.UNEXPECTED);
        throw new FormatterException("Unable to locate the start/end body tags");
      } //if

      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "BODY tags matched",
                        Log.STATEMENT);
      } //if


      // Get the body of the source doc
      buffer = sourceDoc.substring(startRe.getParenEnd(0),
                                   endRe.getParenStart(0));

      // The pattern is '(&' + token + ')', so token BODY matches '&BODY'; the token is inserted as
      // is, so regex metacharacters in it keep their regex meaning.
      String tokenPtn = (new StringBuffer("(&")).append(token).append(")").toString();
      RE tokenRe = new RE(tokenPtn, 2);

      // subst replaces the token matches in targetDoc with the extracted body, e.g. target 'Dear
      // &BODY' and body 'Hi' give 'Dear Hi'; from here buffer holds the merged target.
      buffer = tokenRe.subst(targetDoc, buffer);

      // The per-resource enable-stylesheet value overrides the configured flag here.
      if (isStylesheetEnabled())
      {
        // Stylesheet logic
        step = "matching stylesheet reference";

        // Matches a whole <link ...> tag up to its first '>', in the same way as the body pattern.
        String linkPtn = "((<link).*?\\n*?.*?[>])";
        RE linkRe = new RE(linkPtn, 3);
        int end = 0;

        if (mIsLogEnabled[Log.STATEMENT])
        {
          getLogger().write(METHOD_NAME, "Testing for stylesheet information",
                        Log.STATEMENT);
        } //if

        // Extract all LINK tags
        String testDoc = sourceDoc.toLowerCase();

        // Each search resumes at the end of the previous match, so every <link> tag in the source
        // is visited once; positions found in the lower-cased copy cut the tag from the original
        // text, keeping its attribute spelling.
        while (linkRe.match(testDoc, end) == true)
        {

          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "Found link tag",
                        Log.STATEMENT);
          } //if

          end = linkRe.getParenEnd(0);

          int start = linkRe.getParenStart(0);
          String linkTag = sourceDoc.substring(start, end);
          // Only links whose rel is stylesheet, in any case, and whose type has subtype css are
          // copied.
          String rel = HTMLTagReader.getAttribute(linkTag, "rel");

          if ((rel != null) &&
              (rel.toLowerCase().equals("stylesheet")))
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {
              getLogger().write(METHOD_NAME, "Found rel attribute of stylesheet",
                        Log.STATEMENT);
            } //if

            // Now determine if the type is css and the position of the data
            String type = HTMLTagReader.getAttribute(linkTag, "type");

            if (type != null)
            {
              if (mIsLogEnabled[Log.STATEMENT])
              {
                getLogger().write(METHOD_NAME, "Testing type attribute",
                        Log.STATEMENT);
              } //if

              try
              {
                String subType = MIMEUtils.getSubType(type.toLowerCase());

                if (subType.equals("css"))
                {
                  if (mIsLogEnabled[Log.STATEMENT])
                  {
                    getLogger().write(METHOD_NAME, "Found a subtype of css",
                        Log.STATEMENT);
                  } //if

                  // Is there a HEAD tag present?
                  String headPtn = "</head>";
                  RE headRe = new RE(headPtn, 3);

                  // The link tag is inserted just before </head> of the merged text; a target
                  // without a HEAD section gets no stylesheet.
                  if (headRe.match(buffer))
                  {
                    // Yes, merge this to the HEAD section
                    if (mIsLogEnabled[Log.STATEMENT])
                    {
                      getLogger().write(METHOD_NAME, "Merging stylesheet information",
                        Log.STATEMENT);
                    } //if

                    int pos = headRe.getParenStart(0);
                    StringBuffer tmp = new StringBuffer(buffer);
                    tmp = tmp.insert(pos, linkTag);
                    buffer = tmp.toString();
                  } //if
                  else
                  {
                    // Second attempt with the upper-case spelling; if that also fails the tag is
                    // only logged.
                    headPtn = "</HEAD>";
                    headRe = new RE(headPtn, 3);

                    if (headRe.match(buffer))
                    {
                      // Yes, merge this to the HEAD section
                      if (mIsLogEnabled[Log.STATEMENT])
                      {
                        getLogger().write(METHOD_NAME, "Merging stylesheet information",
                          Log.STATEMENT);
                      } //if

                      int pos = headRe.getParenStart(0);
                      StringBuffer tmp = new StringBuffer(buffer);
                      tmp = tmp.insert(pos, linkTag);
                      buffer = tmp.toString();
                    } //if
                    else if (mIsLogEnabled[Log.STATEMENT])
                    {
                      getLogger().write(METHOD_NAME, "No HEAD tag found in target document to merge",
                        Log.STATEMENT);
                    } //if
                  } //if
                } //if
              } //try
              catch(ParseException pe)
              {
                getLogger().write(METHOD_NAME, "Unable to determine content-type for the <link> tag. Not merging reference.",
                                  Log.UNEXPECTED);
                // An unparseable type stops the whole link scan, not just this tag; links already
                // inserted stay in the result.
                break;
              } //catch
            } //if
          } //if
        } //while
      } //if
    } //try
    catch (RESyntaxException rse)
    {
      // Pattern compile errors are reported as FormatterException, which handleResEndTag turns
      // into a SAXException.
      throw new FormatterException(rse.toString());
    } //catch

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "Returning with merged body",
                        Log.STATEMENT);
    } //if

    return buffer;
  } //htmlTokenMerge(String, String, String)

  /**
   * A non-empty per-resource enable-stylesheet value wins over the configured flag: 'Y' enables,
   * any other value such as 'N' disables, and an empty value falls back to mStylesheetEnabled. The
   * resource value is upper-cased at RESOURCE start, so 'y' counts as 'Y'.
   */
  private boolean isStylesheetEnabled()
  {
    boolean stylesheetEnabled = false;

    if ((mResourceStylesheetEnabled != null) &&
        (mResourceStylesheetEnabled.length() > 0))
    {
      stylesheetEnabled = (mResourceStylesheetEnabled.equals("Y"));
    } //if
    else
    {
      stylesheetEnabled = mStylesheetEnabled;
    } //if

    return stylesheetEnabled;
  } //isStylesheetEnabled()

  /**
   * Plain-text merge: replaces the &token in targetDoc with the whole sourceDoc, with no body
   * extraction, e.g. 'Total: &AMT' with source '5' gives 'Total: 5'.
   */
  private String textTokenMerge(String targetDoc,
                                String sourceDoc,
                                String token)
    throws FormatterException
  {
//StringBuffer textTokenMerge(String, String, String)
    final String METHOD_NAME = CLASS_PREFIX +
                               (new StringBuffer("StringBuffer textTokenMerge(String, ")).
                               append("String, String)").toString();

    String buffer = null;

    try
    {
      String tokenPtn = new StringBuffer("(&").append(token).append(")").toString();
      RE tokenRe = new RE(tokenPtn, 2);

      buffer = tokenRe.subst(targetDoc, sourceDoc);
    } //try
    catch (RESyntaxException rse)
    {
      throw new FormatterException(rse.toString());
    } //catch

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "Returning with merged body",
                        Log.STATEMENT);
    } //if

    return buffer;
  } //textTokenMerge(String, String, String)

  /**
   * Starts a batch: clears all state, then sizes the result array from the required maxcount
   * attribute. A missing or non-numeric maxcount ends the parse with a runtime exception, and the
   * group must not hold more NOTIFICATION elements than the array has slots.
   */
  private final void handleGroupStartTag(AttributeList attributes)
    throws SAXException
  {
//handleGroupStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleGroupStartTag";
    int count = 0;

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "NOTIFICATIONGROUP START",
                        Log.PROCEDURE);
    } //if

    reset();

    mMaxCount = Integer.parseInt(attributes.getValue(MAXCOUNT));

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "Attribute MAXCOUNT is =>" + mMaxCount,
                        Log.STATEMENT);
    } //if

    // maxcount 3 gives three slots; maxcount 0 still gives one, so a single notification fits.
    count = (mMaxCount == 0) ? 1 : mMaxCount;

    mNotifications = new Notification [count];

    // New array elements already start null; the loop sets them explicitly.
    for (int i = 0; i < count; i++)
    {
      mNotifications[i] = null;
    } //for

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "Initialized the MimeMesasge array",
                        Log.STATEMENT);
    } //if

  } //handleGroupStartTag(AttributeList attributes)

  /**
   * Starts one notification: a new MimeMessage, then the nid (a required integer), nid string,
   * codeset, language, territory, full-document flag and reason, then the charset used by all
   * later text encoding.
   */
  private final void handleNtfStartTag(AttributeList attributes)
    throws SAXException
  {
//handleNtfStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleNtfStartTag";
    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "NOTIFICATION START",
                        Log.PROCEDURE);
    } //if

    resetNotification();

    mNid         = Integer.parseInt(attributes.getValue(NID));
    mNidStr      = attributes.getValue(NIDSTRING);
    mCodeset     = attributes.getValue(CODESET);
    mLanguage    = attributes.getValue(LANGUAGE);
    mTerritory   = attributes.getValue(TERRITORY);
    mFullDocument= attributes.getValue(FULL_DOCUMENT);
    // A missing full-document means 'Y'; the value is upper-cased, so 'no' becomes 'NO' and counts
    // as not full.
    if (mFullDocument != null)
    {
      mFullDocument = mFullDocument.toUpperCase();
    }
    else
    {
      mFullDocument = "Y";
    }

    // The reason is read only for documents that are not full, and is never left null.
    if (mFullDocument != null && mFullDocument.startsWith("N"))
    {
      mReason = attributes.getValue(REASON);
    }
    else
    {
      mReason = new String();
    }


    // Language is required because the NOTIFICATION and MESSAGE end tags map it into the
    // Content-Language header.
    if ((mLanguage == null) ||
        (mLanguage.length() == 0))
    {
      getLogger().write(METHOD_NAME, "The language attribute of the " +
                        "NOTIFICATION element can not be null", Log.ERROR);
      throw new SAXException("The language attribute of the " +
                              "NOTIFICIATION element can not be null");
    }
    else
    {
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "Attribute NID -> " + mNid +
                          " LANGUAGE -> " + mLanguage +
                          " TERRITORY -> " + mTerritory +
                          " CODESET ->" + mCodeset,
                          Log.STATEMENT);
      }

      // The codeset attribute must be present but may be empty. Empty, or a context without an
      // active local codeset, uses the context's default Oracle-to-IANA mapping; otherwise this
      // notification's own codeset is mapped.
      if (mCodeset.equals("") || !mNLSContext.isLocalCodesetActive())
      {
        mIANACodeset = mNLSContext.mapCharset(NLSContext.ORACLE_TO_IANA);
      }
      else
      {
        mIANACodeset = mNLSContext.mapCharset(mCodeset, NLSContext.ORACLE_TO_IANA);
      }

      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "CODESET to be used is =>" +
                          mIANACodeset,
                          Log.STATEMENT);
      } //if

      // Cleared here so each notification must show its own HEADER and CONTENT; handleNtfEndTag
      // drops the message if either is missing.
      mHeaderSection = false;
      mContentSection = false;
    } //if
  } //handleNtfStartTag(AttributeList)

  private final void handleHeaderStartTag(AttributeList attributes)
    throws SAXException
  {
//handleHeaderStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleHeaderStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "HEADER START", Log.PROCEDURE);
    } //if

    // Marks the header as present for the completeness check at NOTIFICATION end.
    mHeaderSection = true;
  } //handleHeaderStartTag(AttributeList)

  private final void handleRcpListStartTag(AttributeList attributes)
    throws SAXException
  {
//handleRcpListStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleRcpListStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "RECIPIENTLIST START",
                        Log.PROCEDURE);
    } //if

    // A new list discards recipients left from the previous notification, which resetNotification
    // does not clear.
    mRecipientListTo.clear();
    mRecipientListCc.clear();
    mRecipientListBcc.clear();
  } //handleRcpListStartTag(AttributeList)

  private final void handleRcpStartTag(AttributeList attributes)
    throws SAXException
  {
//handleRcpStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleRcpStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "RECIPIENT START",
                        Log.PROCEDURE);
    } //if

    // A new empty address; the NAME and ADDRESS end tags fill its personal name and address.
    mRecipient = new InternetAddress();

    String addressType = attributes.getValue(ADDRESS_TYPE);
    // The name attribute is required: it is upper-cased with no null check.
    mRecipientRole = attributes.getValue(RECIPIENT_ROLE).toUpperCase();

    // A missing type means To, and case is ignored, so 'CC' goes to Cc; an unknown value such as
    // 'reply' also goes to To.
    if (addressType == null)
    {
      addressType = "to";
    } //if
    addressType = addressType.toLowerCase();

    // Recipient types: 1 = To, 2 = Cc, 3 = Bcc (0 marks the FROM section)
    if (addressType.equals("to"))
    {
      mRecipientType = Notification.ADDRESS_TYPE_TO;
    } //if
    else if (addressType.equals("cc"))
    {
      mRecipientType = Notification.ADDRESS_TYPE_CC;
    } //else if
    else if (addressType.equals("bcc"))
    {
      mRecipientType = Notification.ADDRESS_TYPE_BCC;
    } //else if
    else
    {
      mRecipientType = Notification.ADDRESS_TYPE_TO;
    } //else
  } //handleRcpStartTag(AttributeList)

  private final void handleFromStartTag(AttributeList attributes)
    throws SAXException
  {
//handleFromStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleFromStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "FROM START",
                        Log.PROCEDURE);
    } //if

    // FROM creates only the reply-to here; mFrom is created by the NAME end tag, so NAME must come
    // before ADDRESS inside FROM.
    mReplyto = new InternetAddress();
    // The FROM marker makes the NAME and ADDRESS end tags build the sender instead of a recipient.
    mRecipientType = Notification.ADDRESS_TYPE_FROM;
  } //handleFromStartTag(AttributeList)

  private final void handleNameStartTag(AttributeList attributes)
    throws SAXException
  {
//handleNameStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleNameStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "NAME START",
                        Log.PROCEDURE);
    } //if
  } //handleNameStartTag(AttributeList)

  private final void handleAddrStartTag(AttributeList attributes)
    throws SAXException
  {
//handleAddrStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleAddrStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "ADDRESS START",
                        Log.PROCEDURE);
    } //if
  } //handleAddrStartTag(AttributeList)

  private final void handleSubjectStartTag(AttributeList attributes)
    throws SAXException
  {
//handleSubjectStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleSubjectStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "BEGIN",
                        Log.PROCEDURE);
    }
  } //handleSubjectStartTag(AttributeList)

  /**
   * CONTENT must carry a multipart/mixed content-type; the current message, multipart body,
   * BODYPART count and resources are cleared so counting starts fresh for this CONTENT.
   */
  private final void handleContentStartTag(AttributeList attributes)
    throws SAXException
  {
//handleContentStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleContentStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "CONTENT START",
                        Log.PROCEDURE);
    } //if

    // Attribute names are the lower-cased MIME header names, such as content-type.
    mContentType = attributes.getValue(MIMEUtils.CONTENT_TYPE.toLowerCase());

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "CONTENT content-type {" + mContentType + "}",
                        Log.STATEMENT);
    } //if

    // mContentSection is set only once validation has passed.
    validateContentType("CONTENT", mContentType);

    mMessage = null;
    mMultipartBody = null;
    mBodypartCount = 0;
    mResourceList.clear();
    mContentSection = true;
  } //handleContentStartTag(AttributeList)

  /**
   * Opens a body part: requires and validates a content type, creates the MimeBodyPart that
   * MESSAGE fills, and increments the BODYPART count.
   */
  private final void handleBodyStartTag(AttributeList attributes)
    throws SAXException
  {
//handleBodyStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleBodyStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "BODYPART START",
                        Log.PROCEDURE);
    } //if

    mBodyType = attributes.getValue(MIMEUtils.CONTENT_TYPE.toLowerCase());

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "BODYPART content-type {" + mBodyType + "}",
                        Log.STATEMENT);
    } //if

    // Checked before validation so a missing type gets a clear message rather than a
    // NullPointerException.
    if ((mBodyType == null) || (mBodyType.equals("")))
    {
      throw new SAXException("Content type for BODYPART can not be null");
    } //if

    try
    {
      validateContentType("BODYPART", mBodyType);
      // multipart/related is the only multipart type validation admits here.
      mIsMultipartBody = MIMEUtils.isMultipartContent(mBodyType.toLowerCase());
      mMessage = new MimeBodyPart();

      if (mIsMultipartBody)
      {
        // This MimeMultipart is replaced by a new one at BODYPART end, built from the subtype of
        // mBodyType.
        mMultipartBody = new MimeMultipart();
      } //if

      // Resources belong to one BODYPART, so any left from an earlier one are dropped.
      mResourceList.clear();
      // The count rises before MESSAGE or RESOURCE is handled, so inside the first BODYPART they
      // see 1 and inside a second one 2, which switches them to separate-part mode.
      mBodypartCount++;
    } //try
    catch(ParseException pe)
    {
      getLogger().write(METHOD_NAME, "Unable to to parse the content type " +
                        "for the BODYPART -> " + pe.toString(),
                        Log.UNEXPECTED);
      throw new SAXException("Unable to parse the content type for the " +
                             "BODYPART -> " + pe.toString());
    } //catch
  } //handleBodyStartTag(AttributeList)

  /**
   * Records MESSAGE attributes; each missing one becomes an empty string so the end tag can
   * compare with equals.
   */
  private final void handleMsgStartTag(AttributeList attributes)
    throws SAXException
  {
//handleMsgStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleMsgStartTag";
    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "MESSAGE START",
                        Log.PROCEDURE);
    } //if

    mMessageType     = attributes.getValue(MIMEUtils.CONTENT_TYPE.toLowerCase());
    mMessageEnc      = attributes.getValue(MIMEUtils.CONTENT_TRANSFER_ENCODING.toLowerCase());
    mMessageDisp     = attributes.getValue(MIMEUtils.CONTENT_DISPOSITION.toLowerCase());
    mMessageSrc      = attributes.getValue(SRC);
    mMessageFilename = attributes.getValue(MIMEUtils.FILENAME);

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "MESSAGE content-type {" + mMessageType + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "MESSAGE content-transfer-encoding {" + mMessageEnc + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "MESSAGE content-disposition {" + mMessageDisp + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "MESSAGE src {" + mMessageSrc + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "MESSAGE filename {" + mMessageFilename + "}",
                        Log.STATEMENT);
    } //if

    if (mMessageType == null)
    {
      mMessageType = "";
    }

    if (mMessageEnc == null)
    {
      mMessageEnc = "";
    }

    if (mMessageDisp == null)
    {
      mMessageDisp = "";
    }

    if (mMessageSrc == null)
    {
      mMessageSrc = "";
    }

    if (mMessageFilename == null)
    {
      mMessageFilename = "";
    } //if

    // Validation runs after the empty-string step, so a MESSAGE without a content-type passes
    // here.
    validateContentType("MESSAGE", mMessageType);
  } //handleMsgStartTag(AttributeList)

  /**
   * Records RESOURCE attributes, then checks combinations: src is decoded, a fwk page-type needs a
   * src, and a token excludes a content-id.
   */
  private final void handleResStartTag(AttributeList attributes)
    throws SAXException
  {
//handleResStartTag(AttributeList)
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleResStartTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "RESOURCE START",
                        Log.PROCEDURE);
    } //if

    mResourceType                 = attributes.getValue
                                    (MIMEUtils.CONTENT_TYPE.toLowerCase());
    mResourceEnc                  = attributes.getValue
                                    (MIMEUtils.CONTENT_TRANSFER_ENCODING.toLowerCase());
    mResourceDisp                 = attributes.getValue
                                    (MIMEUtils.CONTENT_DISPOSITION.toLowerCase());
    mResourceID                   = attributes.getValue
                                    (MIMEUtils.CONTENT_ID.toLowerCase());
    mResourceSrc                  = attributes.getValue(SRC);
    mResourceStylesheetEnabled    = attributes.getValue(ENABLE_STYLESHEET);
    mResourceFilename             = attributes.getValue(MIMEUtils.FILENAME);
    mResourcePageType             = attributes.getValue(PAGETYPE);
    mResourceToken                = attributes.getValue(TOKEN);
    mResourceLang                 = attributes.getValue(LANGUAGE);
    mResourceTerr                 = attributes.getValue(TERRITORY);

    if (mIsLogEnabled[Log.STATEMENT])
    {
      getLogger().write(METHOD_NAME, "RESOURCE content-type {" + mResourceType + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE content-transfer-encoding {" + mResourceEnc + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE content-disposition {" + mResourceDisp + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE content-id {" + mResourceID + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE src {" + mResourceSrc + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE enable-stylesheet {" +
                                      mResourceStylesheetEnabled + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE filename {" + mResourceFilename + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE page-type {" + mResourcePageType + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE token {" + mResourceToken + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE language {" + mResourceLang + "}",
                        Log.STATEMENT);
      getLogger().write(METHOD_NAME, "RESOURCE territory {" + mResourceTerr + "}",
                        Log.STATEMENT);
    } //if

    validateContentType("RESOURCE", mResourceType);

    if (mResourceSrc != null)
    {
      // src is decoded with MIMEUtils.UrlDecode once here and used unchanged afterwards.
      mResourceSrc = MIMEUtils.UrlDecode(mResourceSrc);
    }
    else
    {
      mResourceSrc = "";
    }

    if (mResourceStylesheetEnabled == null)
    {
      mResourceStylesheetEnabled = "";
    }
    else
    {
      mResourceStylesheetEnabled = mResourceStylesheetEnabled.toUpperCase();
    } //if

    if (mResourceType == null)
    {
      mResourceType = "";
    }

    if (mResourceEnc == null)
    {
      mResourceEnc = "";
    }

    if (mResourceDisp == null)
    {
      mResourceDisp = "";
    }

    if (mResourceFilename == null)
    {
      mResourceFilename = "";
    }

    if (mResourceID == null)
    {
      mResourceID = "";
    }

    // page-type 'fwk' with no src fails here; any other page-type value is left for
    // handleResEndTag to reject.
    if (mResourcePageType == null)
    {
      mResourcePageType = "";
    }
    else if ((mResourceSrc.length() == 0) &&
             (mResourcePageType.equals("fwk")))
    {
      // Raise exception
      getLogger().write(METHOD_NAME, "The src attribute can not be null if a " +
                        "page-type attribute is defined",
                        Log.ERROR);
      throw new SAXException("The src attribute can not be null if a " +
                             "page-type attribute is defined");
    } //if

    // A token merges the resource into the message, while a content-id makes it a standalone part;
    // token 'BODY' together with content-id 'img1' fails.
    if (mResourceToken == null)
    {
      mResourceToken = "";
    }
    else if ((mResourceID.length() > 0) &&
             (mResourceToken.length() > 0))
    {
      //Invalid state, can not have a token merge on a standalone resource tag
      getLogger().write(METHOD_NAME, "The content-id attribute can not be " +
                        "used in the same RESOURCE tag as the token attribute",
                        Log.ERROR);
      throw new SAXException("The content-id attribute can not be used in " +
                             "the same RESOURCE tag as the token attribute");
    } //if

    if (mResourceLang == null)
    {
      mResourceLang = "";
    } //if

    if (mResourceTerr == null)
    {
      mResourceTerr = "";
    } //if
  } //handleResStartTag(AttributeList)

  /**
   * Finishes the batch: with no notifications the result becomes null, otherwise unused trailing
   * slots are nulled, e.g. maxcount 5 with 3 notifications nulls slots 3 and 4.
   */
  private final void handleGroupEndTag()
    throws SAXException
  {
//handleGroupEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleGroupEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "NOTIFICATIONGROUP END",
                        Log.PROCEDURE);
    } //if

    // getFormattedMessages then returns null rather than an array of empty slots.
    if (mNotificationCount == 0)
    {
      mNotifications = null;
    }
    else if (mNotificationCount < mMaxCount)
    {
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "Not all message containers were " +
                          "required. Nulling out " + (mMaxCount - mNotificationCount) +
                          " of " + mMaxCount + "places",
                          Log.STATEMENT);
      } //if

      // With maxcount 0 the one-slot array is never touched here, since the count cannot be below
      // 0.
      for (int i = mNotificationCount; i < mMaxCount; i++)
      {
        mNotifications[i] = null;
      } //for
    }
  } //handleGroupEndTag()

  /**
   * Puts the built message into the next Notification slot with its recipients, full-document flag
   * and reason, then advances the count and clears mNotification.
   */
  private final void handleNtfEndTag()
    throws SAXException
  {
//handleNtfEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleNtfEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "NOTIFICATION END",
                        Log.PROCEDURE);
    } //if

    // Content-Language is set before the completeness check, on the message resetNotification
    // created for this NOTIFICATION.
    String [] languages = {mNLSContext.mapLanguage(mLanguage, NLSContext.ORACLE_TO_ISO)};

    try
    {
      mNotification.setContentLanguage(languages);
    }
    catch(MessagingException me)
    {
      getLogger().write(METHOD_NAME, "Unable to set the content lanuage" +
                        me.toString(), Log.UNEXPECTED);
      throw new SAXException("Unable to set the content language -> " +
                             me.toString());
    }


    // A Notification is stored even for incomplete XML, so the count equals the NOTIFICATION
    // elements seen.
    mNotifications[mNotificationCount] = new Notification();

    // Did we receive full header/content sections?
    if (mHeaderSection && mContentSection)
    {
      // The custom header carries the nid string; it is added only when that string is not null.
      if (mNidStr != null)
      {
        try
        {
          mNotification.addHeader("X-oracle-workflow-nid", mNidStr);
        }
        catch(MessagingException me)
        {
          getLogger().write(METHOD_NAME, "Unable to set the custom header {" +
                            mNidStr + "} -> " + me.toString(),
                            Log.UNEXPECTED);
          throw new SAXException("Unable to set the customer header " + mNidStr +
                                 "} -> " + me.toString());
        }
      }

      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "TO {" + mRecipientListTo + "} " +
                          "CC {" + mRecipientListCc + "} " +
                          "BCC {" + mRecipientListBcc + "}",
                          Log.STATEMENT);
      } //if

      // 1, 2 and 3 select To, Cc and Bcc, matching the recipient type numbering in
      // handleRcpStartTag.
      mNotifications[mNotificationCount].setRecipients(mRecipientListTo,  1);
      mNotifications[mNotificationCount].setRecipients(mRecipientListCc,  2);
      mNotifications[mNotificationCount].setRecipients(mRecipientListBcc, 3);
    } //if
    else
    {
      if (mIsLogEnabled[Log.EXCEPTION])
      {
        getLogger().write(METHOD_NAME, "The notification XML for Notification " + mNid + " " +
                          "is not complete. This may be due to " +
                          "the configuration of the " +
                          "recipient. Check the notification preference " +
                          "and the email address",
                          Log.EXCEPTION);
      } //if

      // An incomplete notification is stored with a null message and a false full-document flag.
      mNotification = null;
      mFullDocument = "N";
    } //if


    mNotifications[mNotificationCount].setMessage(mNotification);
    // Only the first letter is tested, so 'YES' and 'Y' both give true.
    mNotifications[mNotificationCount].setFullDocument(mFullDocument.startsWith("Y"));
    mNotifications[mNotificationCount].setReason(mReason);

    // The next NOTIFICATION uses the following slot.
    mNotificationCount++;
    mNotification = null;
  } //handleNtfEndTag()

  private final void handleHeaderEndTag()
    throws SAXException
  {
//handleHeaderEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleHeaderEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "HEADER END",
                        Log.PROCEDURE);
    } //if
  } //handleHeaderEndTag()

  private final void handleRcpListEndTag()
    throws SAXException
  {
//handleRcpListEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleRcpListEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "RECIPIENTLIST END",
                        Log.PROCEDURE);
    } //if

    // Fails the parse when no RECIPIENT reached any of the three lists, e.g. an empty
    // RECIPIENTLIST.
    if (mRecipientListTo == null &&
        mRecipientListCc == null &&
        mRecipientListBcc == null)
    {
      getLogger().write(METHOD_NAME, "No recipients have been defined",
                        Log.ERROR);
      throw new SAXException("No recipients have been defined");
    } //if
    else if (mRecipientListTo.size() == 0 &&
             mRecipientListCc.size() == 0 &&
             mRecipientListBcc.size() == 0)
    {
      getLogger().write(METHOD_NAME, "No recipients have been defined",
                        Log.ERROR);
      throw new SAXException("No recipients have been defined");
    } //if
  } //handleRcpListEndTag()

  private final void handleRcpEndTag()
    throws SAXException
  {
//handleRcpEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleRcpEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "RECIPIENT END {" + mRecipient.toString() + "}",
                        Log.PROCEDURE);
    } //if

    // The role from the name attribute travels with the address.
    RecipientRole r = new RecipientRole(this.mRecipient, mRecipientRole);

    switch(mRecipientType)
    {
      case Notification.ADDRESS_TYPE_CC:
      {
        mRecipientListCc.add(r);
        break;
      }

      case Notification.ADDRESS_TYPE_BCC:
      {
        mRecipientListBcc.add(r);
        break;
      }

      // Any type other than Cc and Bcc lands in To.
      case Notification.ADDRESS_TYPE_TO:
      default:
      {
        mRecipientListTo.add(r);
        break;
      }
    } //switch
  } //handleRcpEndTag()

  /**
   * Applies the sender and a one-element Reply-To array to the message; a NOTIFICATION must be in
   * progress.
   */
  private final void handleFromEndTag()
    throws SAXException
  {
//handleFromEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleFromEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "FROM END",
                        Log.PROCEDURE);
    } //if

    try
    {
      mNotification.setFrom(mFrom);

      InternetAddress[] replyTo = new InternetAddress[1];

      replyTo[0] = mReplyto;

      mNotification.setReplyTo(replyTo);
    }
    catch(MessagingException me)
    {
      getLogger().write(METHOD_NAME, "Unable to set either the FROM {" +
                        mFrom + "}" + "or the REPLYTO {" + mReplyto + "}",
                        Log.UNEXPECTED);
      throw new SAXException("Unable to set the FROM {" + mFrom + "} " +
                             " or the REPLYTO {" + mReplyto + "} -> " +
                             me.toString());
    }
  } //handleFromEndTag()

  /**
   * For a recipient the NAME text becomes its personal name in the notification charset. Inside
   * FROM the text is tried as an address: with no '@', or if parsing fails, it is a display name
   * and mUseReplytoAddress is set so ADDRESS supplies the address; with '@' it becomes the full
   * sender address.
   */
  private final void handleNameEndTag()
    throws SAXException
  {
//handleNameEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleNameEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "NAME END {" + mCurrText + "}",
                        Log.PROCEDURE);
    } //if

    try
    {
      // Per the type comment in handleRcpStartTag FROM is 0, so this test separates the sender
      // from recipients.
      if (mRecipientType > 0)
      {
        mRecipient.setPersonal(mCurrText, mIANACodeset);
      } //if
      else
      {
        // Is this an email address?
        try
        {
          // A value such as 'Mailer Name' has no '@' and becomes only the personal name of a new,
          // address-less sender.
          if (mCurrText.indexOf("@") < 0)
          {
            mFrom = new InternetAddress();
            mFrom.setPersonal(mCurrText, mIANACodeset);
            mUseReplytoAddress = true;
          }
          else
          {
            mFrom = new InternetAddress(mCurrText);
            mUseReplytoAddress = false;
          }
        }
        catch(AddressException ae)
        {
          // Text containing '@' that still fails address parsing falls back to the display-name
          // case.
          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "FROM failed the address check. " +
                              "Treating it as a display",
                              Log.STATEMENT);
          } //if

          mFrom = new InternetAddress();
          mFrom.setPersonal(mCurrText, mIANACodeset);
          mUseReplytoAddress = true;
        }
      } //if
    }
    catch(UnsupportedEncodingException uee)
    {
      getLogger().write(METHOD_NAME, "Unable to set the personal name {" + mCurrText + "}",
                        Log.UNEXPECTED);
      throw new SAXException("Unable to set the personal name {" +
                             mCurrText + "} -> " + uee.toString());
    }
  } //handleNameEndTag()

  /**
   * For a recipient the ADDRESS text is stored as given. Inside FROM an address without '@' is
   * replaced by the REPLYTO property; the result always becomes the reply-to address, and also the
   * sender address when NAME held only a display name.
   */
  private final void handleAddrEndTag()
    throws SAXException
  {
//handleAddrEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleAddrEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "ADDRESS END {" + mCurrText + "}",
                        Log.PROCEDURE);
    } //if

    if (mRecipientType > 0)
    {
      mRecipient.setAddress(mCurrText);
    } //if
    else
    {
      String addrStr = null;

      // Is this an email address?
      if (mCurrText.indexOf("@") < 0)
      {
        // ADDRESS text 'wfmail' lacks '@', so the configured REPLYTO value is used instead.
        addrStr = mDBReplyto;
      }
      else
      {
        addrStr = mCurrText;
      } //if

      // When NAME was a full address, mFrom keeps that address and only the reply-to changes.
      if (mUseReplytoAddress)
      {
        mFrom.setAddress(addrStr);
      } //if
      mReplyto.setAddress(addrStr);
    } //if
  } //handleAddrEndTag()

  /**
   * The subject text is encoded with the notification charset; SUBJECT needs a NOTIFICATION in
   * progress.
   */
  private final void handleSubjectEndTag()
    throws SAXException
  {
//handleSubjectEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleSubjectEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "SUBJECT END",
                        Log.PROCEDURE);
    } //if
    try
    {
      mNotification.setSubject(mCurrText, mIANACodeset);
    }
    catch(MessagingException me)
    {
      getLogger().write(METHOD_NAME, "Unable to set SUBJECT " + me.toString(),
                        Log.UNEXPECTED);
      throw new SAXException("Unable to set SUBJECT -> " + me.toString());
    }
  } //handleSubjectEndTag()

  /**
   * Builds the top-level multipart from the CONTENT subtype and adds each finished BODYPART in
   * order; a nested MimeMultipart is first wrapped in its own MimeBodyPart, since a multipart
   * holds body parts.
   */
  private final void handleContentEndTag()
    throws SAXException
  {
//handleContentEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleContentEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "CONTENT END",
                        Log.PROCEDURE);
    }  //if

    try
    {
      MimeMultipart multiPart = new MimeMultipart(MIMEUtils.getSubType(mContentType));
      Object bodypartObj = null;
      MimeBodyPart bodyPart = null;

      // The list holds the BODYPART results in document order, so parts appear in the mail as they
      // did in the XML.
      for (int i = 0; i < mBodyPartList.size(); i++)
      {
        bodypartObj = mBodyPartList.get(i);

        if (bodypartObj instanceof MimeBodyPart)
        {
          bodyPart = (MimeBodyPart)mBodyPartList.get(i);
          multiPart.addBodyPart((MimeBodyPart)bodypartObj);
        } //if

        // A multipart/related BODYPART becomes one part whose content is that multipart.
        if (bodypartObj instanceof MimeMultipart)
        {
          bodyPart = new MimeBodyPart();
          bodyPart.setContent((MimeMultipart)bodypartObj);
          multiPart.addBodyPart(bodyPart);
        } //if
      } //for

      // Sets the assembled multipart as the message body; HEADER and CONTENT flags decide later
      // whether the message is kept.
      mNotification.setContent(multiPart);
    } //try
    catch(ParseException pe)
    {
      getLogger().write(METHOD_NAME, "Unable to to parse the content type " +
                        "for the CONTENT -> " + pe.toString(),
                        Log.UNEXPECTED);
      throw new SAXException("Unable to parse the content type for the " +
                             "CONTENT -> " + pe.toString());
    }
    catch(MessagingException me)
    {
      getLogger().write(METHOD_NAME, "Unable to add the message content " +
                        "to the notification " + me.toString(),
                        Log.UNEXPECTED);
      throw new SAXException("Unable to add the message content to the " +
                             "notification -> " + me.toString());
    } //catch
  } //handleContentEndTag()

  /**
   * A multipart BODYPART builds a new multipart of the body subtype, e.g. related, holding
   * mMessage and then each non-null resource; a single-part BODYPART adds mMessage alone to the
   * list.
   */
  private final void handleBodyEndTag()
    throws SAXException
  {
//handleBodyEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleBodyEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "BODYPART END",
                        Log.PROCEDURE);
    } //if

    if (mIsMultipartBody)
    {
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "Constructing a MimeMultipart structure " +
                          "for the BODYPART {" + mBodyType + "}",
                          Log.STATEMENT);
      } //if

      try
      {
        mMultipartBody = new MimeMultipart(MIMEUtils.getSubType(mBodyType.toLowerCase()));
        // mMessage goes first, so the main content comes before the resources it refers to by
        // Content-ID.
        mMultipartBody.addBodyPart(mMessage);

        MimeBodyPart resource = null;

        for (int i = 0; i < mResourceList.size(); i++)
        {
          resource = (MimeBodyPart)mResourceList.get(i);

          if (resource != null)
          {
            mMultipartBody.addBodyPart(resource);
          } //if
        } //for

        // The finished multipart is wrapped in a body part later, at CONTENT end.
        mBodyPartList.add(mMultipartBody);
      } //try
      catch(ParseException pe)
      {
        getLogger().write(METHOD_NAME, "Unable to to parse the content type " +
                          "for the BODYPART -> " + pe.toString(),
                          Log.UNEXPECTED);
        throw new SAXException("Unable to parse the content type for the " +
                               "BODYPART -> " + pe.toString());
      } //catch
      catch(MessagingException me)
      {
        getLogger().write(METHOD_NAME, "Unable to add bodypart for the " +
                          "BODYPART -> " + me.toString(),
                          Log.UNEXPECTED);
        throw new SAXException("Unable to add bodypart for the BODYPART -> " +
                               me.toString());
      } //catch
    } //if
    else
    {
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "Adding MimeBodyPart to the list of " +
                          "BODYPART {" + mBodyType + "}",
                          Log.STATEMENT);
      } //if

      // Resources merged into mMessage are already inside its content.
      mBodyPartList.add(mMessage);
    } //if
  } //handleBodyEndTag()

  /**
   * Fills mMessage from one of four sources chosen by src: a PL/SQL CLOB, a PL/SQL BLOB, a URL, or
   * the inline element text. It then sets transfer encoding, Content-Language and, in
   * multi-BODYPART mode, disposition and file name.
   */
  private final void handleMsgEndTag()
    throws SAXException
  {
//handleMsgEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleMsgEndTag";
    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "MESSAGE END",
                        Log.PROCEDURE);
    } //if

    try
    {
      // An empty src, the substitute for a missing attribute, selects the inline text path below.
      if ((mMessageSrc != null) && (!mMessageSrc.equals("")))
      {
        // Prefixes are matched without regard to case; the full src string, prefix included, is
        // passed as the pAPI argument.
        if (mMessageSrc.toUpperCase().startsWith("PLSQLCLOB:"))
        {
          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "Deferred PLSQLCLOB " +
                              mMessageSrc + " " + mMessageType,
                              Log.STATEMENT);
          } //if

          ByteArrayDataSource bds = getCDocContent(mNid, mMessageSrc,
                                                   mMessageType);
          mMessage.setDataHandler(new DataHandler(bds));
        } //if
        else if (mMessageSrc.toUpperCase().startsWith("PLSQLBLOB:"))
        {
          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "Deferred PLSQLBLOB " +
                              mMessageSrc + " " + mMessageType,
                              Log.STATEMENT);
          } //if

          ByteArrayDataSource bds = getBDocContent(mNid, mMessageSrc,
                                                   mMessageType);
          mMessage.setDataHandler(new DataHandler(bds));
        } //else if
        else
        {
          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "Capturing URL content -> " + mMessageSrc,
                              Log.STATEMENT);
          } //if

          if (!mIsMultipartBody)
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {
              getLogger().write(METHOD_NAME, "Single HTML Object",
                              Log.STATEMENT);
            } //if

            // A single-part body uses the URL as is: the part's data is read through the URL when
            // it is accessed.
            mMessage.setDataHandler(new DataHandler(new URL(mMessageSrc)));
          } //if
          else
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {
              getLogger().write(METHOD_NAME, "Multi part HTML Object",
                              Log.STATEMENT);
            } //if

            MimeBodyPart [] mbp = null;
            // Clears fetcher state from any earlier fetch before this URL is parsed.
            mURLMimeContent.reset();

            // With several BODYPART elements fetched HTML keeps stylesheet handling on but
            // attaches neither stylesheet nor images; with one BODYPART the configured flags
            // apply, with the resource override for stylesheets.
            if (mBodypartCount > 1)
            {
              mURLMimeContent.setStylesheetEnabled(true);
              mURLMimeContent.setStylesheetAttached(false);
              mURLMimeContent.setImagesAttached(false);
            } //if
            else
            {
              mURLMimeContent.setStylesheetEnabled(isStylesheetEnabled());
              mURLMimeContent.setStylesheetAttached(mStylesheetAttached);
              mURLMimeContent.setImagesAttached(mImagesAttached);
            } //if

            mURLMimeContent.parse(mMessageSrc, mTimeout);

            // After a multi-BODYPART fetch the configured flags are restored, so the next fetch
            // starts from them.
            if (mBodypartCount > 1)
            {
              mURLMimeContent.setStylesheetEnabled(isStylesheetEnabled());
              mURLMimeContent.setStylesheetAttached(mStylesheetAttached);
              mURLMimeContent.setImagesAttached(mImagesAttached);
            } //if

            // The fetched page becomes mMessage and its resources follow; a page with two
            // resources yields three parts, index 0 the page and indexes 1 and 2 added to
            // mResourceList.
            int msgParts = mURLMimeContent.getResources().size() + 1;
            mbp = mURLMimeContent.getMIMEContents();
            mMessage  = mbp[0];

            for (int i = 1; i < msgParts; i++)
            {
              mResourceList.add(mbp[i]);
            } //for
          } //if
        } //if

        // Only sourced content gets its charset parameter here: the MESSAGE type gains a charset
        // holding the IANA-to-MIME name of the notification charset.
        ContentType ct = new ContentType(mMessageType);
        ct.setParameter("charset", mNLSContext.mapCharset(mIANACodeset, NLSContext.IANA_TO_MIME));
        mMessage = MIMEUtils.setHeaderValue(mMessage, MIMEUtils.CONTENT_TYPE, ct.toString());
      } //if
      else
      {
        if (mIsLogEnabled[Log.STATEMENT])
        {
          getLogger().write(METHOD_NAME, "Inline MESSAGE text",
                          Log.STATEMENT);
        } //if

        // Inline text goes through MIMEUtils.handleContent with the notification charset.
        mMessage = MIMEUtils.handleContent(mMessage, mCurrText, mMessageType,
                                           mIANACodeset, mNLSContext);
        // Save this for later so we can perform a merge operation with the resources
        mMessageText = mCurrText;
      } //if

      // Applied on both paths; a missing attribute gives an empty encoding value.
      mMessage = MIMEUtils.setHeaderValue(mMessage,
                                          MIMEUtils.CONTENT_TRANSFER_ENCODING,
                                          mMessageEnc);

      String [] languages = {mNLSContext.mapLanguage(mLanguage, NLSContext.ORACLE_TO_ISO)};
      mMessage.setContentLanguage(languages);

      // Disposition and file name are set only when the CONTENT has more than one BODYPART, where
      // parts stand side by side.
      if (mBodypartCount > 1)
      {
        mMessage = MIMEUtils.setHeaderValue(mMessage,
                                            MIMEUtils.CONTENT_DISPOSITION,
                                            mMessageDisp);

        mMessage = MIMEUtils.setFileName(mMessage, mMessageFilename, mIANACodeset);
      } //if
    }
    catch(SQLException se)
    {
      getLogger().write(METHOD_NAME, "Problem obtaining the MESSAGE content " +
                        "from a PL/SQL document" +
                        se.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem obtaining the MESSAGE content -> " +
                              se.toString());
    }
    catch(HTTPClientException hce)
    {
      //Unable to get contents
      getLogger().write(METHOD_NAME, "Problem obtaining HTML content " +
                        hce.toString(),
                        Log.UNEXPECTED);
      // HTTP fetch failures are the only ones thrown as FormatterSAXException, which
      // getFormattedMessages reports as content problems.
      throw new FormatterSAXException ("Problem obtaining the HTML content -> " +
                              hce.toString());
    }
    catch(MalformedURLException mue)
    {
      getLogger().write(METHOD_NAME, "Problem obtaining the MESSAGE content " +
                        mue.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem obtaining the MESSAGE content -> " +
                              mue.toString());
    }
    catch(NoRouteToHostException nrth)
    {
      getLogger().write(METHOD_NAME, "Problem obtaining the MESSAGE content " +
                        nrth.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem obtaining the MESSAGE content -> " +
                              nrth.toString());
    }
    catch(UnsupportedEncodingException uee)
    {
      getLogger().write(METHOD_NAME, "Problem handling the MESSAGE content " +
                        uee.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem handling the MESSAGE content -> " +
                              uee.toString());
    }
    catch(IOException ioe)
    {
      getLogger().write(METHOD_NAME, "Problem handling the MESSAGE content " +
                        ioe.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem handling the MESSAGE content -> " +
                              ioe.toString());
    }
    catch(ParseException pe)
    {
      getLogger().write(METHOD_NAME, "Unable to parse resource content type {" +
                        mResourceType + "} " + pe.toString(),
                        Log.UNEXPECTED);
      throw new SAXException("Unable to parse resource content type {" +
                             mResourceType + "} -> " + pe.toString());
    }
    catch(MessagingException me)
    {
      getLogger().write(METHOD_NAME, "Problem handling the MESSAGE content " +
                        me.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem handling the MESSAGE content -> " +
                              me.toString());
    }
  } //handleMsgEndTag()

  /**
   * Turns a RESOURCE into parts or into a merge with the message. With src: a page-type (only fwk)
   * fetches a framework page, a text type fetches a URL, and other types become a URL-backed part.
   * Without src the element text becomes an inline part with a Content-ID.
   */
  private final void handleResEndTag()
    throws SAXException
  {
//handleResEndTag()
    final String METHOD_NAME = CLASS_PREFIX +
                               "handleResEndTag";

    if (mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "RESOURCE END",
                        Log.PROCEDURE);
    } //if

    try
    {
      MimeBodyPart resourcePart = null;

      if ((mResourceSrc != null) && (!mResourceSrc.equals("")))
      {
        // A non-empty page-type selects the framework fetch regardless of the resource type.
        if (mResourcePageType != null && !mResourcePageType.equals(""))
        {
          // Only framework documents are supported as page types
          if (!mResourcePageType.equals("fwk"))
          {
            // Raise an exception
            getLogger().write(METHOD_NAME, "Invalid page-type {" + mResourcePageType + "}",
                              Log.ERROR);
            // Only 'fwk' passes; handleResStartTag has already required a src for it.
            throw new SAXException("Invalid page-type " + mResourcePageType + "}");
          } //if

          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "Deferred resource framework content {" +
                              mResourceSrc + "} User-Agent {" + mUserAgent + "}",
                              Log.STATEMENT);
          } //if

          // Fresh fetcher state for this framework page.
          mURLMimeContent.reset();

          if (mBodypartCount > 1)
          {
            mURLMimeContent.setStylesheetEnabled(true);
            mURLMimeContent.setStylesheetAttached(false);
            mURLMimeContent.setImagesAttached(false);
          } //if
          else
          {
            mURLMimeContent.setStylesheetEnabled(isStylesheetEnabled());
            mURLMimeContent.setStylesheetAttached(mStylesheetAttached);
            mURLMimeContent.setImagesAttached(mImagesAttached);
          } //if

          // The framework fetch takes the page type, language, territory, src, timeout and user
          // agent.
          mURLMimeContent.parse(mResourcePageType,
                                mResourceLang,
                                mResourceTerr,
                                mResourceSrc,
                                mTimeout,
                                mUserAgent);

          // Restores the configured ENABLE_STYLESHEET value directly, without the per-resource
          // override.
          if (mBodypartCount > 1)
          {
            mURLMimeContent.setStylesheetEnabled(mStylesheetEnabled);
            mURLMimeContent.setStylesheetAttached(mStylesheetAttached);
            mURLMimeContent.setImagesAttached(mImagesAttached);
          } //if

          int            msgParts    = mURLMimeContent.getResources().size() + 1;
          MimeBodyPart [] mbp        = null;
          mbp                        = mURLMimeContent.getMIMEContents();

          String mergedBody = null;

          // With a single BODYPART mMessage is rebuilt from the inline MESSAGE text, merged with
          // the fetched document when a token is set: token 'BODY' replaces '&BODY' in the text
          // with the page content; without a token the text is reapplied as it was.
          if (mBodypartCount == 1)
          {
            if (!mResourceToken.equals(""))
            {
              mergedBody = tokenMerge(mMessageText,
                                      mURLMimeContent.getDocContent().toString(),
                                      mResourceType,
                                      mResourceToken);
            } //if
            else
            {
              mergedBody = mMessageText;
            } //if

            mMessage = MIMEUtils.handleContent(mMessage,
                                               mergedBody,
                                               mMessageType,
                                               mIANACodeset, mNLSContext);
          } //if
          else
          {
            // With several BODYPART elements the resource's encoding, disposition, Content-ID and
            // file name are set on mMessage itself.
            mMessage = MIMEUtils.setHeaderValue(mMessage,
                                                MIMEUtils.CONTENT_TRANSFER_ENCODING,
                                                mResourceEnc);

            mMessage = MIMEUtils.setHeaderValue(mMessage,
                                                MIMEUtils.CONTENT_DISPOSITION,
                                                mResourceDisp);

            mMessage = MIMEUtils.setHeaderValue(mMessage,
                                                MIMEUtils.CONTENT_ID,
                                                (new StringBuffer("<")).append(mResourceID).
                                                append(">").toString());

            mMessage = MIMEUtils.setFileName(mMessage, mResourceFilename, mIANACodeset);
          } //if


          // Index 0 is the fetched page; only its sub-resources, from index 1, join mResourceList.
          for (int i = 1; i < msgParts; i++)
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {
              getLogger().write(METHOD_NAME, "Adding content-type {" +
                                mbp[i].getContentType() + "}",
                                Log.STATEMENT);
            } //if

            mResourceList.add(mbp[i]);
          } //for
        } //if
        else
        {
          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "Deferred resource data [" + mResourceSrc + "]",
                              Log.STATEMENT);
          } //if

          String primaryType = null;

          // Only the primary type decides between fetching text and building a URL-backed part,
          // e.g. 'text/html' yields 'text'.
          primaryType = MIMEUtils.getPrimaryType(mResourceType);

          if (mIsLogEnabled[Log.STATEMENT])
          {
            getLogger().write(METHOD_NAME, "RESOURCE Base type {" + primaryType + "}",
                              Log.STATEMENT);
          } //if

          if (primaryType.equals("text"))
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {
              getLogger().write(METHOD_NAME, "resource type TEXT",
                              Log.STATEMENT);
            } //if

            MimeBodyPart [] mbp        = null;
            int            msgParts    = 0;

            // Fresh fetcher state for this text resource.
            mURLMimeContent.reset();

            if (mBodypartCount > 1)
            {
              mURLMimeContent.setStylesheetEnabled(true);
              mURLMimeContent.setStylesheetAttached(false);
              mURLMimeContent.setImagesAttached(false);
            } //if
            else
            {
              mURLMimeContent.setStylesheetEnabled(isStylesheetEnabled());
              mURLMimeContent.setStylesheetAttached(mStylesheetAttached);
              mURLMimeContent.setImagesAttached(mImagesAttached);
            } //if

            // Text resources are fetched with the plain URL parse, without page type or user
            // agent.
            mURLMimeContent.parse(mResourceSrc, mTimeout);

            // Same restore as the framework branch: the configured flag, not the per-resource
            // override.
            if (mBodypartCount > 1)
            {
              mURLMimeContent.setStylesheetEnabled(mStylesheetEnabled);
              mURLMimeContent.setStylesheetAttached(mStylesheetAttached);
              mURLMimeContent.setImagesAttached(mImagesAttached);
            } //if

            // The first part is the content for this section, the rest are
            // its resources.
            msgParts                   = mURLMimeContent.getResources().size() + 1;
            mbp                        = mURLMimeContent.getMIMEContents();

            String mergedBody = null;

            // Single-BODYPART mode merges the fetched text into the message exactly as the
            // framework branch does.
            if (mBodypartCount == 1)
            {
              if (!mResourceToken.equals(""))
              {
                mergedBody = tokenMerge(mMessageText,
                                        mURLMimeContent.getDocContent().toString(),
                                        mResourceType,
                                        mResourceToken);
              } //if
              else
              {
                mergedBody = mMessageText;
              } //if

              mMessage = MIMEUtils.handleContent(mMessage,
                                                 mergedBody,
                                                 mMessageType,
                                                 mIANACodeset, mNLSContext);
            } //if
            else
            {
              // With several BODYPART elements, the fetched page becomes a part of its own carrying
              // the resource's headers.
              mbp[0] = new MimeBodyPart();

              mbp[0] = MIMEUtils.setHeaderValue(mbp[0],
                                                MIMEUtils.CONTENT_TRANSFER_ENCODING,
                                                mResourceEnc);

              mbp[0] = MIMEUtils.setHeaderValue(mbp[0],
                                                MIMEUtils.CONTENT_DISPOSITION,
                                                mResourceDisp);

              mbp[0] = MIMEUtils.setHeaderValue(mbp[0],
                                                MIMEUtils.CONTENT_ID,
                                                (new StringBuffer("<")).append(mResourceID).
                                                append(">").toString());

              mbp[0] = MIMEUtils.setFileName(mbp[0], mResourceFilename, mIANACodeset);

              // The page text is set with the resource's own content type, whereas the merge case
              // uses the MESSAGE type.
              mbp[0] = MIMEUtils.handleContent(mbp[0],
                                              mURLMimeContent.getDocContent().toString(),
                                              mResourceType,
                                              mIANACodeset, mNLSContext);

              // The new part joins the resources of the current BODYPART, before the page's own
              // sub-resources added below.
              mResourceList.add(mbp[0]);
            } //if

            for (int i = 1; i < msgParts; i++)
            {
              if (mIsLogEnabled[Log.STATEMENT])
              {
                getLogger().write(METHOD_NAME, "Adding content-type {" +
                                  mbp[i].getContentType() + "}",
                                  Log.STATEMENT);
              } //if

              mResourceList.add(mbp[i]);
            } //for
          } //if
          else
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {
              getLogger().write(METHOD_NAME, "Non text resource",
                                Log.STATEMENT);
            } //if

            // Non-text resources, such as an image type, are not fetched now: the part reads from
            // the URL when its data is used, and keeps the declared type and Content-ID so HTML
            // can refer to it.
            resourcePart = new MimeBodyPart();
            resourcePart.setDataHandler(new DataHandler(new URL(mResourceSrc)));
            resourcePart = MIMEUtils.setHeaderValue(resourcePart,
                                                    MIMEUtils.CONTENT_TYPE,
                                                    mResourceType);

            // Content-ID values are wrapped in angle brackets, e.g. id 'logo' becomes '<logo>'.
            resourcePart = MIMEUtils.setHeaderValue(resourcePart,
                                                    MIMEUtils.CONTENT_ID,
                                                    (new StringBuffer("<")).append(mResourceID).
                                                    append(">").toString());

            resourcePart = MIMEUtils.setHeaderValue(resourcePart,
                                                    MIMEUtils.CONTENT_DISPOSITION,
                                                    mResourceDisp);

            resourcePart = MIMEUtils.setFileName(resourcePart, mResourceFilename, mIANACodeset);
            mResourceList.add(resourcePart);
          } //if
        } //if
      } //if
      else
      {
        if (mIsLogEnabled[Log.STATEMENT])
        {
          getLogger().write(METHOD_NAME, "Inline resource data",
                            Log.STATEMENT);
        } //if

        // resourcePart is still null here; the part returned by handleContent is the one kept.
        resourcePart = MIMEUtils.handleContent(resourcePart,
                                               mCurrText,
                                               mResourceType,
                                               mIANACodeset, mNLSContext);
        resourcePart = MIMEUtils.setHeaderValue(resourcePart,
                                                MIMEUtils.CONTENT_ID,
                                                (new StringBuffer("<")).append(mResourceID).
                                                append(">").toString());
        mResourceList.add(resourcePart);
      } //if
    }
    catch(FormatterException fe)
    {
      // In this handler FormatterException comes only from tokenMerge.
      getLogger().write(METHOD_NAME, "Problem merging RESOURCE content with MESSAGE " + fe.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem obtaining the RESOURCE content -> " +
                              fe.toString());
    }
    catch(HTTPClientException hce)
    {
      //Unable to get contents
      getLogger().write(METHOD_NAME, "Problem obtaining the HTML content " +
                        hce.toString(),
                        Log.UNEXPECTED);
      // Fetch failures are marked as FormatterSAXException so getFormattedMessages reports them as
      // content problems.
      throw new FormatterSAXException ("Problem obtaining the HTML content -> " +
                              hce.toString());
    }
    catch(MalformedURLException mue)
    {
      getLogger().write(METHOD_NAME, "Problem obtaining the RESOURCE content " +
                        mue.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem obtaining the RESOURCE content -> " +
                              mue.toString());
    }
    catch(NoRouteToHostException nrth)
    {
      getLogger().write(METHOD_NAME, "Problem obtaining the RESOURCE content " +
                        nrth.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem obtaining the RESOURCE content -> " +
                              nrth.toString());
    }
    catch(UnsupportedEncodingException uee)
    {
      getLogger().write(METHOD_NAME, "Problem handling the RESOURCE content " +
                        uee.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem handling the RESOURCE content -> " +
                              uee.toString());
    }
    catch(IOException ioe)
    {
      getLogger().write(METHOD_NAME, "Problem handling the RESOURCE content " +
                        ioe.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem handling the RESOURCE content -> " +
                              ioe.toString());
    }
    catch(ParseException pe)
    {
      getLogger().write(METHOD_NAME, "Unable to parse resource content type {" +
                        mResourceType + "} " + pe.toString(),
                        Log.UNEXPECTED);
      throw new SAXException("Unable to parse resource content type {" +
                             mResourceType + "} -> " + pe.toString());
    }
    catch(MessagingException me)
    {
      getLogger().write(METHOD_NAME, "Problem handling the RESOURCE content " +
                        me.toString(),
                        Log.UNEXPECTED);
      throw new SAXException ("Problem handling the RESOURCE content -> " +
                              me.toString());
    }
  } //handleResEndTag()

  /**
   * Returns the logger set by initialize; callers before initialize would see null.
   */
  private Logger getLogger()
  {
//getLogger()
    return mLogger;
  } //getLogger()

  /**
   * Marks SAX failures caused by failed HTTP content fetches, so getFormattedMessages can handle
   * them apart from XML errors.
   */
  private class FormatterSAXException extends SAXException
  {
    FormatterSAXException(String message)
    {
      super(message);
    } // FormatterSAXException(String)
  } //FormatterSAXException
} //NotificationFormatter
