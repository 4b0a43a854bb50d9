/* Stand-in for the vendor JDBC driver surface (outside code that cannot be had); the database stand-in implements it. */
package oracle.jdbc.driver;

import java.sql.SQLException;
import oracle.jdbc.OracleSavepoint;

public interface OracleConnection extends java.sql.Connection {
  OracleSavepoint oracleSetSavepoint() throws SQLException;

  void oracleRollback(OracleSavepoint savepoint) throws SQLException;
}
