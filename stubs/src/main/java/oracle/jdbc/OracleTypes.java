/* Stand-in for the vendor JDBC driver surface (outside code that cannot be had); the database stand-in implements it. */
package oracle.jdbc;

public class OracleTypes {
  public static final int VARCHAR = java.sql.Types.VARCHAR;
  public static final int INTEGER = java.sql.Types.INTEGER;
  public static final int CLOB = java.sql.Types.CLOB;
  public static final int BLOB = java.sql.Types.BLOB;
  public static final int STRUCT = java.sql.Types.STRUCT;
}
