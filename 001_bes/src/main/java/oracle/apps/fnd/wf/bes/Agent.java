package oracle.apps.fnd.wf.bes;

import java.io.Serializable;
import java.sql.SQLException;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.WFAgent;

/**
 * This represents an Agent, identified by its agent name and system name.
 */
public class Agent implements Serializable {
  //---------------------------------------------------------------------------
  // CVS VERSION INFO
  //---------------------------------------------------------------------------
  public static final String RCS_ID=  "$Header: Agent.java 26.0 2003/11/01 00:04:28 jdoe noship $";
  /**
   * Evaluated when the class initializes, so loading the class records RCS_ID with VersionInfo.
   */
  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID,"oracle.apps.fnd.wf.bes");
  // This is a representation of the WFAgent object.
  private String agentName;
  private String systemName;



  /**
   * Used by toString() and whenever toString(String) is given a null delimiter.
   */
  private static final String DEFAULT_DELIMITER = ", ";

  /**
   * Constructs an Agent using the agent name and the system name
   */
  public Agent(String agentName, String systemName)
    throws IllegalArgumentException
  {
    // Both constructors go through init, so the null and 30-character rules are applied the same
    // way.
    init(agentName, systemName);
  }

  /**
   * Handles Agent initialization.
   *
   * @param        agentName    name of the agent
   * @param        systemName   name of the system
   * @exception
   * IllegalArgumentException    Throws illegal argument exception if agent name
   *                                or system name is null or longer than 30.
   */
  private void init(String agentName, String systemName)
    throws IllegalArgumentException
  {
    // Validate parameters
    if ((agentName == null) || (agentName.length() > 30))
    {
      // The limit is inclusive: a 30-character name is accepted and a 31-character name is
      // rejected.
      throw new IllegalArgumentException("agent name cannot be null or longer than 30");
    }
    if ((systemName == null) || (systemName.length() > 30))
    {
      throw new IllegalArgumentException("system name cannot be null or longer than 30");
    }

    this.agentName = agentName;
    this.systemName = systemName;
  }

  /**
   * Converts an Agent from WFAgent to an Agent
   *
   * @param        wfAgent    A WFAgent object.
   * @exception
   * BusinessEventException  Method exception if the agent or system name
   *                                cannot be read or is invalid.
   */
  Agent(WFAgent wfAgent) throws BusinessEventException
  {
    // This check is outside the try, so a null wfAgent surfaces as IllegalArgumentException and is
    // not wrapped in BusinessEventException.
    if (wfAgent == null)
    {
      throw new IllegalArgumentException("wfAgent cannot be null");
    }

    String fieldName = null;
    try
    {
      // fieldName is set before each getter so the SQLException message names the field that
      // failed, e.g. "Could not convert System Name -> ...".
      fieldName = "Agent Name";
      String agentName = wfAgent.getName();

      fieldName = "System Name";
      String systemName = wfAgent.getSystem();

      // Validate using the common Agent init method
      init(agentName, systemName);
    }
    catch (IllegalArgumentException e)
    {
      // A null or over-long name read from the WFAgent is reported as BusinessEventException, with
      // the IllegalArgumentException as its cause.
      String msg = "Agent Initialization failed";
      throw new BusinessEventException(msg, e);
    }
    catch (SQLException e)
    {
      String msg = "Could not convert " + fieldName + " -> " + e;
      throw new BusinessEventException(msg, e);
    }
  }

  /**
   * Converts an Agent from Agent to a WFAgent
   *
   * @return      Converted Agent
   * @exception
   * BusinessEventException  Method exception if the agent or system name
   *                               cannot be set on the WFAgent.
   */
  WFAgent toWFAgent() throws BusinessEventException
  {
    // Copies the fields as currently held, including values assigned through setAgent or
    // setSystem.
    WFAgent wfAgent = new WFAgent();

    String fieldName = null;
    try
    {
      fieldName = "Agent Name";
      wfAgent.setName(agentName);

      fieldName = "System Name";
      wfAgent.setSystem(systemName);
    }
    catch (SQLException e)
    {
      String msg = "Could not convert " + fieldName + " -> " + e;
      throw new BusinessEventException(msg, e);
    }
    return wfAgent;
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  // GET/SET METHODS
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  /**
   * getAgent()
   * Returns Agent String
   */
  public String getAgent()
  {
    return agentName;
  }

  /**
   * setAgent()
   *
   * @param        newAgentString    This is a new Agent String
   */
  public void setAgent(String newAgentString)
  {
    // Assigns the value as given; the null and length checks run only in init.
    this.agentName = newAgentString;
  }

  /**
   * getSystem()
   * Returns System String.
   */
  public String getSystem()
  {
    return systemName;
  }

  /**
   * setSystem()
   * This sets the value of the system string.
   *
   * @param        newSystem   new string to set the system object
   */
  public void setSystem(String newSystem)
  {
    this.systemName = newSystem;
  }

  /**
   * Returns a formatted String representation of the Agent using the
   * default delimiter.
   *
   * @return a formatted String representation
   */
  public String toString()
  {
    return toString(DEFAULT_DELIMITER);
  }

  /**
   * Returns a formatted String representation of the Agent using the
   * specified delimiter.
   *
   * @return a formatted String representation
   */
  public String toString(String delimiter)
  {
    if (delimiter == null)
    {
      delimiter = DEFAULT_DELIMITER;
    }

    // With the default delimiter the result looks like Agent{agent=A1, system=S1}; 100 is only the
    // initial buffer capacity.
    StringBuffer sb = new StringBuffer(100);
    sb.append("Agent").append("{")
      .append("agent=" + getAgent())
      .append(delimiter)
      .append("system=" + getSystem());
    sb.append("}");
    return sb.toString();
  }
}
