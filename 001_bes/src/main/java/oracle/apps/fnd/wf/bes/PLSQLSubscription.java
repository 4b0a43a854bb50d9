package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.WFEvent;
import oracle.apps.fnd.wf.common.WorkflowContext;
import oracle.jdbc.OracleCallableStatement;

/**
 * Runs a subscription by calling its PL/SQL rule function over the context's JDBC connection. Each
 * call to onBusinessEvent overwrites mConn and mLog, so concurrent calls on one instance would
 * share them.
 */
public class PLSQLSubscription implements SubscriptionInterface {

    public static final String RCS_ID = "$Header: PLSQLSubscription.java 26.9 2005/03/07 22:47:46 wfdev1 noship $";
    public static final boolean RCS_ID_RECORDED =
                                VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");
    private static final String CLASS_PREFIX = PLSQLSubscription.class.getName()+".";

  //
  // Members
  //
    private java.sql.Connection   mConn = null;
    private Log mLog = null;


  //
  // Public methods
  //

  /*
   * Called by Business Event System for the subscription to handle the BE
   * by invoking the subscription's PL/SQL rule function
   *
   */

  public void onBusinessEvent( oracle.apps.fnd.wf.bes.server.Subscription subEO,
                               BusinessEvent event,
                               WorkflowContext context )
                                  throws BusinessEventException {

    final String METHOD_NAME = "onBusinessEvent(subEO, event, context)";

    // init must run first because mLog is only set there. A failure is recorded on the event when
    // there is one, then rethrown. After init the event is known to be non-null, so the later
    // setError calls need no check.
    try {
      init(context, subEO, event);
    }
    catch (BusinessEventException e) {
      if (event != null) {
        event.setError(e);
      }
      throw e;
    }

    mLog.write(CLASS_PREFIX+METHOD_NAME, "BEGIN", Log.PROCEDURE);

    // Construct PL/SQL Call
    String callRuleFuncStr = null;

    // A null or blank rule function makes the call go to WF_RULE.DEFAULT_RULE instead.
    try {
      callRuleFuncStr = getPLSQLFunctionCallStr(subEO.getRuleFunction());
    }
    catch (BusinessEventException e) {
      event.setError(e);
      throw e;
    }

    mLog.write(CLASS_PREFIX+METHOD_NAME, "Rule Function ->"+callRuleFuncStr, Log.STATEMENT);

    String result = "ERROR";

    // Now call the PL/SQL Rule Function

    try {
      result = executeRuleFunction(subEO.getGUID(), event, callRuleFuncStr);
    }
    catch (java.sql.SQLException e) {
      event.setError(e);
      throw new BusinessEventException("Error occured during call PLSQL Subscription Rule Function",e);
    }
    catch (BusinessEventException e) {
      event.setError(e);
      throw e;
    }

    // Take action based on value of result
    if ((result == null) || (result.equals("ERROR"))) {
      // A null result is treated like "ERROR" and raises an exception built with true; "WARNING"
      // raises one built with false. Any other value, such as "SUCCESS", returns normally. These
      // two throws do not call setError on the event.
      throw new BusinessEventException("Error During PLSQL Rule Execution", true);
    }
    else if (result.equals("WARNING")) {
      throw new BusinessEventException("Warning During PLSQL Rule Execution", false);
    }

    mLog.write(CLASS_PREFIX+METHOD_NAME, "END", Log.PROCEDURE);

  }


  //
  // Private methods
  //


    private void init(WorkflowContext context, oracle.apps.fnd.wf.bes.server.Subscription subEO, BusinessEvent event) throws BusinessEventException {

        mConn = context.getJDBCConnection();

        if (mConn == null) {
            throw new BusinessEventException("No Connection");
        }

        mLog = context.getLog();

        if (mLog == null) {
          throw new BusinessEventException("Logger must be valid");
        }

        if (subEO == null) {
          throw new BusinessEventException("Invalid Subscription");
        }

        if (event == null) {
          throw new BusinessEventException("Invalid BusinessEvent Object");
        }


    }




  /**
   * Builds an anonymous PL/SQL block: :1 receives the status, :2 is the subscription GUID and :3
   * is the event. The function name is inserted as given, e.g. "MY_PKG.RULE" gives " BEGIN :1 :=
   * MY_PKG.RULE ( :2, :3 ); END; ".
   */
  private String getPLSQLFunctionCallStr(String ruleFunction) throws BusinessEventException {

    if ((ruleFunction == null) || (ruleFunction.trim().equals(""))) {
        return (
                  new StringBuffer(300)
                          .append(" BEGIN ")
                          .append( "   :1 := ")
                          .append( " WF_RULE.DEFAULT_RULE ")
                          .append( "  ( :2, ")
                          .append( "    :3  ); ")
                          .append(" END; ")
                      ).toString();
    }
    else {

            return (
                      new StringBuffer(300)
                              .append(" BEGIN ")
                              .append( "   :1 := ")
                              .append( ruleFunction )
                              .append( "  ( :2, ")
                              .append( "    :3  ); ")
                              .append(" END; ")
                          ).toString();
    }

  }



  /**
   * Passes the event to the rule function and copies the returned event back into event. Returns
   * the rule's status string, or null when the returned WF_EVENT_T was null.
   */
  private String executeRuleFunction(String subGUID, BusinessEvent event, String callRuleFuncStr) throws java.sql.SQLException, BusinessEventException {

    final String METHOD_NAME = "executeRuleFunction(subGUID, event, callRuleFuncStr)";

    Object payload = null;
    // An object payload is taken off the event before toWFEvent and put on the converted event
    // afterwards, so it never passes through the database call.
    if (event.isObjectPayload()) {
      payload = event.getObject();
      try {
        event.setObject(null);
      }
      catch (java.io.NotSerializableException e) {}
    }

    // Convert BusinessEvent to a WFEvent Object
    WFEvent wfEvent = event.toWFEvent(mConn);

    String result = "ERROR";

    /* ----------------------------------------------------
       The rule function is called with the subscription GUID and the
       event as an IN OUT WF_EVENT_T, and returns a VARCHAR2 status.
  --------------------------------------------------- */


    OracleCallableStatement ocs = null;

    try {


      ocs = (OracleCallableStatement)mConn.prepareCall(callRuleFuncStr);

      // Register Out Parameters
      ocs.registerOutParameter(1, java.sql.Types.VARCHAR, 0, 1024);
      // Indexes match the placeholders from getPLSQLFunctionCallStr. Index 3 is IN OUT, so it is
      // both registered and set.
      ocs.registerOutParameter(3,oracle.jdbc.OracleTypes.STRUCT,"WF_EVENT_T");

      ocs.setString(2, subGUID);
      ocs.setCustomDatum(3, wfEvent);

      ocs.execute();

      // Get Rule_Return_Value
      result = ocs.getString(1);

      // Important: Must use WFEvent() instance as sample Datum to correctly identify Oracle Type
      wfEvent = (WFEvent)ocs.getCustomDatum(3,new WFEvent());

      // Important: check for null *WF_EVENT_T* and modify result to error if necessary
      if (ocs.wasNull()) {
        // A null result is turned into an error by onBusinessEvent.
        result = null;
      }


    }

    finally {

      // Closed in finally so the statement is released even when execute or a get fails. A close
      // failure is ignored so it cannot replace the original exception.
      if (ocs != null) {
        try {
          ocs.close();
        }
        catch (java.sql.SQLException e) {}
      }

    }


    if (wfEvent == null) {
      throw new BusinessEventException("The returning WFEvent is NULL");
    }

    // Convert Returning WFEvent to BusinessEvent
    // Handle ORA-22922 for invalid LOB (CLOB) select
    // Note that BusinessEvent constructor wraps SQLException in a BusinessEventException
    BusinessEvent newEvent = null;

    try {
      newEvent = new BusinessEvent(wfEvent);
    }
    catch (BusinessEventException e) {
      // Only SQL error code 22922 (invalid LOB) is recovered. Conversion is retried without event
      // data, and the incoming event's data is kept. Every other failure is rethrown.
      Exception ex =  e.getLinkedException();
      if (ex != null && ex instanceof java.sql.SQLException) {
        if (((java.sql.SQLException)ex).getErrorCode() == 22922) {
          mLog.write(CLASS_PREFIX+METHOD_NAME, "ORA-22922 Happened, Discard CLOB returned from PL/SQL", Log.EXCEPTION);
          // Invalid LOB returned, so retry conversion with no event data
          wfEvent.setEventData(null);
          newEvent = new BusinessEvent(wfEvent);

          // Copy Data part over
          if (newEvent != null) {
            newEvent.setData(event.getData());
          }
        }
        else
          throw e;
      }
      else
        throw e;

    }

    if (newEvent == null) {
      throw new BusinessEventException("Converted BusinessEvent is Null");
    }

    // Initialize the newEvent payload if original BusinessEvent payload is an object
    if (payload != null) {
        try {
            newEvent.setObject(payload);
        }
        catch (java.io.NotSerializableException e) {}

    }


    // Set original event to the new Business Event
    try {
       // Any exception from copyEvent is ignored; the rule's status is returned either way.
       event.copyEvent(newEvent);
    } catch (Exception e) {

    }

    return result;


  }

}
