/*
 * Service component that starts the queue of its inbound agent when it is initialized and supplies
 * a separate processor for inbound work. init gets a fresh workflow context and JDBC connection
 * from the container. It then calls startQueue, which runs the WF_EVENT.StartAgent stored
 * procedure for the agent name read from getEO(), and gives the connection back to the context
 * afterwards.
 */
package oracle.apps.fnd.wf.bes;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.SvcComponent;
import oracle.apps.fnd.cp.gsc.SvcComponentContainerException;
import oracle.apps.fnd.cp.gsc.SvcComponentException;
import oracle.apps.fnd.cp.gsc.SvcComponentProcessor;
import oracle.apps.fnd.wf.common.WorkflowContext;

/**
 * Please see <code>SvcComponent</code> for more information.
 *
 */
public class AgentListenerNew extends SvcComponent
{
  /***
   * This is the workflow agent listener that starts the inbound agent's
   * queue and processes Business Events from it.
   ***/

  //---------------------------------------------------------------------------
  // CVS VERSION INFO
  //---------------------------------------------------------------------------
  public static final String RCS_ID=
      "$Header: AgentListenerNew.java 26.5 2004/12/10 22:23:21 jdoe noship $";
  public static final boolean RCS_ID_RECORDED =
       VersionInfo.recordClassVersion(RCS_ID,"oracle.apps.fnd.wf.bes");

  //---------------------------------------------------------------------------
  // Attributes
  //---------------------------------------------------------------------------

  // For logging
  private static final String CLASS_PREFIX = AgentListenerNew.class.getName()
                                        + ".";

  //---------------------------------------------------------------------------
  // Stored procedures
  //---------------------------------------------------------------------------
  private static final String START_AGENT =
    "{ CALL WF_EVENT.StartAgent"
    + " (  agent_name => :1 "
    + " )}";

  //---------------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------------
  /**
   * Starts the queue of the inbound agent.
   */
  protected void init()
    throws SvcComponentException
  {
    String METHOD_NAME =
      "init()";
    String logId = CLASS_PREFIX + METHOD_NAME;

    // Preparing ctx in order to get a JDBC connection
    WorkflowContext ctx = null;
    Connection conn = null;

    getLogger().write(logId, "BEGIN", Log.PROCEDURE);

    // Get processor parameters
    String iAgentName = getEO().getInboundAgentName();
    // The name is logged at EXCEPTION level and is not checked here; whatever getEO() returns is
    // bound to the StartAgent call.
    getLogger().write(logId, "Inbound Agent Name " + iAgentName, Log.EXCEPTION);

    try
    {
      //Context can be null!
      ctx = getContainer().getNewWorkflowContext();
      // A null context becomes a SvcComponentException, so no connection lookup or release is
      // tried on it.
      if(ctx == null)
      {
        throw new
          SvcComponentException("Could not create Workflow Context: ctx is null");
      }
      conn = ctx.getJDBCConnection();
      // The same rule applies to the connection, because startQueue needs a non-null connection.
      if(conn == null)
      {
        throw new
          SvcComponentException("Could not get connection: Connection is null");
      }
    }
    catch (SvcComponentContainerException e1)
    {
      // Container failures are logged at ERROR and rethrown as SvcComponentException carrying only
      // the message text.
      getLogger().write(
        logId, "Could not get connection: " + e1.getMessage(), Log.ERROR);
      throw new SvcComponentException("Could not get connection: " + e1.getMessage());
    }

    try
    {
      getLogger().write(logId, "Starting Queue", Log.STATEMENT);
      startQueue(iAgentName, conn);
    }
    catch (SQLException se)
    {
      // SQL failures reach the caller as SvcComponentException with the text built by startQueue,
      // which already names the agent.
      throw new SvcComponentException(se.getMessage());
    }
    finally
    {
      // The connection goes back to the context whether StartAgent succeeds or fails; ctx is
      // non-null here because the block above throws otherwise.
      ctx.releaseJDBCConnection();
    }

    getLogger().write(logId, "END", Log.PROCEDURE);
  }

  /**
   * Creates an inbound processor that inherits
   * <code>SvcComponentProcessor</code>.
   */
  protected SvcComponentProcessor createInboundProcessor()
    throws SvcComponentException
  {
    return new AgentListenerProcessorNew();
  }

  /**
   * Starts the given agent's queue through WF_EVENT.StartAgent.
   */
  private void startQueue(String agentName, Connection conn)
    throws SQLException
  {
    String METHOD_NAME =
      "startQueue()";
    String logId = CLASS_PREFIX + METHOD_NAME;
    CallableStatement stmt = null;

    try
    {
      // START_AGENT has a single placeholder, position 1, for the agent name, and executeUpdate
      // runs the procedure without reading anything back.
      stmt = conn.prepareCall(START_AGENT);
      // Add Parameters
      stmt.setString(1, agentName);
      // Call stored procedures
      stmt.executeUpdate();
    }
    catch (SQLException se)
    {
      // The error is logged here and rethrown as a new SQLException whose text includes the agent
      // name; the original exception is not attached as its cause.
      getLogger().write(logId, "Could not start: "
        + agentName + " => " + se.getMessage(), Log.ERROR);
      throw new SQLException("Could not start: "
        + agentName + " => " + se.getMessage());
    }
    finally
    {
      // stmt stays null when prepareCall itself fails, so close is only attempted on a prepared
      // statement.
      if (stmt != null)
      {
        stmt.close();
      }
     }
  }
}
