/*
 * Processor that takes Business Events from the inbound agent by calling the WF_EVENT.LISTEN
 * stored procedure once per read. init loads the wait time, error limit and per-call message limit
 * from the component parameters into fields. read passes these, with the agent name and
 * correlation id, to listen, which runs the call and reads back the processed and error counts.
 * read returns Boolean.TRUE when at least one message was processed and null otherwise, and turns
 * SQL errors or a reached error limit into ProcessorException.
 */
package oracle.apps.fnd.wf.bes;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;
import oracle.apps.fnd.cp.gsc.SvcComponentProcessor;
import oracle.jdbc.OracleCallableStatement;

/**
 * Please see <code>SvcComponentProcessor</code> for more information.
 */
public class AgentListenerProcessor extends SvcComponentProcessor
{
  //---------------------------------------------------------------------------
  // CVS VERSION INFO
  //---------------------------------------------------------------------------
  public static final String RCS_ID=
      "$Header: AgentListenerProcessor.java 26.6 2004/11/05 10:40:11 asmith ship $";
  public static final boolean RCS_ID_RECORDED =
       VersionInfo.recordClassVersion(RCS_ID,"oracle.apps.fnd.wf.bes");

  //---------------------------------------------------------------------------
  // Attributes
  //---------------------------------------------------------------------------
  // For logging
  private static final String CLASS_PREFIX =
    AgentListenerProcessor.class.getName() + ".";

  // Read Timeout
  private int mReadTimeOut = 0;
  // Maximum Message Count
  private int mMaxMessageCount = 500;
  // Maximum Error Count
  private int mMaxErrorCount = 10;

  //---------------------------------------------------------------------------
  // Stored procedures
  //---------------------------------------------------------------------------
  private static final String LISTEN_STMT =
    "{ CALL   WF_EVENT.LISTEN "
    + " (  p_agent_name => :1"
    + ", p_wait => :2"
    + ", p_correlation => :3"
    + ", p_deq_condition => null"
    + ", p_message_count => :4"
    + ", p_max_error_count => :5"
    + "  )}";

  //---------------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------------

  /**
   * Reads the processor parameters, keeping the defaults for values
   * that are missing or not numeric.
   */
  protected void init()
    throws ProcessorException
  {
    // Defaults are a wait of 0, 500 messages and 10 errors; each parameter is parsed on its own,
    // so one bad value does not reset the others.
    String METHOD_NAME =
      "init()";
    String logId = CLASS_PREFIX + METHOD_NAME;
    getLogger().write(logId, "BEGIN: Initialization Agent Listener Processor", Log.PROCEDURE);

    //read timeout
    try
    {
      // Integer.parseInt throws NumberFormatException both for a missing (null) property and for
      // text such as "abc", so either case keeps the current value; for example, the wait stays 0.
      mReadTimeOut = Integer.parseInt(getComponent().getParameters().
        getProperty("PROCESSOR_READ_TIMEOUT"));
    }
    catch (NumberFormatException nfe)
    {
      getLogger().write(logId, "Defaulting readWait to "
                        + mReadTimeOut, Log.EXCEPTION);
    }

    //max error count
    try
    {
      mMaxErrorCount = Integer.parseInt(getComponent().getParameters().
        getProperty("PROCESSOR_MAX_ERROR_COUNT"));
    }
    catch (NumberFormatException nfe)
    {
      getLogger().write(logId, "Defaulting MaxErrorCount to "
                        + mMaxErrorCount, Log.EXCEPTION);
    }

    //max message count
    try
    {
      // This value is passed as p_message_count, at position 4 of LISTEN_STMT.
      mMaxMessageCount = Integer.parseInt(getComponent().getParameters().
        getProperty("LISTENER_PROCESS_EVT_COUNT"));
    }
    catch (NumberFormatException nfe)
    {
      getLogger().write(logId, "Defaulting MaxMessageCount to "
                        + mMaxMessageCount, Log.EXCEPTION);
    }
  }

  /**
   * @return <code>Boolean.TRUE</code> if the listener processed at least one
   * message, <code>null</code> otherwise.
   */
  protected Object read()
    throws ProcessorException
  {
    String METHOD_NAME =
      "read()";
    String logId = CLASS_PREFIX + METHOD_NAME;
    String ErrorMessage = null;
    getLogger().write(logId, "BEGIN", Log.PROCEDURE);

    // Get processor parameters
    String iAgentName = getComponent().getEO().getInboundAgentName();
    String iCorrelation = getComponent().getEO().getCorrelationId();
    int readMessageCount = 0;

    try
    {
      // Listen to the specified agent
      readMessageCount = listen(
        this.getWorkflowContext().getJDBCConnection(),
        iAgentName, mReadTimeOut, iCorrelation, mMaxErrorCount, mMaxMessageCount);
      getLogger().write(logId, "Successfully listened from "
                        + iAgentName, Log.EXCEPTION);
    }
    catch (ProcessorException prexp)
    {
      // Reached only when listen found the error count equal to mMaxErrorCount; both this case and
      // an SQL failure leave read as ProcessorException, and only the text differs.
      ErrorMessage = mMaxErrorCount + "consecutive errors occurred";
      getLogger().write(logId, ErrorMessage, Log.ERROR);
      setMaxErrorCount(1);
      throw new ProcessorException(ErrorMessage);
    }
    catch (SQLException se)
    {
      ErrorMessage = "Could not executeUpdate() on " + LISTEN_STMT + " -> " + se;
      getLogger().write(logId, ErrorMessage, Log.ERROR);
      // For the WF_ERROR agent an SQL failure skips setMaxErrorCount(1); every other agent gets
      // it, as in the error-limit case above.
      if (!iAgentName.equals("WF_ERROR"))
      {
        setMaxErrorCount(1);
      }
      throw new ProcessorException(ErrorMessage);
    }

    // Example: LISTEN reports a processed count of 3, so read returns Boolean.TRUE; a count of 0
    // gives null.
    return ((readMessageCount > 0) ? Boolean.TRUE : null);
  }


  /**
   * <b><i>A.K.A.</i> Workflow Agent Listener</b>
   * <p>Calls WF_EVENT.LISTEN on the specified Workflow Agent and returns
   * the number of messages processed. Throws a ProcessorException when the
   * returned error count equals <code>maxErrorCount</code>.</p>
   */
  private int listen(
     Connection conn, String agentName, int waitTime
    ,String correlation, int maxErrorCount, int maxReadMessageCount)
    throws SQLException, ProcessorException
  {
    String METHOD_NAME =
      "listen()";
    String logId = CLASS_PREFIX + METHOD_NAME;
    OracleCallableStatement s = null;

    try
    {
      // The cast needs the driver to return Oracle's statement class; any other class ends in
      // ClassCastException.
      s = (OracleCallableStatement)
           conn.prepareCall(LISTEN_STMT);
      // Add Parameters
      s.setString(1, agentName);
      s.setInt(2, waitTime);
      s.setString(3, correlation);
      // Positions 4 and 5 are IN OUT. The limits go in as inputs, and the same positions are
      // registered below to carry the processed and error counts back; p_deq_condition is fixed to
      // null in the statement text.
      s.setInt(4, maxReadMessageCount);
      s.setInt(5, maxErrorCount);
      // Register OUT parameters
      s.registerOutParameter(4, java.sql.Types.INTEGER);
      s.registerOutParameter(5, java.sql.Types.INTEGER);
      // Call stored procedures
      s.executeUpdate();
      // Get OUT parameters
      int epcount = s.getInt(4);
      int errcount = s.getInt(5);
      // The log text is only built when EXCEPTION-level logging is enabled.
      if (mIsLogEnabled[Log.EXCEPTION])
      {
        getLogger().write(logId, "WF_EVENT.listen"
                          + " returned processed count: " + epcount
                          + ", error count: " + errcount, Log.EXCEPTION);
      }
      // Only exact equality throws: with maxErrorCount 10, an error count of 10 throws, while 9
      // returns the processed count.
      if (errcount == maxErrorCount)
      {
         throw new ProcessorException("Max Number of Error occurred");
      }

      return epcount;
    }
    finally
    {
      // Close errors are swallowed so they cannot replace the count or exception already on its
      // way out.
      try
      {
        if(s != null)
        {
          s.close();
        }
      }catch(SQLException sqle){}
    }
  }
}
