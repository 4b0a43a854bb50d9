package oracle.apps.fnd.wf.bes;

import java.util.Properties;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.SvcComponent;
import oracle.apps.fnd.cp.gsc.SvcComponentException;
import oracle.apps.fnd.cp.gsc.SvcComponentProcessor;
import oracle.apps.fnd.wf.common.WorkflowContext;

/**
 * Please see <code>SvcComponent</code> for more information.
 */
public class AgentListener extends SvcComponent
{
  //---------------------------------------------------------------------------
  // CVS VERSION INFO
  //---------------------------------------------------------------------------
  public static final String RCS_ID=
      "$Header: AgentListener.java 26.5 2004/07/02 23:32:30 jdoe ship $";
  public static final boolean RCS_ID_RECORDED =
       VersionInfo.recordClassVersion(RCS_ID,"oracle.apps.fnd.wf.bes");

  //---------------------------------------------------------------------------
  // Attributes
  //---------------------------------------------------------------------------

  // For logging
  private static final String CLASS_PREFIX = AgentListener.class.getName()
                                        + ".";

  //---------------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------------

  /**
   * Creates the inbound processor for this component.
   */
  protected SvcComponentProcessor createInboundProcessor()
    throws SvcComponentException
  {
    String METHOD_NAME =
      "createInboundProcessor()";
    String logId = CLASS_PREFIX + METHOD_NAME;
    // Logs at level 2 on entry; each call then returns a new AgentListenerProcessor.
    getLogger().write(logId, "BEGIN", Log.PROCEDURE);

    return new AgentListenerProcessor();
  }

  /**
   * Validates the intended new parameter values for the component.
   * <br/> Returns a Properties object containing, for each parameter whose
   * value cannot be accepted, the parameter name and an error message.
   * The Properties object is empty if all values are accepted.
   */
  protected Properties validateParameterValues(
    WorkflowContext ctx, Properties parameterValues)
  {
    String METHOD_NAME =
      "validateParameterValues(WorkflowContext, Properties)";

    // Maps each rejected parameter name to its error text; an empty result means every value is
    // accepted.
    Properties resultProperties = new Properties();
    // Make sure the Outbound Processors thread count attribute is set to zero.
    String outThreadCount = parameterValues.getProperty("PROCESSOR_OUT_THREAD_COUNT");
    // An absent PROCESSOR_OUT_THREAD_COUNT is accepted; only a value that is present gets checked.
    if (outThreadCount != null)
    {
      // Any value other than 0, e.g. "2" or non-numeric text, is reported.
      int count;
      try
      {
        count = Integer.parseInt(outThreadCount);
      }
      catch (NumberFormatException ex)
      {
        count = -1;
      }
      if (count != 0)
      {
        resultProperties.put("PROCESSOR_OUT_THREAD_COUNT",
          "Outbound thread count must be 0.  It is currently set at " + outThreadCount);
      }
    }

    return resultProperties;
  }
}
