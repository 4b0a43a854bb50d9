/*
 * Turns one inbound mail message into an XML infoset and works out what the mailer should do with
 * it. A caller runs performInit once, which prepares the database statements and calls the
 * overridable init. Then, for each message, it calls prepareParser and parseEmail; parseEmail
 * builds the header elements and walks the MIME parts through parseBody and processSingleContent.
 * For the first top-level part of a message whose NID names this server node, the notification row
 * and role data are loaded into a NotificationEnvelope, the expected responses are queried under
 * the recipient's language, and checkResponses adds one ATTRIBUTE per response. The pattern
 * action, envelope, responder address and first plain text are kept in fields that later calls
 * such as checkUser, matchAccessKey and getResponderLanguage read, while the NID, access key, node
 * and version come from the NIDParserStream handed to prepareParser.
 */
package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.Logger;
import oracle.apps.fnd.wf.common.MIMEUtils;
import oracle.apps.fnd.wf.common.NLSContext;
import oracle.apps.fnd.wf.common.NLSContextException;
import oracle.jdbc.OracleCallableStatement;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
  Parses an inbound email message into an XML document, determines the
  pattern action for it and, for messages carrying a NID for this node,
  collects the expected responses of the notification.
 */
public class EmailParser
{
  public static final String RCS_ID = "$Header: EmailParser.java 26.30 2005/02/05 07:44:01 devuser ship $";
  /**
   * Evaluated once when the class is initialized, so the header string is passed to
   * VersionInfo.recordClassVersion before any parser instance exists.
   */
  public static final boolean RCS_ID_RECORD =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

  /**
   * Prefix for the METHOD_NAME strings written to the log, giving each entry the fully qualified
   * class name.
   */
  private static final String CLASS_PREFIX =
    EmailParser.class.getName() + ".";

  /**
   * Per-level switches from the logger, indexed by Log level constants such as Log.STATEMENT; it
   * is null until performInit, so any logging check made before then throws.
   */
  protected boolean[] mIsLogEnabled = null;

  ////////////////////////
  // SQL STATEMENTS
  ////////////////////////

  private final String mEnvelopeSQL = "select " +
    "WN.RECIPIENT_ROLE, " +              //1
    "WN.ORIGINAL_RECIPIENT, " +          //2
    "WN.STATUS, " +                      //3
    "WN.ACCESS_KEY, " +                  //4
    "WN.MAIL_STATUS, " +                 //5
    "WN.RESPONDER, " +                   //6
    "WN.FROM_USER,  " +                  //7
    "WN.TO_USER, " +                     //8
    "WN.MORE_INFO_ROLE, " +              //9
    "WN.FROM_ROLE " +                    //10
    " from WF_NOTIFICATIONS WN where " +
    " WN.NOTIFICATION_ID = :1 " +
    "";

  /**
   * Has nine bind positions: setRoleInfo binds the role name at position 1 and registers 2 to 9 as
   * outputs, of which it reads only 3 as the email address and 5 as the language.
   */
  private final String mGetRoleSQL = "{ call wf_directory.getRoleInfoMail(:1, :2, :3, :4, :5, :6, :7, :8, :9) }";

  ///////////////////////////////////////
  // HELPER CLASS
  ///////////////////////////////////////
  private class NotificationEnvelope
  {
    /**
     * Each setter turns null into an empty string, so a field is null only if its setter was never
     * called, for example when the NID query returns no row; mMoreInfoEmail also stays null when
     * there is no more info role.
     */
    private int mNotificationId = 0;
    private String mRecipientRole = null;
    private String mOriginalRecipient = null;
    private String mLanguage = null;
    private String mStatus = null;
    private String mAccessKey = null;
    private String mMailStatus = null;
    private String mResponder = null;
    private String mFromUser = null;
    private String mToUser = null;
    private String mMoreInfoRole = null;
    private String mMoreInfoEmail = null;
    private String mFromRole = null;
    private String mEmailAddress = null;

    public NotificationEnvelope()
    {
    }

    void setNotificationId(int pNid)
    {
      mNotificationId  = pNid;
    }

    int getNotificationId()
    {
      return mNotificationId;
    }

    String getAccessKey()
    {
      return mAccessKey;
    }

    void setAccessKey(String accessKey)
    {
      if (accessKey != null)
      {
        mAccessKey = accessKey;
      }
      else
      {
        mAccessKey = new String();
      }
    }

    String getFromRole()
    {
      return mFromRole;
    }

    void setFromRole(String fromRole)
    {
      if (fromRole != null)
      {
        mFromRole = fromRole;
      }
      else
      {
        mFromRole = new String();
      }
    }

    String getFromUser()
    {
      return mFromUser;
    }

    void setFromUser(String fromUser)
    {
      if (fromUser != null)
      {
        mFromUser = fromUser;
      }
      else
      {
        mFromUser = new String();
      }
    }

    String getLanguage()
    {
      return mLanguage;
    }

    void setLanguage(String language)
    {
      if (language != null)
      {
        mLanguage = language;
      }
      else
      {
        mLanguage = new String();
      }
    }

    String getMailStatus()
    {
      return mMailStatus;
    }

    void setMailStatus(String mailStatus)
    {
      if (mailStatus != null)
      {
        mMailStatus = mailStatus;
      }
      else
      {
        mMailStatus = new String();
      }
    }

    String getMoreInfoRole()
    {
      return mMoreInfoRole;
    }

    void setMoreInfoRole(String moreInfoRole)
    {
      if (moreInfoRole != null)
      {
        mMoreInfoRole = moreInfoRole;
      }
      else
      {
        mMoreInfoRole = new String();
      }
    }

    String getMoreInfoEmail()
    {
      return mMoreInfoEmail;
    }

    void setMoreInfoEmail(String moreInfoEmail)
    {
      if (moreInfoEmail != null)
      {
        // Upper-cased to match mResponderAddress, which parseEmail also upper-cases, so the equals
        // in checkUser for version 4 ignores letter case.
        mMoreInfoEmail = moreInfoEmail.toUpperCase();
      }
      else
      {
        mMoreInfoEmail = new String();
      }
    }

    String getOriginalRecipient()
    {
      return mOriginalRecipient;
    }

    void setOriginalRecipient(String originalRecipient)
    {
      if (originalRecipient != null)
      {
        mOriginalRecipient = originalRecipient;
      }
      else
      {
        mOriginalRecipient = new String();
      }
    }

    String getRecipientRole()
    {
      return mRecipientRole;
    }

    void setRecipientRole(String recipientRole)
    {
      if (recipientRole != null)
      {
        mRecipientRole = recipientRole;
      }
      else
      {
        mRecipientRole = new String();
      }
    }

    String getResponder()
    {
      return mResponder;
    }

    void setResponder(String responder)
    {
      if (responder != null)
      {
        mResponder = responder;
      }
      else
      {
        mResponder = new String();
      }
    }

    String getStatus()
    {
      return mStatus;
    }

    void setStatus(String status)
    {
      if (status != null)
      {
        mStatus = status;
      }
      else
      {
        mStatus = new String();
      }
    }

    String getToUser()
    {
      return mToUser;
    }

    void setToUser(String toUser)
    {
      if (toUser != null)
      {
        mToUser = toUser;
      }
      else
      {
        mToUser = new String();
      }
    }
    
    String getEmailAddress()
    {
      return mEmailAddress;
    }
    
    void setEmailAddress(String emailAddress)
    {
      if (emailAddress != null)
      {
        // Stored upper case for the same case-blind comparison that checkUser makes for versions 0
        // to 3.
        mEmailAddress = emailAddress.toUpperCase();
      }
      else
      {
        mEmailAddress = new String();
      }
    }

    // the access key is masked as this is written to the log
    public String toString()
    {
      // Only identifiers and status fields are written; the responder, users, roles and email
      // addresses are left out of the text.
      return new StringBuffer().append("{").
      append("NID{").append(mNotificationId).append("} ").
      append("ACKEY{").append("****").append("} ").
      append("RECI{").append(mRecipientRole).append("} ").
      append("ORECI{").append(mOriginalRecipient).append("} ").
      append("LANG{").append(mLanguage).append("} ").
      append("STAT{").append(mStatus).append("} ").
      append("MSTAT {").append(mMailStatus).append("}").
      append("}").toString();
    }
  }

  ///////////////////////////////////////
  // MEMBER VARIABLES
  ///////////////////////////////////////
  private PreparedStatement mEnvelopeStatement = null;

  /**
   * Reused for both role lookups in setRoleInfo; it is prepared in performInit and closed by
   * release.
   */
  private OracleCallableStatement mGetRoleStmt = null;

  /**
   * Set per message by prepareParser; parseEmail reads the sender, subject and content from it.
   */
  private Message mMessage = null;

  /**
   * Compared with the node name carried in the NID to decide whether a body is checked for
   * responses, and passed to ActionPatternList.match.
   */
  private String mServerNodeName = null;
  /**
   * Obtained in performInit for the server node; used to decode content, to map the XML encoding
   * and to switch the session language during the response lookup.
   */
  private NLSContext mNLSContext = null;
  private Document mDocument = null;
  /**
   * Supplies the NID, access key, node name, version and initial pattern action; it is null after
   * performInit until prepareParser is given one, and every NID getter dereferences it.
   */
  NIDParserStream mNidParser = null;
  private Connection mConnection = null;
  private Logger mLogger = null;
  private ActionPatternList mActionPatternList = null;
  /**
   * The first non-null action wins: the NID parser's action if it had one, then a subject match,
   * then content matches, because setPatternAction never overwrites a value.
   */
  private String mPatternAction = null;
  private String mSessionLanguage = null;
  /**
   * First text/plain content of a first-index part whose message carries no NID for this node;
   * null otherwise.
   */
  private String mTextContent = null;
  /**
   * Content type of the most recent part whose content decoded to a String.
   */
  private String mContentType = null;
  /**
   * Loaded by the first processSingleContent call of a message and reset to null by prepareParser;
   * checkUser and matchAccessKey dereference it, so they need at least one single content part to
   * have been processed.
   */
  private NotificationEnvelope mNtfEnvelope = null;
  /**
   * Upper-cased first From address, or null when the message has none; read through
   * getResponderAddress.
   */
  private String mResponderAddress = null;
  private String mResponsesSQL = null;
  /**
   * Prepared from mResponsesSQL by setResponsesSQL, normally during init.
   */
  private PreparedStatement mResponseStatement = null;

  /*
    Releases the prepared statements held by this parser.  Errors on
    close are ignored.
   */
  protected void release()
  {
    // Closes the role, response and envelope statements in that order; the finally block clears
    // all three fields whatever happens, so a second release finds nothing to close.
    try
    {
      if (mGetRoleStmt != null)
      {
        mGetRoleStmt.close();
      }

      if (mResponseStatement != null)
      {
        mResponseStatement.close();
      }

      if (mEnvelopeStatement != null)
      {
        mEnvelopeStatement.close();
      }
    }
    catch (SQLException e)
    {
      return;
    }
    finally
    {
      mResponseStatement = null;
      mEnvelopeStatement = null;
      mGetRoleStmt = null;
    }
  }

  /*
    Performs the initialization needed before this object can be used:
    sets the logger and server node name, obtains the NLS context and
    action pattern list, and prepares the SQL statements.  Extending
    classes do their own initialization in init().
   */
  final void performInit(Connection conn, Logger logger, String nodeName) throws EmailParserException
  {
    final String METHOD_NAME = CLASS_PREFIX + "performInit(Connection, Logger, NodeName)";

    // The logger must be set first, because the next line and every getLogger call depend on it.
    mLogger = logger;

    mIsLogEnabled = mLogger.getLogEnabledState();

    getLogger().write(METHOD_NAME, "Initializing email parser", Log.STATEMENT);

    mServerNodeName = nodeName;

    try
    {
      // A failure here is rethrown as EmailParserException, ending initialization before any
      // statement is prepared.
      mNLSContext  = NLSContext.getInstance(mServerNodeName);
    }
    catch (NLSContextException nce)
    {
      getLogger().write(CLASS_PREFIX + METHOD_NAME, "Unable to get an instance of NLSContext -> " +
                        nce.toString(), Log.UNEXPECTED);
      throw new EmailParserException("Unable to get an instance of NLSContext -> " + nce.toString());
    }

    // Shared pattern list used to match both the subject and each text part against this server
    // node.
    mActionPatternList = ActionPatternList.getInstance();

    // mConnection must be set before init runs, because setResponsesSQL prepares its statement on
    // mConnection rather than on the conn argument.
    mConnection = conn;

    // Starts from a clean per-message state with no message and no NID parser, which also gives
    // mDocument an empty XMLDocument.
    prepareParser(null, null);

    try
    {
      // Both statements are prepared once here and reused for every message until release.
      mEnvelopeStatement = conn.prepareStatement(mEnvelopeSQL);
      mGetRoleStmt = (OracleCallableStatement)mConnection.prepareCall(mGetRoleSQL);
    }
    catch (SQLException se)
    {
      getLogger().write(METHOD_NAME, "Unable to prepare statement {" + mGetRoleSQL + "} -> " +
                        se.toString(), Log.UNEXPECTED);
      throw new EmailParserException("Unable to prepare statement {" + mGetRoleSQL+ "} -> " + se.toString());
    }

    // Allow extended classes to do their initialization
    init();
  }

  /**
   * Default hook, open to subclasses, that installs the response query; SQL passed instead to
   * setResponsesSQL must keep a single NID bind and the columns NAME, TYPE, FORMAT, DISPLAY_NAME
   * and DEFAULT_VALUE that getResponses reads by name.
   */
  protected void init() throws EmailParserException
  {
    // DEFAULT_VALUE renders a DATE default with the attribute's own FORMAT and a NUMBER default
    // with to_char, otherwise it uses the text default; order by 6 desc sorts on DISP_LENGTH so
    // longer display names come first, and the union drops duplicate rows.
    String templateSQL =
      "select NAME, TYPE, FORMAT, DISPLAY_NAME,  " +
      "decode(type, 'DATE', to_char(date_default, format),  'NUMBER',  to_char(number_default), text_default) DEFAULT_VALUE ,  " +
      "length(display_name) DISP_LENGTH  from   WF_NOTIFICATIONS WN,  WF_MESSAGE_ATTRIBUTES_VL WA  where  " +
      "WN.NOTIFICATION_ID = :1  " +
      "and    WA.MESSAGE_NAME = WN.MESSAGE_NAME  " +
      "and    WA.MESSAGE_TYPE = WN.MESSAGE_TYPE  " +
      "and    WA.SUBTYPE = 'RESPOND'  " +
      "and    WA.TYPE not in ('FORM', 'URL')  " +
      "union  " +
      "select name, 'MOREINFO' TYPE, null FORMAT,  text DISPLAY_NAME, null DEFAULT_VALUE,  " +
      "length(text) DISP_LENGTH  from wf_resources  " +
      "where name in ('WFNTF_MOREINFO_QPROMPT', 'WFNTF_MOREINFO_APROMPT','WFNTF_MOREINFO_FROM')    " +
      "and language = userenv('LANG')  order by 6 desc ";

    setResponsesSQL(templateSQL);
  }


  /*
    Prepares the parser to handle a new message.  Sets the message and
    the NID parser, if available, and resets the members that change from
    message to message.
   */
  void prepareParser(Message message, NIDParserStream nidParser) throws EmailParserException
  {
    // The NID parser's pattern action becomes the starting mPatternAction, so it takes precedence
    // over any subject or content match found later in parseEmail.
    if (nidParser != null)
    {
      mPatternAction = nidParser.getPatternAction();
    }
    else
    {  mPatternAction = null;  }

    mMessage = message;
    // A fresh document per message, and the members below are cleared so the envelope, responder
    // address and text content of one message are never carried into the next.
    mDocument = new XMLDocument();
    mTextContent = null;
    mNtfEnvelope = null;
    mResponderAddress = null;
    mNidParser = nidParser;
  }

  // The email message being processed
  public Message getMessage()
  {
    return mMessage;
  }

  public void setMessage(Message message)
  {
    mMessage = message;
  }

  // The XML document representing the email message
  public Document getDocument()
  {
    return mDocument;
  }

  public void setDocument(Document document)
  {
    mDocument = document;
  }

  // The NID of the message, as read by the NID parser
  public int getNid()
  {
    // Throws NullPointerException if prepareParser was given a null NID parser, as do the node,
    // key and version getters below.
    return mNidParser.getNid();
  }

  public void xsetNid(int nid)
  {
  }

  // The node name associated with the NID
  public String getNodeName()
  {
    return mNidParser.getNodeName();
  }

  public void xsetNodeName(String nodeName)
  {
  }

  // The access key associated with the NID
  public String getAccessKey()
  {
    return mNidParser.getAccessKey();
  }

  public void xsetAccessKey(String accessKey)
  {
  }

  public int getVersion()
  {
    // checkUser chooses which stored address to compare against from this value.
    return mNidParser.getVersion();
  }

  public void xsetVersion(int version)
  {
  }

  public Connection getConnection()
  {
    return mConnection;
  }

  public void setConnection(Connection connection)
  {
    mConnection = connection;
  }

  public ActionPatternList getActionPatternList()
  {
    return mActionPatternList;
  }

  public void setActionPatternList(ActionPatternList actionPatternList)
  {
    mActionPatternList = actionPatternList;
  }

  public String getPatternAction()
  {
    return mPatternAction;
  }

  /*
    Parses the email message into the XML document and determines the
    pattern action from the subject and the content.
   */
  void parseEmail() throws EmailParserException, MessagingException, ResponseException
  {
    final String METHOD_NAME = CLASS_PREFIX + "parseEmail()";

    // Refreshed per message so a change of log levels in the logger takes effect from this message
    // on.
    mIsLogEnabled = mLogger.getLogEnabledState();

    // start building an xml infoset
    XMLDocument doc = (XMLDocument)mDocument; // cast for XML methods

    // add a NOTIFICATIONGROUP to the end of it
    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<NOTIFICATIONGROUP maxcount=\"1\">", Log.STATEMENT);  }

    // maxcount is 1 because exactly one NOTIFICATION element is added per message.
    Element notificationGrp = doc.createElement("NOTIFICATIONGROUP");

    notificationGrp.setAttribute("maxcount", "1");

    // add the group to the document
    doc.appendChild(notificationGrp);

    // add a NOTIFICATION to the NOTIFICATIONGROUP
    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<NOTIFICATION>", Log.STATEMENT);  }

    Element notification = doc.createElement("NOTIFICATION");

    notificationGrp.appendChild(notification);

    // add a HEADER to the NOTIFICATION
    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<HEADER>", Log.STATEMENT);  }

    Element header = doc.createElement("HEADER");

    notification.appendChild(header);

    // build a RECIPIENTLIST for the HEADER
    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<RECIPIENTLIST>", Log.STATEMENT);  }

    // The recipient NAME and ADDRESS elements are created empty; only FROM receives values taken
    // from the message.
    Element recipientList = doc.createElement("RECIPIENTLIST");

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<RECIPIENT>", Log.STATEMENT);  }

    Element recipient = doc.createElement("RECIPIENT");

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<NAME>", Log.STATEMENT);
    }

    Element recipientName = doc.createElement("NAME");

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<ADDRESS>", Log.STATEMENT);
    }

    Element recipientAddress = doc.createElement("ADDRESS");

    // add elements to the recipient
    recipient.appendChild(recipientName);
    recipient.appendChild(recipientAddress);

    // add the recipient to the list
    recipientList.appendChild(recipient);

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<FROM>", Log.STATEMENT);  }

    Element from = doc.createElement("FROM");

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<NAME>", Log.STATEMENT);  }

    Element fromName = doc.createElement("NAME");

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<ADDRESS>", Log.STATEMENT);  }

    Element fromAddress = doc.createElement("ADDRESS");

    // put in from whatever is available
    try
    {
      // Only the first From address is used, cast to InternetAddress; with none, the FROM elements
      // stay empty and mResponderAddress stays null, which getResponderAddress turns into an empty
      // string.
      Address addr[] = mMessage.getFrom();

      if (mIsLogEnabled[Log.STATEMENT])
      {  getLogger().write(METHOD_NAME, "From Addresses ->" + Mailer.formatAddresses(addr), Log.STATEMENT);
      }
      if (addr != null && addr.length > 0)
      {
        InternetAddress ia = (InternetAddress) addr[0];
        String personal = ia.getPersonal();
        String address = ia.getAddress();

        if (mIsLogEnabled[Log.STATEMENT])
        {  getLogger().write(METHOD_NAME, "Personal [" + personal + "] Address [" + address + "]", Log.STATEMENT);  }

        if (personal != null)
        {
          // The display name is optional, so NAME may stay empty while ADDRESS is filled whenever
          // an address exists.
          fromName.appendChild(doc.createTextNode(personal));
        }

        fromAddress.appendChild(doc.createTextNode(address));

        // addresses are compared in upper case
        mResponderAddress = address.toUpperCase();
      }
      else
      {  getLogger().write(METHOD_NAME, "No from address found", Log.EXCEPTION);  }

      String subjectStr = mMessage.getSubject();
      Element subject = doc.createElement("SUBJECT");

      // Subject matching runs before any content matching, so a subject match is kept over any
      // later content match unless the NID parser already supplied an action; a null subject
      // becomes an empty SUBJECT element and is not matched.
      if (subjectStr != null)
      {  setPatternAction(mActionPatternList.match(mServerNodeName, subjectStr));  }
      else
      {  subjectStr = new String();  }

      if (mIsLogEnabled[Log.STATEMENT])
      {  getLogger().write(METHOD_NAME, "<SUBJECT> SUBJECT[" + subjectStr + "]", Log.STATEMENT);  }

      subject.appendChild(doc.createTextNode(subjectStr));
      // SUBJECT is appended inside the try, so within HEADER it comes before RECIPIENTLIST and
      // FROM, which are appended afterwards.
      header.appendChild(subject);
    }
    catch (MessagingException me)
    {
      getLogger().write(METHOD_NAME, "Problem parsing message header ->" + me.toString(), Log.UNEXPECTED);
      // Any MessagingException while reading the sender or subject, including a closed folder, is
      // wrapped in EmailParserException here.
      throw new EmailParserException("Problem parsing message header -> " + me.toString());
    }

    // assemble the sender
    from.appendChild(fromName);
    from.appendChild(fromAddress);

    // add the recipient list to the header
    header.appendChild(recipientList);

    // add the from to the header
    header.appendChild(from);

    // build a RESPONSE for the NOTIFICATION
    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<RESPONSE>", Log.STATEMENT);  }

    // Created now so parseBody can fill it with ATTRIBUTE elements, but appended only after
    // CONTENT, giving NOTIFICATION the child order HEADER, CONTENT, RESPONSE.
    Element response = doc.createElement("RESPONSE");

    // add a CONTENT to the notification
    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "<CONTENT>", Log.STATEMENT);  }

    Element content = doc.createElement("CONTENT");

    notification.appendChild(content);

    // handle all the remaining parts of the message
    if (mMessage != null)
    {
      try
      {
        if (mMessage.isMimeType("multipart/*"))
        {
          if (mMessage.isMimeType("multipart/signed"))
          {
          }

          // Each top-level part gets its own BODYPART and its own index, so only part 0 and
          // everything nested inside it can reach response checking.
          Multipart multipart = (Multipart)mMessage.getContent();

          // for each multipart, break it into components and parse each one
          int partCount = multipart.getCount();

          for(int idx = 0; idx < partCount; idx++)
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {  getLogger().write(METHOD_NAME, "<BODYPART>", Log.STATEMENT);  }

            Element msgPart = doc.createElement("BODYPART");
            MimeBodyPart bPart = (MimeBodyPart)multipart.getBodyPart(idx);

            parseBody(msgPart, bPart, response, idx);

            content.appendChild(msgPart);
          }
        }
        else
        {
          // handle non multipart messages
          if (mIsLogEnabled[Log.STATEMENT])
          {  getLogger().write(METHOD_NAME, "<BODYPART>", Log.STATEMENT);  }

          Element bodyPart = doc.createElement("BODYPART");

          if (mIsLogEnabled[Log.STATEMENT])
          {  getLogger().write(METHOD_NAME, "<MESSAGE>", Log.STATEMENT);  }

          Element msgPart = doc.createElement("MESSAGE");

          bodyPart.appendChild(msgPart);

          content.appendChild(bodyPart);

          if (mIsLogEnabled[Log.STATEMENT])
          {  getLogger().write(METHOD_NAME, "Processing single -> " + mMessage.getContentType(), Log.STATEMENT);  }

          try
          {
            if (mMessage.getInputStream() != null)
            {
              // A single part message is wrapped by MIMEUtils.handleContent into a MimeBodyPart
              // using the message's content type, then parsed as part 0 inside a MESSAGE element.
              MimeBodyPart mbp = new MimeBodyPart();

              mbp = MIMEUtils.handleContent(mbp, mMessage.getInputStream(), mMessage.getContentType(), mNLSContext);
              // The Content-Type header is set on the wrapper so parseBody tests its MIME type the
              // same way as for a real body part.
              mbp.setHeader(MIMEUtils.CONTENT_TYPE, mMessage.getContentType());

              parseBody(msgPart, mbp, response, 0);
            }
          }
          catch (IOException ioe)
          {
            getLogger().write(METHOD_NAME, "Either a problem handling the content or there is no content -> " +
                              ioe.toString(), Log.UNEXPECTED);
            throw new EmailParserException("Either a problem handling the content or there is no content -> " +
                                           ioe.toString());
          }
        }
      }
      catch (NullPointerException npe)
      {
        // This also catches the NullPointerException thrown by getNid during part processing when
        // no NID parser was given.
        getLogger().write(METHOD_NAME, "Problem reaching message content -> " + npe.toString(), Log.UNEXPECTED);
        throw new EmailParserException("Problem reaching message content -> " + npe.toString());
      }
      catch (FolderClosedException fe)
      {
        getLogger().write(METHOD_NAME, "MessagingException -> " + fe.toString(), Log.UNEXPECTED);
        // A closed folder is rethrown unchanged rather than wrapped, unlike the
        // NullPointerException and IOException cases; other MessagingExceptions propagate as
        // declared.
        throw fe;
      }
      catch (IOException ie)
      {
        getLogger().write(METHOD_NAME, "IOException -> " + ie.toString(), Log.UNEXPECTED);
        throw new EmailParserException("IOException -> " + ie.toString());
      }

      // assemble the response
      notification.appendChild(response);

      // stuff in the attributes for the notification
      notification.setAttribute("nid", Integer.toString(getNid()));
      // The nid, key, node and version attributes come from the NID parser and are read only after
      // the body has been parsed.
      notification.setAttribute("key", getAccessKey());
      notification.setAttribute("node", getNodeName());
      notification.setAttribute("version", Integer.toString(getVersion()));

      // set the codeset for the current NLS context
      String codeset = mNLSContext.mapCharset(mNLSContext.getSessionCodeset(), NLSContext.ORACLE_TO_IANA);

      if (mIsLogEnabled[Log.STATEMENT])
      {  getLogger().write(METHOD_NAME, "Setting XML codeset -> " + codeset, Log.STATEMENT);  }

      // The session codeset is mapped from its Oracle name to the IANA name before it becomes the
      // document encoding.
      doc.setEncoding(codeset);
      return;
    }

    // Reached only when mMessage is null.
    getLogger().write(METHOD_NAME, "Null message exception", Log.UNEXPECTED);
    throw new EmailParserException("Null messasge exception");
  }

  /*
    Obtains the notification information for the given NID from
    WF_NOTIFICATIONS and completes it with the role information.
   */
  private NotificationEnvelope getNotificationEnvelope(int nid) throws EmailParserException
  {
    final String METHOD_NAME = CLASS_PREFIX + "getNotificationEnvelope(int)";

    String errMsg = null;
    ResultSet rset = null;
    NotificationEnvelope env = null;

    // get the data from the database for the NID
    try
    {
      // clearParameters is needed because the same statement is reused for every message.
      mEnvelopeStatement.clearParameters();
      mEnvelopeStatement.setInt(1, nid);
      rset = mEnvelopeStatement.executeQuery();

      // The envelope is created before reading rows, so a NID with no row still yields an envelope
      // whose WF_NOTIFICATIONS fields stay null and whose NID stays 0; if several rows came back,
      // the last would win.
      env = new NotificationEnvelope();

      while (rset.next())
      {
        env.setNotificationId(nid);
        env.setRecipientRole(rset.getString("RECIPIENT_ROLE"));
        env.setOriginalRecipient(rset.getString("ORIGINAL_RECIPIENT"));
        env.setStatus(rset.getString("STATUS"));
        env.setAccessKey(rset.getString("ACCESS_KEY"));
        env.setMailStatus(rset.getString("MAIL_STATUS"));
        env.setResponder(rset.getString("RESPONDER"));
        env.setFromUser(rset.getString("FROM_USER"));
        env.setToUser(rset.getString("TO_USER"));
        env.setMoreInfoRole(rset.getString("MORE_INFO_ROLE"));
        env.setFromRole(rset.getString("FROM_ROLE"));
      }
    }
    catch (SQLException e)
    {
      errMsg = "Failure to executeQuery() or read ResultSet. Query was {" + mEnvelopeSQL + "} -> " + e.toString();

      throw new EmailParserException(errMsg);
    }
    finally
    {
      try
      {
        // The result set is closed on both paths; a close error is ignored so it cannot replace
        // the query's own exception.
        if (rset != null) { rset.close(); rset = null; }
      }
      catch (SQLException e) {}
    }

    // fetch role data
    env = setRoleInfo(env);

    return env;
  }

  // Fetches the email address and language of the recipient role and the email of the more info role
  private NotificationEnvelope setRoleInfo(NotificationEnvelope env) throws EmailParserException
  {
    final String METHOD_NAME = CLASS_PREFIX + "NotificationEnvelope setRoleInfo(NotificationEnvelope)";

    String errMsg = null;
    String language = null;

    try
    {
      // clear all defines
      mGetRoleStmt.clearDefines();

      // execute procedure to get recipient email address
      mGetRoleStmt.setString(1, env.getRecipientRole());
      // The same nine outputs are registered for each call, with VARCHAR maximum lengths and
      // position 8 as INTEGER; only positions 3 and 5 are read back.
      mGetRoleStmt.registerOutParameter(2, Types.VARCHAR, 0, 360);
      mGetRoleStmt.registerOutParameter(3, Types.VARCHAR, 0, 320);
      mGetRoleStmt.registerOutParameter(4, Types.VARCHAR, 0, 8);
      mGetRoleStmt.registerOutParameter(5, Types.VARCHAR, 0, 30);
      mGetRoleStmt.registerOutParameter(6, Types.VARCHAR, 0, 30);
      mGetRoleStmt.registerOutParameter(7, Types.VARCHAR, 0, 30);
      mGetRoleStmt.registerOutParameter(8, Types.INTEGER);
      mGetRoleStmt.registerOutParameter(9, Types.VARCHAR, 0, 30);

      // execute
      mGetRoleStmt.execute();

      // set address
      env.setEmailAddress(mGetRoleStmt.getString(3));
      // The language comes from the recipient role and stays in the envelope even after the
      // statement is reused below for the more info role.
      env.setLanguage(mGetRoleStmt.getString(5));
      
      String moreInfoRole = env.getMoreInfoRole();
      
      // The second lookup runs only when MORE_INFO_ROLE is non-empty; otherwise mMoreInfoEmail
      // stays null and checkUser for version 4 fails unless forwarding is allowed.
      if (moreInfoRole != null && moreInfoRole.length() > 0)
      {      
        // clear all defines
        mGetRoleStmt.clearDefines();
        
        // execute procedure to get more info recipient email address
        mGetRoleStmt.setString(1, moreInfoRole);      
        mGetRoleStmt.registerOutParameter(2, Types.VARCHAR, 0, 360);
        mGetRoleStmt.registerOutParameter(3, Types.VARCHAR, 0, 320);
        mGetRoleStmt.registerOutParameter(4, Types.VARCHAR, 0, 8);
        mGetRoleStmt.registerOutParameter(5, Types.VARCHAR, 0, 30);
        mGetRoleStmt.registerOutParameter(6, Types.VARCHAR, 0, 30);
        mGetRoleStmt.registerOutParameter(7, Types.VARCHAR, 0, 30);
        mGetRoleStmt.registerOutParameter(8, Types.INTEGER);
        mGetRoleStmt.registerOutParameter(9, Types.VARCHAR, 0, 30);
      
        // execute
        mGetRoleStmt.execute();
      
        // set address
        env.setMoreInfoEmail(mGetRoleStmt.getString(3));
      }
    }
    catch (SQLException e)
    {
      errMsg = "Failure to executeQuery() or read ResultSet. Query was {" + mGetRoleSQL + "} -> " + e.toString();

      throw new EmailParserException(errMsg);
    }

    return env;
  }

  /*
    Builds the list of expected responses for the given NID, skipping
    duplicates.
   */
  ArrayList getResponses(Connection conn, int nid, String sql) throws EmailParserException
  {
    final String METHOD_NAME = CLASS_PREFIX + "getResponses(Connection conn, int nid)";

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "Getting responses", Log.STATEMENT);  }

    // aux variables for processing
    String name = null;
    String type = null;
    String format = null;
    String prompt = null;
    String defaultValue = null;
    ResultSet rset = null;
    // ArrayList of response data
    ArrayList responses = null;
    String errMsg = null;

    try
    {
      // Runs the statement prepared by setResponsesSQL with the NID as its only bind; conn is used
      // for the local language given to each Response.
      mResponseStatement.clearParameters();

      mResponseStatement.setInt(1, nid);
      rset = mResponseStatement.executeQuery();

      // A new list per call; it is empty, not null, when the query returns no rows, and any
      // SQLException becomes EmailParserException.
      responses = new ArrayList();

      while (rset.next())
      {
        name = rset.getString("NAME");
        type = rset.getString("TYPE");
        format = rset.getString("FORMAT");
        prompt = rset.getString("DISPLAY_NAME");
        defaultValue = rset.getString("DEFAULT_VALUE");

        // Each Response is built with the language current on conn, which processSingleContent has
        // just switched to the recipient's language.
        Response resp = new Response(mNLSContext.getLocalLanguage(conn), name, type, format, prompt, defaultValue);

        if (mIsLogEnabled[Log.STATEMENT])
        {
          getLogger().write(METHOD_NAME, "Loaded from DB -> " + resp.toString(), Log.STATEMENT);
        }

        // indexOf compares by equals, so Response's equals decides what counts as a duplicate; the
        // first of equal rows is kept and the query's order is otherwise preserved.
        if (responses.indexOf(resp) < 0) // avoid duplicates
        {
          responses.add(resp);
        }
      }
    }
    catch (SQLException e)
    {
      errMsg = "Failure to executeQuery() or read ResultSet. Query was {" + mResponsesSQL + "} -> " + e.toString();

      throw new EmailParserException(errMsg);
    }
    finally
    {
      try
      {
        if (rset != null) { rset.close(); rset = null; }
      }
      catch (SQLException e) {}
    }


    return responses;
  }


  /*
    Returns the XML document of the processed message as a StringBuffer;
    an empty buffer if it cannot be printed.
   */
  public StringBuffer getContent()
  {
    final String METHOD_NAME = CLASS_PREFIX + "getContent()";

    XMLDocument doc = (XMLDocument)mDocument;

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    StringBuffer sb = null;

    try
    {
      // The XML is written into the StringWriter, and the writer's own buffer is returned rather
      // than a copy.
      doc.print(pw);
      sb = sw.getBuffer();
    }
    catch (IOException e)
    {
      getLogger().write(METHOD_NAME, "IO Exception -> " + e.toString(), Log.UNEXPECTED);
      sb = new StringBuffer();
    }

    return sb;
  }


  /*
    Parses a NID of the form NID[nid/key@nodename][version] out of the
    given text and logs what was found.
   */
  void xparseNid(String body)
  {
    final String METHOD_NAME = CLASS_PREFIX + "parseNid(String body)";

    // Results go only to the log; the parsed values are locals, and the parser's own NID getters
    // read mNidParser instead.
    getLogger().write(METHOD_NAME, "Parsing NID", Log.STATEMENT);

    int idx = 0;

    int nid = 0;
    String accessKey = null;
    String nodeName = null;
    int version = 0;

    // find the occurence of the token
    idx = body.indexOf("NID[", 0);

    // Worked example: for "NID[123/k@n1][2] " the state goes 0 to 1 at the slash with nid 123, 1
    // to 2 at @ with key k, 2 to 3 at the first ] with node n1, 3 to 4 at [, 4 to 5 at ] with
    // version 2, and the trailing space ends the scan.
    if (idx > -1)
    {
      // 0: nid, 1: access key, 2: node name, 3: node done, 4: version, 5: version done
      int lexState = 0;
      boolean errState = false;
      boolean finalState = false;
      StringBuffer token = new StringBuffer();

      // The loop stops on the first error, on whitespace after a complete node or version, or at
      // the end of the string; the version part is optional because state 3 also accepts
      // whitespace.
      for (int i = idx + 4; (i < body.length()) && !errState && !finalState; ++i) // start after NID[
      {
        char c = body.charAt(i);

        switch(c)
        {
          case '[':
          {
            // A bracket may open the version only after the node name has been closed; in any
            // other state it is an error.
            if (lexState == 3)
            {
              lexState = 4;
              token = new StringBuffer();
              break;
            }

            errState = true;
            getLogger().write(METHOD_NAME, "Syntax error in NID. \"[\" is in the wrong place", Log.ERROR);

            break;
          }

          case ']':
          {
            if (lexState == 2)
            {
              nodeName = token.toString();
              lexState = 3;
              token = new StringBuffer();
              break;
            }

            if (lexState == 4)
            {
              // A non-numeric version sets the error state and stops the scan.
              try
              {
                version = Integer.parseInt(token.toString());
              }
              catch (NumberFormatException e)
              {
                errState = true;
                getLogger().write(METHOD_NAME, "parse error on Version value" + e.toString(), Log.ERROR);
                break;
              }

              lexState = 5;
              token = new StringBuffer();
              break;
            }

            errState = true;
            getLogger().write(METHOD_NAME, "Syntax error in NID. \"]\" is in the wrong place", Log.ERROR);

            break;
          }

          case '@':
          {
            if (lexState == 1)
            {
              lexState = 2;
              accessKey = token.toString();
              token = new StringBuffer();
              break;
            }

            errState = true;
            getLogger().write(METHOD_NAME, "Syntax error in NID. \"@\" is in the wrong place", Log.ERROR);

            break;
          }

          case '/':
          {
            // A slash outside state 0 is dropped without being added to the token, and a
            // non-numeric NID sets the error state.
            if (lexState == 0)
            {
              try
              {
                nid = Integer.parseInt(token.toString());
              }
              catch (NumberFormatException e)
              {
                errState = true;
                getLogger().write(METHOD_NAME, "parse error on NID value" + e.toString(), Log.ERROR);
                break;
              }

              lexState = 1;
              token = new StringBuffer();
            }

            break;
          }

          default:
          {
            // Whitespace is accepted only after a complete node or version; anywhere before that
            // it is an error.
            if (Character.isWhitespace(c))
            {
              if (lexState == 3 || lexState == 5)
              {
                finalState = true; // whitespace encountered and all tokens in place
              }
              else
              {
                errState = true;
                getLogger().write(METHOD_NAME, "Whitespace found in NID", Log.ERROR);
              }
            }
            else
            {
              token.append(c);
            }

            break;
          }
        }
      }

      // the access key is not written to the log
      if (!errState)
      {  getLogger().write(METHOD_NAME, "NID Found -> NID[" + nid + "/" + "****" + "@" + nodeName +
                           "][" + version + "]", Log.EXCEPTION);  }
      else
      {  getLogger().write(METHOD_NAME, "Error in NID string", Log.STATEMENT);  }
    }
    else
    {  getLogger().write(METHOD_NAME, "Could not find 'NID[' in NID string", Log.EXCEPTION);  }
  }

  /*
    Processes a single (non multipart) body part: adds its text to the
    document, matches the action patterns and, for the first part of a
    message with a NID, checks the expected responses.
   */
  private void processSingleContent(Element msgPart, MimeBodyPart pMsg,
                                    Element pResponse, int pIdx, String pContentType)
  throws MessagingException, IOException, EmailParserException, NLSContextException, ResponseException
  {
    final String METHOD_NAME = CLASS_PREFIX + "processSingleContent(Element, MimeBodyPart ,Element, String)";

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "Processing single content -> " + pContentType, Log.STATEMENT);  }

    Object cnt = null;
    DataHandler dh = null;
    MimeBodyPart mbp = new MimeBodyPart();

    // The content type passed in may differ from the part's own, as when message/rfc822 is decoded
    // as text/plain; a null result or a missing DataHandler leaves cnt null.
    mbp = MIMEUtils.handleContent(mbp, pMsg.getInputStream(), pContentType, mNLSContext);

    if (mIsLogEnabled[Log.STATEMENT])
    {  getLogger().write(METHOD_NAME, "Handled content", Log.STATEMENT);  }

    if (mbp != null)
    {
      dh = mbp.getDataHandler();
    }

    if (dh != null)
    {
      cnt = dh.getContent();
    }
    else
    {
      if (mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "No valid content found for " + pContentType, Log.STATEMENT);
      }
    }

    // the envelope is only fetched once per message
    if (mNtfEnvelope == null)
    {
      // This runs before the content check, so even a part with no usable content loads the
      // envelope, using whatever NID the NID parser holds, including 0.
      mNtfEnvelope = getNotificationEnvelope(getNid());

      if (mIsLogEnabled[Log.STATEMENT])
      {  getLogger().write(METHOD_NAME, "Notification Envelope -> " + mNtfEnvelope.toString(), Log.STATEMENT);  }
    }

    if (cnt != null)
    {
      if (mIsLogEnabled[Log.STATEMENT])
      {  getLogger().write(METHOD_NAME, "Processing content proper", Log.STATEMENT);  }

      // This is the node carried in the NID, compared below with the server's node.
      String nodeName = getNodeName();

      if (cnt instanceof String)
      {
        mContentType = pContentType;

        // perform the pattern match on the content
        if (mIsLogEnabled[Log.STATEMENT])
        {  getLogger().write(METHOD_NAME, "Checking for pattern match", Log.STATEMENT);  }

        // Every String part is matched, but setPatternAction keeps only the first non-null result,
        // so later parts cannot replace an earlier action.
        setPatternAction(mActionPatternList.match(mServerNodeName, (String)cnt));
        // The decoded text is added to the document whether or not the message carries a NID for
        // this node.
        msgPart.appendChild(mDocument.createTextNode((String)cnt));

        // pIdx is 0 for the first top-level part and for everything nested in it, so several
        // String parts nested there can each reach this branch.
        if (pIdx == 0)
        {
          // the access key is not written to the log
          if (mIsLogEnabled[Log.STATEMENT])
          {  getLogger().write(METHOD_NAME,
                               "NID [" + getNid() + "] " +
                               "KEY [" + "****" + "] " +
                               "NODE [" + getNodeName() + "] " +
                               "VERSION [" + getVersion() + "]",
                               Log.STATEMENT);  }

          // Example: a NID of 0, or node name n2 while this server is n1, takes the else branch
          // and the body is not checked for responses.
          if (getNid() > 0 && mServerNodeName.equals(nodeName))
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {  getLogger().write(METHOD_NAME, "Parsing content", Log.STATEMENT);  }

            if (mIsLogEnabled[Log.STATEMENT])
            {  getLogger().write(METHOD_NAME,
                                 "Determining message LOCALE", Log.STATEMENT);  }

            String language = mNtfEnvelope.getLanguage();

            if (mIsLogEnabled[Log.STATEMENT])
            {  getLogger().write(METHOD_NAME,
                                 "Setting session LOCALE -> " + language, Log.STATEMENT);  }

            // Keeps the current session territory and changes only the language; the finally block
            // below undoes the switch.
            mNLSContext.setLocalContext(mConnection, language, mNLSContext.getSessionTerritory());

            try
            {
              ArrayList responseList = null;

              if (mIsLogEnabled[Log.STATEMENT])
              {  getLogger().write(METHOD_NAME,
                                   "Obtaining expected response information", Log.STATEMENT);  }

              responseList = getResponses(mConnection, getNid(), getResponsesSQL());

              if (mIsLogEnabled[Log.STATEMENT])
              {  getLogger().write(METHOD_NAME,
                                   "Restoring session LOCALE", Log.STATEMENT);  }

              // look for the expected responses in the body
              checkResponses(new StringBuffer((String)cnt), responseList, pResponse);
            }
            finally
            {
              // The session locale is restored only after checkResponses, so values are parsed
              // under the recipient's language, and also when they fail to parse.
              mNLSContext.restoreContext(mConnection);
            }
          }
          else
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {  getLogger().write(METHOD_NAME,
                                 "Either no NID or email is not for this mailer. " +
                                 "Not processing this body any further.", Log.STATEMENT);  }

            // keep the first plain text content
            if (mTextContent == null && pMsg.isMimeType("text/plain"))
            {  mTextContent = (String)cnt;  }
          }
        }
      }
      else if (cnt instanceof InputStream)
      {
        if (mIsLogEnabled[Log.STATEMENT])
        {  getLogger().write(METHOD_NAME, "Content is a stream", Log.STATEMENT);  }

        // Stream content is not read; only the text of cnt.toString() is placed in the document.
        msgPart.appendChild(mDocument.createTextNode(cnt.toString()));
      }
    }
  }

  /*
    Parses a body part into the given element.  Multipart parts are
    handled by recursion: the first sub part becomes a MESSAGE, the others
    RESOURCEs.  Only the rfc822 and delivery-status subtypes of message/*
    are processed, as text/plain.
   */
  void parseBody(Element msgPart, MimeBodyPart pMsg, Element pResponse, int pIdx)
  throws EmailParserException, MessagingException, ResponseException
  {
    final String METHOD_NAME = CLASS_PREFIX + "parseBody(Element, BodyPart, Element, int)";

    Element subMsgPart;

    // look for multiparts
    try
    {
      // Recursion passes the same pIdx down, so whether a nested part is checked for responses
      // depends only on which top-level part it sits under.
      if (pMsg.isMimeType("multipart/*"))
      {
        Multipart multipart = (Multipart)pMsg.getContent();

        // for each multipart, break it into components and parse each one
        int partCount = multipart.getCount();

        for (int idx = 0; idx < partCount; ++idx)
        {
          MimeBodyPart bPart = (MimeBodyPart)multipart.getBodyPart(idx);

          if (idx == 0)
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {  getLogger().write(METHOD_NAME, "<MESSAGE>", Log.STATEMENT);  }

            subMsgPart = mDocument.createElement("MESSAGE");
          }
          else
          {
            if (mIsLogEnabled[Log.STATEMENT])
            {  getLogger().write(METHOD_NAME, "<RESOURCE>", Log.STATEMENT);  }

            subMsgPart = mDocument.createElement("RESOURCE");
          }

          parseBody(subMsgPart, bPart, pResponse, pIdx);

          msgPart.appendChild(subMsgPart);
        }
      }
      // drop any sub types of message except those that are supported
      else if (pMsg.isMimeType("message/*"))
      {
        // The subtype is taken from the lower-cased content type, so any letter case of rfc822 or
        // delivery-status is accepted; other message subtypes add nothing to the element.
        String subtype = MIMEUtils.getSubType(pMsg.getContentType().toLowerCase());

        if (subtype.equals("rfc822") ||
            subtype.equals("delivery-status"))
        {
          if (mIsLogEnabled[Log.STATEMENT])
          {  getLogger().write(METHOD_NAME,
                               "Processing content -> " + pMsg.getContentType() +
                               " mapping to text/plain", Log.STATEMENT);  }

          processSingleContent(msgPart, pMsg, pResponse, pIdx, "text/plain");
        }
        else
        {
          if (mIsLogEnabled[Log.STATEMENT])
          {  getLogger().write(METHOD_NAME,
                               "subtype " + subtype + " not supported for" + pMsg.getContentType(), Log.STATEMENT);  }
        }
      }
      else
      {
        // Every other type, for example text or an attachment, is decoded using its own content
        // type.
        processSingleContent(msgPart, pMsg, pResponse, pIdx, pMsg.getContentType());
      }
    }
    catch (NLSContextException ne)
    {
      // NLSContextException and IOException from decoding or locale switching become
      // EmailParserException; ResponseException and other MessagingExceptions pass through
      // unchanged.
      getLogger().write(METHOD_NAME, "NLSContextException -> " + ne.toString(), Log.UNEXPECTED);
      EmailParserException e = new EmailParserException("NLSContextException -> " + ne.toString());
      throw e;
    }
    catch (IOException ie)
    {
      getLogger().write(METHOD_NAME, "IOException -> " + ie.toString(), Log.UNEXPECTED);
      EmailParserException e = new EmailParserException("Parse body part IOException -> " + ie.toString());
      throw e;
    }
    catch (FolderClosedException fe)
    {
      getLogger().write(METHOD_NAME, "MessagingException -> " + fe.toString(), Log.UNEXPECTED);
      throw fe;
    }

    return;
  }

  // Keeps the first pattern action found
  void setPatternAction(String patternResult)
  {
    // Example: with mPatternAction null, a subject result is stored; a later content result is
    // then ignored, and a null result never clears an earlier one.
    if (mPatternAction == null && patternResult != null)
    {
      mPatternAction = patternResult;
    }

    return;
  }

  /*
    Parses the value of each expected response from the message body and
    adds it as an ATTRIBUTE to the response element.
   */
  void checkResponses(StringBuffer body, ArrayList responseList, Element response)
  throws EmailParserException, ResponseException
  {
    final String METHOD_NAME = CLASS_PREFIX + "checkResponses(StringBuffer, ArrayList, Element)";

    XMLDocument doc = (XMLDocument)mDocument;

    try
    {
      // ATTRIBUTE elements are appended to RESPONSE in list order, each with name, type and format
      // attributes and the parsed value as text.
      int listSize = responseList.size();

      for (int i = 0; i < listSize; i++)
      {
        Response resp = (Response)responseList.get(i);
        // parseValue must run first because the ATTRIBUTE text is read from resp right after it.
        parseValue(body, resp);

        Element responseAttr = doc.createElement("ATTRIBUTE");

        // add attributes to the element
        responseAttr.setAttribute("name", resp.getName());
        responseAttr.setAttribute("type", resp.getType());
        responseAttr.setAttribute("format", resp.getFormat());

        responseAttr.appendChild(doc.createTextNode(resp.getValue()));

        response.appendChild(responseAttr);
      }
    }
    catch (ResponseException re)
    {
      getLogger().write(METHOD_NAME, "Exception when parsing response ->" + re.toString(), Log.UNEXPECTED);
      // ResponseException keeps its type with the message wrapped, while any other exception,
      // including runtime ones, becomes EmailParserException.
      throw new ResponseException("Exception when parsing response -> " + re.toString());
    }
    catch (Exception e)
    {
      getLogger().write(METHOD_NAME, "Exception ->" + e.toString(), Log.UNEXPECTED);
      throw new EmailParserException("Exception -> " + e.toString());
    }
  }


  // Sets the value of the response from the body; this implementation sets an empty value
  void parseValue(StringBuffer body, Response resp) throws ResponseException
  {
    // Not final, so subclasses can read the value for each response from body; with this version
    // every ATTRIBUTE gets empty text.
    resp.setValue(new String());
  }

  // The Logger object for this instance
  public Logger getLogger()
  {
    return mLogger;
  }


  // The name of the node this server is running on
  public String getServerNodeName()
  {
    return mServerNodeName;
  }

  public String getTextContent()
  {
    return mTextContent;
  }

  String getContentType()
  {
    return mContentType;
  }

  String getResponderAddress()
  {
    // Returning an empty string instead of null lets checkUser call equals on it when the message
    // had no From address.
    if (mResponderAddress == null)
    {  return new String();  }

    return mResponderAddress;
  }

  /*
    Checks that the sender of the message is the expected recipient of
    the notification, or the more info recipient for version 4.  Always
    true when forwarded responses are allowed for versions 0 to 4.
   */
  public boolean checkUser(boolean isAllowForwarded)
  {
    final String METHOD_NAME = CLASS_PREFIX + "checkUser(boolean)";

    boolean result = false;
    String responder = getResponderAddress();
    String reference = null;

    // Example: for version 2 with forwarding off, a sender differing from the role's email only in
    // letter case matches, since both sides were upper-cased; version 5 returns false even with
    // forwarding allowed.
    switch (this.getVersion())
    {
      case 0:
      case 1:
      case 2:
      case 3:
      {
        if (isAllowForwarded)
        {  result = true;  }
        else
        {
          // mNtfEnvelope must already be loaded, which happens when processSingleContent handles a
          // part; otherwise this line throws NullPointerException.
          reference = mNtfEnvelope.getEmailAddress();

          if (mIsLogEnabled[Log.STATEMENT])  {  getLogger().write(METHOD_NAME,
                              "Checking address {" + responder + "} with {" + reference + "}", Log.STATEMENT);  }

          result = responder.equals(reference);
        }

        break;
      }

      case 4:
      {
        if (isAllowForwarded)
        {  result = true;  }
        else
        {
          reference = mNtfEnvelope.getMoreInfoEmail();

          if (mIsLogEnabled[Log.STATEMENT])  {  getLogger().write(METHOD_NAME,
                              "Checking address {" + responder + "} with {" + reference + "}", Log.STATEMENT);  }

          result = responder.equals(reference);
        }

        break;
      }

      default:
      {
        if (mIsLogEnabled[Log.ERROR])
        {  getLogger().write(METHOD_NAME, "Response not permitted with a response version of {" +
                             getVersion() + "}", Log.ERROR);  }

        result = false;

        break;
      }
    }

    return result;
  }

  // The SQL statement for getting the responses
  final String getResponsesSQL()
  {
    return mResponsesSQL;
  }

  // Sets the SQL for getting the responses and prepares its statement
  final void setResponsesSQL(String responsesSQL) throws EmailParserException
  {
    final String METHOD_NAME = CLASS_PREFIX + "setResponseSQL(String)";

    try
    {
      mResponsesSQL = responsesSQL;

      // Prepared on mConnection, which performInit sets before calling init; on failure
      // mResponsesSQL already holds the new text.
      mResponseStatement = mConnection.prepareStatement(mResponsesSQL);

      return;
    }
    catch (SQLException se)
    {
      getLogger().write(METHOD_NAME, "Unable to prepare statement {" + mResponsesSQL + "} -> " +
                        se.toString(), Log.UNEXPECTED);
      throw new EmailParserException("Unable to prepare statement {" + mResponsesSQL + "} -> " + se.toString());
    }
  }

  final boolean matchAccessKey()
  {
    // Compares the key carried in the NID with the ACCESS_KEY column; it is false when the NID had
    // no row, since that field is then null, and it needs both a NID parser and a loaded envelope.
    return getAccessKey().equals(mNtfEnvelope.getAccessKey());
  }


  // The language of the responder, or the session language when there is no envelope or NID
  final String getResponderLanguage()
  {
    // The envelope's language may be an empty string when the role has none, and it is returned as
    // is; only a missing envelope or a NID of 0 or less falls back to the session language.
    if (mNtfEnvelope != null && getNid() > 0)
    {  return mNtfEnvelope.getLanguage();  }

    return mNLSContext.getSessionLanguage();
  }
}
