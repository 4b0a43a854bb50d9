/*
 * Holds one business event (name, key, priority, correlation id, dates, typed user properties,
 * string data and an optional serializable payload object) and converts it to and from the two
 * transport forms, a WFEvent database object and a JMS TextMessage. The typed property map is
 * shared by every path: it also stores the payload flag, so that flag travels with the user
 * properties into parameter lists, copies and string output. toWFEvent and the WFEvent constructor
 * are inverses: properties become string parameters, and data or a serialized copy of the whole
 * event goes into a CLOB. raise hands the event to the local EventDispatcher, keeping a nesting
 * count so that events raised during dispatch reuse the outer WorkflowContext. Setters for dates,
 * properties and copying refuse to run once the event has been made unwritable.
 */
package oracle.apps.fnd.wf.bes;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.WFAgent;
import oracle.apps.fnd.wf.WFEvent;
import oracle.apps.fnd.wf.WFParamList;
import oracle.apps.fnd.wf.WFParameter;
import oracle.apps.fnd.wf.common.ContextFactoryException;
import oracle.apps.fnd.wf.common.SerializeObjectException;
import oracle.apps.fnd.wf.common.SerializeObjectUtil;
import oracle.apps.fnd.wf.common.WorkflowContext;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.CLOB;
import oracle.sql.RAW;

/**
 * Represents a business event.  A business event wraps the event name, key,
 * priority, correlation id, send and receive dates, user specified
 * properties, string data and an optional serializable payload object.
 * <p>
 * For internal use of the Business Event System it also carries the from
 * and to agents, the last subscription id, an error message and an error
 * stack.
 * <p>
 * Its design mimics that of a JMSMessage class.  Properties and dates can
 * only be written while the event is writable.
 */
public class BusinessEvent implements Serializable
{
  /**
   * Header string that is also embedded at the top of the PL/SQL block in raiseOld;
   * RCS_ID_RECORDED registers it with VersionInfo when the class is loaded.
   */
  public static final String RCS_ID =
  "$Header: BusinessEvent.java 26.21 2004/12/10 22:44:17 devuser ship $";
  public static final boolean RCS_ID_RECORDED
    = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");


  /**
   * Internal use only.  Don't attempt to get or set.
   * 以下key是设置在properties（java hash table） 的key
   */
  static final String JMS_TEXT_MESSAGE_PROPERTY_EVENT_NAME = "BES_EVENT_NAME";
  /**
   * Package-private so other classes in this package can use the same names; the TextMessage
   * constructor reads name and key from these two properties and skips them when copying user
   * properties.
   */
  static final String JMS_TEXT_MESSAGE_PROPERTY_EVENT_KEY = "BES_EVENT_KEY";
  /**
   * The priority and correlation id names are also used as parameter names by
   * convertPropertiesToWFParamList, so both values reach the database inside the parameter list.
   */
  private static final String JMS_TEXT_MESSAGE_PROPERTY_PRIORITY =
    "BES_PRIORITY";
  private static final String JMS_TEXT_MESSAGE_PROPERTY_CORRELATION_ID =
    "BES_CORRELATION_ID";
  /**
   * Dates travel in a TextMessage as strings, which the TextMessage constructor parses with the
   * pattern yyyy/MM/dd HH:mm:ss.
   */
  private static final String JMS_TEXT_MESSAGE_PROPERTY_SEND_DATE =
    "BES_SEND_DATE";
  private static final String JMS_TEXT_MESSAGE_PROPERTY_RECEIVE_DATE =
    "BES_RECEIVE_DATE";

  /**
   * Key under which the payload flag is kept in the properties map, as the string "true" or
   * "false"; because it sits in that map it is counted, listed, copied and sent like any user
   * property.
   */
  private static final String BES_PROPERTY_PAYLOAD_OBJECT =  "BES_PAYLOAD_OBJECT";


  /**
   * Prefix for log module names, e.g. the full class name followed by ".raise()".
   */
  private static final String CLASS_PREFIX = BusinessEvent.class.getName() + ".";

  /**
   * Default priority of a new business event.
   */
  private static final int DEFAULT_PRIORITY = 1;

  /**
   * Default delimiter used to output property list.
   * To customize output use {@link #toString(String)}.
   */
  private static final String DEFAULT_DELIMITER = ", ";

  /**
   * Assigned only in init and never changed afterwards; there is no setter for either.
   */
  private String name = null, key = null;  //immutable
  /**
   * Replaced by DEFAULT_PRIORITY in init, so a new event starts at 1, not 0.
   */
  private int priority = 0;
  private String data;
  /**
   * Only ever holds null or a Serializable object, because setObject is its only writer.
   */
  private Object payload;
  private String correlationId;
  /**
   * Both dates are copied on the way in and on the way out, so callers cannot change them through
   * a Date they hold.
   */
  private Date sendDate;
  private Date receiveDate;
  /**
   * Created in init and never null afterwards; maps property names to String or primitive wrapper
   * values, plus the payload flag.
   */
  private HashMap properties;
  /**
   * Checked by the date setters, the typed property setters and copyEvent; priority, data,
   * correlation id and error setters do not check it.
   */
  private boolean writable;
  private Agent fromAgent, toAgent;
  /**
   * Kept in the string form produced by RAW.stringValue, which toWFEvent turns back into bytes
   * with RAW.hexString2Bytes.
   */
  private String lastSubId;
  /**
   * Both are cut to at most 4000 characters by their setters.
   */
  private String errMsg, errStack;

  /**
   * Creates a new business event with the specified name and key.
   *
   * @param name The name of the business event.  Must not be null.
   *
   * @param key The instance key.  Must not be null.
   *
   * @throws IllegalArgumentException If <code>name</code> or <code>key</code>
   * are null.
   */
  public BusinessEvent(String name, String key) throws IllegalArgumentException
  {
    // A new event is writable, has priority 1 and exactly one property, the payload flag set to
    // "false", so getPropertyCount returns 1.
    init(name, key);
  }

  /**
   * Initializes fields during construction.
   *
   * @param name
   * @param key
   * @throws IllegalArgumentException
   */
  private void init(String name, String key) throws IllegalArgumentException
  {
    // Both arguments are checked before anything is assigned, so a failed call leaves no partly
    // filled fields.
    if (name == null)
      throw new IllegalArgumentException("name cannot be null");

    if (key == null)
      throw new IllegalArgumentException("key cannot be null");

    this.name = name;
    this.key = key;
    // Properties must exist before setObjectPayload runs, because that call stores the flag in
    // this map.
    priority = DEFAULT_PRIORITY;
    properties = new HashMap();
    setWritable(true);
    setObjectPayload(false);
  }

  /**
   * Constructor to initialize a BusinessEvent Object with
   * WFEvent Object
   * @param wfEvent java wrapper for the BE Type
   * @throws BusinessEventException
   */
  BusinessEvent(WFEvent wfEvent) throws BusinessEventException
  {
    // Thrown before the try block, so a null argument reaches the caller as
    // IllegalArgumentException rather than being wrapped in BusinessEventException.
    if (wfEvent == null)
      throw new IllegalArgumentException("wfEvent cannot be null");

    // Updated before each step so the wrapped error message names the field whose conversion
    // failed.
    String peField = null; // Parameter Error Field

    try
    {
      peField = "eventName and eventKey";
      // A null event name or key makes init throw IllegalArgumentException, which the catch below
      // wraps with the text "eventName and eventKey".
      init(wfEvent.getEventName(), wfEvent.getEventKey());
      peField = "priority";
      BigDecimal priorityBD = wfEvent.getPriority();
      // A null priority keeps the default of 1; intValue drops any fraction, so a priority of 2.7
      // becomes 2.
      if (priorityBD != null)
        setPriority(priorityBD.intValue());

      peField = "correlationId";
      setCorrelationId(wfEvent.getCorrelationId());

      peField = "sendDate";
      setSendDate(wfEvent.getSendDate());

      peField = "receiveDate";
      setReceiveDate(wfEvent.getReceiveDate());

      peField = "parameterList";
      // The parameter list must be read before the event data, because
      // readBusinessEventDataFromCLOB decides between string data and an object payload by reading
      // the BES_PAYLOAD_OBJECT flag that arrives among these parameters. Every parameter becomes a
      // string property here, including the BES_PRIORITY and BES_CORRELATION_ID entries that
      // convertPropertiesToWFParamList adds.
      WFParamList wfParamList = wfEvent.getParameterList();
      if (wfParamList != null)
      {
        for (int i = 0; i < wfParamList.length(); i++)
        {
          WFParameter wfParameter = wfParamList.getElement(i);
          // Null elements are skipped; a parameter with a null value is still stored, under its
          // name, with a null value.
          if (wfParameter != null)
            setStringProperty(wfParameter.getName(), wfParameter.getValue());
        }
      }

      peField = "fromAgent";
      WFAgent fromAgent = wfEvent.getFromAgent();
      if (fromAgent != null)
        setFromAgent(new Agent(fromAgent));

      peField = "toAgent";
      WFAgent toAgent = wfEvent.getToAgent();
      if (toAgent != null)
        setToAgent(new Agent(toAgent));

      peField = "errorSubscription";
      // The raw bytes are turned into a string with RAW.stringValue and then parsed again by
      // setLastSubscription, which throws IllegalArgumentException if the string is not valid.
      byte[] errorSub = wfEvent.getErrorSubscription();
      if (errorSub != null)
        setLastSubscription((new RAW(errorSub)).stringValue());

      peField = "errorMessage";
      setErrorMessage(wfEvent.getErrorMessage());

      peField = "errorStack";
      setErrorStack(wfEvent.getErrorStack());

      peField = "eventData";
      // Done last so that the payload flag from the parameter list is already in place.
      readBusinessEventDataFromCLOB(wfEvent.getEventData());
    }
    catch (IllegalArgumentException ex)
    {
      String errorMessage = "Could not convert " + peField + " -> " + ex;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch (SQLException ex)
    {
      String errorMessage = "Could not convert " + peField + " -> " + ex;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch (IOException ex)
    {
      String errorMessage = "Could not convert " + peField + " -> " + ex;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch (BusinessEventNotWritableException ex)
    {
      String errorMessage = "Could not convert " + peField + " -> " + ex;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch (BusinessEventException ex)
    {
      // Only readBusinessEventDataFromCLOB throws this type here; it is wrapped again with a fixed
      // message that does not name the field.
      String errorMessage = "Error setting business event data";
      throw new BusinessEventException(errorMessage, ex);
    }
  }

  /**
   * Constructor to initialize a BusinessEvent Object from a
   * JMS TextMessage.
   * @param textMessage JMS Message to be converted into BusinessEvent
   * @throws BusinessEventException
   */
  BusinessEvent(TextMessage textMessage) throws BusinessEventException
  {
    // Checked outside the try block, so this IllegalArgumentException is not wrapped.
    if (textMessage == null)
      throw new IllegalArgumentException("textMessage cannot be null");

    String peField = null; // Parameter Error Field

    try
    {
      peField = "eventName and eventKey";
      // getStringProperty returns null for an absent property, and init then throws, which is
      // wrapped as an error converting "eventName and eventKey".
      String name = textMessage.getStringProperty(JMS_TEXT_MESSAGE_PROPERTY_EVENT_NAME);
      String key = textMessage.getStringProperty(JMS_TEXT_MESSAGE_PROPERTY_EVENT_KEY);
      init(name, key);

      peField = "eventData";
      // The message text is stored as string data as it is; this path never decodes an object
      // payload.
      setData(textMessage.getText());

      peField = "eventProperties";
      Enumeration propertyNames = textMessage.getPropertyNames();
      while (propertyNames.hasMoreElements())
      {
        String propertyName = (String)propertyNames.nextElement();
        // Property names starting with "JMS" are skipped along with name and key, so names
        // reserved by JMS never become user properties.
        if (propertyName == null ||
            propertyName.equals(JMS_TEXT_MESSAGE_PROPERTY_EVENT_NAME) ||
            propertyName.equals(JMS_TEXT_MESSAGE_PROPERTY_EVENT_KEY) ||
            propertyName.startsWith("JMS")
            )
          continue; // This is a special handled property.

        if (propertyName.equals(JMS_TEXT_MESSAGE_PROPERTY_PRIORITY))
        {
          peField = "priority";
          Object propertyValue = textMessage.getObjectProperty(propertyName);
          if (propertyValue != null)
          {
            // The priority property is expected to hold an Integer; its value replaces the default
            // of 1.
            int priority = ((Integer)propertyValue).intValue();
            setPriority(priority);
          }
        }
        else if (propertyName.equals(JMS_TEXT_MESSAGE_PROPERTY_CORRELATION_ID))
        {
          peField = "correlationId";
          String propertyValue = textMessage.getStringProperty(propertyName);
          setCorrelationId(propertyValue);
        }
        else if (propertyName.equals(JMS_TEXT_MESSAGE_PROPERTY_SEND_DATE))
        {
          peField = "sendDate";
          String dateString = textMessage.getStringProperty(propertyName);
          if (dateString != null)
          {
            // A new formatter is made for each date; it parses in the JVM's default time zone, and
            // a string that does not match the pattern throws ParseException, which is wrapped
            // below.
            SimpleDateFormat canonicalDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = canonicalDateFormatter.parse(dateString);
            setSendDate(date);
          }
        }
        else if (propertyName.equals(JMS_TEXT_MESSAGE_PROPERTY_RECEIVE_DATE))
        {
          peField = "receiveDate";
          String dateString = textMessage.getStringProperty(propertyName);
          if (dateString != null)
          {
            SimpleDateFormat canonicalDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = canonicalDateFormatter.parse(dateString);
            setReceiveDate(date);
          }
        }
        else
        {
          peField = "userProperty";
          Object propertyValue = textMessage.getObjectProperty(propertyName);
          // Any other property goes through setObjectProperty, so a value that is not a String or
          // primitive wrapper fails with ValueFormatException; a BES_PAYLOAD_OBJECT property in
          // the message replaces the "false" flag set by init.
          setObjectProperty(propertyName, propertyValue);
        }
      }


    }
    catch (IllegalArgumentException ex)
    {
      String errorMessage = "Error converting field " + peField;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch (JMSException ex)
    {
      String errorMessage = "Error converting field " + peField;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch (ParseException ex)
    {
      String errorMessage = "Error converting field " + peField;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch(ValueFormatException ex)
    {
      String errorMessage = "Error converting field " + peField;
      throw new BusinessEventException(errorMessage, ex);
    }
  }

  /**
   * Internal use only.
   * <br>
   * copy evtObj 中的内容 set 到 event中， 同时满足 自己 是 writable 的。
   *
   * @param evtObj Object to copy data from
   * @exception IllegalArgumentException if copy event is null
   * @exception BusinessEventNotWritableException if business event
   * is not writable.
   */
  public void copyEvent(BusinessEvent evtObj)
      throws IllegalArgumentException, BusinessEventNotWritableException
  {
    // The null check comes before the writability check, so a null source fails even on an
    // unwritable event.
    if (evtObj == null)
      throw new IllegalArgumentException("Can't copy from a null event");

    if (!isWritable())
      throw new BusinessEventNotWritableException("Can't copy to a protected event");

    // Priority, correlation id and send date are taken from the source; receive date, agents and
    // last subscription of this event are left unchanged.
    setPriority(evtObj.getPriority());
    setCorrelationId(evtObj.getCorrelationId());
    setSendDate(evtObj.getSendDate());
    int propertyCount = evtObj.getPropertyCount();
    String[] propertyNames = evtObj.getPropertyNames();
    // Each value is copied through getStringProperty, so typed values arrive as strings; an
    // Integer 5 becomes "5", which getIntProperty can still read by parsing. The payload flag is
    // copied here too.
    for (int i = 0; i < propertyCount; i++)
    {
      String propertyName = propertyNames[i];
      setStringProperty(propertyName, evtObj.getStringProperty(propertyName));
    }
    setErrorMessage(evtObj.getErrorMessage());
    setErrorStack(evtObj.getErrorStack());
    setData(evtObj.getData());
    try
    {
      // Called last, so the flag is set from the payload actually copied and overrides the flag
      // string copied in the loop above.
      setObject(evtObj.getObject());
    }
    catch (NotSerializableException ex)//should not happen here, the payload of evtObj was already checked
    {
      ;
    }
  }

  /**
   * Fetches the name of the business event.
   *
   * @return Name of the business event.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Fetches the key of the business event.
   *
   * @return Key of the business event.
   */
  public String getKey()
  {
    return key;
  }

  /**
   * Retrieves the priority of the business event message.
   *
   * @return Priority of the event
   */
  public int getPriority()
  {
    return priority;
  }


  /**
   * Sets the priority of the business event message.
   *
   * @param priority Priority of the event
   */
  public void setPriority(int priority)
  {
    // Does not check isWritable, so priority can change on an unwritable event.
    this.priority = priority;
  }


  /**
   * Fetches the string data of the business event.
   *
   * @return The contained data, as a String.
   */
  public String getData()
  {
    return data;
  }

  /**
   * Sets the string data the business event.
   *
   * @param data Data to set on the business event
   */
  public void setData(String data)
  {
    this.data = data;
  }

  /**
   * Fetches the payload object of the business event.
   */
  public Object getObject()
  {
    return this.payload;
  }

  /**
   * Sets the payload object of the business event; it must be Serializable.
   */
  public void setObject(Object payload)throws NotSerializableException
  {
    // A null payload is allowed and clears the flag; any other object must implement Serializable
    // or NotSerializableException is thrown and nothing changes.
    if (payload != null && !(payload instanceof Serializable))
      throw new NotSerializableException(payload.getClass().getName());
    this.payload = payload;
    // The flag is kept in the properties map so that it is sent along in parameter lists, where
    // the WFEvent constructor uses it to decide how to read the event data.
    if(payload ==null)
      setObjectPayload(false);
    else
      setObjectPayload(true);
  }


  /**
   * Fetches the correlation id of the business event.
   *
   * @return Correlation id of the event
   */
  public String getCorrelationId()
  {
    return correlationId;
  }

  /**
   * Sets the correlation id of the business event.
   *
   * @param correlationId Correlation id
   */
  public void setCorrelationId(String correlationId)
  {
    this.correlationId = correlationId;
  }

  /**
   * Fetches the send date of the business event.
   *
   * @return Send date
   */
  public Date getSendDate()
  {
    // Returns a new Date with the same time, or null when none is set.
    Date date = null;
    if (sendDate != null)
      date = new Date(sendDate.getTime());
    return date;
  }

  /**
   * Sets the send date of the business event.
   *
   * @param sendDate Date when the send occurred
   * @throws BusinessEventNotWritableException If business event is not writable.
   */
  public void setSendDate(Date sendDate) throws BusinessEventNotWritableException
  {
    // Stores a copy of the argument; a null argument clears the date.
    if (isWritable())
    {
      if (sendDate != null)
        this.sendDate = new Date(sendDate.getTime());
      else
        this.sendDate = null;
    }
    else
    {
      throw new BusinessEventNotWritableException();
    }
  }

  /**
   * Fetches the date on which the message was received.
   *
   * @return Receive date of the message
   */
  public Date getReceiveDate()
  {
    Date date = null;
    if (receiveDate != null)
      date = new Date(receiveDate.getTime());
    return date;
  }

  /**
   * Sets the receive date of the business event.
   *
   * @param receiveDate Date on which the message was received
   * @throws BusinessEventNotWritableException If business event is not writable.
   */
  private void setReceiveDate(Date receiveDate)
      throws BusinessEventNotWritableException
  {
    // Private, so receive dates are set only by the WFEvent and TextMessage constructors while the
    // event is still writable.
    if (isWritable())
    {
      if (receiveDate != null)
        this.receiveDate = new Date(receiveDate.getTime());
      else
        this.receiveDate = null;
    }
    else
    {
      throw new BusinessEventNotWritableException();
    }
  }

  /**
   * Fetches the agent from which the message was sent.
   *
   * @return Agent that sent the event
   */
  public Agent getFromAgent()
  {
    return fromAgent;
  }

  /**
   * Sets the Send agent for this message
   *
   * @param fromAgt Agent
   */
  void setFromAgent(Agent fromAgt)
  {
    this.fromAgent = fromAgt;
  }

  /**
   * Fetches the agent to which the message was sent.
   *
   * @return Agent to which the event was sent
   */
  public Agent getToAgent()
  {
    return toAgent;
  }

  /**
   * Sets the To Agent for this message
   * @param toAgt Agent
   */
  void setToAgent(Agent toAgt)
  {
    this.toAgent = toAgt;
  }

  /**
   * Fetches the id of the last subscription that processed the message.
   *
   * @return Last subscription id
   */
  public String getLastSubscription()
  {
    return lastSubId;
  }

  /**
   * Sets the id of the last subscription for this message from a
   * hexadecimal RAW string.
   *
   * @param lastSubStr Hexadecimal RAW string, or null
   * @throws IllegalArgumentException If the string is not a valid RAW string
   */
  void setLastSubscription(String lastSubStr)
      throws IllegalArgumentException
  {
    // A null string clears the last subscription.
    if (lastSubStr == null)
    {
      lastSubId = null;
      return;
    }

    RAW newLastSub = null;
    try
    {
      // hexString2Bytes reports a string that is not valid hex as SQLException, which is turned
      // into IllegalArgumentException here.
      newLastSub = new RAW(RAW.hexString2Bytes(lastSubStr));
      lastSubId = newLastSub.stringValue();
    }
    catch (SQLException e)
    {
      throw new IllegalArgumentException("Invalid RAW String ->" +
                                          e.getMessage());
    }
  }

  /**
   * Fetches an error message set during the processing of that message.
   *
   * @return Error message
   */
  public String getErrorMessage()
  {
    return errMsg;
  }

  /**
   * Sets the error message during the processing of this message,
   * truncated to 4000 characters.
   *
   * @param errorMsg Error message
   */
  void setErrorMessage(String errorMsg)
  {
    // chunkString keeps only the first 4000 characters, so a 4500-character message is stored as
    // its first 4000 characters.
    this.errMsg = chunkString(errorMsg, 4000);
  }

  /**
   * Fetches error stack information if an error occurred during the processing
   * of the message.
   *
   * @return Stack information
   */
  public String getErrorStack()
  {
    return errStack;
  }

  /**
   * Sets the error stack reported during the processing of this message,
   * truncated to 4000 characters.
   *
   * @param errorStack Stack information
   */
  void setErrorStack(String errorStack)
  {
    this.errStack = chunkString(errorStack, 4000);
  }

  /**
   * Internal use only.
   *
   * @param exception Exception that contains error information
   */
    void setError(Throwable exception)
    {
        if (exception == null)
            return;

        // The stack text comes from printStackTrace and the message from the exception's toString.
        String errStack = stackTraceToString(exception);
        String errMsg = exception.toString();
        if (exception instanceof BusinessEventException) {
            Exception linkEx = ((BusinessEventException) exception)
                    .getLinkedException();
            // The linked exception's message is appended with no separator, so "X: a" with a
            // linked message "b" gives "X: ab"; both strings are then cut to 4000 characters.
            if (linkEx != null)
                errMsg = errMsg + linkEx.getMessage();
        }
        setErrorMessage(errMsg);
        setErrorStack(errStack);
    }


  /**
   * Returns the boolean property value with the given name.
   */
  public boolean getBooleanProperty(String name) throws ValueFormatException
  {
    // A missing property gives false; a String is read with Boolean.valueOf, so only "true" in any
    // letter case gives true and every other string gives false.
    boolean value = false;
    Object objValue = properties.get(name);
    if (objValue != null)
    {
      if (objValue instanceof Boolean)
        value = ((Boolean)objValue).booleanValue();
      else if (objValue instanceof String)
        value = Boolean.valueOf((String)objValue).booleanValue();
      else
        throw new ValueFormatException("type conversion error");
    }
    return value;
  }

  /**
   * Sets a boolean property value with the given name, into the Message.
   */
  public void setBooleanProperty(String name, boolean value) throws BusinessEventNotWritableException
  {
    if (isWritable())
      properties.put(name, new Boolean(value));
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Returns the byte property value with the given name.
   */
  public byte getByteProperty(String name) throws ValueFormatException
  {
    byte value = 0;
    Object objValue = properties.get(name);
    if (objValue != null)
    {
      // Only a Byte or a String is accepted; a string that is not a valid byte throws
      // NumberFormatException, which is not a ValueFormatException.
      if (objValue instanceof Byte)
        value = ((Byte)objValue).byteValue();
      else if (objValue instanceof String)
        value = Byte.parseByte((String)objValue);
      else
        throw new ValueFormatException("type conversion error");
    }
    return value;
  }

  /**
   * Sets a byte property value with the given name, into the Message.
   */
  public void setByteProperty(String name, byte value) throws BusinessEventNotWritableException
  {
    if (isWritable())
      properties.put(name, new Byte(value));
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Returns the short property value with the given name.
   */
  public short getShortProperty(String name) throws ValueFormatException
  {
    short value = 0;
    Object objValue = properties.get(name);
    if (objValue != null)
    {
      // Accepts Short, String and Byte, which widens without loss; Integer and wider types are
      // rejected.
      if (objValue instanceof Short)
        value = ((Short)objValue).shortValue();
      else if (objValue instanceof String)
        value = Short.parseShort((String)objValue);
      else if (objValue instanceof Byte)
        value = ((Byte)objValue).shortValue();
      else
        throw new ValueFormatException("type conversion error");
    }
    return value;
  }

  /**
   * Sets a short property value with the given name, into the Message.
   */
  public void setShortProperty(String name, short value) throws BusinessEventNotWritableException
  {
    if (isWritable())
      properties.put(name, new Short(value));
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Returns the int property value with the given name.
   */
  public int getIntProperty(String name) throws ValueFormatException
  {
    int value = 0;
    Object objValue = properties.get(name);
    if (objValue != null)
    {
      // Accepts Integer, String, Short and Byte; a Long is rejected even if its value would fit.
      if (objValue instanceof Integer)
        value = ((Integer)objValue).intValue();
      else if (objValue instanceof String)
        value = Integer.parseInt((String)objValue);
      else if (objValue instanceof Short)
        value = ((Short)objValue).intValue();
      else if (objValue instanceof Byte)
        value = ((Byte)objValue).intValue();
      else
        throw new ValueFormatException("type conversion error");
    }
    return value;
  }

  /**
   * Sets a int property value with the given name, into the Message.
   */
  public void setIntProperty(String name, int value) throws BusinessEventNotWritableException
  {
    if (isWritable())
      properties.put(name, new Integer(value));
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Returns a long property value with the given name.
   */
  public long getLongProperty(String name) throws ValueFormatException
  {
    long value = 0;
    Object objValue = properties.get(name);
    if (objValue != null)
    {
      // Accepts every integral wrapper plus String, e.g. a stored Integer 7 returns 7L, while a
      // stored Double 7.0 throws ValueFormatException.
      if (objValue instanceof Long)
        value = ((Long)objValue).longValue();
      else if (objValue instanceof String)
        value = Long.parseLong((String)objValue);
      else if (objValue instanceof Integer)
        value = ((Integer)objValue).longValue();
      else if (objValue instanceof Short)
        value = ((Short)objValue).longValue();
      else if (objValue instanceof Byte)
        value = ((Byte)objValue).longValue();
      else
        throw new ValueFormatException("type conversion error");
    }
    return value;
  }

  /**
   * Sets a long property value with the given name, into the Message.
   */
  public void setLongProperty(String name, long value) throws BusinessEventNotWritableException
  {
    if (isWritable())
      properties.put(name, new Long(value));
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Returns a float property value with the given name.
   */
  public float getFloatProperty(String name) throws ValueFormatException
  {
    float value = 0;
    Object objValue = properties.get(name);
    if (objValue != null)
    {
      // Only a Float or a String is accepted; a Double is rejected because it could lose
      // precision.
      if (objValue instanceof Float)
        value = ((Float)objValue).floatValue();
      else if (objValue instanceof String)
        value = Float.valueOf((String)objValue).floatValue();
      else
        throw new ValueFormatException("type conversion error");
    }
    return value;
  }

  /**
   * Sets a float property value with the given name, into the Message.
   */
  public void setFloatProperty(String name, float value) throws BusinessEventNotWritableException
  {
    if (isWritable())
      properties.put(name, new Float(value));
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Returns a double property value with the given name.
   */
  public double getDoubleProperty(String name) throws ValueFormatException
  {
    double value = 0;
    Object objValue = properties.get(name);
    if (objValue != null)
    {
      // Accepts Double, Float and String; integral wrappers are rejected.
      if (objValue instanceof Double)
        value = ((Double)objValue).doubleValue();
      else if (objValue instanceof String)
        value = Double.valueOf((String)objValue).doubleValue();
      else if (objValue instanceof Float)
        value = ((Float)objValue).doubleValue();
      else
        throw new ValueFormatException("type conversion error");
    }
    return value;
  }

  /**
   * Sets a double property value with the given name, into the Message.
   */
  public void setDoubleProperty(String name, double value) throws BusinessEventNotWritableException
  {
    if (isWritable())
      properties.put(name, new Double(value));
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Returns a String property value with the given name.
   */
  public String getStringProperty(String name)
  {
    String value = null;
    Object objValue = properties.get(name);
    // Works for any stored type through toString, so a Boolean true gives "true"; an absent
    // property or a stored null gives null.
    if (objValue != null)
      value = objValue.toString();
    return value;
  }

  /**
   * Sets a string property value with the given name, into the Message.
   *
   * @param name The name of the property.
   * @param value The string property value to set.
   */
  public void setStringProperty(String name, String value) throws BusinessEventNotWritableException
  {
    // A null value is stored under the name, so propertyExists still returns true for it.
    if (isWritable())
      properties.put(name, value);
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Returns a Object property value with the given name.
   */
  public Object getObjectProperty(String name)
  {
    return properties.get(name);
  }

  /**
   * Sets a Object property value with the given name, into the Message.
   * Only null, String and the primitive wrapper types are accepted.
   */
  public void setObjectProperty(String name, Object value)
      throws BusinessEventNotWritableException, ValueFormatException
  {
    if (isWritable())
    {
      // Only null, String and the seven primitive wrappers are accepted, the same types the typed
      // getters can read.
      if (value == null ||
          value instanceof String ||
          value instanceof Integer ||
          value instanceof Boolean ||
          value instanceof Byte ||
          value instanceof Short ||
          value instanceof Long ||
          value instanceof Float ||
          value instanceof Double)
        properties.put(name, value);
      else
        throw new ValueFormatException("type conversion error");
    }
    else
      throw new BusinessEventNotWritableException();
  }

  /**
   * Check if user parameter exists in business event
   */
  public boolean propertyExists(String name)
  {
    // Always true for BES_PAYLOAD_OBJECT, since init puts that key in the map.
    return properties.containsKey(name);
  }

  /**
   * Retrieve the set of user parameters set in business event
   */
  public String[] getPropertyNames()
  {
    // The order of names follows the map's iteration order, which is not specified.
    return (String[])properties.keySet().toArray(new String[0]);
  }

  /**
   * Fetch count of user parameters set in business event
   */
  public int getPropertyCount()
  {
    return properties.size();
  }

  /**
   * Determines if the business event is writable.  Business events are
   * writable on creation.
   *
   * @return <code>true</code> if the business event is writable, otherwise
   * <code>false</code>.
   */
  public boolean isWritable()
  {
    return writable;
  }

  /**
   * Determines if the business event has a payload object, that is, whether
   * the event data is a serialized object.
   * <br>
   * <code>true</code> if the business event has a payload object, otherwise
   * <code>false</code>.
   */
  public boolean isObjectPayload()
  {
      // Compared with "true" using equals, which is case sensitive, so a stored "TRUE" counts as
      // no payload.
      String isSet = getStringProperty(BES_PROPERTY_PAYLOAD_OBJECT);
      if(isSet == null)
          return false;
     return isSet.equals(Boolean.TRUE.toString());
  }

  /**
   * Sets the writability of the business event.  Set to
   * <code>true</code> to allow writing properties to the business
   * event, otherwise set to <code>false</code>.  For internal use only.
   *
   * @param writable Writability to set for the business event
   */
  void setWritable(boolean writable)
  {
    // Once set to false, the typed property setters, setSendDate and copyEvent throw
    // BusinessEventNotWritableException.
    this.writable = writable;
  }

  /**
   * Writes the flag without checking writability, so init and setObject can update it on any
   * event.
   */
  private void setObjectPayload(boolean isSet)
  {
    if(isSet)
        properties.put(BES_PROPERTY_PAYLOAD_OBJECT, Boolean.TRUE.toString());
    else
        properties.put(BES_PROPERTY_PAYLOAD_OBJECT, Boolean.FALSE.toString());
  }

  /**
   * Raises the event through the wf_event.raise PL/SQL procedure.
   */
  private void raiseOld(Connection connection) throws BusinessEventException
  {
    OracleCallableStatement stmt = null;
    CLOB clob = null;

    try
    {
      // The five positional binds below follow the order of the named placeholders in this block.
      String sql =
          "BEGIN /* $Header: BusinessEvent.java 26.21 2004/12/10 22:44:17 devuser ship $ */\n" +

          "  wf_event.raise(p_event_name => :EVENT_NAME,\n" +
          "                 p_event_key  => :EVENT_KEY,\n" +
          "                 p_event_data => :EVENT_DATA,\n" +
          "                 p_parameters => :PARAMETER_LIST,\n" +
          "                 p_send_date  => :SEND_DATE)" + ";\n" +
          "END;";

      stmt = (OracleCallableStatement)connection.prepareCall(sql);

      stmt.setString(1, getName());
      stmt.setString(2, getKey());

      String data = getData();
      // A temporary CLOB is made only for non-null string data; otherwise a null CLOB is bound. An
      // object payload is not written on this path.
      if (data != null)
      {
        clob = Utilities.createTemporaryCLOB(connection);
        Utilities.writeStringToCLOB(clob, data);
      }
      stmt.setCLOB(3, clob);

      WFParamList wfParamList = convertPropertiesToWFParamList();
      // The list also carries the priority, the correlation id and the payload flag as parameters.
      stmt.setCustomDatum(4, wfParamList);

      if (sendDate != null)
        stmt.setTimestamp(5, new Timestamp(sendDate.getTime()));
      else
        stmt.setTimestamp(5, null);

      stmt.executeUpdate();
    }
    catch (IOException ex)
    {
      throw new BusinessEventException("An I/O error occurred raising the event; see the linked exception for details.", ex);
    }
    catch (SQLException ex)
    {
      throw new BusinessEventException("A SQL error occurred raising the event; see the linked exception for details.", ex);
    }
    finally
    {
      // Runs on success and failure, closing the statement and freeing the temporary CLOB; an
      // error while freeing is ignored.
      Utilities.closeStatement(stmt);
      try{Utilities.freeTemporaryCLOB(clob);}catch(SQLException ex){;}
    }
  }

  /**
   * Raise this business event by dispatching it through the local
   * event dispatcher.
   * @param connection
   * @throws BusinessEventException
   */
  public void raise(Connection connection) throws BusinessEventException
  {
    String METHOD_NAME = "raise()";

    WorkflowContext context = null;
    Log log = null;

    // Checked before any dispatcher state is touched.
    if(connection == null)
    {
      throw new BusinessEventException("Connection cannot be null");
    }

    EventDispatcher dispatcher = EventDispatcher.getEventDispatcher();

    if(dispatcher == null)
    {
      throw new BusinessEventException("Unable to get Event Dispatcher Instance");
    }

    // The outermost raise creates the context; nested raises reuse the dispatcher's
    if(!dispatcher.isNestedRaise())
    {
        try
        {
          // A failure keeps only the cause's message text in the new exception.
          context = new WorkflowContext(connection);
        }
        catch(ContextFactoryException exception)
        {
          throw new BusinessEventException("Could not create WorkflowContext -> " +
                                            exception.getMessage());
        }

        // The dispatcher is started with an empty string and this event's key.
        dispatcher.init(context, "",key);
    }
    else
    {
      context = dispatcher.getWorkflowContext();
      // A nested raise keeps the existing context and only resets the dispatcher for this event's
      // key.
      dispatcher.reInitialize(key);
    }



    log = context.getLog();
    log.write(CLASS_PREFIX+METHOD_NAME, "BEGIN", Log.PROCEDURE);

    // Past the nesting limit the event is logged and dropped: no dispatch, no change to the
    // counter and no END log entry.
    if(dispatcher.maxNestedRaiseReached())
    {
      log.write(CLASS_PREFIX + METHOD_NAME, "MAX NESTED RAISE REACHED", Log.EXCEPTION);
      return;
    }

    //increase the count by one
    dispatcher.increaseNestedCount();
    try
    {
      // Events raised by subscriptions during this call pass through raise again and find the
      // dispatcher already nested.
      dispatcher.dispatch("LOCAL", "" , this);
    }
    finally
    {
      // Decrease the count by one
      dispatcher.decreaseNestedCount();

      // In finally so that the counter is lowered and the dispatcher removed even when dispatch
      // throws; removal happens only once the dispatcher no longer reports a nested raise.
      if(!dispatcher.isNestedRaise())
        EventDispatcher.removeEventDispatcher();
    }


    // Reached only when dispatch returns normally.
    log.write(CLASS_PREFIX+METHOD_NAME, "END", Log.PROCEDURE);
  }

  /**
   * Builds a WFEvent field by field, with peField naming the field being converted so that
   * failures report which conversion broke; the event data CLOB it creates is temporary and
   * belongs to the returned WFEvent.
   */
  WFEvent toWFEvent(Connection connection) throws BusinessEventException
  {
    if (connection == null)
      throw new BusinessEventException("Null Connection");

    WFEvent wfEvent = new WFEvent();
    String peField = null; // Parameter Error Field

    try
    {
      peField = "eventName";
      wfEvent.setEventName(getName());

      peField = "eventKey";
      wfEvent.setEventKey(getKey());

      peField = "priority";
      // Stored as BigDecimal; the WFEvent constructor reads it back with intValue.
      wfEvent.setPriority(BigDecimal.valueOf(getPriority()));

      peField = "correlationId";
      wfEvent.setCorrelationId(getCorrelationId());

      peField = "sendDate";
      Date sendDate = getSendDate();
      // Null dates are left unset on the WFEvent.
      if (sendDate != null)
        wfEvent.setSendDate(new Timestamp(sendDate.getTime()));

      peField = "receiveDate";
      Date receiveDate = getReceiveDate();
      if (receiveDate != null)
        wfEvent.setReceiveDate(new Timestamp(receiveDate.getTime()));


      peField = "parameterList";
      // Properties go over as string parameters, so types are lost; the WFEvent constructor reads
      // them back with setStringProperty.
      wfEvent.setParameterList(convertPropertiesToWFParamList());

      peField = "fromAgent";
      Agent fromAgent = getFromAgent();
      if (fromAgent != null)
        wfEvent.setFromAgent(fromAgent.toWFAgent());

      peField = "toAgent";
      Agent toAgent = getToAgent();
      if (toAgent != null)
        wfEvent.setToAgent(toAgent.toWFAgent());

      peField = "errorSubscription";
      String lastSub = getLastSubscription();
      // Turns the stored string form back into the bytes the WFEvent field holds.
      if (lastSub != null)
        wfEvent.setErrorSubscription(RAW.hexString2Bytes(lastSub));

      peField = "errorMessage";
      wfEvent.setErrorMessage(getErrorMessage());

      peField = "errorStack";
      wfEvent.setErrorStack(getErrorStack());

      peField = "eventData";
      CLOB clob = null;
      // With neither data nor payload the event data stays null; otherwise the CLOB gets either
      // the string data or a serialized copy of this event, depending on the payload flag.
      if ((getData() != null) || (getObject() != null))
      {
        clob = Utilities.createTemporaryCLOB(connection);
        try
        {
          writeBusinessEventDataToCLOB(clob);
        }
        catch (Exception ex)
        {
          // The temporary CLOB is freed before the error is thrown again, so a failed write does
          // not leave it behind; errors while freeing are ignored.
          try{Utilities.freeTemporaryCLOB(clob);}catch(SQLException e){;}
          throw ex;
        }
      }
      wfEvent.setEventData(clob);
    }
    catch (SQLException ex)
    {
      String errorMessage = "Could not convert " + peField + " -> " + ex;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch (IOException ex)
    {
      String errorMessage = "Could not convert " + peField + " -> " + ex;
      throw new BusinessEventException(errorMessage, ex);
    }
    catch (BusinessEventException ex)
    {
      // Failures from writeBusinessEventDataToCLOB are wrapped again with the field name, here
      // "eventData".
      String errorMessage = "Could not convert " + peField + " -> " + ex;
      throw new BusinessEventException(errorMessage, ex);
    }

    return wfEvent;
  }

  /**
   * Builds the parameter list sent to the database: one string parameter for each property,
   * followed by the priority and, when set, the correlation id.
   */
  WFParamList convertPropertiesToWFParamList() throws SQLException
  {
    ArrayList parameters = new ArrayList();
    int propertyCount = getPropertyCount();
    // The names array and the count come from the same map, so the loop covers each property
    // exactly once.
    String[] propertyNames = getPropertyNames(); // Avoid loop overhead
    for (int i = 0; i < propertyCount; i++)
    {
      String propertyName = propertyNames[i];
      WFParameter wfParameter = new WFParameter();
      wfParameter.setName(propertyName);
      // Typed values become strings, e.g. an Integer 5 is sent as "5"; a null value stays null.
      wfParameter.setValue(getStringProperty(propertyName));
      parameters.add(wfParameter);
    }

    // Priority and correlation id are passed as parameters as well
    WFParameter wfParameter = new WFParameter();
    // Always added, so a new event with no user properties gives two parameters, the payload flag
    // and BES_PRIORITY "1"; adding a correlation id makes three.
    wfParameter.setName(JMS_TEXT_MESSAGE_PROPERTY_PRIORITY);
    wfParameter.setValue(Integer.toString(getPriority()));
    parameters.add(wfParameter);
    if (getCorrelationId() != null)
    {
      wfParameter = new WFParameter();
      wfParameter.setName(JMS_TEXT_MESSAGE_PROPERTY_CORRELATION_ID);
      wfParameter.setValue(getCorrelationId());
      parameters.add(wfParameter);
    }

    // The list is turned into an array because WFParamList takes its elements through setArray.
    WFParameter[] wfParameters = (WFParameter[])parameters.toArray(new WFParameter[0]);
    WFParamList wfParamList = new WFParamList();
    wfParamList.setArray(wfParameters);
    return wfParamList;
  }

  /**
   * Writes out string representation of the object.  Calls <code>toString
   * (DEFAULT_DELIMITER)</code>.
   * @return String representation of the object
   * @see #toString(String)
   */
  public String toString()
  {
    return toString(DEFAULT_DELIMITER);
  }

  /**
   * Outputs string representation of the object, using the delimiter
   * <b><code>delimiter</code></b> to separate each property of the output.
   * Uses the following format:
   * <pre>
   * BusinessEvent{<em>[properties delimited by <b><code>delimiter</code></b>]</em>}
   * </pre>
   * @param delimiter Delimiter used between properties for output
   * @return String representation of the object
   */
  public String toString(String delimiter)
  {
    // Use default delimiter if null
    if (delimiter == null)
      delimiter = DEFAULT_DELIMITER;

    // Output looks like "BusinessEvent{name=n, key=k, priority=1, ...}" with the given delimiter
    // between entries; a null delimiter falls back to ", ".
    StringBuffer sb = new StringBuffer();
    sb.append("BusinessEvent").append("{")
    .append("name=" + getName()).append(delimiter)
    .append("key=" + getKey()).append(delimiter)
    .append("priority=" + getPriority()).append(delimiter)
    .append("correlationId=" + getCorrelationId()).append(delimiter)
    .append("sendDate=" + getSendDate()).append(delimiter)
    .append("receiveDate=" + getReceiveDate());

    // Missing agents and a missing last subscription print as an empty marker instead of "null".
    if (getFromAgent()!=null)
      sb.append(delimiter).append("From Agent:" + getFromAgent().toString());
    else
      sb.append(delimiter).append("From Agent:  ");

    if (getToAgent()!=null)
      sb.append(delimiter).append("To Agent:" + getToAgent().toString());
    else
      sb.append(delimiter).append("To Agent:  ");

    if (getLastSubscription()!=null)
      sb.append(delimiter).append("Last Subscription=" + getLastSubscription());
    else
      sb.append(delimiter).append("Last Subscription=  ");

    sb.append(delimiter).append("Error Message=" + getErrorMessage())
      .append(delimiter).append("Error Stack=" + getErrorStack());

    // The loop also prints the payload flag, since it lives in the same map as the user
    // properties.
    String[] propertyNames = getPropertyNames(); // method call for loop performance
    for (int i = 0; i < getPropertyCount(); i++)
    {
      String propertyName = propertyNames[i];
      sb.append(delimiter).append(propertyName).append("=").append(getStringProperty(propertyName));
    }

    sb.append("}");

    return sb.toString();
  }

  /**
   * Captures the full stack trace text, including causes, through printStackTrace into an
   * in-memory writer; errors while closing the writers are ignored.
   */
  private String stackTraceToString(Throwable throwable)
  {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    throwable.printStackTrace(printWriter);
    String stackString = stringWriter.toString();
    try
    {
      printWriter.close();
      stringWriter.close();
    }
    catch (Exception ex)
    {
      ;
    }
    return stackString;
  }

    /**
     * Returns null for null and otherwise the first length characters, so a 10-character string
     * with length 4 gives its first 4 characters.
     */
    private String chunkString(String str, int length) {
        if (str == null)
            return null;

        // truncate this error string if its too big for the field it goes into
        if (str.length() > length)
            return str.substring(0, length);
        else
            return str;
    }

  /**
   * Reverses writeBusinessEventDataToCLOB: it reads plain string data, or decodes a serialized
   * BusinessEvent when the payload flag is set.
   */
  private void readBusinessEventDataFromCLOB(CLOB eventData)
      throws SQLException, IOException, BusinessEventException
  {
    //If the event data isn't populated, then do nothing
    if (eventData == null)
      return;
    else if (!isObjectPayload())
    {
      //Set the string data
      setData(Utilities.readStringFromCLOB(eventData));
      // A null CLOB leaves the data and payload unchanged.
      return;
    }

    // On the payload path the CLOB holds a whole encoded BusinessEvent, of which only the data and
    // the payload object are taken; its properties and other fields are ignored.
    String clobString = Utilities.readStringFromCLOB(eventData);
    try
    {
      // A decoded object of any other class causes a ClassCastException, which is wrapped below.
      BusinessEvent newBEObj = (BusinessEvent)SerializeObjectUtil.decodeObject(clobString);
      if(newBEObj == null)
          throw new BusinessEventException(" Deserialize BusinessEvent Generated Null Object ");

      setData(newBEObj.getData());
      // setObject sets the payload flag again from the decoded payload; the payload was
      // Serializable when it was written, since setObject checked it then.
      setObject(newBEObj.getObject());

    }
    catch(java.lang.ClassCastException ex)
    {
      throw new BusinessEventException(" The Class in CLOB is not a BusinessEvent Obj ",ex);
    }
    catch(SerializeObjectException ex)
    {
      throw new BusinessEventException(" Object Deserialization Failed ",ex);
    }
  }

  /**
   * Writes the event data for toWFEvent: the string data when the payload flag is false, or this
   * whole event encoded with SerializeObjectUtil when it is true.
   */
  private void writeBusinessEventDataToCLOB(CLOB clob)
    throws SQLException, IOException, BusinessEventException
  {
    String clobString = null;
    if (isObjectPayload())
    {
      try
      {
        // Encodes the whole event, including its string data and properties, so the reader can
        // restore both data and payload from this one string.
        clobString = SerializeObjectUtil.encodeObject(this);
      }
      catch (SerializeObjectException ex)
      {
        throw new BusinessEventException(ex.getMessage(), ex);
      }
    }
    else
      clobString = getData();

    Utilities.writeStringToCLOB(clob, clobString);
  }
}
