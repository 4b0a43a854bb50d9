/* Stand-in for the vendor JDBC driver surface (outside code that cannot be had); the database stand-in implements it. */
package oracle.jdbc;

import java.sql.SQLException;

public interface OraclePreparedStatement extends java.sql.PreparedStatement {
  void clearDefines() throws SQLException;

  void defineColumnType(int column, int type) throws SQLException;

  void defineColumnType(int column, int type, int maxSize) throws SQLException;
}
