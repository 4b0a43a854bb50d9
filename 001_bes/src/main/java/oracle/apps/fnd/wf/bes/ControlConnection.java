package oracle.apps.fnd.wf.bes;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.apps.fnd.common.Context;
import oracle.apps.fnd.common.VersionInfo;
import oracle.jms.AQjmsSession;
import oracle.jms.AQjmsTopicConnectionFactory;

  /**
   * The JMS control connection of a container to receive ping instructions
   * and control events.
   */

/*package*/ class ControlConnection
{


// ----------------------------------------------------------------------------------
// Static Variables
// ----------------------------------------------------------------------------------

  public static final String RCS_ID =
    "$Header: ControlConnection.java 26.12 2005/03/23 23:18:49 wfdev1 ship $";
  public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");


// ----------------------------------------------------------------------------------
// Member Variables
// ----------------------------------------------------------------------------------

  private String               databaseId;
  /**
   * Used for the JMS topic connection, for the validity check and for ping acknowledgements.
   */
  private Connection           connection;
  private String               ownerName;
  private String               queueName;
  private String               subscriberName;
  private String               selector;

  private TopicConnection      topicConnection;
  private TopicSession         topicSession;
  private Topic                topic;
  private TopicSubscriber      topicSubscriber;
  private ControlListener      controlListener;


// ----------------------------------------------------------------------------------
// Constructors
// ----------------------------------------------------------------------------------

  ControlConnection(String databaseId, Connection connection,
                     String ownerName, String queueName,
                     String subscriberName, String selector)
    throws BusinessEventException
  {
  	// Without container parameters the listener uses its default timings.
  	this(databaseId,connection,ownerName,queueName,subscriberName,selector,null);
  }

    /**
     * Creates a control connection for processing Java Business Event System control events
     * and starts its listener.
     *
     * @param  databaseId  database ID
     * @param  connection  database connection
     * @param  ownerName   the owner for the control queue to listen to
     * @param  queueName   the control queue to listen to
     * @param  subscriberName  the subscriber name to use
     * @param  selector        the message selector
     * @param  ctnParams   container parameters
     * @exception  BusinessEventException  the operation cannot be completed
     */

  ControlConnection(String databaseId, Connection connection,
                     String ownerName, String queueName,
                     String subscriberName, String selector,Properties ctnParams)
    throws BusinessEventException
  {

    // Checked before any JMS object is created.
    if(databaseId == null)
      throw new BusinessEventException("databaseId cannot be null");
    if(connection == null)
      throw new BusinessEventException("connection cannot be null");

    this.databaseId = databaseId;
    this.connection = connection;
    this.ownerName = ownerName;
    this.queueName = queueName;
    this.subscriberName = subscriberName;
    this.selector = selector;

	try
	{
      topicConnection =
        AQjmsTopicConnectionFactory.createTopicConnection(connection);
      // The session is transacted, so JMS ignores the acknowledge mode. ControlListener confirms
      // each received message by committing the session.
      topicSession =
        topicConnection.createTopicSession(true, Session.CLIENT_ACKNOWLEDGE);
      // The AQ topic is addressed by schema owner and queue name. The owner is null when the
      // agent's queue name was unqualified.
      topic =
        ((AQjmsSession) topicSession).getTopic(ownerName, queueName);
      // Durable: messages are kept for this subscriber name between receives until unSubscribe
      // deletes it.
      topicSubscriber =
        topicSession.createDurableSubscriber(topic, subscriberName, selector, false);
      // The listener gets its container parameters before it starts, since run reads the timings
      // once at its beginning.
      controlListener = new ControlListener(this);
      controlListener.setContainerParam(ctnParams);
      // Delivery is started before the listener thread, so its first receive can return messages.
      topicConnection.start();
      controlListener.start();
	}
	catch(JMSException ex)
    {
      // The half-built connection is not returned, so it is closed here.
      if(topicConnection != null)
        try { topicConnection.close(); } catch(JMSException closeEx) { }
      // Only JMSException is wrapped. Runtime exceptions propagate unchanged.
      throw new BusinessEventException
         ("A JMS error occurred; see the linked exception for details.", ex);
    } //catch

  } // ControlConnection


// ----------------------------------------------------------------------------------
// Methods
// ----------------------------------------------------------------------------------

    /**
     * Tells the control listener to stop listening.
     */

  public synchronized void stopConnection()
  {

	// Only clears the flag. The thread ends after its current receive or sleep and unsubscribes on
	// its way out.
	if(controlListener == null)
		return;

    controlListener.setListenFlag(false);

  } // stopConnection


    /**
     * Returns true if control listener is still alive.
     */

  public boolean isControlListenerAlive()
  {
	if(controlListener == null)
		return false;

    return controlListener.isAlive();
  } // isControlListenerAlive


    /**
     * Returns owner name.
     */

  String getOwnerName()
  {

    return ownerName;

  } // getOwnerName


    /**
     * Returns queue name.
     */

  String getQueueName()
  {

    return queueName;

  } // getQueueName


    /**
     * Returns subscriber name.
     */

  String getSubscriberName()
  {

    return subscriberName;

  } // getSubscriberName


    /**
     * Returns subscriber selector.
     */

  String getSelector()
  {

    return selector;

  } // getSelector


  /**
   * Deletes the durable subscriber for this
   * connection.
   */
  void unSubscribe() throws JMSException
  {
    // With a closed database connection the durable subscriber is left in place.
    if(!isDatabaseConnectionValid())
      return;

    // Delivery is stopped before the subscriber is deleted.
    topicConnection.stop();
    ((AQjmsSession) topicSession).unsubscribe(topic, subscriberName);
  }


  TopicSession getTopicSession()
  {

    return topicSession;

  } // getTopicSession()


  /**
   * Returns topic subscriber associated with this connection
   */
  TopicSubscriber getTopicSubscriber()
  {
    return topicSubscriber;
  }

  /**
   * Returns true if the database connection for this
   * Java control connection is still valid.
   */
  boolean isDatabaseConnectionValid()
  {
    boolean status = true;
    try
    {
      if(connection == null || connection.isClosed())
        status = false;
    }
    catch(SQLException e)
    {
      return false;
    }
    return status;
  }

    /**
     * Compare database id.
     */

  boolean isConnected(Context context)
  {

    // databaseId is never null after construction, so a context with a null database ID simply
    // gives false.
    return databaseId.equals(context.getDatabaseId());

  } // isConnected


    /**
     * Returns true if this connection is alive.
     */

  private boolean isAlive()
  {

    return true;

  } // isAlive


    /**
     * Returns true if we are able to reestablish our connection.
     */

  private boolean reestablishConnection()
  {

    return true;

  } // reestablishConnection


    /**
     * Acknowledges the ping number through wf_bes_cleanup.acknowledge_ping.
     */

  void pingResponse(int pingNumber)
  {

    // Errors are printed, not thrown, so a failed acknowledgement does not stop the listener.
    CallableStatement cs = null;
    
    try
    {
      String cmd = new StringBuffer()
      .append("/* $Header: ControlConnection.java 26.12 2005/03/23 23:18:49 wfdev1 ship $ */\n")
      .append("BEGIN\n")
      .append("  wf_bes_cleanup.acknowledge_ping\n")
      .append("    (p_ping_number     => :PING_NUMBER,\n")
      .append("     p_queue_name      => :QUEUE_NAME,\n")
      .append("     p_subscriber_name => :SUBSCRIBER_NAME);\n")
      .append("END;")
      .toString();

      cs = connection.prepareCall(cmd);
      
      // Parameters are bound by position in the order of the placeholders in the block.
      cs.setInt(1, pingNumber);
      cs.setString(2, queueName);
      cs.setString(3, subscriberName);
      
      cs.executeUpdate();
    }
    catch(Exception ex)
    {
      System.err.println("Exception encountered in ControlConnection.pingResponse():" +
                         ex.toString());
      ex.printStackTrace();

    } // catch(Exception ex)
    finally
    {
      Utilities.closeStatement(cs);
    }

  } // pingResponse

}
