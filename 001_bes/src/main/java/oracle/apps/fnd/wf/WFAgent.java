/*
 * Maps a WF_AGENT_T object between the database and Java. toDatum packs name and system into a
 * STRUCT. create, called on any instance acting as a factory, unpacks one into a new WFAgent.
 */
package oracle.apps.fnd.wf;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Java wrapper of the SQL object type WF_AGENT_T (NAME, SYSTEM).
 */
public class WFAgent implements CustomDatum, CustomDatumFactory
{
  public static final String SQL_NAME = "WF_AGENT_T";

  private String mName;
  private String mSystem;

  public WFAgent()
  {
  }

  public String getName() throws SQLException
  {
    return mName;
  }

  public void setName(String name) throws SQLException
  {
    mName = name;
  }

  public String getSystem() throws SQLException
  {
    return mSystem;
  }

  public void setSystem(String system) throws SQLException
  {
    mSystem = system;
  }

  public Datum toDatum(OracleConnection connection) throws SQLException
  {
    // The attribute order must match the SQL type: name first, then system.
    return new STRUCT(SQL_NAME, new Object[] { mName, mSystem });
  }

  public CustomDatum create(Datum datum, int sqlType) throws SQLException
  {
    // A null datum yields null, which WFEvent relies on for absent agents.
    if (datum == null)
      return null;
    Object[] attributes = ((STRUCT)datum).getAttributes();
    WFAgent agent = new WFAgent();
    agent.mName = (String)attributes[0];
    agent.mSystem = (String)attributes[1];
    return agent;
  }
}
