package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.internet.InternetAddress;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;
import oracle.apps.fnd.cp.gsc.SvcComponentProcessor;
import oracle.apps.fnd.cp.gsc.ValidationUtils;
import oracle.apps.fnd.wf.common.NLSContext;
import oracle.apps.fnd.wf.common.NLSContextException;
import oracle.jdbc.OracleCallableStatement;

/**
 * Inbound processor that reads notification responses from an IMAP inbox
 * and moves processed messages to the configured folders.
 *
  */
public class IMAPInboundProcessor extends SvcComponentProcessor {

/************************** RCS Id *********************************/
   public static final String RCS_ID="$Header: IMAPInboundProcessor.java 26.35 2005/03/09 07:18:26 devuser ship $";
   /**
    * Records this class's version when the class is loaded.
    */
   public static final boolean RCS_ID_RECORD =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");
   //--------------------------------------------------------------------------------
   // Attributes
   //--------------------------------------------------------------------------------
   // Class name
   private static final String CLASS_PREFIX = IMAPInboundProcessor.class.getName() + ".";
   // Notification SQL Statements
   private final String mNtfSQL = "SELECT count(*) count "
      + "FROM wf_notifications "
      + "WHERE notification_id = :1 "
      + "  AND status in ('OPEN', 'CANCELED', 'CLOSED') "
      + "  AND rownum = 1";

   private final String mIsNtfOpenSQL = "SELECT count(*) count "
      + "FROM wf_notifications "
      + "WHERE notification_id = :1 "
      + "  AND status = 'OPEN' "
      + "  AND rownum = 1";

   // PL/SQL to build the warning from the warning template
   private final String mGetWarningSQL = "{ call WF_MAIL.GetWarning( :1, :2, :3, :4, :5, :6, :7) }";

   private PreparedStatement mStatement;
   private PreparedStatement mIsNtfOpenStmt;
   private OracleCallableStatement mGetWarningStmt;
   private Session    mSession;
   private Store      mStore;
   private Folder     mInbox;
   private int        mMaxMailErrorCount;
   protected int      mMailErrorCount;
   protected IgnoreList mIgnoreList;
   protected ReturnedEmailAddressList mReturnedEmailList;
   protected EmailParser mTemplateParser;
   protected EmailParser mDirectParser;
   protected NIDParserStream mNidParser;
   protected NLSContext mNLSContext;
   private boolean    mExpungeOnClose;
   private boolean    mResetNls;
   private String     mInboxName;
   String  mProcessFolderName;
   private boolean    mAllowForwarded;
   String  mDiscardFolderName;
   private String     mNodeName;
   private String     mWarningTemplate;
   private int        mFetchSize;
   private Properties mMailProperties;
   String  mFrom;
   InternetAddress mFromAddr;
   String  mReplyTo;
   InternetAddress mReplyToAddr;
   String  mTestAddress;
   private String     mSessionIANA;
   private boolean    mAutocloseFyi;
   String  mServerName;
   int    mServerPort;
   int   mInTimeout;
   private String     mWarningSubject;
   private String     mWarningBody;
   private String     mWarningHTMLBody;

   /**
    * Fixed once per JVM so generated UIDs for undated messages do not change between scans.
    */
   private static final Date mUIDDate = new Date(System.currentTimeMillis());
   private ConnectionMonitor mStoreMonitor;
   private ConnectionMonitor mInboxMonitor;
   //--------------------------------------------------------------------------------
   // Constructor
   //--------------------------------------------------------------------------------
   /**
    * Public constructor
    */
   public IMAPInboundProcessor() {
      // do nothing
   } // IMAPInboundProcessor

   /**
    * Releases statements, parsers and listeners if the processor is collected without stop() or
    * stopError() having run.
    */
   protected final void finalize() throws Throwable {
      this.release();
   } // finalize

   /** Accessor for instance variable mStore
    * @return Store mStore
    */
   final Store getStore() {
      return mStore;
   } // getStore

   /** Accessor for instance variable mStore
    * @param store
    */
   final void setStore(Store store) {
      mStore = store;
   } // setStore

   /** Accessor for instance variable mInbox
    * @return Folder mInbox
    */
   final Folder getInbox() {
      return mInbox;
   } // getInbox

   /** Accessor for instance variable mInbox
    * @param inbox
    */
   final void setInbox(Folder inbox) {
      mInbox = inbox;
   } // setInbox

   /** Accessor for instance variable mExpungeOnClose
    * @return boolean mExpungeOnClose
    */
   final boolean isExpungeOnClose() {
      return mExpungeOnClose;
   } // isExpungeOnClose

   /** Accessor for instance variable mExpungeOnClose
    * @param expungeOnClose
    */
   final void setExpungeOnClose(boolean expungeOnClose) {
      mExpungeOnClose = expungeOnClose;
   } // setExpungeOnClose

   /** Accessor for instance variable mResetNls
    * @return boolean mResetNls
    */
   final boolean isResetNls() {
      return mResetNls;
   } // isResetNls

   /** Accessor for instance variable mResetNls
    * @param resetNls
    */
   final void setResetNls(boolean resetNls) {
      mResetNls = resetNls;
   } // setResetNls

   /** Accessor for instance variable allowForwarded
    * @return boolean mAllowForwarded
    */
   final boolean isAllowForwarded() {
      return mAllowForwarded;
   } // isAllowForwarded

   /** Accessor for instance variable allowForwarded
    * @param AllowForwarded
    */
   final void setAllowForwarded(boolean AllowForwarded) {
      mAllowForwarded = AllowForwarded;
   } // setAllowForwarded

   /** Accessor for instance variable mInboxName
    * @return String inboxName
    */
   final String getInboxName() {
      return mInboxName;
   } // getInboxName

   /** Accessor for instance variable mInboxName
    * @param inboxName
    */
   final void setInboxName(String inboxName) {
      mInboxName = inboxName;
   } // setInboxName

   /** Accessor for instance variable mProcessFolder
    * @return String mProcessFolder
    */
   final String getProcessFolderName() {
      return mProcessFolderName;
   } // getProcessFolderName

   /** Accessor for instance variable mProcessFolder
    * @param processFolderName
    */
   final void setProcessFolderName(String processFolderName) {
      mProcessFolderName = processFolderName;
   } // setProcessFolderName

   /** Accessor for instance variable mDiscardFolderName
    * @return String mDiscardFolder
    */
   final String getDiscardFolderName() {
      return mDiscardFolderName;
   } // getDiscardFolderName

   /** Accessor for instance variable mDiscardFolderName
    * @param discardFolderName
    */
   final void setDiscardFolderName(String discardFolderName) {
      mDiscardFolderName = discardFolderName;
   } // setDiscardFolderName

   /** Accessor for instance variable mEmailParser
    * @return oracle.apps.fnd.wf.mailer.EmailParser mEmailParser
    */
   final EmailParser getEmailParser() {
      // Returns the parser in the templated role, whatever order EMAIL_PARSER and
      // ALTERNATE_EMAIL_PARSER were configured in.
      return mTemplateParser;
   } // getEmailParser

   /** Accessor for instance variable mEmailParser
    * @param emailParser
    */
   final void setEmailParser(EmailParser emailParser) {
      mTemplateParser = emailParser;
   } // setEmailParser

   /** Accessor for instance variable mAltEmailParser
    * @return oracle.apps.fnd.wf.mailer.EmailParser mAltEmailParser
    */
   final EmailParser getAltEmailParser() {
      // Returns the parser in the direct role, whatever order the two parser parameters were
      // configured in.
      return mDirectParser;
   } // getAltEmailParser

   /** Accessor for instance variable mAltEmailParser
    * @param emailParser
    */
   final void setAltEmailParser(EmailParser emailParser) {
      mDirectParser = emailParser;
   } // setAltEmailParser

   /** Accessor for instance variable mWarningTemplate
    * @return String mWarningTemplate
    */
   final String getWarningTemplate() {
      return mWarningTemplate;
   } // getWarningTemplate

   /** Accessor for instance variable mFrom
    * @return String mFrom
    */
   final String getFrom() {
      return mFrom;
   } // getFrom

   /** Accessor for instance variable mFromAddr
    * @return InternetAddress mFromAddr
    */
   final InternetAddress getFromAddr() {
      return mFromAddr;
   } // getFromAddr

   /** Accessor for instance variable mReplyTo
    * @return String mReplyTo
    */
   final String getReplyTo() {
      return mReplyTo;
   } // getReplyTo

   /** Accessor for instance variable mReplyToAddr
    * @return InternetAddress mReplyToAddr
    */
   final InternetAddress getReplyToAddr() {
      return mReplyToAddr;
   } // getReplyToAddr

   /** Accessor for instance variable mTestAddress
    * @return String mTestAddress
    */
   final String getTestAddress() {
      return mTestAddress;
   } // getTestAddress

   /** Accessor for instance variable mMaxMailErrorCount
    * @return int mMaxMailErrorCount
    */
   final int getMaxMailErrorCount() {
      return mMaxMailErrorCount;
   } // getMaxMailErrorCount

   //--------------------------------------------------------------------------------
   // The following methods MUST be addressed by the designer for this service component
   //--------------------------------------------------------------------------------
   /**
    * Handles any initialization functionality needed before
    * reading messages
    *
    * @exception ProcessorException
    */
   protected void init() throws ProcessorException {
      String METHOD_NAME = CLASS_PREFIX + "init()";

      // mIsLogEnabled is loaded lazily here. Other methods index it without a null check, so init
      // or refresh must run before open, read or moveMessage.
      if (mIsLogEnabled == null) {
         mIsLogEnabled = getLogger().getLogEnabledState();
      }

      getLogger().write( METHOD_NAME, "initializing IMAP inbound Processor", Log.EXCEPTION);

      Properties parameters =  getComponent().getParameters();
      this.init(parameters);

   } // init

   /**
    * Handles any initialization functionality needed before
    * reading messages
    *
    * @param parameters contains the initialization parameters for this component.
    * @exception ProcessorException
    */
   protected void init(Properties parameters) throws ProcessorException {

      String METHOD_NAME = CLASS_PREFIX + "init(Properties)";

      if (mIsLogEnabled == null) {
         mIsLogEnabled = getLogger().getLogEnabledState();
      }

      getLogger().write( METHOD_NAME, "initializing IMAP inbound Processor", Log.EXCEPTION);

      Class     c;                                 // dynamic class
      String    step = null;                       // track progress
      EmailParser emailParser;                     // email parser object
      EmailParser alternateEmailParser;            // email parser object
      int       maxIgnoreListSize          = 0;    // max size of the ignore list
      int       maxReturnedEmailSize       = 0;    // max size of the returned address list
      int       eventThreshold             = 0;    // event quarantine threshold
      // Both parsers and all three prepared statements are created on this single workflow
      // connection.
      Connection conn = getWorkflowContext().getJDBCConnection();

      // create a properties object for the JavaMail API
      mMailProperties = new Properties();

      // The node name (WFMAILER by default) is upper-cased before it is used for the NLS context,
      // as everywhere in the mailer. It is read and upper-cased again further down, so ignore-list
      // keys built from getNodeName() are always upper case.
      mNodeName = parameters.getProperty( "NODENAME", "WFMAILER");
      if (mNodeName != null) {
         mNodeName = mNodeName.toUpperCase();
      }

      try {
         mNLSContext = NLSContext.getInstance(mNodeName);
      }
      catch (NLSContextException nce) {
         getLogger().write(METHOD_NAME,
                           "Unable to get an instance of NLSContext -> " + nce.toString(),
                           Log.UNEXPECTED);
         throw new ProcessorException("Unable to get an instance of NLSContext -> " + nce.toString());
      }
      String sessionCodeset = mNLSContext.getSessionCodeset();
      // The session codeset is mapped to an IANA charset name. That name is used to encode the
      // personal part of the From address.
      mSessionIANA = mNLSContext.mapCharset(sessionCodeset, NLSContext.ORACLE_TO_IANA);

      // add inbound server specific parameters
      String inboundProtocol = parameters.getProperty( "INBOUND_PROTOCOL", "imap").toLowerCase();
      mServerName = parameters.getProperty( "INBOUND_SERVER", "NOSERVER").toLowerCase();
      String[] elements = Mailer.parseServerForPort(mServerName);
      // A null result from Mailer.parseServerForPort aborts init. A result with no second element
      // falls back to Mailer.IMAP_PORT.
      if (elements != null) {
         mServerName = elements[0];
         if (elements.length > 1) {
            try { mServerPort = Integer.parseInt(elements[1]); }
            catch( NumberFormatException nfe ) {
               getLogger().write(METHOD_NAME,
                                 "Unable to parse the inbound port number -> " + nfe.toString(),
                                 Log.UNEXPECTED);
               throw new ProcessorException("Unable to parse the inbound port number -> " + nfe.toString());
            }
         }
         else {
            mServerPort = Mailer.IMAP_PORT;
         }
      }
      else {
         getLogger().write(METHOD_NAME, "No inbound server or port specified", Log.UNEXPECTED);
         throw new ProcessorException("No inbound server or port specified");
      }
      // inbound connection timeout
      try { mInTimeout = Integer.parseInt(parameters.getProperty("INBOUND_CONNECTION_TIMEOUT",
                                                                 String.valueOf(Mailer.IN_CONNECT_TIMEOUT))); }
      catch( NumberFormatException nfe ) {
         getLogger().write(METHOD_NAME,
                           "Unable to parse the inbound connection timeout -> " + nfe.toString(),
                           Log.UNEXPECTED);
         throw new ProcessorException("Unable to parse the inbound connection timeout -> " + nfe.toString());
      }

      // ACCOUNT and INBOUND_PASSWORD are carried in the mail properties because the same
      // Properties object is passed to MailerAuthenticator below.
      mMailProperties.put( "ACCOUNT", parameters.getProperty( "ACCOUNT", "NOACCOUNT"));
      mMailProperties.put( "INBOUND_PASSWORD", parameters.getProperty( "INBOUND_PASSWORD", "NOPASSWORD"));

      mMailProperties.put( "mail.store.protocol", inboundProtocol);
      mMailProperties.put( "mail.user", parameters.getProperty( "ACCOUNT", "NOACCOUNT"));
      mMailProperties.put( "mail.imap.user", parameters.getProperty( "ACCOUNT", "NOACCOUNT"));
      mMailProperties.put( "mail.imap.host", mServerName);
      mMailProperties.put( "mail.imap.port", Integer.toString(mServerPort));

      // add the outbound server specific parameters
      String outboundProtocol = parameters.getProperty( "OUTBOUND_PROTOCOL", "smtp").toLowerCase();
      mMailProperties.put( "mail.transport.protocol", outboundProtocol);

      mFrom = parameters.getProperty( "FROM", "NOFROM");
      mReplyTo = parameters.getProperty( "REPLYTO");

      try {
         mFromAddr = Mailer.getFromAddress(mFrom, mReplyTo, mSessionIANA);
      }
      catch( UnsupportedEncodingException uee ) {
         getLogger().write(METHOD_NAME,
                           "Unable to set the personal name {" + mFrom + "} " +
                           "using encoding {" + mSessionIANA + "}", Log.UNEXPECTED);
         throw new ProcessorException("Unable to set the personal name {" + mFrom + "} " +
                                      "using encoding {" + mSessionIANA + "} -> " + uee.toString());
      }
      // The reply-to address is set with no personal name. Its string form becomes mail.smtp.user.
      mReplyToAddr = new InternetAddress();
      mReplyToAddr.setAddress(mReplyTo);

      mMailProperties.put( "mail.from", mFromAddr.toString());
      mMailProperties.put( "mail.smtp.user", mReplyToAddr.toString());

      String outServer = parameters.getProperty( "OUTBOUND_SERVER", "NOSERVER");
      int outPort = 0;
      elements = Mailer.parseServerForPort(outServer);
      // All session, store and parser setup is nested in this branch. An outbound server that does
      // not parse therefore aborts init before the store is touched.
      if (elements != null) {
         outServer = elements[0];
         if (elements.length > 1) {
            try { outPort = Integer.parseInt(elements[1]); }
            catch( NumberFormatException nfe ) {
               getLogger().write(METHOD_NAME,
                                 "Unable to parse the outbound port number -> " + nfe.toString(),
                                 Log.UNEXPECTED);
               throw new ProcessorException("Unable to parse the outbound port number -> " + nfe.toString());
            }
         }
         else {
            outPort = Mailer.SMTP_PORT;
         }

         mMailProperties.put( "mail.smtp.host", outServer);
         mMailProperties.put( "mail.smtp.port", Integer.toString(outPort));


         // The password is left out of the log.
         Properties loggedProperties = (Properties) mMailProperties.clone();
         loggedProperties.remove("INBOUND_PASSWORD");
         getLogger().write(METHOD_NAME, "Inbound processor email properties -> " + loggedProperties.toString(),
                           Log.EXCEPTION);

         getLogger().write (METHOD_NAME, "Setting up authenticator", Log.STATEMENT);

         // set up mail server access
         Authenticator authenticator = new MailerAuthenticator(getWorkflowContext().getJDBCConnection(), mMailProperties );
         mSession = Session.getInstance( mMailProperties, authenticator);
         // debug flag from the parameters
         mSession.setDebug( parameters.getProperty( "DEBUG_MAIL_SESSION", "N").equals("Y"));

         try {
            getLogger().write (METHOD_NAME, "Setting up IMAP properties", Log.EXCEPTION);
            mFetchSize = Integer.parseInt( parameters.getProperty( "INBOUND_FETCH_SIZE"));

            //obtain a reference to the mail store
            mStore = mSession.getStore();
            if( mStore == null ) {
               getLogger().write( METHOD_NAME, "mStore is null!", Log.UNEXPECTED);
               throw new ProcessorException( "mStore is null!" );
            }
            else {
               // The listener must be registered before connecting, so the opened event reaches
               // the monitor. The events arrive later, on JavaMail's event thread, so open(),
               // close(), readNewMessages and moveMessage ask the store and the inbox themselves.
               mStoreMonitor = new ConnectionMonitor("Store");
               mStore.addConnectionListener( mStoreMonitor );
            } // if

            // connect to the mail store to initialize folders
            if (!Mailer.connectToStore(mStore, mInTimeout)) {
               getLogger().write(METHOD_NAME,
                                 "Unable to connect to the email store when attempting to initialize folders",
                                 Log.UNEXPECTED);
               throw new ProcessorException("Unable to connect to the email store when attempting to initialize folders");
            }

            // resolve the inbox folder name
            mInboxName = Mailer.matchFolderName( mStore, parameters.getProperty( "INBOX"));
            getLogger().write(METHOD_NAME, "Inbox -> " + mInboxName, Log.EXCEPTION);

            if (mIsLogEnabled[Log.STATEMENT])
                getLogger().write (METHOD_NAME, "Attaching inbox -> " + mInboxName,
                                   Log.STATEMENT);

            mInbox = mStore.getFolder( mInboxName);
            if( mInbox == null ) {
               getLogger().write( METHOD_NAME, "mInbox is null!", Log.UNEXPECTED);
               throw new ProcessorException( "mInbox is null!" );
            }
            else {
               mInboxMonitor = new ConnectionMonitor( mInboxName);
               mInbox.addConnectionListener( mInboxMonitor );
            } // if

            // get references to emailParser & alternateEmailParser classes
            c = Class.forName( parameters.getProperty( "EMAIL_PARSER"));
            emailParser = (EmailParser) c.newInstance();
            emailParser.performInit(conn, getLogger(), mNodeName);

            c = Class.forName( parameters.getProperty( "ALTERNATE_EMAIL_PARSER"));
            alternateEmailParser = (EmailParser) c.newInstance();
            alternateEmailParser.performInit(conn, getLogger(), mNodeName);

            // The role of each parser is decided by the type of the EMAIL_PARSER class alone. The
            // ALTERNATE_EMAIL_PARSER instance takes the other role without its own type being
            // checked. A primary parser of neither type aborts init.
            if (emailParser instanceof TemplatedEmailParser) {
               mTemplateParser = emailParser;
               mDirectParser = alternateEmailParser;
            }
            else if (emailParser instanceof DirectEmailParser) {
               mTemplateParser = alternateEmailParser;
               mDirectParser = emailParser;
            }
            else {
               getLogger().write(METHOD_NAME,
                                 "Unable to identify the primary email parser type {" + emailParser.getClass().getName() + "}",
                                 Log.UNEXPECTED);
               throw new ProcessorException("Unable to identify the primary email parser type {" +
                                            emailParser.getClass().getName() + "}");
            }

            // initialize NID Parser
            mNidParser = new NIDParserStream(mNodeName, getLogger());

            // get references to Process and Discard folders
            mProcessFolderName = Mailer.matchFolderName( mStore, parameters.getProperty("PROCESS"));
            getLogger().write(METHOD_NAME, "Process folder -> " + mProcessFolderName, Log.EXCEPTION);
            mDiscardFolderName = Mailer.matchFolderName( mStore, parameters.getProperty("DISCARD"));
            getLogger().write(METHOD_NAME, "Discard Folder -> " + mDiscardFolderName, Log.EXCEPTION);

            //disconnect from the mail store since it was just to initialize folders
            if (!Mailer.closeStore(mStore, mInTimeout)) {
               getLogger().write(METHOD_NAME,
                                 "Unable to close the email store when attempting to initialize folders",
                                 Log.UNEXPECTED);
               throw new ProcessorException("Unable to close the email store when attempting to initialize folders");
            }

            // set expunge on close
            mExpungeOnClose = (parameters.getProperty("EXPUNGE_ON_CLOSE")).equalsIgnoreCase("Y");

            // set reset NLS
            mResetNls  = (parameters.getProperty("RESET_NLS")).equalsIgnoreCase("Y");

            // save the node name in upper case
            mNodeName  = parameters.getProperty("NODENAME", "WFMAILER");
            if (mNodeName != null) {
               mNodeName = mNodeName.toUpperCase();
            }

            // allow forwarded responses
            mAllowForwarded = (parameters.getProperty("ALLOW_FORWARDED_RESPONSE")).equalsIgnoreCase("Y");

            getLogger().write(METHOD_NAME, "Node Name -> " + mNodeName, Log.EXCEPTION);

            // retrieve warning template
            // retrieve other parameters
            mWarningTemplate   = parameters.getProperty("WARNING");
            mFrom              = parameters.getProperty("FROM");
            mReplyTo           = parameters.getProperty("REPLYTO");
            mTestAddress       = parameters.getProperty("TEST_ADDRESS");
            // AUTOCLOSE_FYI is compared case-sensitively, unlike the flags above, so only "Y"
            // turns it on.
            mAutocloseFyi      = parameters.getProperty("AUTOCLOSE_FYI").equals("Y");
            mMaxMailErrorCount = Integer.parseInt(parameters.getProperty("PROCESSOR_MAX_ERROR_COUNT"));
            // step names the integer parameter being parsed, so the NumberFormatException handler
            // can report which one was malformed.
            step               = "INBOUND_MAX_IGNORE_SIZE";
            maxIgnoreListSize  = Integer.parseInt(parameters.getProperty("INBOUND_MAX_IGNORE_SIZE"));
            step               = "INBOUND_MAX_RET_EMAIL_SIZE";
            maxReturnedEmailSize = Integer.parseInt(parameters.getProperty("INBOUND_MAX_RET_EMAIL_SIZE"));
            step               = "INBOUND_UNSOLICITED_THRESHOLD";
            eventThreshold     = Integer.parseInt(parameters.getProperty("INBOUND_UNSOLICITED_THRESHOLD"));

            //get our ignore list
            mIgnoreList = IgnoreList.getInstance(maxIgnoreListSize);

            //create our returned email address list
            mReturnedEmailList = new ReturnedEmailAddressList(maxReturnedEmailSize, eventThreshold);
         }
         catch( NoSuchProviderException pe ) {
            getLogger().write( METHOD_NAME, "No such provider -> " + pe.toString(), Log.UNEXPECTED);
            throw new ProcessorException( "No such provider -> " + pe.toString() );
         }
         catch( ClassNotFoundException ce ) {
            getLogger().write( METHOD_NAME, "Class not found -> " + ce.toString(), Log.UNEXPECTED);
            throw new ProcessorException( "Class not found -> " + ce.toString() );
         }
         catch( InstantiationException ie ) {
            getLogger().write( METHOD_NAME, "Instantiation Exception -> " + ie.toString(), Log.UNEXPECTED);
            getLogger().write( METHOD_NAME, "EMAIL_PARSER -> " + parameters.getProperty("EMAIL_PARSER"),
                               Log.UNEXPECTED);
            throw new ProcessorException( "Instantiation Exception -> " + ie.toString() );
         }
         catch( MessagingException me ) {
            getLogger().write( METHOD_NAME, "Messaging Exception -> " + me.toString(), Log.UNEXPECTED);
            throw new ProcessorException( "Messaging Exception -> " + me.toString() );
         }
         catch( IllegalAccessException ae ) {
            getLogger().write( METHOD_NAME, "Illegal access -> " + ae.toString(), Log.UNEXPECTED);
            throw new ProcessorException( "Illegal access -> " + ae.toString() );
         }
         catch( NumberFormatException nfe ) {
            getLogger().write( METHOD_NAME, "Number format exception in " + step + " -> " + nfe.toString(),
                               Log.UNEXPECTED);
            throw new ProcessorException( "Number format exception in " + step + " -> " + nfe.toString() );
         }
         catch( IOException ioe ) {
            getLogger().write( METHOD_NAME, "Problem setting up the NID Parser -> " + ioe.toString(),
                               Log.UNEXPECTED);
            throw new ProcessorException( "Problem setting up the NID Parser -> " + ioe.toString() );
         }
      }
      else {
         getLogger().write(METHOD_NAME, "No outbound server or port specified", Log.UNEXPECTED);
         throw new ProcessorException("No outbound server or port specified");
      }

      // get a handle to statement used to execute PL/SQL to get a warning template
      // from the database
      try {
         mGetWarningStmt = (OracleCallableStatement)conn.prepareCall(mGetWarningSQL);
      }
      catch( SQLException se ) {
         getLogger().write( METHOD_NAME, "Unable to prepare statement {" + mGetWarningSQL + "} " +
                        "-> " + se.toString(), Log.UNEXPECTED);
         throw new ProcessorException( "Unable to prepare statement {" + mGetWarningSQL + "} " +
                                       "-> " + se.toString() );
      }

      // prepare the notification query SQL & bind variables
      try {
         // step is reused to hold the SQL text, so the error message names the statement that
         // failed to prepare.
         step = mNtfSQL;
         mStatement = conn.prepareStatement( step );
         step = mIsNtfOpenSQL;
         mIsNtfOpenStmt = conn.prepareStatement( step );
      }
      catch( SQLException se ) {
         getLogger().write( METHOD_NAME, "Unable to initialize notification status SQL {" + step + "} -> " +
                            se.toString(), Log.UNEXPECTED);
         throw new ProcessorException( "Unable to initialize notification status SQL {" + step + "} -> " +
                                       se.toString() );
      }

   } // init

   /**
    * Releases the JDBC statements, the email parsers and the
    * connection monitors held by this processor.
    *
    * @rep:scope private
    */
   protected void release() {
      // get rid of all references to JDBC objects
      try {
         if (mNidParser != null) {
            mNidParser.release();
            mNidParser = null;
         }
         if (mStatement != null)
            mStatement.close();
         if (mIsNtfOpenStmt != null)
            mIsNtfOpenStmt.close();
         if (mGetWarningStmt != null)
            mGetWarningStmt.close();
      }
      catch (SQLException se) {
         // do nothing
      }
      finally {
         mStatement           = null;
         mIsNtfOpenStmt       = null;
         mGetWarningStmt      = null;
      }

      if (mTemplateParser != null) {
         mTemplateParser.release();
         mTemplateParser = null;
      }
      if (mDirectParser != null) {
         mDirectParser.release();
         mDirectParser = null;
      }

      // release monitors
      if ( mStore != null && mStoreMonitor != null ) {
         // remove connection listener
         mStore.removeConnectionListener( mStoreMonitor );
      } // if ( mStore != null && mStoreMonitor != null )
      mStoreMonitor = null;
      if ( mInbox != null && mInboxMonitor != null ) {
         // remove connection listener
         mInbox.removeConnectionListener( mInboxMonitor );
      } // if ( mInbox != null && mInboxMonitor != null )
      mInboxMonitor = null;

      // A store left connected, by an init that failed after connecting, is closed here.
      if ( mStore != null && mStore.isConnected() )
         Mailer.closeStore(mStore, mInTimeout);

      // Every field is null-checked and then nulled, so release() can run more than once, for
      // example from stop() and again from finalize().
      mInbox = null;
      mStore = null;
   } // release

   /**
    * Method invoked when the processor is starting or reading a new message
    * Handles any initialization functionality needed before
    * reading messages
    *
    * @exception - ProcessorException
    *
    * @rep:scope private
    */
   protected void open() throws ProcessorException {
      String METHOD_NAME = CLASS_PREFIX + "open()";

      //  Verify that the network connection is working
      if (!ValidationUtils.isSocketConnectable(mServerName, mServerPort, mInTimeout))
         throw new ProcessorException("Unable to establish a network connection to {" + mServerName +
                                      "," + mServerPort + "}");

      // check store connection
      if (mStore != null && mStore.isConnected()) {
         if (mIsLogEnabled[Log.STATEMENT])
            getLogger().write(METHOD_NAME, "Store is already connected",
                              Log.STATEMENT);
      }
      else {
         if (mIsLogEnabled[Log.STATEMENT])
            getLogger().write(METHOD_NAME, "Connecting to store.",  Log.STATEMENT);
         // The store is connected before the inbox is opened, since a folder can only be opened on
         // a connected store.
         if (mStore == null || !Mailer.connectToStore(mStore, mInTimeout)) {
            getLogger().write(METHOD_NAME, "Unable to connect to mail store",
                              Log.UNEXPECTED);
            throw new ProcessorException("Unable to connect to mail store");
         }
      }

      // check inbox connection
      if (mInbox != null && mInbox.isOpen()) {
         if (mIsLogEnabled[Log.STATEMENT])
            getLogger().write(METHOD_NAME, "Inbox is already open",
                              Log.STATEMENT);
      }
      else {
         if (mInbox == null) {
            getLogger().write(METHOD_NAME, "Inbox is NULL", Log.UNEXPECTED);
            throw new ProcessorException("Inbox is NULL");
         }
         // The inbox is opened READ_WRITE because moveMessage copies messages out of it and sets
         // the DELETED flag on them.
         if (!Mailer.openFolder(mInbox, Folder.READ_WRITE, mInTimeout))
            throw new ProcessorException("Unable to open folder -> " + mInboxName);
      }

      return;
   } // open

   /**
    * Method invoked when the processor is done reading a file or
    * encountered an error somewhere along the way.
    *
    * Terminates any open data connections used by this processor
    *
    *
    * @exception ProcessorException
    *
    * @rep:scope private
    */
   protected void close() throws ProcessorException {
      String METHOD_NAME = CLASS_PREFIX + "close()";
      if (mIsLogEnabled[Log.STATEMENT])
          getLogger().write (METHOD_NAME, "Closing connection", Log.STATEMENT);

      // verify that the network connection is working before closing folders
      if (!ValidationUtils.isSocketConnectable(mServerName, mServerPort, mInTimeout))
         throw new ProcessorException("Unable to establish a network connection to {" + mServerName +
                                      "," + mServerPort + "}");

      if ( mInbox == null ) {
         getLogger().write(METHOD_NAME, "Inbox is NULL", Log.UNEXPECTED);
      }
      if ( mStore == null ) {
         getLogger().write(METHOD_NAME, "Store is NULL", Log.UNEXPECTED);
      }

      // close the inbox if it is connected
      if ( (mInbox != null) && (mInbox.isOpen()) && !Mailer.closeFolder(mInbox, mExpungeOnClose, mInTimeout))
         getLogger().write(METHOD_NAME, "Unable to close folder", Log.ERROR);

      // disconnect from the store if it is connected
      if ( (mStore != null) && (mStore.isConnected()) && !Mailer.closeStore(mStore, mInTimeout))
         getLogger().write(METHOD_NAME, "Unable to close connection to store", Log.ERROR);

      // clear the list of messages that failed to be moved
      IgnoreList il = IgnoreList.getInstance();
      // Clears the failed-move entries that moveMessage added, so those messages become eligible
      // again after the next open().
      il.clear("ERR:" + getNodeName());

   } // close

   /**
    * Re-reads configuration parameters
    * <p>
    * Used to dynamically re-configure any user changeable runtime variables
    * without having to stop/start the processor.  For example, changed the
    * process/discard folders.
    *
    *
    * @exception ProcessorException
    *
    * @rep:scope private
    */
   protected void refresh() throws ProcessorException {
      String METHOD_NAME = CLASS_PREFIX + "refresh()";

      if (mIsLogEnabled == null) {
         mIsLogEnabled = getLogger().getLogEnabledState();
      }

      // Only the user-changeable settings are re-read here. The server, port, protocol, parsers,
      // list sizes and session are kept as set up by init.
      Properties parameters =  getComponent().getParameters();

      // update runtime configuration parameters
      mAllowForwarded = (parameters.getProperty("ALLOW_FORWARDED_RESPONSE")).equalsIgnoreCase("Y");

      mExpungeOnClose = (parameters.getProperty("EXPUNGE_ON_CLOSE")).equalsIgnoreCase("Y");

      mProcessFolderName = parameters.getProperty("PROCESS");

      mDiscardFolderName = parameters.getProperty("DISCARD");

      // set reset NLS
      mResetNls  = (parameters.getProperty("RESET_NLS")).equalsIgnoreCase("Y");

      // retrieve other parameters
      mWarningTemplate   = parameters.getProperty("WARNING");
      mTestAddress       = parameters.getProperty("TEST_ADDRESS");
      mAutocloseFyi      = parameters.getProperty("AUTOCLOSE_FYI").equals("Y");
      mMaxMailErrorCount = Integer.parseInt(parameters.getProperty("PROCESSOR_MAX_ERROR_COUNT"));
      mFetchSize         = Integer.parseInt(parameters.getProperty("INBOUND_FETCH_SIZE"));
      mFrom              = parameters.getProperty("FROM");
      mReplyTo           = parameters.getProperty("REPLYTO");

      try {
         mFromAddr          = Mailer.getFromAddress(mFrom, mReplyTo, mSessionIANA);
      }
      catch( UnsupportedEncodingException uee ) {
         getLogger().write(METHOD_NAME,
                           "Unable to set the personal name {" + mFrom + "} " +
                           "using encoding {" + mSessionIANA + "}", Log.UNEXPECTED);
         throw new ProcessorException("Unable to set the personal name {" + mFrom + "} " +
                                      "using encoding {" + mSessionIANA + "} -> " + uee.toString());
      }

      // refresh the outbound addresses in the mail properties
      mReplyToAddr       = new InternetAddress();
      mReplyToAddr.setAddress(mReplyTo);
      // The outbound addresses are recomputed from the new FROM and REPLYTO values and written
      // back into the shared mail properties.
      mMailProperties.put( "mail.from", mFromAddr.toString());
      mMailProperties.put( "mail.smtp.user", mReplyToAddr.toString());

      return;
   } // refresh

   /**
    * Method invoked to read to the message from the datasource
    *
    * @exception ProcessorException
    *
    * @rep:scope private
    */
   protected Object read() throws ProcessorException {
      String METHOD_NAME = CLASS_PREFIX + "read()";

      if (mIsLogEnabled[Log.STATEMENT])
          getLogger().write (METHOD_NAME, "Reading message", Log.STATEMENT);

      ArrayList messages = null;
      try {
         messages = readNewMessages();
      }
      catch (IllegalStateException se) {
         getLogger().write(METHOD_NAME,
                           "IllegalStateException -> " + se.toString() + " " + mMailErrorCount + " " +
                           "of " + mMaxMailErrorCount + " allowable sequential failures.",
                           Log.ERROR);
         mMailErrorCount++;
         messages = null;
      }
      catch (FolderClosedException fe) {
         getLogger().write(METHOD_NAME,
                           "INBOX has been closed. Try again later. " + mMailErrorCount + " of " +
                           mMaxMailErrorCount + " allowable sequential failures.",
                           Log.ERROR);
         mMailErrorCount++;
         messages = null;
      }
      catch (MessagingException me) {
         getLogger().write(METHOD_NAME,
                           "MessagingException -> " + me.toString() + " " + mMailErrorCount + " " +
                           "of " + mMaxMailErrorCount + " allowable sequential failures.",
                           Log.ERROR);
         mMailErrorCount++;
         messages = null;
      }
      finally {
         // The limit is exceeded only after more than mMaxMailErrorCount failures. With a limit of
         // 3, the fourth counted failure raises ProcessorException. The count shown in the log is
         // the value before the increment.
         if (mMailErrorCount > mMaxMailErrorCount) {
            //throw an exception if we reach the maximum mail error threshold
            throw new ProcessorException("Maximum mail errors limit exceeded {" + mMaxMailErrorCount);
         }
      }

      return messages;
   } // read

   /**
    * Handles any resource clean up, releasing locks, before shutting
    * down
    *
    * @rep:scope  private
    */
   protected void stop() {
      release();
      return;
   } // stop

   /**
    * Handles any resource clean up, releasing locks, before shutting
    * down when an exception is encountered
    *
    *
    * @rep:scope  private
    */
   protected void stopError() {
      release();
      return;
   } // stopError

   protected ArrayList readNewMessages() throws MessagingException
    {

       String METHOD_NAME = CLASS_PREFIX + "readNewMessages()";

      if (mIsLogEnabled[Log.STATEMENT])
         getLogger().write (METHOD_NAME, "Reading new messages", Log.STATEMENT);

        ArrayList newMessages = new ArrayList() ;

        // only read when both the store and the inbox are connected
        if (mInbox != null && mInbox.isOpen() && mStore != null && mStore.isConnected()) {
           // The scan runs only when the server reports at least one unread message. It then walks
           // every message, read or not, and relies on the flag and ignore-list checks to skip
           // them.
           if (mInbox != null && mInbox.getUnreadMessageCount() > 0) {
              int msgCnt = mInbox.getMessageCount();
              int start = 1;
              int end = 0;

              if (mIsLogEnabled[Log.STATEMENT])
                 getLogger().write (METHOD_NAME, "Checking through " + msgCnt + " messages ",
                                    Log.STATEMENT);

              // scan the messages in batches of the fetch size
              Message[] msgs = null;
              // set when the scan should stop
              boolean exitSearch = false;
              // Scans the inbox in windows of mFetchSize messages. For example, with 25 messages
              // and a fetch size of 10 the windows are 1-10, 11-20 and 21-25, and k runs 0, 10,
              // 20, 30. INBOUND_FETCH_SIZE must be at least 1, or the window never advances and
              // the loop does not end.
              for ( int k = 0; k < msgCnt; ) {
                 end = ((start + mFetchSize - 1 > msgCnt) ? msgCnt : start + mFetchSize - 1);
                 msgs = mInbox.getMessages(start, end);

                 //batch prefetch of headers for performance improvement
                 FetchProfile fp = new FetchProfile();
                 fp.add(FetchProfile.Item.ENVELOPE);
                 // The envelope and UID are fetched for the whole window in one request. This is
                 // so that the per-message isSet and obtainUid calls below do not each go back to
                 // the server.
                 fp.add(UIDFolder.FetchProfileItem.UID);
                 mInbox.fetch(msgs, fp);

                 for (int l = 0; l < msgs.length; ++l) {
                    if (mInbox == null || msgs[l] == null) {
                       if (mIsLogEnabled[Log.STATEMENT])
                          getLogger().write(METHOD_NAME, "INBOX or message [" + l + "] is NULL. Skipping",
                                            Log.STATEMENT);
                              continue;
                    }

                    //make sure we haven't lost the inbox while we were tied up
                    if (mInbox.isOpen() && mStore.isConnected()) {
                       String step = null;
                       try {
                          // Skip deleted messages and check flags
                          if (msgs[l].isSet(Flags.Flag.DELETED)) {
                             continue;
                          }

                          step = "Obtaining UID";
                          String uid = obtainUid(msgs[l]);

                          // skip messages found in the ignore lists
                          if (mIgnoreList.inIgnoreList(getNodeName(), uid) || mIgnoreList.inIgnoreList("ERR:" + getNodeName(), uid)) {
                             if (mIsLogEnabled[Log.STATEMENT])
                                getLogger().write(METHOD_NAME, "UID [" + uid + "] found in ignore list",
                                                  Log.STATEMENT);
                             continue;
                          }

                          step = "Adding message to the process list";
                          if (mIsLogEnabled[Log.STATEMENT])
                             getLogger().write( METHOD_NAME, "Adding Message [" + uid + "]",
                                                Log.STATEMENT);


                          // At most one message is returned per call. The first message that is
                          // not deleted and not ignored ends the whole scan, so later messages
                          // wait for the next read().
                          newMessages.add( msgs[ l ] );
                          // one message is enough, stop the search
                          exitSearch = true;
                          break;
                       }
                       catch (NullPointerException npe) {
                          if (mIsLogEnabled[Log.STATEMENT])
                             getLogger().write(METHOD_NAME,
                                               "Lost connection to INBOX when performing {" + step + "}. " +
                                               "Try again later -> " + npe.toString(), Log.STATEMENT);
                          // stop the search
                          exitSearch = true;
                          //clear messages
                          newMessages.clear();
                          break;
                       }
                    }
                    else {
                       if (mIsLogEnabled[Log.STATEMENT])
                          getLogger().write(METHOD_NAME, "Lost connection to INBOX. Skipping",
                                            Log.STATEMENT);
                       // stop the search
                       exitSearch = true;
                       //clear messages
                       newMessages.clear();
                       break;
                    }
                 }

                 // stop the scan of the INBOX
                 if (exitSearch) {
                    k = msgCnt;
                 }
                 else {
                    //set these so that we get the next batch of message for scan
                    if (end + 1 > msgCnt) start = end = msgCnt;
                    else  start = ++end;

                    k += mFetchSize;
                 }
              }
              if (mIsLogEnabled[Log.STATEMENT])
                 getLogger().write(METHOD_NAME, "MESSAGECOUNT {" + msgCnt + "} START {" + start + "} END {" + end + "}",
                                   Log.STATEMENT);
           }

        }
        else {
           if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "INBOX has been closed", Log.STATEMENT);
        }

        //return null if nothing to return
        if ( newMessages.isEmpty() ) {
           if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write (METHOD_NAME, "Message list is empty", Log.STATEMENT);
           // Callers get null, not an empty list, when there is nothing to process.
           newMessages = null;
        }
        else {
           if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write (METHOD_NAME,
                                 "Returning with [" + newMessages.size() + "] messages",
                                 Log.STATEMENT);
        }
        return newMessages;
    }

    /**
     * Return the UID header value for this message.  Uses
     * UIDFolder to return the value as appropriate.
     *
     * @exception    MessagingException
     */
    public final String obtainUid( Message msg )
        throws MessagingException
    {
      String METHOD_NAME = CLASS_PREFIX + "obtainUid(Message)";
      // The UID is resolved against the inbox, the folder readNewMessages reads from.
      return obtainUid(mInbox, msg);
    }

    /**
     * Return the UID header value for this message.  Uses
     * UIDFolder as appropriate.
     *
     * @exception    MessagingException
     */
    public final String obtainUid( Folder folder, Message msg )
        throws MessagingException
    {
      String METHOD_NAME = CLASS_PREFIX + "obtainUid(Folder, Message)";

      // fall back to other headers, then build the UID from the folder
      String uid = null;
      String[] hdrs = msg.getHeader("X-UID");

      if (hdrs == null) {
        hdrs = msg.getHeader("Message-ID");
      }
      if (hdrs == null) {
        hdrs = msg.getHeader("References");
      }
      // No X-UID, Message-ID or References header, so a UID is built from the folder UID and the
      // received date. It must come out the same on every scan, because the ignore lists are keyed
      // by it.
      if (hdrs == null) {
        long luid = 0;

        //if this is from a folder, get the UID from the UIDFolder
        try {
          UIDFolder uidf = (UIDFolder) folder;
          luid = uidf.getUID(msg);
        }
        catch (NoSuchElementException nsee) {
          if (mIsLogEnabled[Log.STATEMENT])
            getLogger().write(METHOD_NAME, "Message is not actually attached to a folder",
                              Log.STATEMENT);
          // The message has no folder UID, so the hash code stands in as the numeric part. The
          // result is then only stable for the same Message object.
          luid = msg.hashCode();
        }

        Date receivedDate = msg.getReceivedDate();
        // mUIDDate is static and fixed when the class loads. A message with no received date
        // therefore gets the same suffix on every scan within this JVM, and its UID stays stable.
        if (receivedDate == null) receivedDate = mUIDDate;
        uid = String.valueOf(luid) + "-" + receivedDate.toString();
        // replace spaces and colons in the generated UID
        uid = uid.replace( ' ', '-');
        uid = uid.replace( ':', '-');

        if (mIsLogEnabled[Log.STATEMENT])
          getLogger().write (METHOD_NAME, "No UID header found. Using {" + uid +"}",
                             Log.STATEMENT);
      }
      else {
        if (mIsLogEnabled[Log.STATEMENT])
          getLogger().write (METHOD_NAME, "Message UID [" + hdrs[0] + "]",
                             Log.STATEMENT);
        // Only the first value of the matching header is used.
        uid = hdrs[0];
      }

      return uid;
    }


   protected void processMessage(Object readObj) throws ProcessorException {

   } // processMessage

  /** Accessor for instance variable mNodeName
   * @return String mNodeName
   */
  final String getNodeName() {
     return mNodeName;
  } // getNodeName

  /** Accessor for instance variable mNodeName
   * @param nodeName
   */
  final void setNodeName(String nodeName) {
     mNodeName = nodeName;
  } // setNodeName

  /** Accessor for instance variable mAutocloseFyi
   * @return boolean mAutocloseFyi
   */
  boolean isAutocloseFyi() {
    return mAutocloseFyi;
  } // isAutocloseFyi

  /** Accessor for instance variable mAutocloseFyi
   * @param autocloseFyi - new boolean value
   */
  void setAutocloseFyi(boolean autocloseFyi) {
      mAutocloseFyi  = autocloseFyi;
  } // setAutocloseFyi

   Session getSession() {
     return mSession;
   } // getSession

   String getSessionIANA() {
     return mSessionIANA;
   } // getSessionIANA

  /**
   * Calls WF_MAIL.GetWarning to build the warning subject, text body and
   * HTML body from the warning template and the original message.
   *
   * @param nTemplate warning template name
   * @param uFrom original message sender
   * @param uSubject original message subject
   * @param uBody original message body
   */
  protected final void
     getWarning(String nTemplate, String uFrom, String uSubject, String uBody)
  throws SQLException
  {
    String subject  = null;
    String textBody = null;
    String htmlBody = null;

    // prepare the callable statement parameters
    mGetWarningStmt.clearDefines();
    mGetWarningStmt.setString( 1, nTemplate);
    mGetWarningStmt.setString( 2, uFrom);
    mGetWarningStmt.setString( 3, uSubject);
    mGetWarningStmt.setString( 4, uBody);
    // The subject is capped at 240 characters. Both bodies are capped at 32767, the largest PL/SQL
    // VARCHAR2.
    mGetWarningStmt.registerOutParameter( 5, java.sql.Types.VARCHAR, 0, 240);
    mGetWarningStmt.registerOutParameter( 6, java.sql.Types.VARCHAR, 0, 32767);
    mGetWarningStmt.registerOutParameter( 7, java.sql.Types.VARCHAR, 0, 32767);

    // execute the call
    mGetWarningStmt.execute();

    // The results are kept in fields rather than returned. Each call overwrites the previous
    // warning, which callers read through getWarningSubject, getWarningBody and
    // getWarningHtmlBody.
    mWarningSubject = mGetWarningStmt.getString( 5);
    mWarningBody    = mGetWarningStmt.getString( 6);
    mWarningHTMLBody= mGetWarningStmt.getString( 7);

  } // getWarning

  /**
   * Indicate if a notification should receive a result message, that is
   * whether it exists with status OPEN, CANCELED or CLOSED.
   *
   * @param nid notification ID
   * @return boolean true if such a notification exists, false if not
   */
  protected final boolean shouldReceiveNotification(int nid) throws SQLException {
      String METHOD_NAME = CLASS_PREFIX + "shouldReceiveNotification(Connection, int)";

      // Notification IDs below 1 are answered false without querying the database.
      if( nid < 1 ) {
          return false;
      }

      // Resource variables for proper clean-up
      ResultSet rs   = null;

      int count = 0;

      try {
          // count the notification if it is OPEN, CANCELED or CLOSED
          mStatement.clearParameters();
          mStatement.setInt(1, nid);
          rs = mStatement.executeQuery();
          // count(*) without GROUP BY always returns exactly one row, so next() is not checked.
          // With rownum = 1 the count is only ever 0 or 1.
          rs.next();
          count = rs.getInt("count");
      }
      catch( SQLException se ) {
          throw se;
      }
      finally {
          try {
              if( rs != null )
                  rs.close();
          }
          catch( SQLException se) {
              // do nothing
          }
      }

      if(count == 0)
        return false;
      else
        return true;
  }

  protected final boolean isNotificationOpen(int nid) throws SQLException
  {
      String METHOD_NAME = CLASS_PREFIX + "isNotificationOpen(Connection, int)";

      // Same rule as shouldReceiveNotification, except only the OPEN status counts.
      if( nid < 1 ) {
          return false;
      }

      // Resource variables for proper clean-up
      ResultSet rs   = null;

      int count = 0;;

      try {
          // count the notification if it is OPEN
          mIsNtfOpenStmt.clearParameters();
          mIsNtfOpenStmt.setInt(1, nid);
          rs = mIsNtfOpenStmt.executeQuery();
          rs.next();
          count = rs.getInt("count");
      }
      catch( SQLException se ) {
          throw se;
      }
      finally {
          try {
              if( rs != null )
                  rs.close();
          }
          catch( SQLException se) {
              // do nothing
          }
      }

      if (count == 0)
          return false;
      else
          return true;
  }

  protected void moveMessage( Message msg, String toFolderName )
      throws ProcessorException
  {
    String METHOD_NAME = CLASS_PREFIX + "moveMessage(Message, String)";

    if (mIsLogEnabled[Log.EXCEPTION]) {
       getLogger().write (METHOD_NAME, "Moving message to " + toFolderName,
                          Log.STATEMENT);
    }

    // check store connection
    if (mStore == null || !mStore.isConnected()) {
       if (mIsLogEnabled[Log.UNEXPECTED])
          getLogger().write(METHOD_NAME,
                            "Connection to Store is list. Reconnecting to store.",
                            Log.UNEXPECTED);
       open();
    }

    String uid = null;
    // The UID is used for logging and for the ignore entry on failure.
    try {
       uid = obtainUid(msg);
    }
    catch (MessagingException me) {
       uid = null;
       getLogger().write(METHOD_NAME,
                         "MessagingException when obtaining message UID -> " + me.toString(),
                         Log.ERROR);
    }
    if (mIsLogEnabled[Log.STATEMENT]) {
       getLogger().write (METHOD_NAME,
                          "Moving message UID {" + uid + "} to " + toFolderName,
                          Log.STATEMENT);
    }

    // Without a target folder the message stays where it is, and the caller gets a
    // ProcessorException instead of a silent skip.
    if (toFolderName == null || toFolderName == "") {
      getLogger().write( METHOD_NAME, "To folder is NULL. Not performing move", Log.ERROR);
      throw new ProcessorException("To folder is NULL. Not performing move");
    }

    // copy message to designated folder and mark message for deletion
    try {
      Folder toFolder = getStore().getFolder( toFolderName );
      Folder fromFolder = msg.getFolder();
      // The target is checked before copying, so a nonexistent folder fails here with a
      // ProcessorException rather than as a MessagingException from the copy.
      if (toFolder == null || !toFolder.exists())
        throw new ProcessorException("No folder exists");

      // check to see if the fromFolder has been closed yet
      if (!fromFolder.isOpen()) {
         getLogger().write(METHOD_NAME,
                           "Source folder {" + fromFolder.getFullName() + "} is not open.",
                           Log.ERROR);
         throw new ProcessorException("Source folder {" + fromFolder.getFullName() +
                                      "} is not open.");
      }

      // A move is a copy followed by the DELETED flag. The original stays in the inbox until the
      // folder is expunged, which happens in close() only when mExpungeOnClose is set. Until then
      // readNewMessages skips it by its DELETED flag.
      fromFolder.copyMessages( new Message[] { msg }, toFolder );
      fromFolder.setFlags( new Message[]{msg}, new Flags(Flags.Flag.DELETED), true );

    }
    catch (IllegalStateException ise) {
      getLogger().write(METHOD_NAME,
                        "Unable to move message {" + uid + "} -> " + ise.toString(),
                        Log.ERROR);
      // add to ignore queue
      mIgnoreList.add("ERR:" + getNodeName(), uid);
      return;
    }
    catch (FolderClosedException fe) {
      getLogger().write(METHOD_NAME,
                        "Inbox has been closed. Message {" + uid + "} was not moved -> " + fe.toString(),
                        Log.ERROR);
      // add to ignore queue
      mIgnoreList.add("ERR:" + getNodeName(), uid);
      return;
    }
    catch( MessagingException me ) {
      getLogger().write(METHOD_NAME,
                        "Unable to move message {" + uid + "} -> " + me.toString(),
                        Log.ERROR);
      // add to ignore queue
      mIgnoreList.add( "ERR:" + getNodeName(), uid );
      return;
    }

    if (mIsLogEnabled[Log.EXCEPTION]) {
       getLogger().write(METHOD_NAME, "Message {" + uid + "} was successfully moved to " +
                         toFolderName,  Log.EXCEPTION);
    }

  } // moveMessage

   protected final String getWarningSubject() {
      return mWarningSubject;
   } // getWarningSubject

   protected final void setWarningSubject( String subject ) {
      mWarningSubject = subject;
   } // setWarningSubject

   protected final String getWarningBody() {
      return mWarningBody;
   } // getWarningBody

   protected final void setWarningBody( String body ) {
      mWarningBody = body;
   } // setWarningBody

   protected final String getWarningHtmlBody() {
      return mWarningHTMLBody;
   } // getWarningHtmlBody

   protected final void setWarningHtmlBody( String htmlBody ) {
      mWarningHTMLBody = htmlBody;
   } // setWarningHtmlBody

   //------------------------------------------------------------------------------------
   //
   // Inner Classes
   //
   //------------------------------------------------------------------------------------
   /**
    * Monitor inbox and store connections.
    */
   private class ConnectionMonitor implements ConnectionListener
   {
      //--------------------------------------------------------------------------------
      // Attributes
      //--------------------------------------------------------------------------------
      // Class prefix
      private final String CLASS_PREFIX =
         ConnectionMonitor.class.getName() + ".";

      // connection state
      private boolean mConnected = false;
      private String  mName = null;

      //--------------------------------------------------------------------------------
      // Constructors
      //--------------------------------------------------------------------------------
      ConnectionMonitor( String name )
      {
         mName = name;
      } // ConnectionMonitor

      //--------------------------------------------------------------------------------
      // Methods: ConnectionListener implementation
      //--------------------------------------------------------------------------------


      //--------------------------------------------------------------------------------
      // Method: disconnected
      //--------------------------------------------------------------------------------
      public void disconnected(ConnectionEvent e)
      {
         String METHOD_NAME = CLASS_PREFIX + "disconnected(ConnectionEvent)";
         getLogger().write( METHOD_NAME, mName + " connection has been disconnected" ,
                            Log.STATEMENT );
         // set state variable to false
         mConnected = false;
      } // disconnected

      //--------------------------------------------------------------------------------
      // Method: closed
      //--------------------------------------------------------------------------------
      public void closed( ConnectionEvent e )
      {
         String METHOD_NAME = CLASS_PREFIX + "closed(ConnectionEvent)";
         getLogger().write( METHOD_NAME, mName + " connection has been closed",
                            Log.STATEMENT );
         // set state variable to false
         mConnected = false;
      } // closed

      //--------------------------------------------------------------------------------
      // Method: opened
      //--------------------------------------------------------------------------------
      public void opened( ConnectionEvent e )
      {
         String METHOD_NAME = CLASS_PREFIX + "opened(ConnectionEvent)";
         getLogger().write( METHOD_NAME, mName + " connection has been opened",
                            Log.STATEMENT );
         // set state variable to true
         mConnected = true;
      } // opened

      //--------------------------------------------------------------------------------
      // Methods: connection state management
      //--------------------------------------------------------------------------------
      //--------------------------------------------------------------------------------
      // Method: isConnected
      //--------------------------------------------------------------------------------
      boolean isConnected()
      {
         // Reflects the last connection event seen. It starts false until an opened event arrives.
         return mConnected;
      } // isConnected

      //--------------------------------------------------------------------------------
      // Method: setConnected
      //--------------------------------------------------------------------------------
      void setConnected( boolean state )
      {
         mConnected = state;
      } // setConnected

   } // ConnectionMonitor



} // IMAPInboundProcessor
