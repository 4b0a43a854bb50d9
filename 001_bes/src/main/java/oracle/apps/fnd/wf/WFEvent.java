/*
 * Maps a WF_EVENT_T object between the database and Java. toDatum packs the thirteen fields into a
 * STRUCT in the type's attribute order. On the way it converts the parameter list and both agents
 * to their own datums and the error-subscription bytes to RAW. create reverses this by position,
 * using fresh WFParamList and WFAgent instances as factories for the nested values. The accessors
 * are plain field access: setters keep the references they are given and validate nothing.
 */
package oracle.apps.fnd.wf;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.RAW;
import oracle.sql.STRUCT;

/**
 * Java wrapper of the SQL object type WF_EVENT_T, whose attributes are, in
 * order: PRIORITY, SEND_DATE, RECEIVE_DATE, CORRELATION_ID, PARAMETER_LIST,
 * EVENT_NAME, EVENT_KEY, EVENT_DATA, FROM_AGENT, TO_AGENT,
 * ERROR_SUBSCRIPTION, ERROR_MESSAGE, ERROR_STACK.
 */
public class WFEvent implements CustomDatum, CustomDatumFactory
{
  public static final String SQL_NAME = "WF_EVENT_T";

  /**
   * Fields follow the SQL attribute order. Adding one means changing the array in toDatum and the
   * indexes in create together.
   */
  private BigDecimal mPriority;
  private Timestamp mSendDate;
  private Timestamp mReceiveDate;
  private String mCorrelationId;
  private WFParamList mParameterList;
  private String mEventName;
  private String mEventKey;
  private CLOB mEventData;
  private WFAgent mFromAgent;
  private WFAgent mToAgent;
  /**
   * Raw bytes of the error subscription, wrapped in RAW only when the event is written to the
   * database.
   */
  private byte[] mErrorSubscription;
  private String mErrorMessage;
  private String mErrorStack;

  public WFEvent()
  {
  }

  public BigDecimal getPriority() throws SQLException { return mPriority; }
  public void setPriority(BigDecimal priority) throws SQLException { mPriority = priority; }

  public Timestamp getSendDate() throws SQLException { return mSendDate; }
  public void setSendDate(Timestamp sendDate) throws SQLException { mSendDate = sendDate; }

  public Timestamp getReceiveDate() throws SQLException { return mReceiveDate; }
  public void setReceiveDate(Timestamp receiveDate) throws SQLException { mReceiveDate = receiveDate; }

  public String getCorrelationId() throws SQLException { return mCorrelationId; }
  public void setCorrelationId(String correlationId) throws SQLException { mCorrelationId = correlationId; }

  public WFParamList getParameterList() throws SQLException { return mParameterList; }
  public void setParameterList(WFParamList parameterList) throws SQLException { mParameterList = parameterList; }

  public String getEventName() throws SQLException { return mEventName; }
  public void setEventName(String eventName) throws SQLException { mEventName = eventName; }

  public String getEventKey() throws SQLException { return mEventKey; }
  public void setEventKey(String eventKey) throws SQLException { mEventKey = eventKey; }

  public CLOB getEventData() throws SQLException { return mEventData; }
  public void setEventData(CLOB eventData) throws SQLException { mEventData = eventData; }

  public WFAgent getFromAgent() throws SQLException { return mFromAgent; }
  public void setFromAgent(WFAgent fromAgent) throws SQLException { mFromAgent = fromAgent; }

  public WFAgent getToAgent() throws SQLException { return mToAgent; }
  public void setToAgent(WFAgent toAgent) throws SQLException { mToAgent = toAgent; }

  /**
   * The array is returned and stored as is, so a caller that changes it changes the event.
   */
  public byte[] getErrorSubscription() throws SQLException { return mErrorSubscription; }
  public void setErrorSubscription(byte[] errorSubscription) throws SQLException { mErrorSubscription = errorSubscription; }

  public String getErrorMessage() throws SQLException { return mErrorMessage; }
  public void setErrorMessage(String errorMessage) throws SQLException { mErrorMessage = errorMessage; }

  public String getErrorStack() throws SQLException { return mErrorStack; }
  public void setErrorStack(String errorStack) throws SQLException { mErrorStack = errorStack; }

  public Datum toDatum(OracleConnection connection) throws SQLException
  {
    // Positions 0 to 12 must line up with the indexes in create. Null nested objects stay null
    // rather than becoming datums.
    return new STRUCT(SQL_NAME, new Object[] {
      mPriority, mSendDate, mReceiveDate, mCorrelationId,
      (mParameterList == null) ? null : mParameterList.toDatum(connection),
      mEventName, mEventKey, mEventData,
      (mFromAgent == null) ? null : mFromAgent.toDatum(connection),
      (mToAgent == null) ? null : mToAgent.toDatum(connection),
      (mErrorSubscription == null) ? null : new RAW(mErrorSubscription),
      mErrorMessage, mErrorStack });
  }

  public CustomDatum create(Datum datum, int sqlType) throws SQLException
  {
    if (datum == null)
      return null;
    // Each cast assumes the driver returns that attribute in the expected Java type; a mismatch
    // throws ClassCastException.
    Object[] a = ((STRUCT)datum).getAttributes();
    WFEvent event = new WFEvent();
    event.mPriority = (BigDecimal)a[0];
    event.mSendDate = (Timestamp)a[1];
    event.mReceiveDate = (Timestamp)a[2];
    event.mCorrelationId = (String)a[3];
    // The parameter-list attribute goes to WFParamList's own factory with the same sqlType.
    event.mParameterList = (WFParamList)new WFParamList().create((Datum)a[4], sqlType);
    event.mEventName = (String)a[5];
    event.mEventKey = (String)a[6];
    event.mEventData = (CLOB)a[7];
    // A null agent attribute gives a null agent, because WFAgent.create returns null for a null
    // datum.
    event.mFromAgent = (WFAgent)new WFAgent().create((Datum)a[8], sqlType);
    event.mToAgent = (WFAgent)new WFAgent().create((Datum)a[9], sqlType);
    // A null error subscription stays null; otherwise the RAW's bytes are kept.
    event.mErrorSubscription = (a[10] == null) ? null : ((RAW)a[10]).getBytes();
    event.mErrorMessage = (String)a[11];
    event.mErrorStack = (String)a[12];
    return event;
  }
}
