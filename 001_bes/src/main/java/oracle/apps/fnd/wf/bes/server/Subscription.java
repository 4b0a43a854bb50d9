package oracle.apps.fnd.wf.bes.server;

import com.sun.java.util.collections.ArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.bes.BusinessEventException;

/**
  * Subscription data class used to store subscriptions read from
  * the wf_active_subscriptions_v view.
  */

public final class Subscription {

  public static final String RCS_ID = "$Header: Subscription.java 26.2 2005/03/03 22:33:06 devuser1 noship $";
  /**
   * Evaluated once when the class loads, so the version is registered as a side effect of loading
   * this class.
   */
  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion
      (RCS_ID, "oracle.apps.fnd.wf.bes");

  /**
   * Passed as the second event name of the first lookup, so subscriptions on this name come back
   * with those on the specific event.
   */
  private final static String WF_ANY_EVENT = "oracle.apps.wf.event.any";
  /**
   * Fallback event name, queried only when the first lookup returns no rows.
   */
  private final static String WF_UNEXPECTED_EVENT = "oracle.apps.wf.event.unexpected";


  /**
   * constructSubscription reads rows by column name, so every name it reads must be listed here.
   * The trailing space keeps the appended WHERE clause a separate token.
   */
  static final String SELECT_STMT =
    "SELECT generate_function, " +
    "subscription_guid, " +
    "subscription_source_type, " +
    "subscription_phase, " +
    "subscription_rule_data, " +
    "subscription_out_agent_guid, " +
    "subscription_to_agent_guid, " +
    "subscription_priority, " +
    "subscription_rule_function, " +
    "wf_process_type, " +
    "wf_process_name, " +
    "subscription_parameters, " +
    "subscription_on_error_type " +
    "FROM wf_active_subscriptions_v ";


  // This clause works with the following bind variables
  //      1=SYSTEM_GUID
  //      2=SOURCE_TYPE
  //      3=SOURCE_AGENT_GUID
  //      4,5=EVENT_NAME
  static final String WHERE_CLAUSE_EVENT =
    "WHERE system_guid = :1 " +
    "AND subscription_source_type = :2 " +
    "AND ( " +
    "(subscription_source_agent_guid is NOT NULL " +
    "AND subscription_source_agent_guid = nvl(:3 , subscription_source_agent_guid)) " +
    "OR subscription_source_agent_guid is NULL) " +
    "AND event_name in (:4, :5) ";


  /**
   * Takes a single bind, the subscription GUID.
   */
  static final String WHERE_CLAUSE_SUBGUID =
    "WHERE subscription_guid = :1";

  // Member variables
  private String mGenerateFunction;
  private String mGUID;
  private String mSourceType;
  /**
   * Zero when the column is NULL.
   */
  private int    mPhase;
  private String mRuleData;
  private String mOutAgentGUID;
  private String mToAgentGUID;
  /**
   * Zero when the column is NULL.
   */
  private int    mPriority;
  private String mRuleFunction;
  private String mWFProcessName;
  private String mWFProcessType;
  private String mParameters;
  /**
   * Null when the column is NULL; isOnErrorSkip then returns false.
   */
  private String mOnErrorType;


  /**
   * Null string fields are printed as the text null. Phase and priority print 0 for a NULL column.
   */
  public final String toString()
  {
    final String SEPARATOR = ",";
    StringBuffer strBuf = new StringBuffer()
      .append("Subscription ")
      .append("{")
      .append("GUID=" + mGUID)
      .append(SEPARATOR)
      .append("sourceType=" + mSourceType)
      .append(SEPARATOR)
      .append("phase=" + mPhase)
      .append(SEPARATOR)
      .append("ruleData=" + mRuleData)
      .append(SEPARATOR)
      .append("outAgentGUID=" + mOutAgentGUID)
      .append(SEPARATOR)
      .append("toAgentGUID=" + mToAgentGUID)
      .append(SEPARATOR)
      .append("priority=" + mPriority)
      .append(SEPARATOR)
      .append("ruleFunction=" + mRuleFunction)
      .append(SEPARATOR)
      .append("WFProcessType=" + mWFProcessType)
      .append(SEPARATOR)
      .append("WFProcessName=" + mWFProcessName)
      .append(SEPARATOR)
      .append("parameters=" + mParameters)
      .append(SEPARATOR)
      .append("onErrorType=" + mOnErrorType)
      .append("}");

    return strBuf.toString();
  }


  // Public member functions
  public String getGenerateFunction()
  {
    return mGenerateFunction;
  }


  public String getGUID()
  {
    return mGUID;
  }


  public String getSourceType()
  {
    return mSourceType;
  }


  public int getPhase()
  {
    return mPhase;
  }


  public String getRuleData()
  {
    return mRuleData;
  }


  public String getOutAgentGUID()
  {
    return mOutAgentGUID;
  }


  public String getToAgentGUID()
  {
    return mToAgentGUID;
  }


  public int getPriority()
  {
    return mPriority;
  }


  public String getRuleFunction()
  {
    return mRuleFunction;
  }


  public String getWFProcessType()
  {
    return mWFProcessType;
  }


  public String getWFProcessName()
  {
    return mWFProcessName;
  }


  public String getParameters()
  {
    return mParameters;
  }


  public String getOnErrorType() 
  {
    return mOnErrorType;
  }

  /**
   * Null-safe and case-sensitive: only the exact value SKIP returns true.
   */
  public boolean isOnErrorSkip() 
  {
    return mOnErrorType != null && mOnErrorType.equals("SKIP");
  }


  /**
    *
    * The subscription table has a field that specifies the source agent
    * of an event to which the subscription should apply.
    *   (1) If the field value is NULL, then the subscription applies to all
    *       events regardless of their source agent.
    *   (2) If the field value is not NULL, then the subscription applies
    *       only to the events that orginate from the specified agent.
    *
    * This routine will retrieve all subscriptions that match the following:
    *   (1) all subscriptions on a specific event
    *   (2) all subscriptions on the WF_ANY_EVENT
    *   (3) all subscriptions on the WF_UNEXPECTED_EVENT, if none were found
    *       and the event name does not start with oracle.apps.wf
    *
    * @param connection     database connection from event agent
    * @param systemGUID     system GUID
    * @param eventName      event name
    * @param sourceType     source type
    * @param sourceAgentGUID source agent GUID
    * @return  list of subscriptions
    */

  public static ArrayList retrieveSubscriptionList(Connection connection,
						   String systemGUID,
						   String eventName,
						   String sourceType,
						   String sourceAgentGUID)
    throws BusinessEventException
  {
    ArrayList list;

    // One query covers both the given event and the any-event name. An empty result therefore
    // means neither has a matching subscription.
    list = getSubscriptionList(connection,
			       systemGUID,
			       sourceType,
			       sourceAgentGUID,
			       eventName,
			       Subscription.WF_ANY_EVENT);

    // The && short-circuits, so eventName is dereferenced only when the list is empty; a null
    // eventName throws NullPointerException at that point. Names starting with oracle.apps.wf
    // never fall back to the unexpected-event subscriptions.
    if ((list.size() == 0) && (! eventName.startsWith("oracle.apps.wf")))
    {
      // The result of this second query replaces the empty list and may itself be empty.
      list = getSubscriptionList(connection,
				 systemGUID,
				 sourceType,
				 sourceAgentGUID,
				 Subscription.WF_UNEXPECTED_EVENT,
				 "");
    }

    return(list);
  } // retrieveSubscriptionList


  /**
   * This static method will return a Subscription object,
   * with the information given a subscription's GUID
   *
   * @param connection database connection from event agent
   * @param subGUID    guid of subscription to lookup
   * @return object containing the subscription info.
   */
  public static Subscription getSubscription(Connection connection,
					     String       subGUID)
   throws BusinessEventException
  {
    final String query = Subscription.SELECT_STMT +
                         Subscription.WHERE_CLAUSE_SUBGUID;
  
    PreparedStatement preparedStmt = null;
    ResultSet resultSet = null;


    Subscription subEO = null;

    try
    {
      // Create a prepared statement (query) to be used from the connection
      preparedStmt = connection.prepareStatement(query);

      // Set the bind variable to the subscription GUID
      preparedStmt.setString(1, subGUID);

      // Execute the prepared statement (query)
      resultSet = preparedStmt.executeQuery();

      // If several rows match the GUID, each replaces the previous one and only the last row is
      // kept.
      while (resultSet.next())
      {
	subEO = constructSubscription(resultSet);
      }

      // No row is reported as an exception rather than a null return, so callers never receive
      // null.
      if(subEO==null)
      {
	throw new BusinessEventException("Event Subscription " + subGUID
	  + " has been deleted. Cannot process Event Subscription");
      }

      return(subEO);
    }
    catch(SQLException e)
    {
        throw new BusinessEventException(
	  "Failed to retrieve Subscription for query = " + query +
	  "Got Exception = " + e.getMessage());
    }
    finally
    {
      // An exception thrown here replaces whatever the try block returned or threw. If closing the
      // result set fails, the statement is left open.
      try
      {
	//
	// Close any open cursors
	//
	if (resultSet != null)
	  resultSet.close();
	if (preparedStmt != null)
	  preparedStmt.close();
      }
      catch (SQLException e)
      {
	throw new BusinessEventException(
	  "Could not close ResultSet and PreparedStatement. " +
	  "Got exception = " + e.getMessage());
      }
    }
  }


  //
  // Retrieves the subscriptions on either of two event names.
  //
  // @param   connection database connection from event agent
  // @param   systemGUID system GUID
  // @param   sourceType source type
  // @param   sourceAgentGUID source agent GUID
  // @param   eventName1 first event name
  // @param   eventName2 second event name
  //
  // @return  list of subscriptions

  private static ArrayList getSubscriptionList(Connection connection,
					       String systemGUID,
					       String sourceType,
					       String sourceAgentGUID,
					       String eventName1,
					       String eventName2)
    throws BusinessEventException
  {
    final String query = Subscription.SELECT_STMT +
                         Subscription.WHERE_CLAUSE_EVENT;

    PreparedStatement preparedStmt = null;
    ResultSet resultSet = null;


    try
    {
      // Create a prepared statement (query) to be used from the connection
      preparedStmt = connection.prepareStatement(query);

      // Set the bind variables
      preparedStmt.setString(1, systemGUID);
      // Bind indexes follow the order of the placeholders in WHERE_CLAUSE_EVENT.
      preparedStmt.setString(2, sourceType);
      // A null source agent binds NULL, and nvl then compares the column with itself, so any
      // non-null source agent matches. Rows whose source agent is NULL match whatever is bound
      // here.
      preparedStmt.setString(3, sourceAgentGUID);
      preparedStmt.setString(4, eventName1);
      preparedStmt.setString(5, eventName2);

      // Execute the prepared statement (query)
      resultSet = preparedStmt.executeQuery();

      // Return the Subscriptions retrieved from this query
      ArrayList EOList = new ArrayList();
      // The query has no ORDER BY, so the order of the returned list is not fixed.
      while (resultSet.next()) {
	EOList.add(constructSubscription(resultSet));
      }
      return (EOList);
    }
    catch(SQLException e)
    {
        throw new BusinessEventException(
	  "Failed to retrieve Subscriptions for query = " + query +
	  "Got Exception = " + e.getMessage());
    }
    finally
    {
      try
      {
	//
	// Close any open cursors
	//
	if (resultSet != null)
	  resultSet.close();
	if (preparedStmt != null)
	  preparedStmt.close();
      }
      catch (SQLException e)
      {
	throw new BusinessEventException(
	  "Could not close ResultSet and PreparedStatement. " +
	  "Got exception = " + e.getMessage());
      }
    }
  } // getSubscriptionList


  // Utility routine to construct a subscription from the result set.
  private static Subscription constructSubscription(ResultSet resultSet)
      throws SQLException
  {
    Subscription eo = new Subscription();
    eo.setGenerateFunction(resultSet.getString("generate_function"));
    eo.setGUID(resultSet.getString("subscription_guid"));
    eo.setSourceType(resultSet.getString("subscription_source_type"));
    eo.setPhase(resultSet.getInt("subscription_phase"));
    // wasNull reports on the most recent getter, so this check must stay directly after getInt.
    // getInt already yields 0 for NULL; the reset keeps that default explicit.
    if (resultSet.wasNull()) eo.setPhase(0);
    eo.setRuleData(resultSet.getString("subscription_rule_data"));
    eo.setOutAgentGUID(resultSet.getString("subscription_out_agent_guid"));
    eo.setToAgentGUID(resultSet.getString("subscription_to_agent_guid"));
    eo.setPriority(resultSet.getInt("subscription_priority"));
    // Must stay directly after the getInt for priority, for the same reason as the phase check.
    if (resultSet.wasNull()) eo.setPriority(0);
    eo.setRuleFunction(resultSet.getString("subscription_rule_function"));
    eo.setWFProcessType(resultSet.getString("wf_process_type"));
    eo.setWFProcessName(resultSet.getString("wf_process_name"));
    eo.setParameters(resultSet.getString("subscription_parameters"));
    // Read by name, so this column must stay in SELECT_STMT or the read throws SQLException.
    eo.setOnErrorType(resultSet.getString("subscription_on_error_type"));

    return(eo);
  } // constructSubscription


  private void setGenerateFunction(String generateFunction)
  {
    mGenerateFunction = generateFunction;
  }


  private void setGUID(String guid)
  {
    mGUID = guid;
  }


  private void setSourceType(String sourceType)
  {
    mSourceType = sourceType;
  }


  private void setPhase(int phase)
  {
    mPhase = phase;
  }


  private void setRuleData(String ruleData)
  {
    mRuleData = ruleData;
  }


  private void setOutAgentGUID(String outAgentGUID)
  {
    mOutAgentGUID = outAgentGUID;
  }


  private void setToAgentGUID(String toAgentGUID)
  {
    mToAgentGUID = toAgentGUID;
  }


  private void setPriority(int priority)
  {
    mPriority = priority;
  }


  private void setRuleFunction(String ruleFunction)
  {
    mRuleFunction = ruleFunction;
  }


  private void setWFProcessType(String WFProcessType)
  {
    mWFProcessType = WFProcessType;
  }


  private void setWFProcessName(String WFProcessName)
  {
    mWFProcessName = WFProcessName;
  }


  private void setParameters(String params)
  {
    mParameters = params;
  }

  private void setOnErrorType(String onErrorType)
  {
    mOnErrorType = onErrorType;
  }

} // Subscription
