/*
 * Converts between a Java array of WFParameter and the SQL collection WF_PARAMETER_LIST_T. toDatum
 * builds an ARRAY named SQL_NAME from each element's own datum, and create, used as the factory,
 * turns an ARRAY back into a new list whose elements come from WFParameter.create.
 */
package oracle.apps.fnd.wf;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;

/**
 * Java wrapper of the SQL collection type WF_PARAMETER_LIST_T (of WF_PARAMETER_T).
 */
public class WFParamList implements CustomDatum, CustomDatumFactory
{
  public static final String SQL_NAME = "WF_PARAMETER_LIST_T";

  /**
   * Never null: it starts empty and setArray turns null into an empty array, so length and toDatum
   * need no null check.
   */
  private WFParameter[] mElements = new WFParameter[0];

  public WFParamList()
  {
  }

  public void setArray(WFParameter[] elements) throws SQLException
  {
    mElements = (elements == null) ? new WFParameter[0] : elements;
  }

  public int length() throws SQLException
  {
    return mElements.length;
  }

  public WFParameter getElement(int index) throws SQLException
  {
    return mElements[index];
  }

  public Datum toDatum(OracleConnection connection) throws SQLException
  {
    Object[] elements = new Object[mElements.length];
    for (int i = 0; i < elements.length; i++)
      elements[i] = (mElements[i] == null) ? null : mElements[i].toDatum(connection);
    return new ARRAY(SQL_NAME, elements);
  }

  public CustomDatum create(Datum datum, int sqlType) throws SQLException
  {
    // A SQL NULL collection gives a null list, not an empty one.
    if (datum == null)
      return null;
    Object[] elements = ((ARRAY)datum).getArray();
    WFParameter[] parameters = new WFParameter[elements.length];
    for (int i = 0; i < elements.length; i++)
      parameters[i] = (WFParameter)new WFParameter().create((Datum)elements[i], sqlType);
    WFParamList list = new WFParamList();
    list.mElements = parameters;
    return list;
  }
}
