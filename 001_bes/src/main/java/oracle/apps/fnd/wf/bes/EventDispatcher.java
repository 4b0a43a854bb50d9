/*
 * Runs the subscriptions of a business event in order, with one dispatcher per thread held in a
 * static map keyed by Thread. init must run first to set the log, connection and system details.
 * dispatch then picks the subscriptions to run, or only the one named by the SKIP_ERROR_SUB
 * property, sets a savepoint and passes each to processSubscription. processSubscription filters
 * by system status and phase, may run a generator, and calls executeSubscription to invoke the
 * rule class. Each result string decides whether the loop goes on, whether work is rolled back,
 * and whether the event goes to the deferred or error queue through lazily created
 * QueueHandlerInvoker objects. The event being worked on lives in mEvent, which dispatch saves and
 * restores around each call.
 */
package oracle.apps.fnd.wf.bes;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.bes.server.SystemEO;
import oracle.apps.fnd.wf.common.WorkflowContext;
import oracle.jdbc.OracleSavepoint;
import oracle.jdbc.driver.OracleConnection;

// ----------------------------------------------------
// -- EventDispatcher:
// --
// -- Used to dispatch event.
// -- Every thread has one instance
// ----------------------------------------------------
public class EventDispatcher
{
  public final static String RCS_ID="$Header: EventDispatcher.java 26.15 2005/03/07 22:54:18 jdoe noship $";
  /**
   * Registers the header string with VersionInfo when the class is loaded.
   */
  public final static boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");
  private static final String CLASS_PREFIX = EventDispatcher.class.getName() + ".";
  /**
   * Result and status strings are compared with equals against values returned by subscriptions,
   * the system record and exceptions, so their spelling must match those sources.
   */
  static final String ERROR="ERROR";
  static final String LOCAL="LOCAL";
  static final String EXTERNAL="EXTERNAL";
  static final String DISABLED="DISABLED";
  static final String JAVA_ERROR_AGENT_NAME = "WF_JAVA_ERROR";
  /**
   * Agent names passed as agentNameKey when the two queue handlers are created.
   */
  static final String JAVA_DEFER_AGENT_NAME = "WF_JAVA_DEFERRED";
  /**
   * Rule functions starting with this prefix are the only ones whose BusinessEventException is
   * recorded on the event.
   */
  private static final String JAVA_TYPE="java://";

  private static final String SUCCESS = "SUCCESS";
  private static final String WARNING = "WARNING";
  private static final String TRANSACTION_COMMITED = "TRANSACTION_COMMITED";
  private static final String SKIP_ERROR = "SKIP_ERROR";
  private static final String DEFER = "DEFER";


  private static final String MESSAGE  = "MESSAGE";
  private static final String ENABLED  = "ENABLED";

  /**
   * With the default maximum phase, a subscription with phase 100 or higher is deferred instead of
   * run, unless setMaxPhase(-1) turns the limit off.
   */
  private static final int MAX_PHASE = 100;
  private static final int MIN_PHASE = 0;

  // max depth for nested raises.
  private static final int MAX_NESTED_RAISES = 100;
  /**
   * The database clock, not the JVM clock, decides whether an event is future dated; this format
   * is the one Timestamp.valueOf parses.
   */
  private static final String GET_SYSDATE = "select to_char(sysdate, 'YYYY-MM-DD HH24:MI:SS') from dual";

  /**
   * Both phase bounds persist across dispatches on this instance, so a value set by a caller or
   * reset in processSubscription stays until it is set again.
   */
  private int mMaxPhase;
  private int mMinPhase;
  private WorkflowContext mContext;
  private Log mLog;
  private String mLogID;
  /**
   * The event being dispatched; processSubscription, executeSubscription and executeGenerate read
   * and change it rather than taking it as a parameter.
   */
  private BusinessEvent mEvent;
  private SystemEO mSystemEO;
  /**
   * Both invokers are created on first use and then reused; destroy releases them.
   */
  private QueueHandlerInvoker mErrorQueueHandlerInvoker = null;
  private QueueHandlerInvoker mDeferredQueueHandlerInvoker = null;

  /**
   * Maps each Thread to its dispatcher; every read and write goes through the two static
   * synchronized methods at the end of the class.
   */
  private static HashMap mDispatcherInstances = null;
  /**
   * Raised and lowered by callers around nested raises; maxNestedRaiseReached compares it against
   * MAX_NESTED_RAISES.
   */
  private int mNestedRaiseCount = 0;

  //static initialization
  static
  {
    mDispatcherInstances = new HashMap();
  }

  private EventDispatcher() 
  {
    mMaxPhase = MAX_PHASE;
    mMinPhase = MIN_PHASE;
    mNestedRaiseCount = 0;
  }


  /**
   * Releases only the queue handlers that were created; removeEventDispatcher does not call this,
   * so the caller must.
   */
  public final void destroy()
  {
    if (mErrorQueueHandlerInvoker != null)
    {
      mErrorQueueHandlerInvoker.destroy();
    }

    if (mDeferredQueueHandlerInvoker !=null)
    {
      mDeferredQueueHandlerInvoker.destroy();
    }
  }

  /**
   * Must run before any dispatch, because mLog and mSystemEO are used without null checks
   * everywhere else. A null JDBC connection is rejected here before the system details are
   * queried.
   */
  final void init(WorkflowContext inContext, String inboundAgent, String uniqueLogID)
    throws BusinessEventException
  {
    final String METHOD_NAME = "init()";
    mContext = inContext;
    mLog = mContext.getLog();

    mLogID = uniqueLogID;
    mLog.write(CLASS_PREFIX + METHOD_NAME, "BEGIN", Log.PROCEDURE);
    if (mContext.getJDBCConnection() == null)
    {
      mLog.write(CLASS_PREFIX + METHOD_NAME, "Connection of WorkflowContext Is Null", Log.EXCEPTION);
      throw new BusinessEventException("Connection can't be null");
    }
    mSystemEO = SystemEO.retrieveSystemDetails(mContext.getJDBCConnection());
    mLog.write(CLASS_PREFIX + METHOD_NAME, "System EO -> " + mSystemEO.toString(), Log.STATEMENT);
    mLog.write(CLASS_PREFIX + METHOD_NAME, "END", Log.PROCEDURE);
  }


  /**
   * Changes only the log ID; queue handlers already created keep the ID they were given at
   * creation.
   */
  final void reInitialize(String uniqueLogId)
  {
    final String METHOD_NAME = "reInitialize()";
    mLog.write(CLASS_PREFIX + METHOD_NAME, "BEGIN", Log.PROCEDURE);
    mLog.write(CLASS_PREFIX + METHOD_NAME, "Reset the Log ID to " + uniqueLogId, Log.STATEMENT);
    mLogID = uniqueLogId;
    mLog.write(CLASS_PREFIX + METHOD_NAME, "END", Log.PROCEDURE);
  }

  /**
   * A nested raise dispatches on this same dispatcher: the event of the outer
   * dispatch is given back to it when the inner one ends.
   */
  void dispatch(String sourceType, String sourceAgentGUID, BusinessEvent inEvent)
    throws BusinessEventException
  {
    BusinessEvent outerEvent = mEvent;
    try
    {
      dispatchEvent(sourceType, sourceAgentGUID, inEvent);
    }
    finally
    {
      // Runs even when the inner dispatch throws, so the outer dispatch never continues with the
      // nested event.
      mEvent = outerEvent;
    }
  }

  private void dispatchEvent(String sourceType, String sourceAgentGUID, BusinessEvent inEvent)
    throws BusinessEventException
  {
    final String METHOD_NAME = "dispatch()";
    final String logId = CLASS_PREFIX + METHOD_NAME;
    String errMsg = null;
    mLog.write(logId, "BEGIN", Log.PROCEDURE);
    mEvent = inEvent;
    
    // Only locally raised events with a send date are checked; an event whose send date is after
    // the database time is enqueued on the deferred queue, and no subscription runs.
    if (sourceType.equals(LOCAL) && mEvent.getSendDate() != null)
    {
      try 
      {
        boolean isFutureDated = compareDates(mEvent.getSendDate());
        if (isFutureDated)
        {
          mLog.write(logId, "Event is set to be processed at a later date", Log.STATEMENT);
          deferEvent(mEvent);
          return;
        }
      }  catch (SQLException exception) 
      {
        errMsg = "Could not compare dates => " + exception.toString();
        mLog.write(logId, errMsg, Log.ERROR);
        throw new BusinessEventException(errMsg, exception);
      }
    }
    
    ArrayList subList = null;
    // An event that carries SKIP_ERROR_SUB runs that single subscription, and a missing
    // subscription fails the whole dispatch instead of silently doing nothing.
    if  (sourceType.equals(LOCAL) && inEvent.getStringProperty("SKIP_ERROR_SUB") != null) 
    {
      // This is a error skipped event so just need to fire that subscription
      String skipSubGUID = inEvent.getStringProperty("SKIP_ERROR_SUB");
      oracle.apps.fnd.wf.bes.server.Subscription skipSub = oracle.apps.fnd.wf.bes.server.Subscription.getSubscription(mContext.getJDBCConnection(), skipSubGUID);
      if (skipSub == null) 
      {
        throw new BusinessEventException("Skipped Subscription -> " + skipSubGUID + " no longer exists");
      } else 
      {
        // Add the skipped subscription to the list of subscriptions
        subList = new ArrayList();
        subList.add(skipSub);
      }
    } else 
    {
      // Get all subscription to process
      subList = oracle.apps.fnd.wf.bes.server.Subscription.retrieveSubscriptionList(mContext.getJDBCConnection(), mSystemEO.getSystemGUID(),
                                                                                    mEvent.getName(), sourceType, sourceAgentGUID);
    }

    mLog.write(logId, "No of subscriptions to process: " + subList.size(), Log.EXCEPTION);

    //
    // Set initial Savepoint
    //
    OracleConnection oraConnection = (OracleConnection)mContext.getJDBCConnection();
    // This savepoint covers the whole loop, so an ERROR result undoes the work of every earlier
    // subscription in this dispatch, not just the failing one.
    OracleSavepoint savepoint = SavePointUtility.setSavePoint(oraConnection, mLog);

    // handle this list one by one in order,
    for (int i = 0; i < subList.size(); i++)
    {
      String result = null;

      try 
      {
        result = processSubscription((oracle.apps.fnd.wf.bes.server.Subscription) subList.get(i)); 
      } catch (BusinessEventException e) 
      {
        // A BusinessEventException thrown by a subscription undoes all work since the loop began
        // and propagates marked as a custom-source error.
        SavePointUtility.rollback(oraConnection, savepoint, mLog);
        e.setSource("EXCP_SOURCE_CUSTOM");
        throw e;
      }

      // Example with subscriptions A, B, C returning SUCCESS, WARNING and ERROR: A continues; B is
      // typed WARNING, sent to the error queue and the loop goes on; C rolls back to the
      // savepoint, undoing A and B, is typed ERROR, is queued and stops the loop.
      if (result.equals(SUCCESS)) 
      {
        continue; // successful continute with the rest
      } else if (result.equals(DEFER)) 
      {
        // Deferring stops the loop; processSubscription has already stored the GUID of the
        // deferring subscription and its priority on the event.
        deferEvent(mEvent); //defer event but stop processing
        break; 
      } else if (result.equals(ERROR))
      {
        try 
        {
          SavePointUtility.rollback(oraConnection, savepoint, mLog);
        } catch (BusinessEventException e) 
        {
          // A failed rollback is taken to mean the savepoint no longer exists because the
          // subscription committed, so the event is reported with a commit error message instead.
          result = TRANSACTION_COMMITED;
        }
      }

      // add error to error queue
      if (result.equals(TRANSACTION_COMMITED)) 
      {
        mEvent.setErrorMessage("WFE_COMMIT_IN_DISPATCH");
      } else if (result.equals(WARNING)) 
      {
        mEvent.setStringProperty("ERROR_TYPE", WARNING);
      } else 
      {
        // SKIP_ERROR results land here too, so a skipped subscription is queued as ERROR but the
        // loop still continues below.
        mEvent.setStringProperty("ERROR_TYPE", ERROR);
      }

      // If the error happened on the error queue then a continous loop will result
      // Throw custom exception and let the error happen to prevent a loop
      if (sourceType.equals(ERROR))
      {
        // An event that came from the error queue is never re-queued there; throwing leaves the
        // failure to the error-queue processing.
        throw new BusinessEventException("Error happened on error queue");
      }

      // Not on error queue so place on error queue with a skip error for the failed sub
      putOnErrorQueue(mEvent);
      // The skip marker is set only while the event is enqueued, so later subscriptions in this
      // loop do not see it.
      mEvent.setStringProperty("SKIP_ERROR_SUB", null); //clear error skip

      // set continue on error queue if there was a warning or a skip error on sub
      if (result.equals(WARNING) || result.equals(SKIP_ERROR)) 
      {
        continue; // continue processing 
      } else 
      {
        break; // not success warning or skip error, we should break. Error will have to continue when error is fixed
      }

    }

    mLog.write(CLASS_PREFIX + METHOD_NAME, "END", Log.PROCEDURE);
  }

  void increaseNestedCount()
  {
    ++mNestedRaiseCount;
  }

  void decreaseNestedCount()
  {
    --mNestedRaiseCount;
  }

  boolean maxNestedRaiseReached()
  {
    // True only when the count exceeds the limit, for example at 101 with the limit of 100.
    return (mNestedRaiseCount > MAX_NESTED_RAISES);
  }

  boolean isNestedRaise()
  {
    return mNestedRaiseCount > 0;
  }

  WorkflowContext getWorkflowContext()
  {
    return mContext;
  }

  /**
   * Returns SUCCESS for subscriptions the filter skips. Otherwise it returns DEFER, SKIP_ERROR,
   * TRANSACTION_COMMITED or the result of executeSubscription, and dispatchEvent acts on each of
   * these strings.
   */
  String processSubscription(oracle.apps.fnd.wf.bes.server.Subscription subEO)
    throws BusinessEventException
  {
    final String METHOD_NAME = "processSubscription()";
    final String logId = CLASS_PREFIX + METHOD_NAME;
    mLog.write(logId, "BEGIN", Log.PROCEDURE);
    int phase = subEO.getPhase();
    int priority = subEO.getPriority();
    String sourceType = subEO.getSourceType();
    String ruleData = subEO.getRuleData();

    String systemStatus = mSystemEO.getSystemStatus();
    // Default kept if the subscription runs but executeSubscription returns nothing else.
    String result = ERROR;
    // Run the subscription only if the system status allows its source type
    // and its phase is not below the minimum phase
    if (!(!systemStatus.equals(ENABLED) && !systemStatus.equals(sourceType)
            && (systemStatus.equals(DISABLED) || !sourceType.equals(ERROR))) && phase >= mMinPhase)
    {
      mLog.write(logId, "Processing Subscription -> " + subEO.toString(), Log.EXCEPTION);
      // if local, but arrive from deferred queue
      if ((((mMinPhase > 0) && mEvent.getFromAgent() != null) && JAVA_DEFER_AGENT_NAME.equals(mEvent.getFromAgent().getAgent())))
      {
        // Once reset, the minimum phase stays 0 for later subscriptions and later dispatches on
        // this instance.
        mMinPhase = 0; //reset the min phase, execute all sub from defered queue.
      }

      // A maximum phase of -1 means no subscription is deferred by phase.
      if ((mMaxPhase != -1) && (phase >= mMaxPhase))
      {
        mEvent.setLastSubscription(subEO.getGUID()); // the last sub to process of defer processing
        mEvent.setPriority(priority); //set priority

        return DEFER;// means we should defer the event at this MaxPhase
      }

      // The generator runs only when the event has no data yet, and only for a local subscription
      // whose rule data is MESSAGE and that has a generate function; once it sets data, later
      // subscriptions skip it.
      if ((mEvent.getData() == null) &&
         (((ruleData.equals(MESSAGE)) && (sourceType.equals(LOCAL))) &&
        (subEO.getGenerateFunction() != null)) )
      {
        executeGenerate(subEO);
      }

      // turn off any skip error flag as we are now executing sub
      if (sourceType.equals(LOCAL)) {
        // Only local raised events can have a skip error tag associated with them
        if ((mEvent.getStringProperty("SKIP_ERROR_SUB") != null)) 
        {
          // Clearing the marker here lets normal processing resume for the subscriptions after the
          // one that was skipped.
          mEvent.setStringProperty("SKIP_ERROR_SUB", null); //clear error skip
        }
      } 

      // If the Subscription is set to SkipError then we want to save the point before executing it
      OracleConnection oraConnection = (OracleConnection)mContext.getJDBCConnection();
      OracleSavepoint savepoint = null;
      if (subEO.isOnErrorSkip()) 
      {
        // A subscription set to skip on error gets its own savepoint, so an ERROR undoes only its
        // own work.
        savepoint = SavePointUtility.setSavePoint(oraConnection, mLog);
      }

      result = executeSubscription(subEO);

      // Rollback to the initial savepoint in case of an error and if we are in SkipError mode
      if (subEO.isOnErrorSkip() && result != null) 
      {
        if (result.equals(ERROR)) 
        {
          try 
          {
            SavePointUtility.rollback(oraConnection, savepoint, mLog);
            // The GUID recorded here travels with the event onto the error queue, so it can later
            // be raised again to run just this subscription.
            mEvent.setStringProperty("SKIP_ERROR_SUB", subEO.getGUID());
            result = SKIP_ERROR;
          } catch (BusinessEventException e) 
          {
            // As in dispatchEvent, a rollback that fails is treated as a commit made by the
            // subscription.
            result = TRANSACTION_COMMITED;
          }
        }
      }

    } else 
    {
      result = SUCCESS;
    }

    mLog.write(logId, "Result of Subscription is :" + result, Log.EXCEPTION);
    mLog.write(logId, "END", Log.PROCEDURE);

    return result;
  }

  private void deferEvent(BusinessEvent inEvent)
    throws BusinessEventException
  {
    final String METHOD_NAME = "deferEvent()";
    final String logId = CLASS_PREFIX + METHOD_NAME;
    String errMsg;
    mLog.write(logId, "BEGIN", Log.PROCEDURE);

    try {
      //get or create a QueueHandler Instance
      createDeferredQueueHandlerInstance();
      //enqueue the event
      mDeferredQueueHandlerInvoker.enqueue(inEvent);

      mLog.write(logId, "Enqueued BusinessEvent on " + JAVA_DEFER_AGENT_NAME, Log.EXCEPTION);

    } catch (QueueHandlerException e) {
      errMsg = "Got exception during Event Deferring -> " + e.toString();
      mLog.write(logId, errMsg, Log.ERROR);
      // The queue failure is recorded on the event before being wrapped and thrown to the caller
      // of dispatch.
      inEvent.setError(e);
      throw new BusinessEventException(errMsg, e);
    }

    mLog.write(logId, "END", Log.PROCEDURE);

  }


  /**
   * The event's properties at the time of the call, such as ERROR_TYPE and SKIP_ERROR_SUB, are
   * what dispatchEvent prepares before calling this.
   */
  void putOnErrorQueue(BusinessEvent inEvent)
    throws BusinessEventException
  {
  final String METHOD_NAME = "putOnErrorQueue()";
  final String logId = CLASS_PREFIX + METHOD_NAME;
  String errMsg;
  mLog.write(logId, "BEGIN", Log.PROCEDURE);
    try 
    {
      //get or create a QueueHandler Instance
      createErrorQueueHandlerInstance();

      //enqueue the error
      mErrorQueueHandlerInvoker.enqueue(inEvent);

      mLog.write(logId, "Enqueued BusinessEvent on " + JAVA_ERROR_AGENT_NAME, Log.EXCEPTION);

    } catch (QueueHandlerException e) 
    {
      errMsg = "Got exception when enqueueing message to Error Queue -> " + e.toString();
      mLog.write(logId, errMsg, Log.ERROR);
      throw new BusinessEventException(errMsg, e);
    }

    mLog.write(logId, "END", Log.PROCEDURE);
  }

  String stackTraceToString(Throwable e)
  {
    final String METHOD_NAME = "stackTraceToString()";
    String returnString;
    StringWriter stringWriter = new StringWriter(); 
    PrintWriter printWriter = new PrintWriter(stringWriter); 
    // Writes the full stack trace into memory so it can be returned as a single string.
    e.printStackTrace(printWriter); 
  
    returnString = stringWriter.toString(); 

    try 
    {
      printWriter.close();
      stringWriter.close();
    } catch (Exception ex)
    {
      // A failure to close the writers is logged and ignored, so the trace text is still returned.
      mLog.write(CLASS_PREFIX + METHOD_NAME, "Could not close writers " + ex.toString(), Log.ERROR);
    }

	  return returnString;
  }

  void setMaxPhase(int inPhase)
  {
    mMaxPhase = inPhase;
  }

  void setMinPhase(int inPhase)
  {
    mMinPhase = inPhase;
  }

  SystemEO getSystemEO()
  {
    return mSystemEO;
  }

  //---------------------------------------------
  // -- createDeferredQueueHandlerInstance()
  // --
  // -- Lazily creates the QueueHandlerInvoker
  // -- for Deferred Queue Handling.
  // ---------------------------------------------
  private void createDeferredQueueHandlerInstance()
    throws QueueHandlerException
  {
    final String METHOD_NAME = "createDeferredQueueHandlerInstance()";
    final String logId = CLASS_PREFIX + METHOD_NAME;
    mLog.write(logId, "BEGIN", Log.PROCEDURE);
    // The invoker is built once with a read timeout of 1 and the log ID current at that moment;
    // later calls reuse it.
    if (mDeferredQueueHandlerInvoker == null) {
      Properties props = new Properties();
      props.put("agentNameKey", "WF_JAVA_DEFERRED");  //todo create contant
      props.put("readTimeoutKey", "1");//todo create contant

      mDeferredQueueHandlerInvoker = new QueueHandlerInvoker();
      mDeferredQueueHandlerInvoker.init(mLogID, mContext.getLog(), mContext.getJDBCConnection(), props);
    }

    if (mDeferredQueueHandlerInvoker == null) {
      throw new QueueHandlerException("Deferred Queue Handler wan't created successfully");
    }
    mLog.write(CLASS_PREFIX + METHOD_NAME, "END", Log.PROCEDURE);
  }

  private void createErrorQueueHandlerInstance()
    throws QueueHandlerException
  {
    final String METHOD_NAME = "createErrorQueueHandlerInstance()";
    final String logId = CLASS_PREFIX + METHOD_NAME;
    mLog.write(logId, "BEGIN", Log.PROCEDURE);
    // Same pattern as the deferred handler, but for the error agent.
    if (mErrorQueueHandlerInvoker == null) {
      Properties props = new Properties();
      props.put("agentNameKey", "WF_JAVA_ERROR");  //todo create contant
      props.put("readTimeoutKey", "1");//todo create contant

      mErrorQueueHandlerInvoker = new QueueHandlerInvoker();
      mErrorQueueHandlerInvoker.init(mLogID, mContext.getLog(), mContext.getJDBCConnection(), props);
    }

    if (mErrorQueueHandlerInvoker == null) {
      throw new QueueHandlerException("Error Queue Handler wan't created successfully");
    }
    mLog.write(CLASS_PREFIX + METHOD_NAME, "END", Log.PROCEDURE);
  }

  private boolean compareDates(Date sendDate) throws SQLException
  {
    CallableStatement callStmt = null;
    ResultSet resultSet = null;
    String dateString = null;
    Timestamp ts = null;
    try 
    {
      callStmt = mContext.getJDBCConnection().prepareCall(GET_SYSDATE);
      resultSet = callStmt.executeQuery();
      // Keeps the last row read; the query against dual yields one row.
      while (resultSet.next()) 
      {
        dateString = resultSet.getString(1);
      }
    } 
    catch (SQLException exception) 
    {
      throw exception;
    } finally 
    {
      // The statement and result set are closed even when the query fails, and the SQLException
      // still reaches dispatchEvent.
      if (callStmt != null) 
        callStmt.close();
      if (resultSet != null) 
        resultSet.close();
    }
    //Convert date to Timestamp to get highest granularity
    ts = Timestamp.valueOf(dateString);
    // Strictly after: a send date equal to the database time to the second is processed now.
    // Example: send date 10:00:01 against database time 10:00:00 gives true.
    if (sendDate.after(ts))
      return true;
    return false;
  }

  private String executeSubscription(oracle.apps.fnd.wf.bes.server.Subscription subEO)
    throws BusinessEventException
  {
    final String METHOD_NAME = "executeSubscription()";
    final String logId = CLASS_PREFIX + METHOD_NAME;
    mLog.write(logId, "BEGIN", Log.PROCEDURE);
    String ruleFunction = subEO.getRuleFunction();
    // Stays ERROR when a BusinessEventException carries a type other than ERROR or WARNING.
    String result = ERROR;

    // null or blank will execute this rule
    if (ruleFunction == null || ruleFunction.trim().equals("")) 
    {
      // A blank rule function runs this default rule.
      ruleFunction = "WF_RULE.DEFAULT_RULE";
    }

    SubscriptionInterface subscriptionInstance = null;
    try 
    {
      subscriptionInstance = SubscriptionFactory.instantiateSubscription(ruleFunction);
    } catch (Throwable unexpectedException) 
    {
      String errMsg = "Could not instantiate Subscription -> " + unexpectedException.toString();

      mEvent.setError(unexpectedException);
      mEvent.setLastSubscription(subEO.getGUID());

      mLog.write(logId, errMsg, Log.ERROR);
      // A subscription that cannot be instantiated always throws, even when it is set to skip on
      // error, so dispatchEvent rolls back and fails the dispatch.
      throw new BusinessEventException("Could not instantiate Subscription " + unexpectedException.toString());
    }

    try
    {
      subscriptionInstance.onBusinessEvent(subEO, mEvent, mContext);
       //for unexpected exception -> Finish with Error
       //BusinessEventException.EXCP_TYPE_WARNING -> success with error
       //BusinessException normal -> Finish with Error
       result = SUCCESS;
    } catch (BusinessEventException businessEventException)
    {
      String errMsg = "BusinessEventException in Subscription " + ruleFunction + " -> " + businessEventException.toString() + " Error Type " + businessEventException.getExceptionType();
      mLog.write(logId, errMsg, Log.ERROR);
      // Errors from non-java rule functions are logged and the last subscription is recorded, but
      // the exception is not stored on the event.
      if(ruleFunction.startsWith(JAVA_TYPE))
      {
        // Only record the error if a JAVA subscription
        mEvent.setError(businessEventException);
      }

      mEvent.setLastSubscription(subEO.getGUID());

      if (businessEventException.getExceptionType().equals(ERROR))
      {
        result = ERROR;
      } else if (businessEventException.getExceptionType().equals(WARNING))
      {
        result = WARNING;
      }
    } catch (Throwable unexpectedException)
    {
      String errMsg = "Unexpected Exception in Subscription " + ruleFunction + " -> " + unexpectedException.toString();
      mLog.write(logId, errMsg, Log.ERROR);
      mEvent.setError(unexpectedException);
      mEvent.setLastSubscription(subEO.getGUID());
      // Any other Throwable fails the whole dispatch unless the subscription skips on error; in
      // that case it becomes an ERROR result that processSubscription turns into SKIP_ERROR.
      if (!subEO.isOnErrorSkip())
      {
        if (unexpectedException instanceof Exception) {
          throw new BusinessEventException(errMsg, (Exception) unexpectedException);
        } else {
          throw new BusinessEventException(errMsg);
        }
      }
      result = ERROR;
    }
    mLog.write(logId, "END", Log.PROCEDURE);
    return result;
  }

  // ------------------------------------------------------
  // -- executeGenerate()
  // --
  // -- Executes the Generate Function for this Subscription
  // ------------------------------------------------------
  private void executeGenerate(oracle.apps.fnd.wf.bes.server.Subscription subEO)
    throws BusinessEventException
  {
    String generateData = null;
    final String METHOD_NAME = "executeGenerate()";
    final String logId = CLASS_PREFIX + METHOD_NAME;
    String generateFunction = subEO.getGenerateFunction();
    // Reached only with a non-null function from processSubscription, so this check rejects a
    // blank or whitespace-only name.
    if (generateFunction == null || generateFunction.trim().equals(""))
    {
      throw new BusinessEventException("Invalid Generate Function");
    } else
    {
      // Instantiate the Java generator Object.
      GenerateInterface generateInstance = null;
      mLog.write(logId, "BEGIN", Log.PROCEDURE);
      try
      {
        generateInstance = GeneratorFactory.instantiateGenerator(generateFunction);
      } catch (Throwable unexpectedException)
      {
        String message = "Could not instantiate Generator " + generateFunction + "-> " + unexpectedException;
        mEvent.setError(unexpectedException);
        mEvent.setLastSubscription(subEO.getGUID());
        mLog.write(logId, message, Log.ERROR);
        throw new BusinessEventException(message);
      }

      try {
        // Event is Read Only while generating
        mEvent.setWritable(false);
        generateData = generateInstance.generate(mEvent, mContext);
        mEvent.setWritable(true);
      } // relay BusinessEventException as is
      catch (BusinessEventException e)
      {
        mEvent.setError(e);
        mEvent.setLastSubscription(subEO.getGUID());
        // The generator's own BusinessEventException is rethrown unchanged, after the failing
        // subscription is recorded on the event.
        throw e;
      } catch (Throwable t)
      {
        mEvent.setError(t);
        mEvent.setLastSubscription(subEO.getGUID());
        String errMsg = "Unexpected Error Happened in Generate " + generateFunction + "-> " + t.toString();
        mLog.write(logId, errMsg, Log.ERROR);
        if (t instanceof Exception) {
          throw new BusinessEventException(errMsg, (Exception) t);
        } else {
          throw new BusinessEventException(errMsg);
        }
      }
      // A null result leaves the event's data untouched, so later subscriptions may try generating
      // again.
      if (generateData != null) mEvent.setData(generateData);
      mLog.write(CLASS_PREFIX + METHOD_NAME, "END", Log.PROCEDURE);
    }
  }

  /**
   * Lets a caller set the current event without going through dispatch and without saving the
   * previous one.
   */
  void setBusinessEvent(BusinessEvent inEvent)
  {
    mEvent = inEvent;
  }

  // Per-thread dispatcher instances
  static synchronized EventDispatcher getEventDispatcher()
  {
    final String METHOD_NAME = "getEventDispatcher()";

    Thread currentThread = Thread.currentThread();

    EventDispatcher dispatcherInstance = null;

    // One instance per thread: the first call on a thread creates and stores it, and later calls
    // on that thread return the same object.
    if (mDispatcherInstances.containsKey(currentThread))
    {
      dispatcherInstance = (EventDispatcher) mDispatcherInstances.get(currentThread);
    } else
    {
      dispatcherInstance = new EventDispatcher();
      mDispatcherInstances.put(currentThread, dispatcherInstance);
    }
    return dispatcherInstance;
  }

  // Per-thread dispatcher instances
  static synchronized void removeEventDispatcher()
  {
    final String METHOD_NAME = "removeEventDispatcher()";

    Thread currentThread = Thread.currentThread();

    // Removes only the mapping; the dispatcher's queue handlers stay open until destroy is called.
    if (currentThread == null) {
        return;
    }

    if (mDispatcherInstances.containsKey(currentThread))
    {
      mDispatcherInstances.remove(currentThread);
    } 
  }

}
