package oracle.apps.fnd.wf.bes;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import oracle.apps.fnd.common.Context;
import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.jdbc.OraclePreparedStatement;

  /**
   * Manages control connections.
   *
   * <b>Concurrency and Multithreaded Usage</b><br>
   * All code in this class must be synchronized.
   * Not all code that uses this class members is synchronized.
   * When you change the code in this class, be sure to examine all usage of those members
   * to prevent concurrency problems.
   */

public class ConnectionManager
{

// ----------------------------------------------------------------------------------
// Static Variables
// ----------------------------------------------------------------------------------

  public static final String RCS_ID =
    "$Header: ConnectionManager.java 26.13 2004/04/24 00:58:04 wfdev1 ship $";
  /**
   * Evaluated once, when the class is initialized, so the class version is recorded as soon as the
   * class loads.
   */
  public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");


  /**
   * Longer subscriber names are cut down to their last 30 characters in createSubscriberName.
   */
  private static final int SUBSCRIBER_NAME_MAXIMUM_LENGTH = 30;

// ----------------------------------------------------------------------------------
// Member Variables
// ----------------------------------------------------------------------------------

  private ArrayList       controlConnections;
  /**
   * Keyed by database ID. Nothing in this class removes entries, so after one failure
   * establishControlConnection never tries that database again.
   */
  private HashMap         failedConnectionAttempts;


// ----------------------------------------------------------------------------------
// Constructors
// ----------------------------------------------------------------------------------

    /**
     * Creates a default ConnectionManager.
     */

  ConnectionManager()
  {

    controlConnections = new ArrayList();
    failedConnectionAttempts = new HashMap();

  }


// ----------------------------------------------------------------------------------
// Methods
// ----------------------------------------------------------------------------------

    /**
     * Establishes a control connection for the specified context.
     * There may be at most one control connection per database.
     *
     * @param   context  context
     * @exception  BusinessEventException  the operation cannot be completed
     */

  public synchronized void establishControlConnection(Context context)
    throws BusinessEventException
  {
    // Null container parameters make the listener use its default read timeout and loop sleep.
    establishControlConnection(context, null);
  }


  /**
   * Establishes a control connection for the specified context.
   * There may be at most one control connection per database.
   * The connection is created by a task of the task manager, using an
   * extra JDBC connection from the context.
   *
   * @param   context  context
   * @param   ctnParams  container parameters
   * @exception  BusinessEventException  the operation cannot be completed
   */
  public synchronized void establishControlConnection(Context context,
                                                      final Properties ctnParams)
    throws BusinessEventException
  {

    final String databaseId = context.getDatabaseId();

    // The connection is added later by an asynchronous task. Until that task finishes,
    // isControlConnectionEstablished is still false. The task manager check keeps a second call
    // from starting a second task for the same database in that window.
    if(! isControlConnectionEstablished(context) &&
       ! isFailedConnectionAttempt(databaseId) &&
       ! Utilities.getTaskManager().exists(databaseId))
    {

      // This connection is handed to the ControlConnection and used by its JMS session and
      // listener thread. This method does not close it.
      final Connection connection = context.getExtraJDBCConnection();
      final Log log = context.getLog();

      Runnable runnable = new Runnable()
      {

        public void run()
        {

          String       ownerName = null;
          String       queueName = null;
          String       subscriberName = null;
          String       selector = null;

          try
          {

            // This runs on a task manager thread, not the caller's. Failures surface only through
            // the log, stderr and failedConnectionAttempts, never as an exception from
            // establishControlConnection.
            Agent wfControlAgent = new Agent(connection, "WF_CONTROL");

            ownerName = wfControlAgent.getOwnerName();
            queueName = wfControlAgent.getQueueName();
            // A fresh sequence value gives each connection its own durable subscriber name.
            subscriberName = createSubscriberName(connection);
            // A null selector lets the subscriber receive every message on the control queue.
            selector = null;

            ControlConnection controlConnection =
              new ControlConnection(databaseId, connection,
                                    ownerName, queueName,
                                    subscriberName, selector, ctnParams);

            // Reached only after the ControlConnection constructor has started its listener. A
            // constructor failure leaves the list unchanged.
            addControlConnection(controlConnection);

            String message = new StringBuffer()
              .append("Established Java Business Event System control connection: databaseId = ")
              .append(databaseId)
              .append(", ownerName = ")
              .append(ownerName)
              .append(", queueName = ")
              .append(queueName)
              .append(", subscriberName = ")
              .append(subscriberName)
              .append(", selector = ")
              .append(selector)
              .toString();
            // Success is logged at level 3 and failure at level 6.
            log.write(this, message, Log.EVENT);

          } // try
          catch(Throwable ex)
          {

            // Recorded before the message is built, so the database is blocked from retries even
            // if reporting fails. Catches every Throwable, including Errors.
            addFailedConnectionAttempt(databaseId, ex);
            // No control connection holds the extra connection, so it is released here.
            if(connection != null)
              try { connection.close(); } catch(SQLException closeEx) { }

            String message = new StringBuffer()
              .append("Failed to establish Java Business Event System control connection: databaseId = ")
              .append(databaseId)
              .append(", ownerName = ")
              .append(ownerName)
              .append(", queueName = ")
              .append(queueName)
              .append(", subscriberName = ")
              .append(subscriberName)
              .append(", selector = ")
              .append(selector)
              .append(", exception = ")
              .append(ex)
              .toString();
            // A BusinessEventException carries its cause as a linked exception. Other throwables
            // get a stack trace instead.
            if(ex instanceof BusinessEventException)
            {
              Exception linkedException =
                ((BusinessEventException)ex).getLinkedException();
              message = new StringBuffer()
                .append(message)
                .append(", linkedException = ")
                .append(linkedException)
                .toString();
            } // ex instanceof BusinessEventException
            else
            {
              ex.printStackTrace();
            } // NOT ex instanceof BusinessEventException
            log.write(this, message, Log.UNEXPECTED);
            System.err.println(message);

          } // catch

        } // run

      }; // Runnable runnable = ...
      // The task is keyed by database ID, the key that the exists check above looks up.
      Utilities.Task task = new Utilities.Task(databaseId, runnable);
      Utilities.getTaskManager().execute(task, false);

    } // if(! isControlConnectionEstablished(context) && ...

  } // establishControlConnection


  /**
   * Stops the listeners of all control connections.
   */

  public synchronized void removeControlConnections()
  {

    ControlConnection controlConnection;

    // Only signals the listeners to stop. Entries stay in the list until
    // areControlConnectionsRemoved sees their threads end.
    for(int i = 0; i < controlConnections.size(); i++)
    {

      controlConnection = (ControlConnection) controlConnections.get(i);

      if(controlConnection != null)
      {

        controlConnection.stopConnection();

      } // if(controlConnection != null)

    } // for(int i = 0; i < controlConnections.size(); i++)

  } // removeControlConnections


  /**
   * Removes the control connections whose listener threads have ended.
   *
   * @return  true if no listener thread is still alive
   */

  public synchronized boolean areControlConnectionsRemoved()
  {

    boolean             connStopped = true;
    ControlConnection   controlConnection;

    // Intended to be polled after removeControlConnections. Null entries are skipped, kept, and do
    // not affect the result.
    for(int i = 0; i < controlConnections.size(); i++)
    {

      controlConnection = (ControlConnection) controlConnections.get(i);

      if(controlConnection != null)
      {

        if(controlConnection.isControlListenerAlive())
          connStopped = false;
        else
        {
          removeControlConnection(i);
          // The next element has moved to index i.
          i--;
        }

      } // if(controlConnection != null)

    } // for(int i = 0; i < controlConnections.size(); i++)

    // Also true when the list is empty.
    return connStopped;

  } // areControlConnectionsRemoved


  /**
   * Returns true if a control connection has been established for the specified context.
   *
   * @param   context  context with which to work
   * @return  true if a control connection has been established
   */

  public synchronized boolean isControlConnectionEstablished(Context context)
  {

    boolean               connected = false;

    for(int i = 0; i < controlConnections.size(); i++)
    {

      // Matches on database ID alone, which is why one entry per database is enough.
      if(((ControlConnection) controlConnections.get(i)).isConnected(context))
      {

        connected = true;
        break;

      } // if(((ControlConnection) ...

    } // for(int i = 0; i < controlConnections.size(); i++)

    return connected;

  } // isControlConnectionEstablished


  /**
   * Builds "WFBESCL_" plus the next value of wf_control_jms_subscriber_id_s. For example, 42 gives
   * WFBESCL_42.
   */
  private static String createSubscriberName(Connection connection)
    throws BusinessEventException
  {

    int              subscriberId = 0;
    PreparedStatement   ps = null;

    try
    {

      String cmd = new StringBuffer()
        .append("/* $Header: ConnectionManager.java 26.13 2004/04/24 00:58:04 wfdev1 ship $ */\n")
        .append("select wf_control_jms_subscriber_id_s.nextval from dual")
        .toString();

      ps = connection.prepareStatement(cmd);
      // The cast requires an Oracle JDBC statement. defineColumnType fixes the fetch type before
      // execution.
      OraclePreparedStatement ops = (OraclePreparedStatement) ps;
      ops.clearDefines();
      ops.defineColumnType(1, Types.INTEGER);

      ResultSet rs = ps.executeQuery();
      // If no row comes back the id stays 0, giving WFBESCL_0.
      if(rs.next())
        subscriberId = rs.getInt(1);
      rs.close();

    } // try
    catch(SQLException ex)
    {

      throw new BusinessEventException
        ("A SQL error occurred getting the subscriber id; " +
         "see the linked exception for details.", ex);

    } // catch(SQLException ex)
    finally
    {

      Utilities.closeStatement(ps);

    } // finally

    String subscriberName = new StringBuffer()
      .append("WFBESCL")
      .append("_")
      .append(subscriberId)
      .toString();
    // Keeps the trailing characters so the id digits survive. The prefix and underscore take 8
    // characters, so truncation starts only with ids over 22 digits.
    if(subscriberName.length() > SUBSCRIBER_NAME_MAXIMUM_LENGTH)
      subscriberName =
        subscriberName.substring(subscriberName.length()
                                 - SUBSCRIBER_NAME_MAXIMUM_LENGTH);
    subscriberName = subscriberName.toUpperCase();

    return subscriberName;

  } // createSubscriberName


  private synchronized void addControlConnection(ControlConnection controlConnection)
  {

    controlConnections.add(controlConnection);

  } // addControlConnection


  private synchronized void removeControlConnection(int conIndex)
  {

    controlConnections.remove(conIndex);

  } // removeControlConnection


  private synchronized void addFailedConnectionAttempt(String databaseId,
                                                       Throwable throwable)
  {

    // A null database ID is never recorded, so attempts for it are not blocked.
    if(databaseId != null)
      failedConnectionAttempts.put(databaseId, throwable);

  } // addFailedConnectionAttempt


  private synchronized boolean isFailedConnectionAttempt(String databaseId)
  {

    return failedConnectionAttempts.containsKey(databaseId);

  } // isFailedConnectionAttempt


  /**
   * Looks up the queue of the named agent on the local system and splits a schema-qualified queue
   * name.
   */
  private static class Agent
  {

    private String name;
    private String ownerName;
    private String queueName;


    Agent(Connection connection, String name)
      throws BusinessEventException
    {

      if(connection == null)
        throw new IllegalArgumentException("connection cannot be null");
      if(name == null)
        throw new IllegalArgumentException("name cannot be null");

      this.name = name;

      PreparedStatement ps = null;

      try
      {

        String cmd = new StringBuffer()
          .append("/* $Header: ConnectionManager.java 26.13 2004/04/24 00:58:04 wfdev1 ship $ */\n")
          .append("select queue_name\n")
          .append("from wf_agents\n")
          .append("where name = :AGENT_NAME\n")
          .append("and system_guid = wf_core.translate('WF_SYSTEM_GUID')")
          .toString();

        ps = connection.prepareStatement(cmd);
        OraclePreparedStatement ops = (OraclePreparedStatement) ps;
        ops.clearDefines();
        // Fetches queue_name as VARCHAR of up to 80 characters.
        ops.defineColumnType(1, Types.VARCHAR, 80);

        ps.setString(1, name);

        ResultSet rs = ps.executeQuery();
        // A missing agent is reported as a BusinessEventException of its own, not as a SQL error.
        if(rs.next() == false)
          throw new BusinessEventException
            (new StringBuffer()
             .append("The agent could not be found: ")
             .append(name)
             .toString());

        // A queue name qualified with a schema name is split
        // into owner name and queue name.
        String qualifiedQueueName = rs.getString(1);
        // A null queue_name leaves both names null. The split is at the first dot, so "A.B.C"
        // gives owner "A" and queue "B.C".
        if(qualifiedQueueName != null)
        {

          int  index = qualifiedQueueName.indexOf(".");
          if(index == -1)
            queueName = qualifiedQueueName;
          else
          {

            ownerName = qualifiedQueueName.substring(0, index);
            queueName = qualifiedQueueName.substring(index + 1);

          } // index != -1

        } // qualifiedQueueName != null

        rs.close();

      } // try
      catch(SQLException ex)
      {

        throw new BusinessEventException
          (new StringBuffer()
           .append("A SQL error occurred retrieving the agent: ")
           .append(name)
           .append("; see the linked exception for details.")
           .toString(), ex);

      } // catch(SQLException ex)
      finally
      {

        Utilities.closeStatement(ps);

      } // finally

    } // Agent


    String getName()
    {

      return name;

    }


    String getOwnerName()
    {

      return ownerName;

    }


    String getQueueName()
    {

      return queueName;

    }

  } // Agent


} // ConnectionManager
