/* Stand-in for the vendor SQL value classes (outside code that cannot be had), held in memory. */
package oracle.sql;

/** A collection-type value: its SQL type name and its elements. */
public class ARRAY extends Datum {
  private final String sqlTypeName;
  private final Object[] elements;

  /**
   * This is built from a type name, not from an ArrayDescriptor and a connection as in Oracle's
   * class.
   */
  public ARRAY(String sqlTypeName, Object[] elements) {
    this.sqlTypeName = sqlTypeName;
    this.elements = elements;
  }

  public String getSQLTypeName() {
    return sqlTypeName;
  }

  public Object[] getArray() {
    return elements;
  }
}
