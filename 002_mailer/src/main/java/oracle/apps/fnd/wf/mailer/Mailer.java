package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.ResourceStore;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.Logger;
import oracle.apps.fnd.cp.gsc.SvcComponent;
import oracle.apps.fnd.cp.gsc.SvcComponentContainerException;
import oracle.apps.fnd.cp.gsc.SvcComponentException;
import oracle.apps.fnd.cp.gsc.SvcComponentProcessor;
import oracle.apps.fnd.cp.gsc.ValidationUtils;
import oracle.apps.fnd.cp.gsc.server.SvcComponentEO;
import oracle.apps.fnd.wf.common.HTMLResource;
import oracle.apps.fnd.wf.common.NLSContext;
import oracle.apps.fnd.wf.common.NLSContextException;
import oracle.apps.fnd.wf.common.WebSession;
import oracle.apps.fnd.wf.common.WorkflowContext;
import oracle.jdbc.OracleCallableStatement;

// Simple SvcComponent wrapper class for the mailer.

/**
 * <p>The Mailer runs as the Oracle Applications Service Component
 * Framework's specific service component. The Mailer is made up of two
 * pieces: the <i>inbound</i> agent which is responsible for processing
 * incoming mail messages and the <i>outbound</i> agent which is
 * responsible for processing outgoing mail messages.</p>
 *
 * <p>This class provides the basic framework for the Mailer. The
 * protocol specific details are implemented in the SvcComponentProcessor
 * classes for both inbound and outbound messages.</p>
 *
 */
public class Mailer extends SvcComponent {
   public static final String RCS_ID =
      "$Header: Mailer.java 26.59 2005/03/03 09:40:56 builder ship $";
   /**
    * This is evaluated during class initialisation, so the version is recorded as soon as the
    * class loads.
    */
   public static final boolean RCS_ID_RECORD =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");
   protected final void finalize () throws java.lang.Throwable {}
   private static final String CLASS_PREFIX = Mailer.class.getName() + ".";
   public static final String STATUS_NULL = null;
   public static final String STATUS_SENT = "SENT";
   public static final String STATUS_ERROR = "ERROR";
   public static final String STATUS_FAILED = "FAILED";
   // Event names
   public static String WF_NTF_REASIGN = "oracle.apps.wf.notification.reassign";
   public static String WF_NTF_CLOSE = "oracle.apps.wf.notification.close";
   public static String WF_NTF_CANCEL = "oracle.apps.wf.notification.cancel";
   public static String WF_NTF_SEND_MESSAGE = "oracle.apps.wf.notification.send";
   public static String WF_NTF_SUMMARY = "oracle.apps.fnd.wf.mailer.Mailer.notification.summary";
   public static String WF_NTF_SEND_SUMMARY = "oracle.apps.wf.notification.summary.send";
   public static String WF_NTF_RECEIVE_ERROR = "oracle.apps.wf.notification.receive.error";
   public static String WF_NTF_RECEIVE_MESSAGE = "oracle.apps.wf.notification.receive.message";
   public static String WF_NTF_RECEIVE_SENDRETURN = "oracle.apps.wf.notification.receive.sendreturn";
   public static String WF_NTF_RECEIVE_UNAVAIL = "oracle.apps.wf.notification.receive.unavail";
   public static String WF_NTF_TEST_SEND_MESSAGE = "oracle.apps.wf.notification.test.send";
   public static String WF_NTF_TEST_SEND_SUMMARY = "oracle.apps.wf.notification.test.summary";
   public static final String UNSOLICITED_THRESHOLD_EVENT = "oracle.apps.wf.mailer.unsolicited";
   // Protocol defaults.
   static int IMAP_PORT = 143;
   static int SMTP_PORT = 25;
   /**
    * Both connection timeouts are in seconds. They are used as the defaults for the INBOUND_ and
    * OUTBOUND_CONNECTION_TIMEOUT parameters.
    */
   static int IN_CONNECT_TIMEOUT = 120;
   static int OUT_CONNECT_TIMEOUT = 120;
   // The main Workflow context that is used to interact with the
   // database.
   private WorkflowContext mWorkflowContext;
   // Working properties.
   private String mInboundProtocol;
   private String mOutboundProtocol;
   private String mInboundServer;
   private int mInboundPort;
   private int mInTimeout;

   /**
    * <p>Initialize the Mailer. This establishes the database
    * connection, reads the inbound settings, and sets up the response
    * lookup cache, the NLS context and the action/pattern list.</p>
    *
    * @throws SvcComponentException if any of these steps fails.
    */
   protected void init() throws SvcComponentException {
      String METHOD_NAME = CLASS_PREFIX + "init()";
      // Set up this service component's parameters.
      Properties parameters = getParameters();
      String htmlagent = parameters.getProperty("HTMLAGENT");
      setHttpsProtocolHandler(htmlagent);
      String nodeName = parameters.getProperty("NODENAME", "WFMAILER").toUpperCase();
      // Establish a bare JDBC connection.
      try {
         getLogger().write(METHOD_NAME, "Establishing DB connection", Log.STATEMENT);
         mWorkflowContext = getContainer().getNewWorkflowContext();
      } catch (SvcComponentContainerException cce) {
         getLogger().write(METHOD_NAME, "Problem obtaining WorkflowContext ->" +
                           cce.toString(), Log.UNEXPECTED);
         mWorkflowContext = null;
         throw new SvcComponentException("Problem obtaining WorkflowContext ->" +
                           cce.toString());
      }
      // Read the parameter values.
      getLogger().write(METHOD_NAME, "Setting up parameters", Log.STATEMENT);
      mInboundProtocol = parameters.getProperty("INBOUND_PROTOCOL","imap").toLowerCase();
      mOutboundProtocol = parameters.getProperty("OUTBOUND_PROTOCOL","smtp").toLowerCase();
      // INBOUND_SERVER has no default, so it must be present. toLowerCase is called on it
      // directly, and the host and any port are kept in lower case.
      String serverSpec = parameters.getProperty("INBOUND_SERVER").toLowerCase();
      String[] elements = parseServerForPort(serverSpec);
      // A spec that parseServerForPort rejects does not fail init. It leaves the server null and
      // the port 0 for peekForInboundMessages to meet later.
      if(elements != null) {
         // Valid pattern.
         mInboundServer = elements[0];
         if(elements.length > 1) {
            // Port has been defined.
            try {
               // Example: "server:1234" gives port 1234, while "server:abc" fails init here.
               mInboundPort = Integer.parseInt(elements[1]);
            } catch (NumberFormatException nfe) {
               getLogger().write(METHOD_NAME,
                                 "Unable to parse the inbound port number -> " +
                                 nfe.toString(), Log.UNEXPECTED);
               mWorkflowContext = null;
               throw new SvcComponentException("Unable to parse the inbound port number -> " +
                                               nfe.toString());
            }
         } else {
            // Port not defined, set to default value.
            mInboundPort = IMAP_PORT;
         }
      } else {
         // Invalid server specification.
         mInboundServer = null;
         mInboundPort = 0;
      }
      try {
         // The value is in seconds and defaults to IN_CONNECT_TIMEOUT (120). Only a value that is
         // present but not an integer fails init.
         mInTimeout = Integer.parseInt(parameters.getProperty("INBOUND_CONNECTION_TIMEOUT", String.valueOf(IN_CONNECT_TIMEOUT)));
      } catch (NumberFormatException nfe) {
         getLogger().write(METHOD_NAME,
                           "Unable to parse the inbound connection timeout -> " +
                           nfe.toString(), Log.UNEXPECTED);
         mWorkflowContext = null;
         throw new SvcComponentException("Unable to parse the inbound connection timeout -> " +
                                         nfe.toString());
      }

      // Initialize this instance of the mailer.
      ActionPatternList actionPatternList = ActionPatternList.getInstance();
      ResponseLookupCache respLookupCache = ResponseLookupCache.getInstance();

      // Initialize the response lookup cache. This can throw a
      // SQLException which should be caught and a SvcComponentException
      // thrown instead.
      Connection conn = mWorkflowContext.getJDBCConnection();
      String cname = null;
      try {
         // cname is set before the parse so that both failure messages name the part that could
         // not be initialised.
         cname = "ResponseLookupCache";
         String maxLookupCacheSize = parameters.getProperty("INBOUND_MAX_LOOKUP_CACHE_SIZE");
         // INBOUND_MAX_LOOKUP_CACHE_SIZE has no default. A missing value makes parseInt throw
         // NumberFormatException, and init fails just as it would for a value that is not a
         // number.
         int maxCacheSize = Integer.parseInt(maxLookupCacheSize);
         respLookupCache.init(conn, getLogger(), maxCacheSize);
      } catch (NumberFormatException nfe) {
         getLogger().write(METHOD_NAME,
                           "Unable to initialize the " + cname + " -> " +
                           nfe.toString(), Log.ERROR);
         mWorkflowContext.releaseJDBCConnection();
         mWorkflowContext = null;
         throw new SvcComponentException("Unable to initialize the " + cname + " -> " +
                                         nfe.toString());
      } catch (java.sql.SQLException se) {
         getLogger().write(METHOD_NAME,
                           "Unable to initialize the " + cname + " -> " +
                           se.toString(), Log.ERROR);
         mWorkflowContext.releaseJDBCConnection();
         mWorkflowContext = null;
         throw new SvcComponentException("Unable to initialize the " + cname + " -> " +
                                         se.toString());
      }

      // Initialize the NLSContext. This can throw a
      // NLSContextException which should be caught and a
      // SvcComponentException thrown.
      try {
         getLogger().write(METHOD_NAME, "Setting up NLS Context", Log.STATEMENT);
         // Only the exact string "Y" enables the reset. "y", "Yes" or an absent value all mean no
         // reset.
         boolean resetNLS = parameters.getProperty("RESET_NLS", "N").equals("Y");
         // The NLS context and the action/pattern list are both keyed by nodeName, which defaults
         // to "WFMAILER" when NODENAME is absent.
         NLSContext nlsContext = NLSContext.getInstance(nodeName);
         nlsContext.init(getLogger().getLog(), getLogger().getUniqueId(), conn, resetNLS);
         getLogger().write(METHOD_NAME, "Session NLS Settings {" +
                           nlsContext.getSessionLanguage() + ", " +
                           nlsContext.getSessionCodeset() + "}",
                           Log.STATEMENT);

         // Load the list of actions and their associated patterns.
         // The NLSContext is set up first.
         getLogger().write(METHOD_NAME, "Setting up Action/pattern list", Log.STATEMENT);
         actionPatternList.load(nodeName, conn);
      } catch (ActionPatternException ae) {
         getLogger().write(METHOD_NAME, ae.toString(), Log.ERROR);
         mWorkflowContext.releaseJDBCConnection();
         mWorkflowContext = null;
         throw new SvcComponentException(ae.toString());
      } catch (NLSContextException ne) {
         getLogger().write(METHOD_NAME, ne.toString(), Log.ERROR);
         mWorkflowContext.releaseJDBCConnection();
         mWorkflowContext = null;
         throw new SvcComponentException(ne.toString());
      }

   } // End of init()

   /**
    * This method should be invoked to release all resources maintained
    * in this container. This includes the reasonably resource intensive
    * JDBC connection.
    */
   void release() {
      // Release the JDBC connections.
      ResponseLookupCache rlc = ResponseLookupCache.getInstance();
      // The cache is released before the connection is handed back.
      if (rlc != null) {
         rlc.release();
      }
      // The null check, together with clearing the field afterwards, means a second call, for
      // example stop after stopError, does not release the connection twice.
      if (mWorkflowContext != null) {
         mWorkflowContext.releaseJDBCConnection();
      }
      mWorkflowContext = null;
   }

   /**
    * Release resources because the mailer has been told to end in a
    * normal manner.
    */
   protected void stop() {
      release();
   } // End of stop();

   /**
    * Release resources because the mailer has been told to end in an
    * erroneous manner.
    */
   protected void stopError() {
      release();
   } // End of stopError()

   /**
    * Validate the parameter values for the Mailer in the responsibility
    * indicated in the wfContext.
    */
   protected Properties validateParameterValues(WorkflowContext wfContext, Properties parameters) {
      String METHOD_NAME = CLASS_PREFIX + "validateParameterValues()";
      // Keys are parameter names and values are message texts. A later put for the same key
      // replaces an earlier one, so only the last failing check's message survives. For example,
      // WFMLR_SAME_AS_REPLYTO overwrites a WFMLR_BADEMAILADDRESS already stored for TEST_ADDRESS.
      Properties validationResults = new Properties();
      Connection conn = wfContext.getJDBCConnection();
      HashMap folderList = new HashMap();

      // Get the messages available in the responsibility.
      ResourceStore rStore = wfContext.getResourceStore();
      // Place properties into local variables.
      String account = parameters.getProperty("ACCOUNT");
      String allowForwardedResponse = parameters.getProperty("ALLOW_FORWARDED_RESPONSE");
      String alternateParser = parameters.getProperty("ALTERNATE_EMAIL_PARSER");
      String attachImages = parameters.getProperty("ATTACH_IMAGES");
      String attachStylesheet = parameters.getProperty("ATTACH_STYLESHEET");
      String attachedUrls = parameters.getProperty("ATTACHED_URLS");
      String autocloseFyi = parameters.getProperty("AUTOCLOSE_FYI");
      String canceled = parameters.getProperty("CANCELED");
      String closed = parameters.getProperty("CLOSED");
      String debugSession = parameters.getProperty("DEBUG_MAIL_SESSION");
      String directResponse = parameters.getProperty("DIRECT_RESPONSE");
      String discard = parameters.getProperty("DISCARD");
      String emailParser = parameters.getProperty("EMAIL_PARSER");
      String expungeOnClose = parameters.getProperty("EXPUNGE_ON_CLOSE");
      // The FRAMEWORK_ values and the two connection timeouts have defaults, so they are never
      // null below. Their null checks always pass, and validateWebSession always runs.
      String frameworkUser = parameters.getProperty("FRAMEWORK_USER", "0"),
             frameworkResp = parameters.getProperty("FRAMEWORK_RESP", "0"),
             frameworkApp = parameters.getProperty("FRAMEWORK_APP", "0"),
             frameworkTimeout = parameters.getProperty("FRAMEWORK_URL_TIMEOUT", "0");
      String from = parameters.getProperty("FROM");
      String htmlagent = parameters.getProperty("HTMLAGENT");
      String htmlAgentString = parameters.getProperty("HTML_USER_AGENT");
      String inTimeout = parameters.getProperty("INBOUND_CONNECTION_TIMEOUT", String.valueOf(IN_CONNECT_TIMEOUT));
      String fetchSize = parameters.getProperty("INBOUND_FETCH_SIZE");
      String maxIgnoreSize = parameters.getProperty("INBOUND_MAX_IGNORE_SIZE");
      String maxLookupCacheSize = parameters.getProperty("INBOUND_MAX_LOOKUP_CACHE_SIZE");
      String maxReturnedEmailSize = parameters.getProperty("INBOUND_MAX_RET_EMAIL_SIZE");
      String unsolicitedThreshold = parameters.getProperty("INBOUND_UNSOLICITED_THRESHOLD");
      String inboundPassword = parameters.getProperty("INBOUND_PASSWORD");
      String inboundServer = parameters.getProperty("INBOUND_SERVER");
      String inbox = parameters.getProperty("INBOX");
      String inlineAttachment = parameters.getProperty("INLINE_ATTACHMENT");
      String maxInvalidAddrSize = parameters.getProperty("MAX_INVALID_ADDR_LIST_SIZE");
      String messageFormatter = parameters.getProperty("MESSAGE_FORMATTER");
      String nodename = parameters.getProperty("NODENAME");
      String openInvalid = parameters.getProperty("OPEN_INVALID");
      String openMail = parameters.getProperty("OPEN_MAIL");
      String openMailDirect = parameters.getProperty("OPEN_MAIL_DIRECT");
      String openMailFyi = parameters.getProperty("OPEN_MAIL_FYI");
      String outTimeout = parameters.getProperty("OUTBOUND_CONNECTION_TIMEOUT", String.valueOf(OUT_CONNECT_TIMEOUT));
      String outboundProtocol = parameters.getProperty("OUTBOUND_PROTOCOL");
      String outboundServer = parameters.getProperty("OUTBOUND_SERVER");
      String process = parameters.getProperty("PROCESS");

      // Processor stuff
      String deferEvtDataRead = parameters.getProperty("PROCESSOR_DEFER_EVTDATA_READ");
      String inThreadCount = parameters.getProperty("PROCESSOR_IN_THREAD_COUNT");
      String outThreadCount = parameters.getProperty("PROCESSOR_OUT_THREAD_COUNT");

      // Validate the properties.
      String inboundProtocol = parameters.getProperty("INBOUND_PROTOCOL");
      String replyto = parameters.getProperty("REPLYTO");
      String resetNls = parameters.getProperty("RESET_NLS");
      String sendAccessKey = parameters.getProperty("SEND_ACCESS_KEY");
      String enableStylesheet = parameters.getProperty("ENABLE_STYLESHEET");
      String sumhtml = parameters.getProperty("SUMHTML");
      String summary = parameters.getProperty("SUMMARY");
      String testAddress = parameters.getProperty("TEST_ADDRESS");
      String warning = parameters.getProperty("WARNING");

      // These integers default to zero. If the user does not enter a
      // valid value, the default will be used.
      int userId = 0;
      int respId = 0;
      int appId = 0;

      // If the allowForwardedResponse exists, validate that it is set
      // to Y or N.
      if (allowForwardedResponse != null) {
         if (!ValidationUtils.isValidFlag(allowForwardedResponse)) {
            validationResults.put("ALLOW_FORWARDED_RESPONSE", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      // If the alternateParser exists, validate that it implements
      // the EmailParser interface.
      if (alternateParser != null) {
         if (!ValidationUtils.isValidClass(alternateParser)) {
            validationResults.put("ALTERNATE_EMAIL_PARSER", rStore.getResourceText("WF", "WFMLR_BADCLASS"));
         } else {
            EmailParser ep = new EmailParser();
            if (!ValidationUtils.isValidInstance(ep, alternateParser)) {
               validationResults.put("ALTERNATE_EMAIL_PARSER", rStore.getResourceText("WF", "WFMLR_BADEMAILPARSER"));
            }
         }
      }
      if (attachImages != null) {
         if (!ValidationUtils.isValidFlag(attachImages)) {
            validationResults.put("ATTACH_IMAGES", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      if (attachStylesheet != null) {
         if (!ValidationUtils.isValidFlag(attachStylesheet)) {
            validationResults.put("ATTACH_STYLESHEET", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      try {
         if (attachedUrls != null) {
            if (!isValidTemplate(conn, attachedUrls)) {
               validationResults.put("ATTACHED_URLS", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("ATTACHED_URLS", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      if (autocloseFyi != null) {
         if (!ValidationUtils.isValidFlag(autocloseFyi)) {
            validationResults.put("AUTOCLOSE_FYI", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      try {
         if (canceled != null) {
            if (!isValidTemplate(conn, canceled)) {
               validationResults.put("CANCELED", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("CANCELED", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      try {
         if (closed != null) {
            if (!isValidTemplate(conn, closed)) {
               validationResults.put("CLOSED", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("CLOSED", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      if (debugSession != null) {
         if (!ValidationUtils.isValidFlag(debugSession)) {
            validationResults.put("DEBUG_MAIL_SESSION", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      if (directResponse != null) {
         if (!ValidationUtils.isValidFlag(directResponse)) {
            validationResults.put("DIRECT_RESPONSE", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      if (emailParser != null) {
         if (!ValidationUtils.isValidClass(emailParser)) {
            validationResults.put("EMAIL_PARSER", rStore.getResourceText("WF", "WFMLR_BADCLASS"));
         } else {
            EmailParser ep = new EmailParser();
            if (!ValidationUtils.isValidInstance(ep, emailParser)) {
               validationResults.put("EMAIL_PARSER", rStore.getResourceText("WF", "WFMLR_BADEMAILPARSER"));
            }
         }
      }
      // Expunge on close must be either Y or N if it is supplied.
      if (expungeOnClose != null) {
         if (!ValidationUtils.isValidFlag(expungeOnClose)) {
            validationResults.put("EXPUNGE_ON_CLOSE", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      // An empty value skips both branches and leaves the id at 0. Only a non-empty value that
      // isValidInt accepts is parsed, so the parseInt calls here cannot see bad text.
      if (frameworkUser != null) {
         if (frameworkUser.length() > 0 && !ValidationUtils.isValidInt(frameworkUser)) {
            validationResults.put("FRAMEWORK_USER", rStore.getResourceText("WF", "WFMLR_FWKUSER"));
            userId = 0;
         } else if (frameworkUser.length() > 0) {
            userId = Integer.parseInt(frameworkUser);
         }
      }
      if (frameworkResp != null) {
         if (frameworkResp.length() > 0 && !ValidationUtils.isValidInt(frameworkResp)) {
            validationResults.put("FRAMEWORK_RESP", rStore.getResourceText("WF", "WFMLR_FWKRESP"));
            respId = 0;
         } else if (frameworkResp.length() > 0) {
            respId = Integer.parseInt(frameworkResp);
         }
      }
      if (frameworkApp != null) {
         if (frameworkApp.length() > 0 && !ValidationUtils.isValidInt(frameworkApp)) {
            validationResults.put("FRAMEWORK_APP", rStore.getResourceText("WF", "WFMLR_FWKAPP"));
            appId = 0;
         } else if (frameworkApp.length() > 0) {
            appId = Integer.parseInt(frameworkApp);
         }
      }
      if (frameworkTimeout != null) {
         if (frameworkTimeout.length() > 0 && !ValidationUtils.isValidInt(frameworkTimeout)) {
            validationResults.put("FRAMEWORK_URL_TIMEOUT", rStore.getResourceText("WF", "SVC_INVALID_INT"));
         }
      }
      try {
         // This is reached even after one of the ids failed validation, in which case that id is
         // passed as 0. A failed web session is reported under FRAMEWORK_USER, replacing any
         // WFMLR_FWKUSER message stored above.
         if (frameworkUser != null && frameworkResp != null && frameworkApp != null) {
            if (!validateWebSession(userId, respId, appId)) {
               validationResults.put("FRAMEWORK_USER", rStore.getResourceText("WF", "WFMLR_CANNOTCONNECT"));
            }
         }
      } catch (NumberFormatException nfe) {
         validationResults.put("FRAMEWORK_USER", rStore.getResourceText("WF", "WFMLR_CANNOTCONNECT"));
      }

      if (inlineAttachment != null) {
         if (!ValidationUtils.isValidFlag(inlineAttachment)) {
            validationResults.put("INLINE_ATTACHMENT", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      // Something bad happened with max invalid address list size.
      if (maxInvalidAddrSize != null && maxInvalidAddrSize.length() > 0 &&
          !ValidationUtils.isValidInt(maxInvalidAddrSize)) {
         validationResults.put("MAX_INVALID_ADDR_LIST_SIZE", rStore.getResourceText("WF", "SVC_INVALID_INT"));
      }
      // The protocol handler is registered before the URL check, so an https HTMLAGENT can be
      // validated even when nothing else has registered a handler yet.
      if (htmlagent != null && htmlagent.length() > 0) {
         setHttpsProtocolHandler(htmlagent);
         if (!ValidationUtils.isValidURL(htmlagent)) {
            validationResults.put("HTMLAGENT", rStore.getResourceText("WF", "WFMLR_BADURL"));
         }
      }
      if (inTimeout != null) {
         if (!ValidationUtils.isValidInt(inTimeout)) {
            validationResults.put("INBOUND_CONNECTION_TIMEOUT", rStore.getResourceText("WF", "SVC_INVALID_INT"));
         }
      }
      if (fetchSize != null) {
         if (!ValidationUtils.isValidInt(fetchSize)) {
            validationResults.put("INBOUND_FETCH_SIZE", rStore.getResourceText("WF", "SVC_INVALID_INT"));
         }
      }
      if (maxIgnoreSize != null) {
         if (!ValidationUtils.isValidInt(maxIgnoreSize)) {
            validationResults.put("INBOUND_MAX_IGNORE_SIZE", rStore.getResourceText("WF", "SVC_INVALID_INT"));
         }
      }
      if (maxLookupCacheSize != null) {
         if (!ValidationUtils.isValidInt(maxLookupCacheSize)) {
            validationResults.put("INBOUND_MAX_LOOKUP_CACHE_SIZE", rStore.getResourceText("WF", "SVC_INVALID_INT"));
         }
      }
      if (maxReturnedEmailSize != null) {
         if (!ValidationUtils.isValidInt(maxReturnedEmailSize)) {
            validationResults.put("INBOUND_MAX_RET_EMAIL_SIZE", rStore.getResourceText("WF", "SVC_INVALID_INT"));
         }
      }
      if (unsolicitedThreshold != null) {
         if (!ValidationUtils.isValidInt(unsolicitedThreshold)) {
            validationResults.put("INBOUND_UNSOLICITED_THRESHOLD", rStore.getResourceText("WF", "SVC_INVALID_INT"));
         }
      }
      if (inbox != null) {
         // The folder names collected here are checked against the mail server only when the
         // inbound processor and server checks below get that far. The INBOX comparison is
         // case-sensitive, while the PROCESS and DISCARD comparison below ignores case.
         folderList.put("INBOX", inbox);
         // The inbox may not be the process or the discard folder.
         if (inbox.equals(process) || inbox.equals(discard)) {
            validationResults.put("INBOX", rStore.getResourceText("WF", "WFMLR_BAD_INBOX"));
         }
      }
      if (process != null) {
         folderList.put("PROCESS", process);
         // Processed messages must not be moved to the same folder as
         // discarded messages.
         if (process.equalsIgnoreCase(discard)) {
            validationResults.put("PROCESS", rStore.getResourceText("WF", "WFMLR_BAD_PROCESS"));
         }
      }
      // Must be Y or N.
      if (deferEvtDataRead != null) {
         if (!ValidationUtils.isValidFlag(deferEvtDataRead)) {
            validationResults.put("PROCESSOR_DEFER_EVTDATA_READ", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      if (discard != null) {
         folderList.put("DISCARD", discard);
      }
      if (messageFormatter != null) {
         if (!ValidationUtils.isValidClass(messageFormatter)) {
            validationResults.put("MESSAGE_FORMATTER", rStore.getResourceText("WF", "WFMLR_BADCLASS"));
         } else {
            NotificationFormatter nf = new NotificationFormatter();
            if (!ValidationUtils.isValidInstance(nf, messageFormatter)) {
               validationResults.put("MESSAGE_FORMATTER", rStore.getResourceText("WF", "WFMLR_BADNTFFORMATTER"));
            }
         }
      }
      // The length is checked first, so an empty name fails without scanning for characters.
      if (nodename != null) {
         // The node name must be 1 to 8 characters long and contain no
         // space, '/', '@', '[' or ']'.
         if (nodename.length() < 1 || nodename.length() > 8 ||
             nodename.indexOf(' ') > -1 || nodename.indexOf('/') > -1 ||
             nodename.indexOf('@') > -1 || nodename.indexOf('[') > -1 ||
             nodename.indexOf(']') > -1) {
            validationResults.put("NODENAME", rStore.getResourceText("WF", "WFMLR_BADNODE"));
         }
      }
      try {
         if (openInvalid != null) {
            if (!isValidTemplate(conn, openInvalid)) {
               validationResults.put("OPEN_INVALID", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("OPEN_INVALID", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      try {
         if (openMail != null) {
            if (!isValidTemplate(conn, openMail)) {
               validationResults.put("OPEN_MAIL", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("OPEN_MAIL", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      try {
         if (openMailDirect != null) {
            if (!isValidTemplate(conn, openMailDirect)) {
               validationResults.put("OPEN_MAIL_DIRECT", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("OPEN_MAIL_DIRECT", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      try {
         if (openMailFyi != null) {
            if (!isValidTemplate(conn, openMailFyi)) {
               validationResults.put("OPEN_MAIL_FYI", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("OPEN_MAIL_FYI", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      if (outTimeout != null) {
         if (!ValidationUtils.isValidInt(outTimeout)) {
            validationResults.put("OUTBOUND_CONNECTION_TIMEOUT", rStore.getResourceText("WF", "SVC_INVALID_INT"));
         }
      }
      if (outboundProtocol != null) {
         outboundProtocol = outboundProtocol.toLowerCase();
         if (!outboundProtocol.equals("smtp")) {
            validationResults.put("OUTBOUND_PROTOCOL", rStore.getResourceText("WF", "WFMLR_BADPROTOCOL"));
         }
      }
      // Only one inbound type is supported at this time.
      if (inboundProtocol != null) {
         // The check ignores case, as init does when it lower-cases the protocol. "IMAP" passes,
         // and the lower-cased value is what isValidInbound receives.
         inboundProtocol = inboundProtocol.toLowerCase();
         if (!inboundProtocol.equals("imap")) {
            validationResults.put("INBOUND_PROTOCOL", rStore.getResourceText("WF", "WFMLR_BADPROTOCOL"));
         }
      }
      if (replyto != null) {
         if (replyto.length() > 0 && !ValidationUtils.isValidInternetAddress(replyto)) {
            validationResults.put("REPLYTO", rStore.getResourceText("WF", "WFMLR_BADEMAILADDRESS"));
         }
      }
      if (resetNls != null) {
         if (!ValidationUtils.isValidFlag(resetNls)) {
            validationResults.put("RESET_NLS", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }
      if (sendAccessKey != null) {
         if (!ValidationUtils.isValidFlag(sendAccessKey)) {
            validationResults.put("SEND_ACCESS_KEY", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }

      if (enableStylesheet != null) {
         if (!ValidationUtils.isValidFlag(enableStylesheet)) {
            validationResults.put("ENABLE_STYLESHEET", rStore.getResourceText("WF", "WFMLR_BADBOOL"));
         }
      }

      try {
         if (sumhtml != null) {
            if (!isValidTemplate(conn, sumhtml)) {
               validationResults.put("SUMHTML", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("SUMHTML", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      try {
         if (summary != null) {
            if (!isValidTemplate(conn, summary)) {
               validationResults.put("SUMMARY", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("SUMMARY", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }
      if (testAddress != null) {
         if (!ValidationUtils.isValidInternetAddress(testAddress)) {
            validationResults.put("TEST_ADDRESS", rStore.getResourceText("WF", "WFMLR_BADEMAILADDRESS"));
         }
      }
      // The comparison ignores case, so addresses that differ only in letter case count as the
      // same.
      if (testAddress != null && replyto != null) {
         // The test address must differ from the reply-to address.
         if (testAddress.toUpperCase().equals(replyto.toUpperCase())) {
            validationResults.put("TEST_ADDRESS",
                                  rStore.getResourceText("WF", "WFMLR_SAME_AS_REPLYTO"));
         }
      }
      try {
         if (warning != null) {
            if (!isValidTemplate(conn, warning)) {
               validationResults.put("WARNING", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
            }
         }
      } catch (SvcComponentException e) {
         validationResults.put("WARNING", rStore.getResourceText("WF", "WFMLR_BADTEMPLATE"));
      }

      int inThreads = 0;
      int outThreads = 0;
      int inPort = 0;
      int outPort = 0;
      String[] elements = null;
      boolean isServerSpecOk = true;
      // The inbound count must be 0 or 1, and only 1 triggers the server, account and folder
      // checks. A missing or unparsable count leaves inThreads at 0 for the both-zero test below.
      if (inThreadCount != null) {
         try {
            inThreads = Integer.parseInt(inThreadCount);
            if (inThreads == 1) {
               // The inbound server is only checked when there is an
               // inbound processor.
               if (inboundServer != null) {
                  elements = parseServerForPort(inboundServer);
                  if(elements != null) {
                     // Valid pattern.
                     inboundServer = elements[0];
                     if(elements.length > 1) {
                        // Port has been defined.
                        try {
                           inPort = Integer.parseInt(elements[1]);
                        } catch (NumberFormatException nfe) {
                           validationResults.put("INBOUND_SERVER", rStore.getResourceText("WF", "WFMLR_INVALID_PORT"));
                           isServerSpecOk = false;
                        }
                     } else {
                        //Port not defined, set to default value.
                        inPort = IMAP_PORT;
                     }
                  } else {
                     // Invalid server specification.
                     validationResults.put("INBOUND_SERVER", rStore.getResourceText("WF", "WFMLR_INVALID_SERVER"));
                     isServerSpecOk = false;
                  }
                  if (isServerSpecOk) {
                     int inTimeoutVal = -1;
                     try {
                        inTimeoutVal = Integer.parseInt(inTimeout);
                     } catch (NumberFormatException nfe) {
                        validationResults.put("INBOUND_CONNECTION_TIMEOUT", rStore.getResourceText("WF", "SVC_INVALID_INT"));
                     }
                     // A negative or unparsable timeout leaves the value at -1 or below, so the
                     // live connection test is skipped. A timeout of 0 is accepted and passed on.
                     if (inTimeoutVal > -1) {
                        validationResults = isValidInbound(conn, validationResults, rStore,
                                                           inboundProtocol, account, inboundPassword,
                                                           inboundServer, inPort, inTimeoutVal,
                                                           folderList);
                     }
                  }
               }
            } else if (inThreads != 0) {
               // Processor counts range is 0 and 1.
               validationResults.put("PROCESSOR_IN_THREAD_COUNT", rStore.getResourceText("WF","WFMLR_IN_THREAD_RANGE_ERROR"));
            }
         } catch (NumberFormatException e) {
            // Invalid content for integer
            validationResults.put("PROCESSOR_IN_THREAD_COUNT", rStore.getResourceText("WF", "WFPREF_INVALID_NUMBER_FORMAT"));
         }
      }

      // Test the same things.
      isServerSpecOk = true;
      if (outThreadCount != null) {
         try {
            // The outbound count may be any non-negative integer. Any value above 0 triggers the
            // server check.
            outThreads = Integer.parseInt(outThreadCount);
            // setting > 0 is good, otherwise there is nothing to send.
            if (outThreads < 0) {
               validationResults.put("PROCESSOR_OUT_THREAD_COUNT", rStore.getResourceText("WF","WFMLR_OUT_THREAD_RANGE_ERROR"));
            } else if (outThreads > 0) {
               // The outbound server is only checked when there is an
               // outbound processor.
               if (outboundServer != null) {
                  elements = parseServerForPort(outboundServer);
                  if(elements != null) {
                     // Valid pattern.
                     outboundServer = elements[0];
                     if(elements.length > 1) {
                        // Port has been defined.
                        try {
                           outPort = Integer.parseInt(elements[1]);
                        } catch (NumberFormatException nfe) {
                           validationResults.put("OUTBOUND_SERVER", rStore.getResourceText("WF", "WFMLR_INVALID_PORT"));
                           isServerSpecOk = false;
                        }
                     } else {
                        //Port not defined, set to default value.
                        outPort = SMTP_PORT;
                     }
                  } else {
                     // Invalid server specification.
                     validationResults.put("OUTBOUND_SERVER", rStore.getResourceText("WF", "WFMLR_INVALID_SERVER"));
                     isServerSpecOk = false;
                  }
                  if (isServerSpecOk) {
                     int outTimeoutVal = -1;
                     try {
                        outTimeoutVal = Integer.parseInt(outTimeout);
                     } catch (NumberFormatException nfe) {
                        validationResults.put("OUTBOUND_CONNECTION_TIMEOUT", rStore.getResourceText("WF", "SVC_INVALID_INT"));
                     }
                     if (outTimeoutVal > -1) {
                        // REPLYTO is passed as the account, which is why outbound login failures
                        // are reported under the REPLYTO key.
                        validationResults = isValidOutbound(conn, validationResults, rStore, outboundProtocol, replyto,
                                                               outboundServer, outPort, outTimeoutVal);
                     }
                  }
               }
            }
            // Trying to set up a processor that doesn't receive and
            // send is bad.
            if (inThreads == 0 && outThreads == 0) {
               // This runs only when PROCESSOR_OUT_THREAD_COUNT is present and parses. With the in
               // count missing and the out count "0", both keys are flagged.
               validationResults.put("PROCESSOR_IN_THREAD_COUNT", rStore.getResourceText("WF", "WFMLR_ZERO_THREAD_ERROR"));
               validationResults.put("PROCESSOR_OUT_THREAD_COUNT", rStore.getResourceText("WF", "WFMLR_ZERO_THREAD_ERROR"));
            }
         } catch (NumberFormatException e) {
            // Invalid content for integer
            validationResults.put("PROCESSOR_OUT_THREAD_COUNT", rStore.getResourceText("WF", "WFPREF_INVALID_NUMBER_FORMAT"));
         }
      }
      return validationResults;
   } // End of validateParameterValues()

   /**
    * Ensure that a template, given as TYPE:NAME, names an existing
    * message.
    *
    * @param conn is the database connection to validate against
    * @param templateStr is the template specification
    * @return true if at least one message matches the template and
    * false otherwise.
    */
   boolean isValidTemplate(Connection conn, String templateStr) throws SvcComponentException {
      String METHOD_NAME = CLASS_PREFIX + "isValidTemplate(Connection, String)";
      // Base string to check out the templates.
      final String sql =
         "select count(*) MESSAGES " +
         " from WF_MESSAGES " +
         " where TYPE = :1 " +
         "   and NAME = :2 ";
      boolean result = false;
      // Both ':' and ' ' are delimiters, so "TYPE:NAME", "TYPE NAME" and "TYPE : NAME" all give
      // exactly two tokens. "TYPE:NAME:X" or a bare "TYPE" gives a count other than 2, and the
      // template is rejected without a query.
      StringTokenizer st = new StringTokenizer(templateStr, ": ");
      int tokenCount = st.countTokens();
      PreparedStatement pStmt = null;
      ResultSet rset = null;

      // Make sure that only a colon delimited string was input.
      if (tokenCount != 2) {
         return false;
      }
      String type = st.nextToken();
      String messageName = st.nextToken();
      String errMsg = null;
      // Make sure that you get some results out of the string.
      if (type == null || messageName == null) {
         return false;
      }
      try {
         pStmt = conn.prepareStatement(sql);
         pStmt.setString(1, type);
         pStmt.setString(2, messageName);
         rset = pStmt.executeQuery();
         // Return true if there is at least one message body
         // associated with this template.
         result = false;
         // count(*) always returns one row. The template is valid when that count is at least 1.
         while (rset.next()) {
            int count = rset.getInt("MESSAGES");
            result = count > 0;
         }
      } catch (java.sql.SQLException e) {
         errMsg = "Failure to executeQuery() or read ResultSet. Query was {" + sql + "} -> " + e.toString();
         throw new SvcComponentException(errMsg);
      } finally {
         try {
            if (rset != null) {
               rset.close();
            }
            if (pStmt != null) {
               pStmt.close();
            }
         } catch (java.sql.SQLException ex) {}
      }
      return result;
   } // End of isValidTemplate()

   /**
    * Validate the inbound properties.
    */
   Properties isValidInbound(Connection conn, Properties validationResults, ResourceStore rStore,
                                    String inboundProtocol, String account, String inboundPassword,
                                    String inboundServer, int inboundPort, int timeout,
                                    HashMap folderList) {
      String METHOD_NAME = CLASS_PREFIX + "isValidInbound(Properties, String, String String, HashMap)";
      // If any of these is missing, the live checks are skipped without adding an error. Absent
      // required values must be flagged elsewhere.
      if (inboundProtocol == null || account == null || inboundPassword == null || inboundServer == null) {
         return validationResults;
      } else {
         // Try connecting to the servers using the supplied properties.
         // These properties will be fed into the connection attempts below.
         // These are different than the parameter values.
         Properties properties = new Properties();
         // Set up a minimum IMAP connection. The MailerAuthenticator
         // supplies the credentials. Once connected, the folders are
         // checked.
         properties.put("ACCOUNT", account);
         properties.put("INBOUND_PASSWORD", inboundPassword);
         properties.put("mail.store.protocol",  inboundProtocol);
         properties.put("mail.user",  account);
         properties.put("mail.imap.user",  account);
         properties.put("mail.imap.host",  inboundServer);
         // Use the inboundServer and inboundPort entities attained above.
         properties.put("mail.imap.port",  Integer.toString(inboundPort));
         Authenticator authenticator = new MailerAuthenticator(conn, properties);
         Session session;
         Store store;
         int i = 0;
         try {
            // The socket probe runs before any IMAP login, so an unreachable host is reported
            // under INBOUND_SERVER and a failed login or timeout under ACCOUNT.
            session = Session.getInstance(properties, authenticator);
            // Now try to make a socket connection.
            if (!ValidationUtils.isSocketConnectable(inboundServer, inboundPort, timeout)) {
               validationResults.put("INBOUND_SERVER", rStore.getResourceText("WF", "WFMLR_NOTCONNECTABLE"));
               return(validationResults);
            }
            // Connect in a thread bounded by the timeout.
            store = session.getStore();
            if (!connectToStore(store, timeout)) {
               validationResults.put("ACCOUNT", rStore.getResourceText("WF", "WFMLR_UNABLETOCONNECT"));
               return(validationResults);
            } else {
               // Each folder is reported under its own parameter key (INBOX, PROCESS, DISCARD). A
               // folder counts as found if matchFolderName finds it directly or by a
               // case-insensitive match among the subscribed folders.
               Iterator en = folderList.keySet().iterator();
               String key = null;
               String folderName = null;
               while (en.hasNext()) {
                  key = (String)en.next();
                  folderName = (String)folderList.get(key);
                  if(folderName != null) {
                     folderName = matchFolderName(store, folderName);
                     if (folderName == null) {
                        validationResults.put(key, rStore.getResourceText("WF", "WFMLR_NOFOLDER"));
                     }
                  } else {
                     // Expected folders do not exist.
                     validationResults.put(key, rStore.getResourceText("WF", "WFMLR_NOFOLDER"));
                  }
               }
               store.close();
            }
         } catch (NoSuchProviderException e) {
            validationResults.put("INBOUND_SERVER", rStore.getResourceText("WF", "WFMLR_BADPROTOCOL"));
         } catch (MessagingException me) {
            // A MessagingException from getFolder, listing or close during the folder loop also
            // lands here and is reported as a connection failure under ACCOUNT.
            validationResults.put("ACCOUNT", rStore.getResourceText("WF", "WFMLR_UNABLETOCONNECT"));
         }
         return(validationResults);
      }
   } // End of isValidInbound()

   /**
    * Validate the outbound properties.
    */
   Properties isValidOutbound(Connection conn, Properties validationResults, ResourceStore rStore,
                                    String outboundProtocol, String account, String outboundServer,
                                    int outboundPort, int timeout) {
      // A missing protocol, reply-to address or server skips the live test without adding any
      // error.
      if (outboundProtocol == null || account == null || outboundServer == null) {
         return validationResults;
      } else {
         Properties properties = new Properties();
         properties.put("mail.transport.protocol", outboundProtocol);
         properties.put("mail.smtp.user", account);
         properties.put("mail.smtp.host", outboundServer);
         properties.put("mail.smtp.timeout", Integer.toString(timeout * 1000));
         properties.put("mail.smtp.connectiontimeout", Integer.toString(timeout * 1000));
         properties.put("mail.smtp.port", Integer.toString(outboundPort));
         Authenticator authenticator = new MailerAuthenticator(conn, properties);
         Session session;
         Transport transport;
         try {
            session = Session.getInstance(properties, authenticator);
            // Now try to make a socket connection.
            if (!ValidationUtils.isSocketConnectable(outboundServer, outboundPort, timeout)) {
               validationResults.put("OUTBOUND_SERVER", rStore.getResourceText("WF", "WFMLR_NOTCONNECTABLE"));
               return(validationResults);
            }

            // Maybe the SMTP transport is available and properly configured.
            transport = session.getTransport();
            // The reachability check above has already passed, so a false result here means the
            // SMTP session itself failed or did not finish within timeout seconds.
            if (!connectToTransport(transport, timeout)) {
               validationResults.put("REPLYTO", rStore.getResourceText("WF", "WFMLR_UNABLETOCONNECT"));
               return(validationResults);
            } else {
               transport.close();
            }
         } catch (NoSuchProviderException e) {
            validationResults.put("OUTBOUND_SERVER", rStore.getResourceText("WF", "WFMLR_BADPROTOCOL"));
         } catch (MessagingException me) {
            validationResults.put("REPLYTO", rStore.getResourceText("WF", "WFMLR_UNABLETOCONNECT"));
         }
         return(validationResults);
      }
   } // End of isValidOutbound()

   /**
    * Check that the WebSession properties allow a connection.
    */
   private boolean validateWebSession(int userId, int respId, int appId) {
      return WebSession.validateConnection(userId, respId, appId);
   } // End of validateWebSession()

   // Static methods.

   /**
    * This is a utility method for determining if the store really can
    * connect within the timeout.
    */
   static boolean connectToStore(final Store store, int timeout) {
      // The connect runs on a separate thread so ValidationUtils.doesThreadComplete can bound it
      // by timeout, which is in seconds, like the other timeouts here. If connect throws, the
      // thread waits on its own monitor and does not end unless interrupted. A failed connect
      // therefore looks the same as one that is still hanging, and the method returns true only
      // when the connect returned normally.
      Thread thread = new Thread() {
         public void run() {
            try {
               store.connect();
            } catch (Exception e) {
               try {
                  synchronized(this) {
                     wait();
                  }
               } catch (InterruptedException ie) {}
            }
         }
      };
      return(ValidationUtils.doesThreadComplete(thread, timeout));
   } // End of connectToStore()

   /**
    * This is a utility method for determining if the transport really
    * can connect within the timeout.
    */
   static boolean connectToTransport(Transport transport, int timeout) {
      final Transport finalTransport = transport;
      // Same thread pattern as connectToStore: the thread ends only if connect() returns normally.
      // A thrown exception parks it on its own monitor, so a refused login and a timeout both give
      // false.
      Thread thread = new Thread() {
         public void run() {
            try {
               finalTransport.connect();
            } catch (Exception e) {
               try {
                  synchronized(this) {
                     wait();
                  }
               } catch (InterruptedException ie) {}
            }
         }
      };
      return(ValidationUtils.doesThreadComplete(thread, timeout));
   } // End of connectToTransport()

   /**
    * This method opens a mail folder, placing a timeout on the
    * procedure.
    *
    * @return true if the thread executed properly and false if the
    * connection timed out as indicated by the protocol timeout
    * parameter.
    */
   static boolean openFolder(final Folder folder, final int flag,
                             int timeout) {
      // Same pattern as connectToStore. Only a folder.open(flag) that returns normally lets the
      // thread finish, so any exception from open counts as a timeout.
      Thread thread = new Thread() {
         public void run() {
            try {
               folder.open(flag);
            } catch (Exception e) {
               try {
                  synchronized(this) {
                     wait();
                  }
               } catch (InterruptedException ie) {}
            }
         }
      };
      return(ValidationUtils.doesThreadComplete(thread, timeout));
   } // End of openFolder()

   /**
    * This method closes a folder, placing a timeout protocol parameter
    * on this procedure.
    *
    * @return true if the thread executed properly and false if the
    * connection timed out as indicated by the protocol  timeout
    * parameter.
    */
   static boolean closeFolder(final Folder folder,
                              final boolean expunge,
                              final int timeout) {
      // Same pattern as connectToStore. An exception from close(expunge) parks the thread, so the
      // caller sees false just as it would for a close that hangs past the timeout.
      Thread thread = new Thread() {
         public void run() {
            try {
               folder.close(expunge);
            } catch (Exception e) {
               try {
                  synchronized(this) {
                     wait();
                  }
               } catch (InterruptedException ie) {}
            }
         }
      };
      return(ValidationUtils.doesThreadComplete(thread, timeout));
   } // End of closeFolder()

   /**
    * This method closes the Store, placing a timeout protocol parameter
    * on this procedure.
    *
    * @return true if the thread executed properly and false if the
    * connection timed out as indicated by the protocol  timeout
    * parameter.
    */
   static boolean closeStore(final Store myStore, int timeout) {
      // Same pattern as connectToStore. Only a normal return from close() lets the thread complete
      // in time.
      Thread thread = new Thread() {
         public void run() {
            try {
               myStore.close();
            } catch (Exception e) {
               try {
                  synchronized(this) {
                     wait();
                  }
               } catch (InterruptedException ie) {}
            }
         }
      };
      return(ValidationUtils.doesThreadComplete(thread, timeout));
   } // End of closeStore()

   /**
    * This method closes the Transport, placing a timeout protocol parameter
    * on this procedure.
    *
    * @return true if the thread executed properly and false if the
    * connection timed out as indicated by the protocol  timeout
    * parameter.
    */
   static boolean closeTransport(final Transport transport, int timeout) {
      // Same pattern as connectToStore. Only a normal return from close() lets the thread complete
      // in time.
      Thread thread = new Thread() {
         public void run() {
            try {
               transport.close();
            } catch (Exception e) {
               try {
                  synchronized(this) {
                     wait();
                  }
               } catch (InterruptedException ie) {}
            }
         }
      };
      return(ValidationUtils.doesThreadComplete(thread, timeout));
   } // End of closeTransport()

   /**
    * <p>Create the processor which defines the inbound protocol to be
    * used by the Mailer to process incoming responses. The protocol is
    * defined by the INBOUND_PROTOCOL parameter value. This value is
    * case insensitive.</p>
    *
    * @throws SvcComponentException if the inbound protocol is not
    * supported
    */
   protected SvcComponentProcessor createInboundProcessor()
      throws SvcComponentException {
      String METHOD_NAME = CLASS_PREFIX + "createInboundProcessor";
      // This relies on init having lower-cased mInboundProtocol, so an INBOUND_PROTOCOL of "IMAP"
      // or "Imap" also selects the IMAP handler.
      if (mInboundProtocol.equals("imap")) {
         getLogger().write(METHOD_NAME, "Creating IMAPResponseHandler", Log.STATEMENT);
         return(new IMAPResponseHandler());
      } else {
         throw new SvcComponentException("Unsupported inbound protocol");
      }
   } // End of createInboundProcessor()

   /**
    * <p>Create the processor that defines the outbound protocol to be
    * used by the Mailer. The protocol is defined by the
    * OUTBOUND_PROTOCOL parameter value. This value is case
    * insensitive.</p>
    *
    * @throws SvcComponentException if the outbound protocol is not
    * supported
    */
   protected SvcComponentProcessor createOutboundProcessor()
      throws SvcComponentException {
      String METHOD_NAME = CLASS_PREFIX + "createOutboundProcessor";
      // Lower-cased in init, so the match here ignores case in the parameter value.
      if (mOutboundProtocol.equals("smtp")) {
         getLogger().write(METHOD_NAME, "Creating SMTPMessageHandler", Log.STATEMENT);
         return(new SMTPMessageHandler());
      } else {
         throw new SvcComponentException("Unsupported outbound protocol");
      }
   } // End of createOutboundProcessor()


   /**
    * A simple method to determine if work may be awaiting for the agent.
    * It connects to the store, opens the configured INBOX read-only and
    * peeks for new messages.
    *
    * @return true if there is work to be done and false otherwise.
    */
   protected boolean peekForInboundMessages(WorkflowContext ctx, SvcComponentEO componentEO)
                                                         throws SvcComponentException {
      Connection conn = ctx.getJDBCConnection();
      Properties parameters = componentEO.getParamValsVO().toProperties();
      // The store named by init's inbound protocol, server and port, for the inbound account.
      parameters.put("mail.store.protocol", mInboundProtocol);
      parameters.put("mail." + mInboundProtocol + ".host", String.valueOf(mInboundServer));
      parameters.put("mail." + mInboundProtocol + ".port", String.valueOf(mInboundPort));
      parameters.put("mail." + mInboundProtocol + ".user", parameters.getProperty("ACCOUNT", "NOACCOUNT"));
      Authenticator authenticator = new MailerAuthenticator(conn, parameters);
      Session session = Session.getInstance(parameters, authenticator);
      Folder inbox = null;
      Store store = null;
      String folderName = null;
      int msgCount = 0;
      // This uses mInboundServer, mInboundPort and mInTimeout from init, not the values in
      // componentEO, so init must have run first. A server spec that init rejected leaves a null
      // server and port 0 here.
      try {
         store = session.getStore();
         if (!ValidationUtils.isSocketConnectable(mInboundServer, mInboundPort, mInTimeout)) {
            throw new SvcComponentException("Unable to establish a network connection to {" +
                                            mInboundServer + "," + mInboundPort + "}");
         }
         // Need a connection.
         if (!connectToStore(store, mInTimeout)) {
            throw new SvcComponentException("Unable to connect to mail store");
         }
         // The INBOX parameter is used as given, without the case-insensitive lookup that
         // matchFolderName performs during validation.
         folderName = parameters.getProperty("INBOX");
         // Try to get the INBOX folder. This is configurable.
         inbox = store.getFolder(folderName);
         // Open INBOX read-only to peek.
         if (!openFolder(inbox, Folder.READ_ONLY, mInTimeout)) {
            throw new SvcComponentException("Unable to open folder -> " + folderName);
         }
         // getNewMessageCount can return -1 when the count is unknown. The msgCount > 0 test below
         // treats that the same as no new mail.
         msgCount = inbox.getNewMessageCount();
      } catch (javax.mail.MessagingException e) {
         // The message count is set to zero if there is an
         // exception.
         msgCount = 0;
      } finally {
         // The finally block runs for the SvcComponentExceptions thrown above too, so a partly
         // opened folder or store is always closed before the exception leaves. Opening read-only
         // and closing without expunge leaves the mailbox untouched.
         if (inbox != null) {
            // Don't expunge here.
            if (!closeFolder(inbox, false, mInTimeout)) {
               // A close that fails or times out discards the count, so work is reported only when
               // the whole open, count and close sequence finished cleanly.
               msgCount = 0;
            }
         }
         if (store != null) {
            if (!closeStore(store, mInTimeout)) {
               msgCount = 0;
            }
         }
      }
      return(msgCount > 0);
   } // End of peekForInboundMessages()

   /**
    * Get the inbound protocol.
    *
    * @return the inbound protocol.
    */
   protected final String getInboundProtocol() {
      return(mInboundProtocol);
   } // End of getInboundProtocol()

   /**
    * Get the outbound protocol.
    *
    * @return the outbound protocol.
    */
   protected final String getOutboundProtocol() {
      return(mOutboundProtocol);
   } // End of getOutboundProtocol()

   // Mailer specific static methods

   /**
    * Get a row lock on the notification indicated by the NID parameter.
    * This method should be used from the inbound processor to determine
    * if the notification can be safely processed. Processing should
    * occur if this method returns true.
    *
    * @param conn is the database connection
    * @param nid is the of the notification to lock
    * @return true if the notification specified by the NID is
    * successfully locked or the NID is less than 1, false if the row
    * is locked by another session.
    * @throws SQLException if no data was found (error 1403) or any more
    * serious error has occurred.
    */
   static boolean lockNotification(Connection conn, int nid)
      throws SQLException {

      String METHOD_NAME = CLASS_PREFIX + "lockNotification(Connection, int)";
      // FOR UPDATE NOWAIT takes the row lock at once or fails at once with error 54 instead of
      // blocking. The lock lasts until the caller's transaction commits or rolls back. Closing the
      // statement in the finally block does not release it.
      final String sql =
         "select null " +
         "from wf_notifications " +
         "where notification_id = :1 " +
         "for update nowait ";
      // Non-positive ids skip the query entirely and report success, so callers may go on
      // processing them without a lock.
      if (nid < 1) {
         // Can't lock down a notification if you can't find one. A
         // return value of true by default will be safe in that
         // there will be no "concurrent" updates of a bad or empty
         // notification.
         return(true);
      }

      boolean securedLock = false;
      PreparedStatement pStmt = null;
      ResultSet rset = null;
      try {
         pStmt = conn.prepareStatement(sql);
         pStmt.setInt(1, nid);
         rset = pStmt.executeQuery();
         if (rset.next()) {
            // Only if you get a result should you return true,
            // otherwise throw a 1403 error.
            securedLock = true;
         } else {
            // A missing row becomes a SQLException with vendor code 1403. The catch below rethrows
            // it because only code 54 is absorbed, so the caller can tell "no such notification"
            // apart from "locked elsewhere".
            throw (new java.sql.SQLException(null, null, 1403));
         }
      } catch (java.sql.SQLException se) {
         // Code 54 leaves securedLock false and the method returns normally. Every other
         // SQLException, including the 1403 raised above, propagates to the caller.
         if (se.getErrorCode() == 54) {
            // The row is locked by another session; securedLock
            // remains false and the caller decides what to do.
         } else {
            throw se;
         }
      } finally {
         try {
            if (rset != null) {
               rset.close();
            }
            if (pStmt != null) {
               pStmt.close();
            }
         } catch (java.sql.SQLException ex) {}
      }
      return(securedLock);
   } // end of lockNotification()

   /**
    * <p>Update notification status after processing has occurred.</p>
    *
    * @param conn is the database connection
    * @param nid the database ID for the notification
    * @param status of the notification in the database.  One of STATUS_NULL,
    * STATUS_SENT and STATUS_ERROR.
    * @param autoclose is the flag indicating whether the mail message
    * should be closed. A value of true will close the message and a
    * value of false won't.
    * @param errorName is the name of the error if the status was set to
    * STATUS_ERROR
    * @param errorMessage is the error message if the status was set to
    * STATUS_ERROR
    * @throws SQLException if any more serious error has occurred.
    */
   static void updateNotificationStatus(Connection conn, int nid,
                                        String status, boolean autoclose,
                                        String errorName, String errorMessage)
      throws SQLException {
      String METHOD_NAME = CLASS_PREFIX + "updateNotificationStatus(Connection, int, String, boolean, String)";
      final String sqlBuf =
         "{ call WF_MAIL.UpdateStatus2( " +
         ":1, " + // NID
         ":2, " + // Status
         ":3, " + // autoclose
         ":4, " + // ErrorName
         ":5) " + // ErrorMessage
         "}";
      // If the NID isn't valid, there is nothing to update.
      if (nid < 1) {
         return;
      }
      CallableStatement cs = null;
      // The procedure takes the autoclose flag as the string "Y" or "N", not as a boolean.
      String autocloseStr = autoclose ? "Y" : "N";

      // The error message must not exceed the maximum size that the
      // DB procedure accepts.
      if (errorMessage != null && errorMessage.length() > 2000) {
         errorMessage = errorMessage.substring(0,2000);
      }
      try {
         cs = conn.prepareCall(sqlBuf);
         cs.setInt(1, nid);
         cs.setString(2, status);
         cs.setString(3, autocloseStr);
         cs.setString(4, errorName);
         cs.setString(5, errorMessage);
         cs.execute();
      } finally {
         try {
            if (cs != null) {
               cs.close();
            }
         } catch (java.sql.SQLException e) {}
      }
   } // End of updateNotificationStatus()

   /**
    * Produce a String containing all of the mail addresses contained
    * in an Address[], each enclosed in brackets, in the format of the
    * List.toString() method.
    *
    * @param addressArray the Address parameter
    */
   static final String formatAddresses(Address[] addressArray) {
      ArrayList addressList = new ArrayList();
      // A null or empty array gives "[]". Otherwise each element is wrapped in its own brackets,
      // so two entries give "[[first], [second]]".
      if (addressArray != null) {
         for (int i = 0; i < addressArray.length; i++) {
            addressList.add("[" + addressArray[i].toString() + "]");
         }
      }
      return addressList.toString();
   } // End of formatAddresses()

   /**
    * Produce a String containing all of the recipient roles contained
    * in a RecipientRole[]. Its structure closely resembles the
    * Address[] version.
    *
    * @param addressArray the Address parameter
    */
   static final String formatAddresses(RecipientRole[] addressArray) {
      ArrayList addressList = new ArrayList();
      // Same format as the Address[] version. A null or empty array gives "[]".
      if (addressArray != null) {
         for (int i = 0; i < addressArray.length; i++) {
            addressList.add("[" + addressArray[i].toString() + "]");
         }
      }
      return addressList.toString();
   } // End of formatAddresses()


   /**
    * A common utility method for locating a folder by name. If the
    * folder exists under the given name, its full name is returned.
    * Otherwise the subscribed folders are searched for a case
    * insensitive match.
    *
    * @param store is the connected Store with a connection to the server.
    * @param folderName is the folder name to look for.
    * @return the full name of the matching folder, or null if there is
    * no match or an error occurred.
    */
   static final String matchFolderName(Store store, String folderName) {
      String realFolderName = null;
      // A null store or name, or any exception during lookup, gives null. Callers treat null as
      // "folder not found".
      if (store != null && folderName != null) {
         try {
            Folder folder = store.getFolder(folderName);
            if (folder != null && folder.exists()) {
               realFolderName = folder.getFullName();
            } else {
               // Unable to open the folder path directly.  Listing
               // all subscribed folders and trying case insensitive
               // matches.
               Folder defaultFolder = store.getDefaultFolder();
               Folder[] folderList = null;
               if (defaultFolder != null) {
                  folderList = defaultFolder.listSubscribed("*");
               }

               if (folderList != null) {
                  for (int i = 0; i < folderList.length; i++) {
                     // Only subscribed folders are searched, and the first case-insensitive match
                     // wins. A folder that exists but is unsubscribed is found only when its exact
                     // name is given.
                     if (folderList[i].getFullName().toLowerCase().equals(folderName.toLowerCase())) {
                        realFolderName = folderList[i].getFullName();
                        break;
                     }
                  }
               }
            }
         } catch (Exception e) {
            realFolderName = null;
         }
      }
      return(realFolderName);
   } // End of matchFolderName()

   /**
    * This utility method breaks the server specification into element
    * chunks of String[]. These elements may have a length of 1 when
    * only the server name is specified with no explicit port
    * specification.  Or the server may have a length of 2 when the port
    * is explicitly specified. Null is returned for any other number
    * of elements. Valid patterns are:
    *
    * <ul>
    *   <li>server
    *   <li>server:port
    * </ul>
    *
    * An invalid pattern is for example tooManyColons:1234:5
    *
    * @param serverSpec the server specification
    */
   static String[] parseServerForPort(String serverSpec) {
      String[] elements = null;
      if (serverSpec != null) {
         // StringTokenizer merges runs of ':' and drops empty tokens. "server::143" still gives
         // two elements, ":143" gives the single element "143" as the server name, and an empty
         // string gives zero tokens, which falls to the default case and returns null.
         StringTokenizer stk = new StringTokenizer(serverSpec, ":");
         int size = stk.countTokens();
         elements = new String[size];
         // Only one or two tokens are accepted. "server" gives {server}, "server:1234" gives
         // {server, 1234}, and "tooManyColons:1234:5" has three tokens and gives null. The port
         // element is not checked here, so callers must parse it and handle NumberFormatException.
         switch (size) {
         case 1: {
            elements[0] = stk.nextToken();
            break;
         }
         case 2: {
            elements[0] = stk.nextToken();
            elements[1] = stk.nextToken();
            break;
         }
         default: {
            elements = null;
            break;
         }
         }
      } else {
         elements = null;
      }
      return(elements);
   } // End of parseServerForPort()

   /**
    * Get the From InternetAddress. If the fromStr contains an @, it is
    * used as the address. Otherwise an address of replyToStr is
    * generated with fromStr as the personal name. If fromStr cannot be
    * parsed, replyToStr is used with fromStr as the personal name.
    *
    * @param fromStr is a string which represents the suggested from
    * address for the recipient address
    * @param replyToStr is a string which represents the
    * InternetAddress from the Mailer class.
    * @param encoding is the IANA charset identifier of the encoding.
    * @exception UnsupportedEncodingException if the encoding is not
    * supported
    */
   static final InternetAddress getFromAddress(String fromStr, String replyToStr, String encoding)
      throws UnsupportedEncodingException {
      InternetAddress from = null;
      boolean useReply = false;
      try {
         // fromStr must not be null. A value without '@', such as a display name, becomes the
         // personal part, and replyToStr becomes the address. setPersonal can throw
         // UnsupportedEncodingException for an unknown encoding, and that leaves this method
         // because only AddressException is caught.
         if (fromStr.indexOf("@") < 0) {
            from = new InternetAddress();
            //!! This will set the Personal, not the address itself.
            from.setPersonal(fromStr, encoding);
            useReply = true;
         } else {
            from = new InternetAddress(fromStr);
            useReply = false;
         }
      } catch (AddressException ae) {
         // A fromStr that contains '@' but does not parse as an address is kept as the display
         // name, and replyToStr supplies the address. useReply stays false on this path because
         // the constructor has already set the address.
         from = new InternetAddress(replyToStr, fromStr, encoding);
      }

      // setAddress is deferred until after the try block so that only the no-'@' path replaces the
      // empty address with replyToStr.
      if (useReply) {
         //!! This sets the Address
         from.setAddress(replyToStr);
      }
      return(from);
   } // End of getFromAddress()

   /**
    * <p>If the HTMLAGENT uses the https protocol and no protocol
    * handler package has been set, the HTTPClient protocol handler
    * package is set. An explicitly set protocol handler is not
    * overwritten.</p>
    */
   static void setHttpsProtocolHandler(String htmlAgent) {
      if (htmlAgent == null) {
         return;
      }

      if (htmlAgent.startsWith("https://")) {
         Properties sysProps = System.getProperties();
         String protocolHandler = sysProps.getProperty("java.protocol.handler.pkgs");
         if (protocolHandler == null) {
            sysProps.put("java.protocol.handler.pkgs", "HTTPClient");
         }
      }
   } // End of setHttpsProtocolHandler()

   /**
    * Extract the Framework URL based on the notification ID.
    */
   private static String getFrameworkUrl(Connection connection, int nid)
      throws Exception {
      String urlStr = null;
      final String sqlBuf =
         "{ call :1 := WF_NOTIFICATION.getFwkBodyUrl(" +
            "nid => :2, " +
            "contenttype => :3 " +
         ") }";
      OracleCallableStatement cs = null;
      try {
         cs = (OracleCallableStatement)connection.prepareCall(sqlBuf);
         // The out parameter is bound as VARCHAR with a 2000-character limit for the returned URL.
         cs.registerOutParameter(1, java.sql.Types.VARCHAR, 0, 2000);
         cs.setInt(2, nid);
         cs.setString(3, "text/html");
         cs.execute();
         urlStr = cs.getString(1);
      } finally {
         try {
            if (cs != null) {
               cs.close();
            }
         } catch (java.sql.SQLException ex) {}
      }
      return(urlStr);
   } // End of getFrameworkUrl

   /*
    * Command testing suite. The following system properties can be
    * manipulated at the command line:
    *
    * Example Alpha Server invocation:
    *
    *   $AFJVAPROG -classpath $AF_CLASSPATH
    *        -Dprotocol=imap
    *        -Dserver=<servername_here>
    *        [-Dport=<port_here>]
    *        -Daccount=<accountname_here>
    *        -Dpassword=<password_here>
    *        [-Dconnect_timeout=<seconds>]
    *        [-Dfolder=<foldername_here>]
    *        oracle.apps.fnd.wf.mailer.Mailer
    *
    * Example Alpha client invocation:
    *
    *   $AFJVAPROG -classpath $AF_CLASSPATH
    *        -Dprotocol=smtp
    *        -Dserver=<servername_here>
    *        -Daccount=<accountname_here>
    *        [-Dport=25]
    *        [-Dconnect_timeout=<seconds>]
    *        oracle.apps.fnd.wf.mailer.Mailer
    *
    */
   public static void main(String[] args) {
      Properties sysProps = System.getProperties();
      String mailProtocol = sysProps.getProperty("protocol");
      String server = sysProps.getProperty("server");
      String account = sysProps.getProperty("account");
      String nidStr = sysProps.getProperty("nid");
      String urlStr = sysProps.getProperty("url");
      String usage =
         "There are three tests possible through the Mailer command line utility.\n" +
         "1. To test the connectivity to the IMAP server\n" +
         "2. To test the connectivity to the SMTP server\n" +
         "3. To test the connectivity to the Web Tier for the\n" +
         "   retrieval of notifications that contain Oracle\n" +
         "   Applications Framework Content.\n" +
         "\n" +
         "Note that \n" +
         "$AFJVAPROG is the jdk or jre for the CP tier.\n" +
         "$AF_CLASSPATH is the class path for the CP tier.\n" +
         "$AF_LD_LIBRARY_PATH is the LD_LIBRARY_PATH for the CP tier.\n" +
         "\n" +
         "1. Connectivity of IMAP server\n" +
         "------------------------------\n" +
         "   Test invocation is:\n" +
         "   $AFJVAPROG -classpath $AF_CLASSPATH -Dprotocol=imap  \\\n" +
         "        -Dserver=<servername_here> [-Dport=143] \\\n" +
         "        -Daccount=<accountname_here> -Dpassword=<password_here> \\\n" +
         "        -Dconnect_timeout=5] [-Dfolder=<foldername_here>]  \\\n" +
         "        oracle.apps.fnd.wf.mailer.Mailer\n" +
         "\n" +
         "2. Connectivity of SMTP server\n" +
         "------------------------------\n" +
         "   Test invocation is: \\\n" +
         "   $AFJVAPROG -classpath $AF_CLASSPATH  -Dprotocol=smtp \\\n" +
         "   -Dserver=<servername_here> [-Dport=25>] \\\n" +
         "   [-Dconnect_timeout=5] \\\n" +
         "   oracle.apps.fnd.wf.mailer.Mailer\n" +
         "\n" +
         "4. Connectivity of Web Tier\n" +
         "---------------------------\n" +
         "   Test invocation is:\n" +
         "   $AFJVAPROG -classpath $AF_CLASSPATH  -Dnid=<notificationID_here> | -url=<simpleURL_here> ] \\\n" +
         "            -Ddbcfile=<dbcfileLocation_here> \\\n" +
         "            [ -Dappuser=<ApplicationsUserID_here (Default 0)> \\\n" +
         "              -Dappresp=<ApplicationsResponsibilityID_here (Default 20420)> \\\n" +
         "              -Dappid=<ApplicationsAppID_here (Default 1)> \n" +
         "              -Dhtp=<http | https> \\\n" +
         "              -Durltimeout=<seconds> (Default 30)]\\\n" +
         "            [ -DAFLOG_ENABLED=true \\\n" +
         "            -DAFLOG_FILENAME=test5b.log \\\n" +
         " -AFLOG_LEVEL=<OFF|STATEMENT|PROCEDURE|EVENT|EXCEPTION|ERROR|UNEXPECTED> ] \\\n" +
         "            oracle.apps.fnd.wf.mailer.Mailer\n" +
         "\n" +
         "   Note:   When specifying -Dhtp=https, the LD_LIBRARY_PATH environment variable \n" +
         "   should be replaced with $AF_LD_LIBRARY_PATH. Otherwise \n" +
         "   \"java.lang.UnsatisfiedLinkError: initSSLContextNative\" will be encountered.";

      // The empty branch is intentional. The program continues only when a nid or url is given, or
      // when protocol, server and account are all set. Anything else prints the usage and exits
      // with status 1.
      if ((nidStr != null || urlStr != null) ||
          (mailProtocol != null && (server != null && account != null))) {
      } else {
         System.err.println(usage);
         System.exit(1);
      }

      if (mailProtocol != null) {
         // The timeout is in seconds. A missing or unparsable value falls back to 5.
         int timeout = 5;
         String strTimeout = sysProps.getProperty("connect_timeout");
         if (strTimeout != null) {
            try {
               timeout = Integer.parseInt(strTimeout);
            } catch (NumberFormatException anException) {
               timeout = 5;
            }
         }
         int port = 0;
         String strPort = sysProps.getProperty("port");
         if (strPort != null) {
            try {
               port = Integer.parseInt(strPort);
            } catch (NumberFormatException anException) {
               port = 0;
            }
         }
         // The default port is filled in only for "imap" (143) and "smtp" (25), and the match is
         // case-sensitive. Any other protocol value keeps port 0.
         if (port == 0) {
            if (mailProtocol.equals("imap")) {
               port = IMAP_PORT;
            } else if (mailProtocol.equals("smtp")) {
               port = SMTP_PORT;
            }
         }
         if (!ValidationUtils.isSocketConnectable(server, port, timeout)) {
            System.err.println("Server " + server + " at port " + port + " is not reachable");
            System.exit(1);
         } else {
            System.out.println("Server " + server + " at port " + port + " is reachable");
         }

         // The connection should be attempted only if the server is
         // with reach.
         Properties properties = new Properties();
         // The mail session is built only after the socket probe succeeded, because an unreachable
         // server has already exited with status 1.
         String inboundPassword;

         // No database connection is used here.
         Connection dbConn = null;

         if (mailProtocol.equals("imap")) {
            inboundPassword = sysProps.getProperty("password");
            if (inboundPassword == null) {
               System.err.println(usage);
               System.exit(1);
            }
            properties.put("ACCOUNT", account);
            sysProps.put("INBOUND_PASSWORD", inboundPassword);
            properties.put("mail.store.protocol",  "imap");
            properties.put("mail.imap.host",  server);
            properties.put("mail.imap.port", String.valueOf(port));
            properties.put("mail.imap.user", account);
            properties.put("mail.user", account);
            Authenticator authenticator = new MailerAuthenticator(dbConn, properties);
            try {
               Session session = Session.getInstance(properties, authenticator);
               Store store = session.getStore();
               if (!connectToStore(store, timeout)) {
                  System.err.println("Unable to connect to IMAP account [" + account +
                                     "], please verify the account details");
               } else {
                  System.out.println("Successfully connected to the IMAP account");
                  String inboxFolderName = sysProps.getProperty("folder");
                  if (inboxFolderName != null) {
                     System.out.println("Testing existense of folder:" + inboxFolderName);
                     inboxFolderName = matchFolderName(store, inboxFolderName);
                     if (inboxFolderName == null) {
                        System.out.println("Folder does not exist!");
                     } else {
                        System.out.println("Folder [" + inboxFolderName + "] exists");
                     }
                  }
                  System.out.println("Note: Special folders like Inbox/Trash may not get listed on some IMAP servers");
                  System.out.println("Folders defined are:");
                  Folder defaultFolder = store.getDefaultFolder();
                  Folder[] serverFolders = defaultFolder.listSubscribed("*");
                  if(serverFolders != null) {
                     for (int x = 0; x < serverFolders.length; x++) {
                        System.out.println(serverFolders[x].getFullName());
                     }
                  }
                  else {
                      System.out.println("No folders found!");
                  }
                  store.close();
               }
            } catch(Exception e) {
               e.printStackTrace();
               System.exit(1);
            }
         } else if (mailProtocol.equals("smtp")) {
            properties.put("mail.transport.protocol", "smtp");
            properties.put("mail.smtp.user", account);
            properties.put("mail.smtp.host", server);
            properties.put("mail.smtp.port", String.valueOf(port));
            Authenticator authenticator = new MailerAuthenticator(dbConn, properties);
            try {
               Session session = Session.getInstance(properties, authenticator);
               Transport transport = session.getTransport();
               if (!connectToTransport(transport, timeout)) {
                  System.err.println("Unable to connect to SMTP account [" + account + "], please " +
                                     "verify the account details");
               } else {
                  System.out.println("Successfully connected to the SMTP account");
               }
               transport.close();
            } catch(Exception e) {
               e.printStackTrace();
               System.exit(1);
            }
         }
      }

      if (nidStr != null || urlStr != null) {
         int nid = 0;
         int user = 0;
         int resp = 0;
         int app = 0;

         Logger logger;
         String step = null;

         // The log level is set using a system property.
         try {
            step = "Setting up properties";
            if (nidStr != null) {
               nid = Integer.parseInt(nidStr);
            }

            // If these system properties don't exist, a default set of
            // resp, app and user IDs will be used.
            user = Integer.parseInt(sysProps.getProperty("appuser", "0"));
            resp = Integer.parseInt(sysProps.getProperty("appresp", "20420"));
            app = Integer.parseInt(sysProps.getProperty("appid", "1"));
            int urltimeout = Integer.parseInt(sysProps.getProperty("urltimeout", "30"));

            // Get the HTTP protocol and the Logger level so that you can
            // test out HTTPS.
            String htp = sysProps.getProperty("htp", "http");
            String logLvlStr = sysProps.getProperty("AFLOG_LEVEL", "OFF");
            // htp is turned into a dummy URL only so that setHttpsProtocolHandler sees the scheme
            // prefix. Any value other than "http" or "https" is passed through unchanged and
            // registers nothing.
            if (htp.equals("http")) {
               htp = "http://xx";
            } else if (htp.equals("https")) {
               htp = "https://xx";
            } else {
               // There are no other protocols that have been set up for communication.
            }

            // Derive the log level based on the input string.
            int loglvl = 0;
            // Levels run from OFF = 0 to UNEXPECTED = 6. Any unrecognised string is treated as
            // OFF.
            if (logLvlStr.equals("OFF")) {
               loglvl = 0;
            } else if (logLvlStr.equals("STATEMENT")) {
               loglvl = Log.STATEMENT;
            } else if (logLvlStr.equals("PROCEDURE")) {
               loglvl = Log.PROCEDURE;
            } else if (logLvlStr.equals("EVENT")) {
               loglvl = Log.EVENT;
            } else if (logLvlStr.equals("EXCEPTION")) {
               loglvl = Log.EXCEPTION;
            } else if (logLvlStr.equals("ERROR")) {
               loglvl = Log.ERROR;
            } else if (logLvlStr.equals("UNEXPECTED")) {
               loglvl = Log.UNEXPECTED;
            } else {
               loglvl = 0;
            }

            // Register the HTTPS protocol handler if needed.
            setHttpsProtocolHandler(htp);

            step = "Setting up Logger";

            step = "Setting up the WorkflowContext";
            String dbcfile = sysProps.getProperty("dbcfile", null);
            // A missing dbcfile prints the usage and exits with status 1 before any database work.
            if (dbcfile == null) {
               System.out.println("dbcfile property has not been set.");
               System.out.println(usage);
               System.exit(1);
            }
            WorkflowContext context = new WorkflowContext();

            logger = new Logger("Mailer", loglvl);
            // You need to start the logger now.
            logger.start(context);

            step = "Getting URL";
            URL url = null;
            // An explicit url takes precedence. The nid is looked up only when no url was given.
            if (nidStr != null && urlStr == null) {
               urlStr = getFrameworkUrl(context.getJDBCConnection(), nid);
            }
            if (urlStr != null && urlStr.length() > 0) {
               System.out.println("URL {" + urlStr + "}");
               url = new URL(urlStr);

            } else {
               System.out.println("*** URL is null or blank\n\n" + usage);
               System.exit(1);
            }
            if (url == null) {
               System.out.println("*** URL is null\n\n" + usage);
               System.exit(1);
            }
            context.releaseJDBCConnection();

            step = "Setting up the Parser";
            URLMIMEContent contentParser = new URLMIMEContent(logger, user, resp, app);
            step = "Setting up the parser";
            contentParser.setImagesAttached(true);
            contentParser.setStylesheetAttached(false);
            contentParser.setStylesheetEnabled(false);
            step = "Parsing the HTML stream";
            contentParser.reset();

            long start = System.currentTimeMillis();
            contentParser.parse("fwk", "AMERICAN", "AMERICA",
                                url, urltimeout, "Mozilla/4.76");
            long finish = System.currentTimeMillis();

            // Get all of the resources.
            step = "Getting the results of the parsing";
            int size = contentParser.getDocContent().length();
            HashMap resourceList = contentParser.getResources();
            int resources = resourceList.size();
            // Milliseconds are converted to seconds, so 1500 ms prints as 1.5 seconds. Only
            // exactly 1.0 keeps the singular "second".
            float timeTaken = (float)(finish - start)/(float)1000.;
            String units = " second";
            if (timeTaken != 1) {
               units = units + "s";
            }
            System.out.println("Connection to application server was successful and retrieved \n" +
                               size + " characters" + " plus " +  resources + " referenced objects.\n" +
                               " Time taken to establish the connection and\n obtain the content was " + timeTaken + units + "\n");

            // Print out all of the paths and content types.
            Iterator iterator = resourceList.values().iterator();
            System.out.println("Content ID\tFile name and Content Type");
            System.out.println("==========\t==========================");
            while (iterator.hasNext()) {
               HTMLResource res = (HTMLResource)iterator.next();
               System.out.println(" " + res.getIdName() + "\t" +
                                  res.getFilename() + " " + res.getContentType());
            }
         } catch(Exception e) {
            System.out.println("There was a problem encountered during {" + step + "} for " +
                               "notification/url {" + nidStr + "} {" + urlStr + "}" +
                               ". Caused by:\n" + e.toString());
            e.printStackTrace();
         }
      }
      // main always exits with status 0 at this point. A failure during the web-tier test is
      // printed above but does not change the exit status.
      System.exit(0);
   } // end of main()

} // End of Mailer class
