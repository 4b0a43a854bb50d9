package oracle.apps.fnd.wf.bes.server;

import com.sun.java.util.collections.ArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.bes.BusinessEventException;

/**
  * SubscriptionEO data class used to store subscriptions read from
  * the wf_active_subscriptions_v view.
  */

public final class SubscriptionEO {

  public static final String RCS_ID = "$Header: SubscriptionEO.java 26.3 2003/10/31 23:22:39 devuser2 noship $";
  /**
   * Evaluated once when the class loads, so the version is registered as a side effect of loading
   * this class.
   */
  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion
      (RCS_ID, "oracle.apps.fnd.wf.bes");

  /**
   * Passed as the second event name of the first lookup, so subscriptions on this name are
   * returned together with those on the specific event.
   */
  private final static String WF_ANY_EVENT = "oracle.apps.wf.event.any";
  /**
   * Fallback event name, queried only when the first lookup finds nothing.
   */
  private final static String WF_UNEXPECTED_EVENT = "oracle.apps.wf.event.unexpected";


  /**
   * constructSubscriptionEO reads by column name, so every name it reads must appear here. This
   * list has no on-error column, and none is read. The trailing space separates the appended WHERE
   * clause.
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
    "subscription_parameters " +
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
   * Null string fields are printed as the text null. Phase and priority print 0 for a NULL column.
   */
  public final String toString()
  {
    final String SEPARATOR = ",";
    StringBuffer strBuf = new StringBuffer()
      .append("SubscriptionEO ")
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

    // The any-event name is queried together with eventName. An empty list means neither has a
    // matching subscription.
    list = getSubscriptionList(connection,
			       systemGUID,
			       sourceType,
			       sourceAgentGUID,
			       eventName,
			       SubscriptionEO.WF_ANY_EVENT);

    // eventName is dereferenced only when the list is empty, so a null eventName throws
    // NullPointerException only then. Names starting with oracle.apps.wf never use the
    // unexpected-event fallback.
    if ((list.size() == 0) && (! eventName.startsWith("oracle.apps.wf")))
    {
      // Replaces the empty list; the fallback result may also be empty.
      list = getSubscriptionList(connection,
				 systemGUID,
				 sourceType,
				 sourceAgentGUID,
				 SubscriptionEO.WF_UNEXPECTED_EVENT,
				 "");
    }

    return(list);
  } // retrieveSubscriptionList


  /**
   * This static method will return a SubscriptionEO object,
   * with the information given a subscription's GUID
   *
   * @param connection database connection from event agent
   * @param subGUID    guid of subscription to lookup
   * @return object containing the subscription info.
   */
  public static SubscriptionEO getSubscriptionEO(Connection connection,
					     String       subGUID)
   throws BusinessEventException
  {
    final String query = SubscriptionEO.SELECT_STMT + 
                         SubscriptionEO.WHERE_CLAUSE_SUBGUID;
  
    PreparedStatement preparedStmt = null;
    ResultSet resultSet = null;


    SubscriptionEO subEO = null;

    try
    {
      // Create a prepared statement (query) to be used from the connection
      preparedStmt = connection.prepareStatement(query);

      // Set the bind variable to the subscription GUID
      preparedStmt.setString(1, subGUID);

      // Execute the prepared statement (query)
      resultSet = preparedStmt.executeQuery();

      // When more than one row matches, the last row read wins.
      while (resultSet.next())
      {
	subEO = constructSubscriptionEO(resultSet);
      }
      
      // A missing subscription is signalled by exception, so this method never returns null.
      if(subEO==null)
      {
	throw new BusinessEventException("Event Subscription " + subGUID + 
	  " has been deleted. Cannot process Event Subscription");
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
      // An exception thrown from this block replaces the try block's return or exception. A
      // failure closing the result set leaves the statement unclosed.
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
    final String query = SubscriptionEO.SELECT_STMT + 
                         SubscriptionEO.WHERE_CLAUSE_EVENT;

    PreparedStatement preparedStmt = null;
    ResultSet resultSet = null;


    try
    {
      // Create a prepared statement (query) to be used from the connection
      preparedStmt = connection.prepareStatement(query);

      // Set the bind variables
      preparedStmt.setString(1, systemGUID);
      // Indexes match the placeholder order in WHERE_CLAUSE_EVENT; reordering these calls changes
      // which value fills which condition.
      preparedStmt.setString(2, sourceType);
      // With a null value, nvl makes the source agent comparison always true for non-null columns.
      // Rows with a NULL source agent match whatever is bound.
      preparedStmt.setString(3, sourceAgentGUID);
      preparedStmt.setString(4, eventName1);
      preparedStmt.setString(5, eventName2);

      // Execute the prepared statement (query)
      resultSet = preparedStmt.executeQuery();

      // Return the Subscriptions retrieved from this query
      ArrayList EOList = new ArrayList();
      // No ORDER BY is used, so the list order is whatever the database returns.
      while (resultSet.next()) {
	EOList.add(constructSubscriptionEO(resultSet));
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
  private static SubscriptionEO constructSubscriptionEO(ResultSet resultSet)
      throws SQLException
  {
    SubscriptionEO eo = new SubscriptionEO();
    eo.setGenerateFunction(resultSet.getString("generate_function"));
    eo.setGUID(resultSet.getString("subscription_guid"));
    eo.setSourceType(resultSet.getString("subscription_source_type"));
    eo.setPhase(resultSet.getInt("subscription_phase"));
    // wasNull applies to the last column read, so it must directly follow this getInt. getInt
    // already yields 0 for NULL; the reset keeps that default explicit.
    if (resultSet.wasNull()) eo.setPhase(0);
    eo.setRuleData(resultSet.getString("subscription_rule_data"));
    eo.setOutAgentGUID(resultSet.getString("subscription_out_agent_guid"));
    eo.setToAgentGUID(resultSet.getString("subscription_to_agent_guid"));
    eo.setPriority(resultSet.getInt("subscription_priority"));
    // Must directly follow the priority getInt, as with phase.
    if (resultSet.wasNull()) eo.setPriority(0);
    eo.setRuleFunction(resultSet.getString("subscription_rule_function"));
    eo.setWFProcessType(resultSet.getString("wf_process_type"));
    eo.setWFProcessName(resultSet.getString("wf_process_name"));
    // Read by name; the column must remain in SELECT_STMT or this read throws SQLException.
    eo.setParameters(resultSet.getString("subscription_parameters"));

    return(eo);
  } // constructSubscriptionEO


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


} // SubscriptionEO
