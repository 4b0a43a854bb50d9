/*
 * Sends workflow notification email through a JavaMail session and transport, and records the
 * addresses the mail server refuses. initOutbound turns the component parameters into session
 * properties, an authenticator, a transport, a formatter loaded by class name, a prepared status
 * query and a bounded list of invalid addresses. open and close connect and disconnect the
 * transport after first checking that the host and port are reachable. send delivers a message
 * either to the configured test address or to the given recipients, and reconnects if needed. The
 * TransportListener callbacks log each outcome and add unsent addresses to the invalid list, which
 * send checks before using the test address.
 */
package oracle.apps.fnd.wf.mailer;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;
import oracle.apps.fnd.cp.gsc.SvcComponentProcessor;
import oracle.apps.fnd.cp.gsc.ValidationUtils;
import oracle.apps.fnd.wf.common.NLSContext;
import oracle.apps.fnd.wf.common.NLSContextException;
import oracle.apps.fnd.wf.common.WorkflowContext;

/** Processor specialized to send email delivered
  * via the SMTP protocol using JavaMail
  */
public class      SMTPOutboundProcessor
       extends    SvcComponentProcessor
       implements TransportListener
{
    // RCS id for version control
    public static final String RCS_ID = "$Header: SMTPOutboundProcessor.java 26.25 2005/03/03 09:41:58 devuser ship $";
    /**
     * Initializing this constant registers the header string with VersionInfo under the package
     * name when the class loads; the boolean result matters less than that side effect.
     */
    public static final boolean RCS_ID_RECORD = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    /**
     * Prefix for the METHOD_NAME tags passed to the logger, so each entry reads as the fully
     * qualified class name followed by the method signature.
     */
    private static final String CLASS_PREFIX =
        SMTPOutboundProcessor.class.getName() + ".";

    /**
     * Counts rows for one notification whose mail_status is MAIL or INVALID and whose status is
     * set. shouldSendNotification reads the result by the alias count and treats zero as "do not
     * send".
     */
    private static final String mStatusSql =
        "SELECT count(*) count"               +
        " FROM wf_notifications"              +
        " WHERE notification_id = :1 "        +
        "  AND mail_status IN ('MAIL','INVALID') "  +
        "  AND status is not NULL ";
    /**
     * Prepared once in initOutbound on the connection passed there, reused by every
     * shouldSendNotification call and closed in release, so it lives only as long as that
     * connection.
     */
    private PreparedStatement mStatusStatement;
    private Session           mSession;
    private Transport         mTransport;
    /**
     * When this holds anything other than null, an empty string or NONE, send delivers every
     * message only to this address and ignores the real recipients.
     */
    protected String          mTestAddress;
    private String            mReplyTo;
    /**
     * Created from the class named by MESSAGE_FORMATTER. initOutbound initializes it, refresh
     * updates it, and release releases it.
     */
    private OutboundFormatter mMessageFormatter;
    private boolean           mAutocloseFyi;
    private boolean           mResetNls;
    private String            mNodeName;
    /**
     * Read from PROCESSOR_MAX_ERROR_COUNT in initOutbound and refresh; this class only stores it
     * and returns it through getMaxSendErrorCount.
     */
    private int               mMaxSendErrorCount;
    /**
     * Host, port and timeout are parsed once in initOutbound. open and close use all three for the
     * reachability check and as the connect and close timeout.
     */
    String                    mServerName;
    int                       mServerPort;
    int                       mOutTimeout;
    TransportMonitor          mTransportMonitor;
    /**
     * Bounded list of addresses the server refused. Both failure callbacks fill it, and send
     * consults it before redirecting to the test address.
     */
    InvalidEmailAddressList   mInvalidAddrList;

    /**
     * Calls release when the object is collected without stop or stopError having run. Being
     * final, subclasses cannot bypass this.
     */
    protected final void finalize() throws Throwable
    {
        release();
    }

    /**
     * Takes the parameters from the component and the JDBC connection from the workflow context,
     * which is already set, so the two-argument overload keeps that context.
     */
    protected void init() throws ProcessorException
    {
        String METHOD_NAME = CLASS_PREFIX + "init()";

        Properties props  = this.getComponent().getParameters();
        Connection conn   = this.getWorkflowContext().getJDBCConnection();

        this.initOutbound(conn,props);
    }

    /**
     * Each step is null-checked and then nulled, so a second call does nothing. Errors from
     * closing the statement are ignored, and the field is cleared in finally regardless. Both
     * listeners are removed before the transport reference is dropped. This does not disconnect
     * the transport; close does that.
     */
    final void release()
    {
        if (mStatusStatement != null)
        {
            try
            {
                this.mStatusStatement.close();
            } catch (SQLException se) {
            } finally {
                mStatusStatement = null;
            }
        }
        if (mMessageFormatter != null)
        {
            mMessageFormatter.release();
            mMessageFormatter = null;
        }
        if (mTransport != null && mTransportMonitor != null)
            mTransport.removeConnectionListener(mTransportMonitor);
        mTransportMonitor = null;
        if (mTransport != null)
            mTransport.removeTransportListener(this);
        mTransport = null;
        mSession = null;
    }


    /**
     * Passes a null context so the workflow context already on this processor is left unchanged.
     */
    protected void initOutbound(Connection conn,Properties props)
        throws ProcessorException
    {
        String METHOD_NAME = CLASS_PREFIX + "initOutbound()";

        initOutbound(null, conn,props);
    }

    /**
     * Must complete before open, send, refresh or shouldSendNotification, which all dereference
     * the session, transport, statement, formatter or invalid list built here. Each parse, lookup
     * or reflection failure is logged and rethrown as ProcessorException, leaving init incomplete.
     */
    protected void initOutbound(WorkflowContext  wfCtx,
                                Connection conn,
                                Properties props)
        throws ProcessorException
    {
        String METHOD_NAME = CLASS_PREFIX + "initOutbound()";

        // Replaces the workflow context only when one is supplied.
        if (wfCtx != null)
            this.setWorkflowContext(wfCtx);

        // Make sure the log level states are available
        if (mIsLogEnabled == null)
            mIsLogEnabled = this.getLogger().getLogEnabledState();

        // A fresh property set, so the session sees only the keys put here and none of the system
        // properties.
        Properties mailProperties = new Properties();

        this.getLogger().write(METHOD_NAME,"Setting up session",Log.STATEMENT);


        // Get the server to send the mail to
        mServerName = props.getProperty("OUTBOUND_SERVER");
        // The protocol defaults to smtp and is lowercased so that a value such as SMTP still
        // matches the provider name.
        String outboundProtocol = props.getProperty("OUTBOUND_PROTOCOL","smtp").toLowerCase();
        // Splits the configured server into a host and an optional port. A null result means
        // nothing usable was configured, which is fatal.
        String elements[] = Mailer.parseServerForPort(mServerName);
        if (elements == null)
        {
            this.getLogger().write(METHOD_NAME,"No outbound server or port specified",Log.UNEXPECTED);
            throw new ProcessorException("No outbound server or port specified");
        }

        mServerName = elements[0];

        // A second element is the explicit port; a non-numeric port fails init. With only a host,
        // Mailer.SMTP_PORT is used.
        if (elements.length > 1)
        {
            try
            {
                this.mServerPort = Integer.parseInt(elements[1]);
            } catch (NumberFormatException nfe)
            {
                this.getLogger().write(METHOD_NAME,"Unable to parse the outbound port number -> " + nfe.toString(),Log.UNEXPECTED);
                throw new ProcessorException("Unable to parse the outbound port number -> " + nfe.toString());

            }
        }
        else
            mServerPort = Mailer.SMTP_PORT;
        try
        {
            // Defaults to Mailer.OUT_CONNECT_TIMEOUT when the parameter is absent; a non-numeric
            // value fails init.
            this.mOutTimeout = Integer.parseInt(props.getProperty("OUTBOUND_CONNECTION_TIMEOUT",
                                                                  String.valueOf(Mailer.OUT_CONNECT_TIMEOUT)));
        } catch (NumberFormatException nfe)
        {
            this.getLogger().write(METHOD_NAME,"Unable to parse the outbound timeout -> " + nfe.toString(),Log.UNEXPECTED);
            throw new ProcessorException("Unable to parse the outbound timeout ->" + nfe.toString());

        }
        // Get the server protocol to send the mail out with and default to smtp
        mailProperties.put("mail.transport.protocol",outboundProtocol);

        // Get the server to send the mail to
        mailProperties.put("mail.smtp.host",this.mServerName);
        // Get the port of the server
        mailProperties.put("mail.smtp.port",Integer.toString(this.mServerPort));

        // FROM defaults to NOFROM and REPLYTO to noaccount. Both go to getFromAddress, and the
        // reply-to value also becomes mail.smtp.user below.
        String fromStr      = props.getProperty("FROM","NOFROM");
        String replyToStr   = props.getProperty("REPLYTO", "noaccount");
        InternetAddress fromAddr = null;
        InternetAddress replyToAddr = null;
        // Uppercased and defaulting to WFMAILER, this is the key used to obtain the NLSContext
        // instance.
        mNodeName = props.getProperty("NODENAME", "WFMAILER").toUpperCase();

        // Get the characterset to be used for encoding the personal name of the from
        // address
        NLSContext nlsContext = null;

        try
        {
            nlsContext = NLSContext.getInstance(mNodeName);

        } catch (NLSContextException nce)
        {
            this.getLogger().write(CLASS_PREFIX+METHOD_NAME,"Unable to get an instance of NLSContext -> " + nce.toString(),Log.UNEXPECTED);
            throw new ProcessorException("Unable to get an instance of NLSContext -> " + nce.toString());
        }

        // The session codeset is mapped to an IANA charset name, which getFromAddress uses to
        // encode the personal name of the From address.
        String sessionCodeset = nlsContext.getSessionCodeset();
        String sessionIANA = nlsContext.mapCharset(sessionCodeset, NLSContext.ORACLE_TO_IANA);

        // Create the appropriate addresses making sure to encode the personal name if
        // and only if necessary
        try
        {
            // Get the from address
            fromAddr = Mailer.getFromAddress(fromStr,replyToStr,sessionIANA);

        } catch (UnsupportedEncodingException usee)
        {
            this.getLogger().write(METHOD_NAME,"Unable to set the personal name {" + fromStr + "} " +
                                         "using encoding {" + sessionIANA + "}",Log.UNEXPECTED);
            throw new ProcessorException("Unable to set the personal name {" + fromStr + "} " +
                                         "using encoding {" + sessionIANA + "} -> " + usee.toString());

        }
        // Get the replyTo address, no encoding required here
        replyToAddr = new InternetAddress();
        // setAddress stores the string as given, without parsing it or adding a personal name.
        replyToAddr.setAddress(replyToStr);

        // JavaMail uses mail.from as the default envelope sender and mail.smtp.user as the default
        // SMTP user name, which here is the reply-to address.
        mailProperties.put("mail.from"      ,fromAddr.toString());
        mailProperties.put("mail.smtp.user" ,replyToAddr.toString());
        // Always send partial messages
        mailProperties.put("mail.smtp.sendpartial","true");

        // Logs the whole session property set at EXCEPTION level, so it appears whenever that
        // level is enabled.
        this.getLogger().write(METHOD_NAME,"Outbound processor email properties -> " + mailProperties.toString(),
                                            Log.EXCEPTION);

        try
        {
            // Session.getInstance builds a new session rather than the shared default one. The
            // authenticator is given the connection and properties and is consulted when the
            // server asks for credentials.
            Authenticator ma = new MailerAuthenticator(conn,mailProperties);
            this.mSession        = Session.getInstance(mailProperties,ma);

            this.getLogger().write(METHOD_NAME,"Obtained sesion",Log.STATEMENT);

            // Set whether we should run in debug mode
            this.mSession.setDebug((props.getProperty("DEBUG_MAIL_SESSION","N").equals("Y")));

            // The no-argument getTransport picks the provider from mail.transport.protocol; an
            // unknown protocol surfaces as NoSuchProviderException below.
            this.mTransport      = mSession.getTransport();

            this.getLogger().write(METHOD_NAME,"Setting up message formatter -> " +
                                         props.getProperty("MESSAGE_FORMATTER"),
                                         Log.STATEMENT);

            // The class must implement OutboundFormatter and have an accessible no-argument
            // constructor. Otherwise ClassNotFoundException, InstantiationException or
            // IllegalAccessException is converted below.
            Class c = Class.forName(props.getProperty("MESSAGE_FORMATTER"));
            this.mMessageFormatter = (OutboundFormatter)c.newInstance();
            this.mMessageFormatter.initialize(conn,this.mSession,this.getLogger(),props);

            // Registers the connection monitor and this object as the transport listener. release
            // removes both again.
            mTransportMonitor = new TransportMonitor();
            this.mTransport.addConnectionListener(mTransportMonitor);
            this.mTransport.addTransportListener(this);

            mTestAddress = props.getProperty("TEST_ADDRESS");
            mReplyTo     = props.getProperty("REPLYTO");
            // Only an exact Y enables AUTOCLOSE_FYI or RESET_NLS; any other value disables them.
            // refresh repeats these reads.
            mAutocloseFyi = ((props.getProperty("AUTOCLOSE_FYI").equals("Y"))?true:false);
            mResetNls = ((props.getProperty("RESET_NLS").equals("Y"))?true:false);
            mMaxSendErrorCount = Integer.parseInt(props.getProperty("PROCESSOR_MAX_ERROR_COUNT"));
        } catch (NoSuchProviderException e)
        {
            // Each checked failure from session, transport or formatter setup is logged at
            // UNEXPECTED level and rethrown as ProcessorException with the original text.
            this.getLogger().write(METHOD_NAME,"NoSuchProviderException -> " + e.toString(),Log.UNEXPECTED);
            throw new ProcessorException("NoSuchProviderException -> " + e.toString());
        } catch (ClassNotFoundException e)
        {
            this.getLogger().write(METHOD_NAME,"ClassNotFoundException -> " + e.toString(),Log.UNEXPECTED);
            throw new ProcessorException("ClassNotFoundException -> " + e.toString());
        } catch (InstantiationException e)
        {
            this.getLogger().write(METHOD_NAME,"InstantiationException -> " + e.toString(),Log.UNEXPECTED);
            throw new ProcessorException("InstantiationException -> " + e.toString());
        } catch (IllegalAccessException e)
        {
            this.getLogger().write(METHOD_NAME,"InstantiationException -> " + e.toString(),Log.UNEXPECTED);
            throw new ProcessorException("InstantiationException -> " + e.toString());
        } catch (FormatterException fe)
        {
            this.getLogger().write(METHOD_NAME,"FormatterException -> " + fe.toString(),Log.UNEXPECTED);
            throw new ProcessorException("FormatterExeption -> " + fe.toString());

        }

        try
        {
            // Binds the status statement to this connection for the processor's lifetime.
            this.mStatusStatement = conn.prepareStatement(this.mStatusSql);
        } catch (SQLException se)
        {
            this.getLogger().write(METHOD_NAME,"Unable to initialize statement {" +
                                         this.mStatusSql + "} -> " + se.toString(),
                                         Log.ERROR);

            throw new ProcessorException("Unable to initialize statement {" + this.mStatusSql + "} -> " +
                                         se.toString());

        }
        int maxListSize;
        try
        {
            // Defaults to 100 entries when MAX_INVALID_ADDR_LIST_SIZE is absent; a non-numeric
            // value fails init.
            maxListSize = Integer.parseInt(props.getProperty("MAX_INVALID_ADDR_LIST_SIZE",
                                                             "100"));
        } catch (NumberFormatException nfe)
        {
            this.getLogger().write(METHOD_NAME,"Unable to parse the invalid email address list size -> " + nfe.toString(),Log.UNEXPECTED);
            throw new ProcessorException("Unable to parse the invalid email address list size ->" + nfe.toString());

        }
        // Built last, so it exists only if every earlier step succeeded; refresh depends on it.
        this.mInvalidAddrList = new InvalidEmailAddressList(maxListSize,this.getLogger());
    }

    /**
     * Re-reads only the test address, reply-to, the two flags, the error count and the formatter
     * settings. Server, port, timeout, protocol and From stay as initOutbound set them, so
     * changing those needs a new init. It must run after initOutbound, since it dereferences the
     * invalid list and the formatter.
     */
    protected void refresh() throws ProcessorException
    {
        String METHOD_NAME = CLASS_PREFIX + "refresh()";

        // Make sure the log level states are available
        if (mIsLogEnabled == null)
            mIsLogEnabled = this.getLogger().getLogEnabledState();

        this.mInvalidAddrList.refreshLoggerState();

        Properties props = this.getComponent().getParameters();
        this.mTestAddress  = props.getProperty("TEST_ADDRESS");
        this.mReplyTo      = props.getProperty("REPLYTO");
        mAutocloseFyi = ((props.getProperty("AUTOCLOSE_FYI").equals("Y"))?true:false);
        mResetNls = ((props.getProperty("RESET_NLS").equals("Y"))?true:false);
        mMaxSendErrorCount = Integer.parseInt(props.getProperty("PROCESSOR_MAX_ERROR_COUNT"));
        try
        {
            this.mMessageFormatter.refresh(props);
        } catch (FormatterException fe)
        {
            this.getLogger().write(METHOD_NAME,"Problem refreshing the Outbound Formatter ->" + fe.toString(),Log.UNEXPECTED);
            throw new ProcessorException("Problem refreshing the Outbound Formatter ->" + fe.toString());

        }
    }

    /**
     * Fails fast with ProcessorException when a plain socket to the host and port cannot be opened
     * within the timeout, before JavaMail tries to connect. send also calls this to reconnect.
     */
    protected void open() throws ProcessorException
    {
        String METHOD_NAME = CLASS_PREFIX + "open()";

        ///CHECK IF THE HOST:PORT IS REACHABLE
        if (!ValidationUtils.isSocketConnectable(mServerName,mServerPort,mOutTimeout))
            throw new ProcessorException("Unable to establish a network connection to {"+ mServerName +","+mServerPort+"}");

        if (this.mTransport != null)
        {

            // Asks the transport itself: the monitor's events arrive later, on another thread.
            if (!this.mTransport.isConnected())
            {
                // The helper reports failure as false rather than throwing, so a failed connect is
                // turned into a ProcessorException here.
                if (!Mailer.connectToTransport(this.mTransport,mOutTimeout))
                {
                    this.getLogger().write(METHOD_NAME,"Unable to connect to tranport",
                                                 Log.UNEXPECTED);
                    throw new ProcessorException("Unable to connect to tranport");

                }
            } else if (mIsLogEnabled[Log.STATEMENT])
            {
                this.getLogger().write(METHOD_NAME,"Transport is already connected",
                                             Log.STATEMENT);
            }
        } else
        {
            this.getLogger().write(METHOD_NAME,"Transport is NULL. Unable to establish a connection.",
                                         Log.UNEXPECTED);
            throw new ProcessorException("Transport is NULL. Unable to establish a connection.");

        }
    }

    /**
     * Returns the recipients from the message headers, not the addresses actually used, so with a
     * test address the result still lists the original recipients. Returns null without sending
     * when the message is null or no target addresses remain.
     */
    Address[] send(Message msg,Address[] recipientList)
        throws  SendFailedException,
                MessagingException,
                ProcessorException
    {
        String METHOD_NAME = CLASS_PREFIX + "send(Message)";

        if (msg == null)
        {
            if (mIsLogEnabled[Log.EXCEPTION])
                this.getLogger().write(METHOD_NAME,"No message to send.",Log.EXCEPTION);
            return null;
        }
        Address addresses[] = null;
        // If a test address exists, then we are NOT going to send to anyone else.
        if (this.mTestAddress != null && !this.mTestAddress.equals("") &&
            !this.mTestAddress.equals("NONE"))
        {
            // A test address already refused by the server is skipped, so nothing is sent at all.
            // Otherwise it is parsed in non-strict mode, which allows a comma-separated list.
            if (this.mInvalidAddrList.inList(mTestAddress))
                addresses = null;
            else
               addresses = InternetAddress.parse(this.mTestAddress,false);

        } else
            addresses = recipientList;

        // Also reached when no test address is in use and recipientList is null.
        if (addresses == null)
        {
            if (mIsLogEnabled[Log.EXCEPTION])
                this.getLogger().write(METHOD_NAME,"No recipients. Verify the email addresses including that of the Test Address if used.",
                                             Log.EXCEPTION);
            return null;
        }
        // A dropped connection is reopened through open, including the reachability check; a
        // failure is rethrown with a reconnect message.
        if (!this.mTransport.isConnected())
        {
            if (mIsLogEnabled[Log.UNEXPECTED])
                this.getLogger().write(METHOD_NAME,"Transport is not connected. Attempting to reconnect.",
                                             Log.UNEXPECTED);
            try
            {
                this.open();
            } catch (ProcessorException pe)
            {
                this.getLogger().write(METHOD_NAME,"Attempt to reconnect to the transport failed ->" + pe.toString(),
                                             Log.UNEXPECTED);
                throw new ProcessorException("Attempt to reconnect to the transport failed ->" + pe.toString());

            }
        }
        // Logs both the header recipients and the actual targets, which differ when the test
        // address is in use.
        if (mIsLogEnabled[Log.EXCEPTION])
            this.getLogger().write(METHOD_NAME,"Intending to send email to -> " +
                                         Mailer.formatAddresses(msg.getAllRecipients()) +
                                         ". Sending to -> " +
                                         Mailer.formatAddresses(addresses),Log.EXCEPTION);

        Address tempAddr2[] = msg.getFrom();
        if (tempAddr2 != null &&
            this.mIsLogEnabled[Log.STATEMENT])
        {
            this.getLogger().write(METHOD_NAME,"From address -> " +
                                         Mailer.formatAddresses(tempAddr2),
                                         Log.EXCEPTION);
        }

        // Because mail.smtp.sendpartial is true, valid addresses still receive the message when
        // some fail. SendFailedException can still propagate, and the transport events go to the
        // three listener methods below.
        this.mTransport.sendMessage(msg,addresses);

        return msg.getAllRecipients();

    }

    /**
     * Runs the same reachability check as open, so an unreachable host throws before any close is
     * attempted. A transport that is already disconnected, or a close that fails, is only logged;
     * only a null transport throws.
     */
    protected void close() throws ProcessorException
    {
        String METHOD_NAME = CLASS_PREFIX + "close()";

        ///CHECK IF THE HOST:PORT IS REACHABLE
        if (!ValidationUtils.isSocketConnectable(mServerName, mServerPort, mOutTimeout))
            throw new ProcessorException("Unable to establish a network connection to {"+ mServerName +","+mServerPort+"}");

        if (this.mTransport != null)
        {
            if (!this.mTransport.isConnected())
            {
                if (this.mIsLogEnabled[Log.STATEMENT])
                    this.getLogger().write(METHOD_NAME,"Transport is already disconnected",
                                                 Log.STATEMENT);
            } else if (!Mailer.closeTransport(this.mTransport,mOutTimeout))
            {
                this.getLogger().write(METHOD_NAME,"Unable to close transport connection",
                                             Log.UNEXPECTED);
            }
        } else
        {
            this.getLogger().write(METHOD_NAME,"Transport is NULL. Unable to close a connection.",
                                         Log.UNEXPECTED);
            throw new ProcessorException("Transport is NULL. Unable to close a connection.");

        }

    }

    /**
     * stop and stopError both just call release; neither disconnects the transport.
     */
    protected void stop()
    {
        release();
    }

    protected void stopError()
    {
        release();
    }

    /**
     * Does nothing; sending goes through send instead.
     */
    protected void processMessage(Object readObj)
        throws ProcessorException
    {

    }

    public void messageDelivered(TransportEvent e)
    {
        String METHOD_NAME = CLASS_PREFIX + "messageDelivered(TransportEvent)";

        // Uses only the valid sent addresses; this outcome is logged and nothing else changes.
        Address addressArray[] = e.getValidSentAddresses();
        if (this.mIsLogEnabled[Log.STATEMENT])
            this.getLogger().write(METHOD_NAME,"Email to " + Mailer.formatAddresses(addressArray) +
                                         " was accepted for delivery",Log.STATEMENT);
    }


    public void messageNotDelivered(TransportEvent e)
    {
        String METHOD_NAME = CLASS_PREFIX + "messageNotDelivered(TransportEvent)";

        // Only the valid but unsent addresses are recorded, as strings; addresses JavaMail found
        // invalid are not added. The loop condition also guards against a null array.
        Address addressArray[] = e.getValidUnsentAddresses();
        if (this.mIsLogEnabled[Log.ERROR])
            this.getLogger().write(METHOD_NAME,"Email to " + Mailer.formatAddresses(addressArray) +
                                         " was not accepted for delivery.",Log.ERROR);

        for (int i=0;addressArray != null && i<addressArray.length;i++)
        {
            this.mInvalidAddrList.add(addressArray[i].toString());
        }
    }

    /**
     * Logs the accepted addresses at STATEMENT level and the refused ones at ERROR level, then
     * records each refused address in the invalid list, as messageNotDelivered does.
     */
    public void messagePartiallyDelivered(TransportEvent e)
    {
        String METHOD_NAME = CLASS_PREFIX + "messagePartiallyDelivered(TransportEvent)";

        Address addressArray[] = e.getValidUnsentAddresses();
        Address addressArray2[] = e.getValidSentAddresses();
        if (this.mIsLogEnabled[Log.STATEMENT])
            this.getLogger().write(METHOD_NAME,"Email to " + Mailer.formatAddresses(addressArray2) +
                                         " was accepted for delivery",Log.STATEMENT);
        if (this.mIsLogEnabled[Log.ERROR])
            this.getLogger().write(METHOD_NAME,"Email to " + Mailer.formatAddresses(addressArray) +
                                         " was not accepted for delivery.",Log.ERROR);

        for (int i=0;addressArray != null && i<addressArray.length;i++)
        {
            this.mInvalidAddrList.add(addressArray[i].toString());
        }

    }

    Session getSession()
    {
        return mSession;
    }

    Transport getTransport()
    {
        return mTransport;
    }

    /**
     * Swaps the reference only. The listeners stay on the old transport, and release removes
     * listeners only from whichever transport is current.
     */
    void setTransport(Transport transport)
    {
        mTransport = transport;
    }

    String getTestAddress()
    {
        return mTestAddress;
    }

    /**
     * Takes effect from the next send, which decides between test address and real recipients on
     * each call.
     */
    void setTestAddress(String testAddress)
    {
        mTestAddress = testAddress;
    }

    String getReplyTo()
    {
        return mReplyTo;
    }

    void setReplyTo(String replyTo)
    {
        mReplyTo = replyTo;
    }

    OutboundFormatter getMessageFormatter()
    {
        return mMessageFormatter;
    }

    void setMessageFormatter(OutboundFormatter messageFormatter)
    {
        mMessageFormatter = messageFormatter;
    }

    boolean isAutocloseFyi()
    {
        return mAutocloseFyi;
    }

    void setAutocloseFyi(boolean autocloseFyi)
    {
        mAutocloseFyi = autocloseFyi;
    }

    boolean isResetNls()
    {
        return mResetNls;
    }

    void setResetNls(boolean resetNls)
    {
        mResetNls = resetNls;
    }

    String getNodeName()
    {
        return mNodeName;
    }

    void setNodeName(String nodeName)
    {
        mNodeName = nodeName;
    }

    int getMaxSendErrorCount()
    {
        return mMaxSendErrorCount;
    }

    /**
     * Ids below 1 return true without a query. Otherwise the result is true when the status query
     * counts at least one row. For example, a notification with mail_status MAIL and a non-null
     * status counts 1 and returns true; one with any other mail_status counts 0 and returns false.
     * SQL errors propagate, and every call shares the single prepared statement.
     */
    final boolean shouldSendNotification(int nid) throws SQLException
    {
        String METHOD_NAME = CLASS_PREFIX + "shouldSendNotification(Connection, int)";

        if (nid < 1)
        {
            return true;
        }

        ResultSet rs = null;
        int count=0;
        try
        {
            // Clears the previous call's binding before setting this id.
            this.mStatusStatement.clearParameters();
            this.mStatusStatement.setInt(1,nid);
            rs = this.mStatusStatement.executeQuery();
            // count(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            count = rs.getInt("count");
        } catch (SQLException se)
        {
            throw se;
        } finally
        {
            try
            {
                // The result set is closed even when the query fails, and errors from that close
                // are ignored so the original exception is the one that propagates.
                if (rs!=null)
                    rs.close();
            } catch (SQLException se)
            {
            }
        }
        if (count == 0) return false;
        else return true;
    }

    //--------------------------------------------------------------------------------

    private class TransportMonitor implements ConnectionListener
    {
        private final String CLASS_PREFIX =
            TransportMonitor.class.getName() + ".";

        /**
         * Tracks the last connection event received; disconnected and closed both clear it, and
         * opened sets it.
         */
        private boolean mConnected = false;

        TransportMonitor()
        {
        }

        public void disconnected(ConnectionEvent ce)
        {
            String METHOD_NAME = CLASS_PREFIX + "disconnected(ConnectionEvent)";
            SMTPOutboundProcessor.this.getLogger().write(METHOD_NAME,
                                                         "Transport connection has been disconnected",
                                                         Log.STATEMENT);
            this.mConnected = false;
        }

        public void closed(ConnectionEvent ce)
        {
            String METHOD_NAME = CLASS_PREFIX + "closed(ConnectionEvent)";
            SMTPOutboundProcessor.this.getLogger().write(METHOD_NAME,
                                                         "Transport connection has been closed",
                                                         Log.STATEMENT);
            this.mConnected = false;
        }

        public void opened(ConnectionEvent ce)
        {
            String METHOD_NAME = CLASS_PREFIX + "opened(ConnectionEvent)";
            SMTPOutboundProcessor.this.getLogger().write(METHOD_NAME,
                                                         "Transport connection has been opened",
                                                         Log.STATEMENT);
            this.mConnected = true;
        }

        /**
         * Reports the state from the last event; open, send and close ask the transport directly
         * instead.
         */
        boolean isConnected() { return this.mConnected; }

    }

}
