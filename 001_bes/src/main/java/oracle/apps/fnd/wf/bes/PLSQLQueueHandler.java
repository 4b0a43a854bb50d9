package oracle.apps.fnd.wf.bes;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.WFAgent;
import oracle.apps.fnd.wf.WFEvent;
import oracle.apps.fnd.wf.bes.server.AgentEO;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.CLOB;

/** Contains the PL/SQL QueueHandler implementation for the
 *  QueueHandlerInterface.
 */
public class PLSQLQueueHandler implements QueueHandlerInterface
{

  /* version information from SCM */
  public static final String RCS_ID="$Header: PLSQLQueueHandler.java 26.7 2005/03/16 18:21:55 devuser noship $";
  public static final boolean RCS_ID_RECORDED = 
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

  /** Name of class.  Used for printing logging messages. */
  private static final String CLASS_PREFIX = PLSQLQueueHandler.class.getName()+".";

  /** Connection specific to agent-listener thread.  This should only be
   *  accessed from within the individual agent-listener threads.
   */
  private Connection mConnection = null;

  /** Log object specific to agent-listener thread. */
  private Log mLog = null;

  /** Unique identifier for log messages. */
  private String mUniqueLogId = null;

  /** Statement for enqueuing messages. */
  private OracleCallableStatement mEnqueueCallableStatement = null;

  /** Statement for dequeueing messages. */
  private OracleCallableStatement mDequeueCallableStatement = null;

  /** Seconds to wait when dequeueing messages. */
  private int mReadWaitTime;

  /** Agent to which this QueueHandler is assigned. */
  private AgentEO mAgent = null;

  /** Correlation id. */
  private String mCorrelationId;

  /** Flag indicating if correlation id has been set. */
  private boolean mCorrelationIdSet = false;

  /* Calculate the DEFER_EVT_DATA_READ Flag */
  private boolean mDeferEvtDataRead = false;
  /**
   * Holds the CLOB from the last dequeue. It is reset at the start of every dequeue. When deferred
   * reading is on, enqueue attaches it to the outgoing event, so event data can be passed on
   * without being put into the BusinessEvent.
   */
  private CLOB mLastDequeuedEventData = null;

  /** Returns the state of this object as a <code>String</code>.
   *  @return Returns the state of this object as a <code>String</code>.
   */
  public final String toString() {
    // Only the connection, log, statements and agent are shown. Timeout, correlation id and the
    // defer flag are left out.
    String DELIMITER = ",";
    StringBuffer strBuff = new StringBuffer();

   String start = "{";
   String end = "}";

   strBuff
     .append("PLSQLQueueHandler")
     .append(start)
     .append("mConnection=" + this.mConnection)
     .append(DELIMITER)
     .append("mLog=" + this.mLog)
     .append(DELIMITER)
     .append("mEnqueueCallableStatement=" + this.mEnqueueCallableStatement)
     .append(DELIMITER)
     .append("mDequeueCallableStatement=" + this.mDequeueCallableStatement)
     .append(DELIMITER)
     .append("mAgent=" + this.mAgent)
     .append(end);

    return strBuff.toString();
  }

   /**
    * Initializes the <code>QueueHandlerInterface</code> object this parameter
    * implements with other parameters such as the agent, logger, and
    * the database connection to use.
    *
    * @param  conn            the database connection to use
    * @param  agent           The WF_AGENT associated to this queue handler for
    *                         use in dequeuing messages
    * @param  log             Logger to use
    * @param  uniqueId        unique identifier for log messages
    * @param  properties      read timeout, correlation id and deferred
    *                         event data read settings
    * @throws QueueHandlerException
    */

   public void init(Connection conn, AgentEO agent, Log log,
                           String uniqueId, Properties properties)
      throws QueueHandlerException
   {
      // Fields are assigned before validation so that mLog can record the failures below. They
      // stay set even if init throws. properties must not be null.
      this.mConnection       = conn;
      this.mLog              = log;
      this.mUniqueLogId      = uniqueId;
      this.mAgent            = agent;
      final String METHOD_NAME = "init() :";
      String errorMsg = null;

      // Read in the Read Timeout Property
      String readWaitTimeStr = properties.getProperty("readTimeoutKey");
      if (readWaitTimeStr == null)
      {
        errorMsg = "Read wait timeout value must be passed.";

        this.mLog.write(this,
          METHOD_NAME + errorMsg,
          Log.UNEXPECTED);
        throw new QueueHandlerException(errorMsg);
      }

      try {
        // The value is in seconds. Text such as "ten" is rejected, but a negative number is
        // accepted as is. It is bound into the dequeue statement once, when that statement is
        // first prepared.
        this.mReadWaitTime = Integer.parseInt(readWaitTimeStr);
      } catch (NumberFormatException nfe) {
        errorMsg = "Read wait timeout value must be a number.";

        this.mLog.write(this,
          METHOD_NAME + errorMsg,
          Log.UNEXPECTED);
        throw new QueueHandlerException(errorMsg);
      }

      // Read the Correlation ID
      this.mCorrelationId = properties.getProperty("correlationIdKey");

      // Calculate the DEFER_EVT_DATA_READ Flag
      String deferEvtDataRead = properties.getProperty("deferEvtDataRead");
      // Only "Y" or "y" turns deferred reading on. An absent value or any other value leaves it
      // off.
      this.mDeferEvtDataRead = (deferEvtDataRead != null
                        && deferEvtDataRead.equalsIgnoreCase("Y"));
      return;
   }

   /**
    * Stores the id; the next dequeue sends it to the database.
    */
   public void setCorrelationId(String corrId)
   {
      this.mCorrelationId = corrId;
      this.mCorrelationIdSet = false;
   }

   /**
    * Dequeues a <code>BusinessEvent</code> from this agent's associated
    * queue table
    *
    * @return the dequeued <code>BusinessEvent</code>, null otherwise
    * @throws QueueHandlerException
    */
   public BusinessEvent dequeue()
          throws QueueHandlerException
   {
      // Order matters here. The statement is prepared and the correlation is set first, then the
      // cache is cleared and the call runs. The CLOB is cached before the defer step can clear it
      // from the event.
      final String METHOD_NAME = "dequeue() :";
      String errorMsg = null;

      this.mLog.write(this, METHOD_NAME + "BEGIN", Log.PROCEDURE);

      // The statement is prepared lazily and reused across calls. It is dropped on an execute
      // failure, so the next call prepares it again.
      if (mDequeueCallableStatement == null) {
         prepareDequeueStatement();
      }

      // Sent before the first DEQUEUE so that call sees it. If it fails, the flag stays false and
      // the next dequeue tries again.
      if (!this.mCorrelationIdSet) {

         updateCorrelation(this.mConnection, this.mCorrelationId);
      }

      BusinessEvent event = null;
      WFEvent wfEvent = null;

      // Reset the Last Dequeued Event data
      this.mLastDequeuedEventData = null;

      try {
         // Execute the CallableStatement
         this.mDequeueCallableStatement.execute();

         // Retrieve the Out Parameter
         wfEvent = (WFEvent)mDequeueCallableStatement.getCustomDatum(2, new WFEvent());

      } catch (SQLException se) {
         errorMsg = "Could not execute() the CallableStatement or retrieve OUT " +
                    "parameter -> " + se;

         this.mLog.write(this,
            METHOD_NAME + errorMsg,
            Log.ERROR);

         try {
           // The failed statement is closed and dropped so the next dequeue prepares a fresh one.
           if(this.mDequeueCallableStatement != null) this.mDequeueCallableStatement.close();
         }
         catch(SQLException e){}
         finally { this.mDequeueCallableStatement = null; }

         throw new QueueHandlerException(errorMsg);
      }

      // A null OUT value means no message arrived within mReadWaitTime seconds. It is logged as a
      // timeout and is not an error.
      if (wfEvent == null) {

         //if wfEvent is null, return null and log that the
         //dequeue timed out.
         this.mLog.write(this,
            METHOD_NAME + "Read timed out.", Log.STATEMENT);

         return null;
      }

      // Cache the CLOB Reference of Event Data Immediately
      this.mLog.write(this,
        METHOD_NAME + "Caching the Event Data CLOB " +
        "Reference in Queue Handler", Log.STATEMENT);

      try {
        // The CLOB is taken before setEventData(null) below, so the reference is kept even when
        // the event's data is cleared.
        this.mLastDequeuedEventData = wfEvent.getEventData();
      } catch (SQLException e) {
        errorMsg = "Could not Retrieve the Event Data from wfEvent ->" + e;

        this.mLog.write(this,
          METHOD_NAME + errorMsg,
          Log.UNEXPECTED);
        throw new QueueHandlerException(errorMsg);
      }

      // Calculate the DEFER_EVT_DATA_READ Flag and also Keep the CLOB in
      // Session
      if (this.mDeferEvtDataRead) {

        this.mLog.write(this,
          METHOD_NAME + "Defer the Read of CLOB reference of Event Data",
          Log.EXCEPTION);

          try {
            // With deferred reading on, the BusinessEvent built below carries no event data. The
            // CLOB stays reachable through getEventData and is reattached by the next enqueue.
            wfEvent.setEventData(null);
          } catch (SQLException e) {
            errorMsg = "Could not set wfEvent Event Data to null ->" + e;

            this.mLog.write(this,
              METHOD_NAME + errorMsg,
              Log.UNEXPECTED);
            throw new QueueHandlerException(errorMsg);
          }
      }

      try {
         event = new BusinessEvent(wfEvent);

      } catch (BusinessEventException e) {
         errorMsg = "Problem converting WFEvent to BusinessEvent -> " + e;

         this.mLog.write(this,
            METHOD_NAME + errorMsg,
            Log.UNEXPECTED);
         throw new QueueHandlerException(errorMsg);
      }

      this.mLog.write(this,
        METHOD_NAME + "Dequeued the following BusinessEvent -> " +
        event, Log.EXCEPTION);

      return event;
   }

   public String enqueue(BusinessEvent event)
     throws QueueHandlerException
   {
      final String METHOD_NAME = "enqueue() :";
      String errorMsg = null;

      this.mLog.write(this,  METHOD_NAME + "BEGIN (" + event + ")", Log.PROCEDURE);

      // Prepare the Enqueue Statement
      if (this.mEnqueueCallableStatement == null) {
         prepareEnqueueStatement();
      }

      // Create a WFEvent
      WFEvent wfEvent = null;
      try {

        wfEvent = event.toWFEvent(this.mConnection);
      } catch (BusinessEventException e) {
        // This message is logged and, in the WF_JAVA_ERROR path below, also appended to the
        // event's error message. That path is the only one that retries.
        errorMsg = "Problem converting BusinessEvent to WFEvent -> " + e;

        this.mLog.write(this,
          METHOD_NAME + errorMsg,
          Log.UNEXPECTED);

        //If we had a problem converting the BusinessEvent to a WFEvent then it probably
        //was because of a problem with the object.  We allow one chance to set the exception into
        //the WFEvent if the to agent is WF_JAVA_ERROR.  We log the error
        //message stored in the BusinessEvent with the
        //exception message so the caller can see what is the problem.

        Object payload = event.getObject();
        e.getLinkedException();

        //Do we have an exception agent name and payload?
        if (this.mAgent.getAgentName().equals("WF_JAVA_ERROR") && payload != null){
          //try and set the payload to null
          try {
              //carefully set the object to null
              event.setObject(null);
          } catch (Exception ex) {

          }

          //log the given error message and the exception
          event.setErrorMessage(event.getErrorMessage() + errorMsg);

          //create a new WFEvent with this new BusinessEvent.
          //If we get a problem this time, return an exception
          try {
            // Second attempt without the payload. A failure here is final.
            wfEvent = event.toWFEvent(this.mConnection);
          } catch (BusinessEventException ex) {
            errorMsg = "Problem converting BusinessEvent without Object to WFEvent -> " + ex;
            this.mLog.write(this,
              METHOD_NAME + errorMsg,
              Log.UNEXPECTED);
            throw new QueueHandlerException(errorMsg);
          }

          //put the original object back on the event
          try {
              // The payload is restored so the caller's event keeps its object. Only the appended
              // error message remains changed.
              event.setObject(payload);
          } catch (Exception ex) {

          }
        } //end if AGENT_NAME = WF_JAVA_ERROR & payload != null
        else {
          // Any other agent, or an event with no payload, fails at once.
          throw new QueueHandlerException(errorMsg);
        }

      } // end catch

      // Need to set a fromAgent and a ToAgent
      // in the wfEvent

      try {
        // From-agent and to-agent are both set to this handler's agent, replacing whatever
        // toWFEvent produced.
        WFAgent wfAgent = new WFAgent();

        //get the agent information from the agent EO
        wfAgent.setName(this.mAgent.getAgentName());
        wfAgent.setSystem(mAgent.getSystemName());

        //set reply to agent to be this agent as well
        wfEvent.setFromAgent(wfAgent);
        wfEvent.setToAgent(wfAgent);
      } catch (SQLException se) {
        errorMsg = "Problem setting fromAgent or toAgent on WFEvent -> " + se;

        this.mLog.write(this,
          METHOD_NAME + errorMsg,
          Log.UNEXPECTED);
        throw new QueueHandlerException(errorMsg);
      }

      // Set the Event Data if the CLOB Reusing is set
      if (this.mDeferEvtDataRead && this.mLastDequeuedEventData != null) {

        // Runs only when deferred reading is on and the last dequeue returned data. After a
        // timed-out or failed dequeue the cache is null, and the event keeps its own data.
        this.mLog.write(this,
          METHOD_NAME + "Set the wfEvent with the cached event data ",
          Log.EXCEPTION);

        try {
          wfEvent.setEventData(this.mLastDequeuedEventData);
        } catch (SQLException e) {
            errorMsg = "Problem Setting the wfEvent with the cached event data -> " + e;

            this.mLog.write(this,
            METHOD_NAME + errorMsg,
            Log.UNEXPECTED);
            throw new QueueHandlerException(errorMsg);
        }
      }

      // Parameter 1 is the P_EVENT argument of the ENQUEUE call.
      try {
        // Set the parameter value
        this.mEnqueueCallableStatement.setCustomDatum(1, wfEvent);

        // Execute the CallableStatement
        mEnqueueCallableStatement.executeUpdate();
      } catch (SQLException se) {
          errorMsg = "Could not set parameter 1 or executeUpdate() the " +
                "CallableStatement -> " + se;

          this.mLog.write(this,
            METHOD_NAME + " " + errorMsg,
            Log.ERROR);
          try {
            // The failed statement is closed and dropped so the next enqueue prepares a fresh one.
            if (this.mEnqueueCallableStatement != null) this.mEnqueueCallableStatement.close();
          }
          catch(SQLException e){}
          finally { this.mEnqueueCallableStatement = null; }

          throw new QueueHandlerException(errorMsg);
      }

      this.mLog.write(this,
        "enqueue() : Enqueued the following " +
        "BusinessEvent -> " + event, Log.EXCEPTION);

      // Always returns null.
      return null;
    }

    /**
    * Performs any clean up needed after processing has been completed
    */
   public void destroy()
   {
      // Each statement is closed on its own, so a failure on one still lets the other close. The
      // connection is not closed here, because it came from the caller through init.
      final String METHOD_NAME = "destroy() :";
      String errorMsg = null;

      if (this.mEnqueueCallableStatement != null) {
         try {
            this.mEnqueueCallableStatement.close();

         } catch (SQLException e) {
            errorMsg = "Could not close CallableStatement.";

            mLog.write(this,
              METHOD_NAME + " " + errorMsg,
              Log.UNEXPECTED);
         }
      }

      if (this.mDequeueCallableStatement != null) {
         try {
            this.mDequeueCallableStatement.close();

         } catch (SQLException e) {
            errorMsg = "Could not close CallableStatement.";

            mLog.write(this,
              METHOD_NAME + " " + errorMsg,
              Log.UNEXPECTED);
         }
      }

   }

   /*
    *  Prepare the statement for enqueuing <code>WFEvent</code> objects
    *            in to the associated queue table
    *
    *  @throws QueueHandlerException
    */
   private void prepareEnqueueStatement()
           throws QueueHandlerException
   {
      final String METHOD_NAME = "prepareEnqueueStatement() :";
      String errorMsg = null;
      String call = null;

      //Prepare the enqueue callable statement
      try {
         // For queue handler "PKG" the call is "{ CALL PKG.ENQUEUE(P_EVENT              => :1) }",
         // with the event passed by name.
         call = "{ CALL " + mAgent.getQueueHandler() +
                 ".ENQUEUE" + "(" +
                 "P_EVENT              => :1) }";

         this.mEnqueueCallableStatement =
            (OracleCallableStatement)mConnection.prepareCall(call);

      } catch (SQLException se) {
         errorMsg = "Could not prepare enqueue CallableStatement or set parameter 2 -> " + se;

         this.mLog.write(this,
           METHOD_NAME + " " + errorMsg,
           Log.ERROR);

         // Left null so the next enqueue tries to prepare again.
         this.mEnqueueCallableStatement = null;

         throw new QueueHandlerException(errorMsg);
      }

      this.mLog.write(this,
        METHOD_NAME + " Successfully prepared enqueue statement." +
        "  Call=" + call, Log.EXCEPTION);
   }

   /*
    *  Prepare the statement for de-queueing <code>WFEvent</code> objects in the
    *            associated queue table
    *
    *  @throws QueueHandlerException
    */
   private void prepareDequeueStatement()
           throws QueueHandlerException
   {
      final String METHOD_NAME = "prepareDequeueStatement() :";
      String errorMsg = null;
      String call = null;

      //Prepare the dequeue callable statement
      try {
         // For queue handler "PKG" the call is "{ CALL PKG.DEQUEUE(:1, :2, :3)}". The IN values
         // are bound once here, and each later execute reuses them.
         call = "{ CALL " + mAgent.getQueueHandler() + ".DEQUEUE" + "("
            + ":1, "
            + ":2, "
            + ":3)}";

         this.mDequeueCallableStatement =
            (OracleCallableStatement)mConnection.prepareCall(call);

         // Parameter 1 is the agent GUID as RAW, 3 is the wait time in seconds and 2 is the
         // WF_EVENT_T result.
         this.mDequeueCallableStatement.setRAW(1, mAgent.getAgentGuid());
         this.mDequeueCallableStatement.setInt(3, this.mReadWaitTime);
         this.mDequeueCallableStatement.registerOutParameter(2,
            OracleTypes.STRUCT, "WF_EVENT_T");

      } catch (SQLException se) {
         errorMsg = "Could not prepare dequeue CallableStatement or set IN parameters 1, 3, or 4 or register OUT parameter -> " + se;

         this.mLog.write(this,
            METHOD_NAME + " " + errorMsg,
            Log.ERROR);

         // Left null so the next dequeue tries to prepare again.
         this.mDequeueCallableStatement = null;

         throw new QueueHandlerException(errorMsg);
      }

      this.mLog.write(this,
        METHOD_NAME + " Successfully prepared dequeue statement -> " + call,
        Log.EXCEPTION);
   }

   /**
    * Updates the correlation id of the associated agent.
    * @param conn connection on which the correlation id is set
    * @param correlation id used to update the correlation id of the
    *        agent
    */

   private void updateCorrelation(Connection conn, String correlation)
     throws QueueHandlerException
   {
      String errorMsg = null;

      // PL/SQL package state belongs to the database session, so this affects only calls made
      // through the same connection.
      final String UPDATE_CORRELATION_STMT =
         "{ CALL   WF_EVENT.SET_CORRELATION " +
         " (  p_correlation => :1  )}";

      OracleCallableStatement cs = null;

      try {
         // Setting the Correlation Id on the Database WF_EVENT package
         cs = (OracleCallableStatement)conn.prepareCall(UPDATE_CORRELATION_STMT);
         cs.setString(1, correlation);
         cs.executeUpdate();

         // Set the Flag
         this.mCorrelationIdSet = true;

         mLog.write(this,
            "Successfully set the queue correlation",
             Log.EXCEPTION);

      } catch (SQLException e) {
         errorMsg = "Could not set g_correlation in WF_EVENT";

         mLog.write(this,
            errorMsg, Log.UNEXPECTED);

         throw new QueueHandlerException(errorMsg);

      } finally {
         // Close the Statement
         try {
            if (cs != null) cs.close();
         } catch (SQLException e) {}
      }
   }

   /**
    * Gets the message id
    *
    * @return the message id, null otherwise
    * @throws QueueHandlerException
    */
   public String getMsgId()
          throws QueueHandlerException
   {
      final String METHOD_NAME = "getMsgId() :";
      String errorMsg = null;
      String msgId = null;

      this.mLog.write(this, METHOD_NAME + " BEGIN", Log.PROCEDURE);

      // A new statement is used on every call and closed in finally. A null from the function is
      // returned as null.
      final String GET_MSGID_STMT = "{ CALL   :1 := WF_EVENT.GET_MSGID}";

      OracleCallableStatement cs = null;

      try
      {
         cs= (OracleCallableStatement)mConnection.prepareCall(GET_MSGID_STMT);
         cs.registerOutParameter(1, Types.VARCHAR);

         cs.execute();

         msgId = cs.getString(1);

      } catch (SQLException se) {
         errorMsg = "Could execute() the CallableStatement -> " + se;

         this.mLog.write(this,
           METHOD_NAME + " " + errorMsg,
           Log.ERROR);
         throw new QueueHandlerException(errorMsg);

      } finally {
         try {
            if (cs != null) cs.close();
         } catch (SQLException e) {}
      }

      mLog.write(this,
             METHOD_NAME + " msgId:" + msgId,
             Log.STATEMENT);

      return msgId;

   }

   /**
    * The CLOB from the most recent dequeue. It is null before any dequeue, after a timeout, and
    * after a dequeue that failed.
    */
   public CLOB getEventData() {
      return this.mLastDequeuedEventData;
   }
}
