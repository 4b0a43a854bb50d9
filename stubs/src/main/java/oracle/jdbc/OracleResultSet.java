/* Stand-in for the vendor JDBC driver surface (outside code that cannot be had); the database stand-in implements it. */
package oracle.jdbc;

import java.sql.SQLException;
import oracle.sql.RAW;

public interface OracleResultSet extends java.sql.ResultSet {
  RAW getRAW(int columnIndex) throws SQLException;
}
