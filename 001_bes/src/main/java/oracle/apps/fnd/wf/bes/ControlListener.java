package oracle.apps.fnd.wf.bes;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import oracle.apps.fnd.common.VersionInfo;

  /**
   * The Java Business Event System installs a control listener.
   * Ping instructions are done through the control queue
   * (WF_CONTROL in normal operation).
   */

/*package*/ class ControlListener extends Thread
{


// ----------------------------------------------------------------------------------
// Static Variables
// ----------------------------------------------------------------------------------

  public static final String RCS_ID =
    "$Header: ControlListener.java 26.12 2005/03/23 23:18:21 wfdev1 ship $";
  public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");


// ----------------------------------------------------------------------------------
// Member Variables
// ----------------------------------------------------------------------------------

  private ControlConnection    controlConnection;
  /**
   * Read and written only through the synchronized setListenFlag and isListening.
   */
  private boolean              listening;


// ----------------------------------------------------------------------------------
// Constructors
// ----------------------------------------------------------------------------------

    /**
     * Creates a control listener.
     *
     * @param   controlConnection  control connection
     */

  ControlListener(ControlConnection controlConnection)
  {

    this.controlConnection = controlConnection;

    // A daemon thread, so the listener does not keep the JVM running.
    setDaemon(true);

  } // ControlListener


// ----------------------------------------------------------------------------------
// Methods
// ----------------------------------------------------------------------------------

    /**
     * Listens for control messages until listening is stopped,
     * then unsubscribes.
     */

  public void run()
  {

    try
    {

      setListenFlag(true);

      // The properties are in seconds; 10 becomes 10000 ms. Only exactly 0 falls back to the
      // defaults.
      int waitTime = getMessageWait() * 1000;
      int loopSleep = getLoopSleep() * 1000;

      if (waitTime == 0)
        waitTime = MESSAGE_WAIT_TIME * 1000;

      if (loopSleep == 0)
        loopSleep = LOOP_SLEEP_TIME * 1000;

      while(isListening())
      {

        // Blocks for up to waitTime ms and returns null on timeout.
        Message message =
          controlConnection.getTopicSubscriber().receive(waitTime);

        if(message != null)
        {

          // The control queue supports text messages.
          TextMessage textMessage = (TextMessage)message;
          // Committed before processing, so the message leaves the queue and is not redelivered
          // even if processing fails.
          controlConnection.getTopicSession().commit();

          // A stop that arrives during receive skips processing, although the message is already
          // committed.
          if(isListening())
            processMessage(textMessage);

        } // if(message != null)
        else
        {

          // Prevent thread from spinning
          if(isListening())
          {

            try
            {

              synchronized(this)
              {

                // Woken early by the notify in setListenFlag(false).
                Thread.currentThread().wait(loopSleep);

              } // synchronized

            }
            catch(InterruptedException e) {}

          } // if(isListening())

        } // if(message != null) else

      } // while(isListening())

    } // try
    catch(JMSException ex)
    {

      setListenFlag(false);

      // A JMSException raised after the database connection has closed is not reported.
      if(controlConnection.isDatabaseConnectionValid())
      {

        ex.printStackTrace();
        System.err.println(new StringBuffer().append("JMSException encountered in ControlListener.run() while listenening for message:")
                           .append(ex.toString()).toString());
        if(ex.getLinkedException() != null)
          System.err.println(new StringBuffer().append("Linked exception:").append(ex.getLinkedException().toString()).toString());

      } // if controlConnection.isDatabaseConnectionValid()

    } // catch(JMSException ex)
    finally
    {
      try
      {
        // Runs on every exit from run, including runtime exceptions.
        controlConnection.unSubscribe();
      }
      catch(JMSException ex)
      {
        ex.printStackTrace();
        System.err.println("JMSException encountered in unsubscribing the subscriber");
        if(ex.getLinkedException() != null)
          System.err.println(new StringBuffer()
                             .append("Linked exception:")
                             .append(ex.getLinkedException().toString())
                             .toString());
      }
    } // finally

  } // run


  /**
   * Sets the listen flag.
   *
   * @param  listening  true if it should listen
   */

  synchronized void setListenFlag(boolean listening)
  {

    this.listening = listening;

    // If we are stopping, notify to break out in case we are in "wait".
    if(!listening && isAlive())
    {

      // Wakes the timed wait in run, which waits on this object's monitor.
      notify();

    } // if

  } // setListenFlag


  /**
   * Returns if we need to continue listening or not.
   * This can be set using setListenFlag.
   *
   * @return  true if it should still listen
   */

  synchronized boolean isListening()
  {

    return listening;

  } // isListening

  /**
    * Sets container parameters.
    * 
    *  @param  ctnParams container parameters.
    */
  synchronized void setContainerParam(Properties ctnParams)
  {
	// Read once at the start of run. Later calls do not change a running loop.
	mMessageWait = 
      readIntProperty(ctnParams, 
                      "SVC_CONTAINER_READ_TIMEOUT", 
                      MESSAGE_WAIT_TIME);

	mLoopSleep =
      readIntProperty(ctnParams, 
                      "SVC_CONTAINER_LOOP_SLEEP", 
                      LOOP_SLEEP_TIME);

  }

  private synchronized int getMessageWait()
  {
	return mMessageWait;
  }

  private synchronized int getLoopSleep()
  {
    return mLoopSleep;
  }

  /**
   * Null params, a missing key and an unparsable value all give the default. For example, "abc"
   * gives 10.
   */
  private int readIntProperty(Properties params,String paramName,int defaultValue)
  {
    if(params == null)
      return defaultValue;

	try
	{
      String paramValue = params.getProperty(paramName);
      if(paramValue == null)
    	return defaultValue;
      else
        return Integer.parseInt(paramValue);

	}
	catch(NumberFormatException e)
    {
      return defaultValue;
    }
  }


    /**
     * Processes a control message: answers a ping, or dispatches
     * any other message as a business event.
     *
     * @param  textMessage  message
     */

  private void processMessage(TextMessage textMessage)
    throws JMSException
  {

    String name = textMessage.getStringProperty("BES_EVENT_NAME");

    // A ping whose key is not an integer is ignored without a response.
    if(EVENT_CONTROL_PING.equals(name))
    {

      try
      {

        String key = textMessage.getStringProperty("BES_EVENT_KEY");
        int pingNumber = Integer.parseInt(key);

        controlConnection.pingResponse(pingNumber);

      } // try
      catch(NumberFormatException ex)
      {
      } // catch(NumberFormatException ex)

    } // EVENT_CONTROL_PING.equals(name)
    else
    {

      try
      {
        // Any other control message is dispatched as a business event. Failures are printed and
        // the listener keeps running.
        BusinessEvent businessEvent = new BusinessEvent(textMessage);
        BusinessEventSystem.getDispatcher().dispatch(businessEvent);
      } // try
      catch(Exception ex)
      {
        System.err.println("Exception encountered in ControlListener.processMessage() " +
                           "while dispatching an event:" + ex.toString());
        ex.printStackTrace();

      } // catch(Exception ex)

    } // EVENT_CONTROL_PING.equals(name) else

  } // processMessage


  /**
   * Field initializers run before the constructor body, so defaults hold until setContainerParam
   * is called.
   */
  private int mMessageWait = MESSAGE_WAIT_TIME;
  private int mLoopSleep = LOOP_SLEEP_TIME;

  private static final int MESSAGE_WAIT_TIME = 10;    // seconds

  private static final int LOOP_SLEEP_TIME = 10;     // seconds

  private static final String EVENT_CONTROL_PING =
    "oracle.apps.wf.bes.control.ping";

} // ControlListener
