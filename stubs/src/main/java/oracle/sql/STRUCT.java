/* Stand-in for the vendor SQL value classes (outside code that cannot be had), held in memory. */
package oracle.sql;

/** An object-type value: its SQL type name and its attributes in the type's order. */
public class STRUCT extends Datum {
  private final String sqlTypeName;
  private final Object[] attributes;

  /**
   * This is built from a type name, not from a StructDescriptor and a connection as in Oracle's
   * class.
   */
  public STRUCT(String sqlTypeName, Object[] attributes) {
    this.sqlTypeName = sqlTypeName;
    this.attributes = attributes;
  }

  public String getSQLTypeName() {
    return sqlTypeName;
  }

  public Object[] getAttributes() {
    return attributes;
  }
}
