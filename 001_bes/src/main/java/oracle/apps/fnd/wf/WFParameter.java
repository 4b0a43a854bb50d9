/*
 * Maps the SQL object WF_PARAMETER_T to a pair of Strings, name and value. toDatum writes them as
 * STRUCT attributes in that order, and create reads them back by the same positions.
 */
package oracle.apps.fnd.wf;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Java wrapper of the SQL object type WF_PARAMETER_T (NAME, VALUE).
 */
public class WFParameter implements CustomDatum, CustomDatumFactory
{
  public static final String SQL_NAME = "WF_PARAMETER_T";

  private String mName;
  private String mValue;

  public WFParameter()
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

  public String getValue() throws SQLException
  {
    return mValue;
  }

  public void setValue(String value) throws SQLException
  {
    mValue = value;
  }

  public Datum toDatum(OracleConnection connection) throws SQLException
  {
    // The attribute order name then value must match the indexes 0 and 1 that create reads.
    return new STRUCT(SQL_NAME, new Object[] { mName, mValue });
  }

  public CustomDatum create(Datum datum, int sqlType) throws SQLException
  {
    // A SQL NULL object gives null, which WFParamList.create keeps as a null element.
    if (datum == null)
      return null;
    Object[] attributes = ((STRUCT)datum).getAttributes();
    WFParameter parameter = new WFParameter();
    // Both attributes are cast to String; a non-character attribute fails here with
    // ClassCastException.
    parameter.mName = (String)attributes[0];
    parameter.mValue = (String)attributes[1];
    return parameter;
  }
}
