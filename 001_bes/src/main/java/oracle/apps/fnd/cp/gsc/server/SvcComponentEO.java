/*
 * Holds a component definition that the container builds from its component file. Its references
 * never change after construction, and the parameter values are wrapped in ParamValsVO, which
 * hands out copies.
 */
package oracle.apps.fnd.cp.gsc.server;

import java.util.Properties;

/**
 * The definition of a service component: its name, its inbound and outbound
 * agents, its correlation id and its parameter values.
 */
public class SvcComponentEO
{
  private final String mName;
  private final String mInboundAgentName;
  private final String mOutboundAgentName;
  private final String mCorrelationId;
  private final ParamValsVO mParamVals;

  public SvcComponentEO(String name, String inboundAgentName, String outboundAgentName,
                        String correlationId, Properties parameters)
  {
    mName = name;
    mInboundAgentName = inboundAgentName;
    mOutboundAgentName = outboundAgentName;
    mCorrelationId = correlationId;
    mParamVals = new ParamValsVO(parameters);
  }

  public String getName()
  {
    return mName;
  }

  public String getInboundAgentName()
  {
    return mInboundAgentName;
  }

  public String getOutboundAgentName()
  {
    return mOutboundAgentName;
  }

  public String getCorrelationId()
  {
    return mCorrelationId;
  }

  public ParamValsVO getParamValsVO()
  {
    return mParamVals;
  }

  /**
   * The component's parameter values.
   */
  public static class ParamValsVO
  {
    private final Properties mValues;

    ParamValsVO(Properties values)
    {
      // Keeps the given Properties itself, not a copy, so a later change to that object shows
      // through toProperties.
      mValues = values;
    }

    /**
     * A copy of the values, by parameter name.
     */
    public Properties toProperties()
    {
      // Returns a new Properties on each call. A component that sets a value in its copy leaves
      // the definition and later copies unchanged.
      Properties copy = new Properties();
      copy.putAll(mValues);
      return copy;
    }
  }
}
