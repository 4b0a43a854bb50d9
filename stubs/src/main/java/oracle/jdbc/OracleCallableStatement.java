/* Stand-in for the vendor JDBC driver surface (outside code that cannot be had); the database stand-in implements it. */
package oracle.jdbc;

import java.sql.SQLException;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.RAW;

public interface OracleCallableStatement extends java.sql.CallableStatement, OraclePreparedStatement {
  void registerOutParameter(int index, int sqlType, int scale, int maxLength) throws SQLException;

  void setCLOB(int index, CLOB clob) throws SQLException;

  void setBLOB(int index, BLOB blob) throws SQLException;

  void setRAW(int index, RAW raw) throws SQLException;

  void setCustomDatum(int index, CustomDatum datum) throws SQLException;

  CLOB getCLOB(int index) throws SQLException;

  BLOB getBLOB(int index) throws SQLException;

  Object getCustomDatum(int index, CustomDatumFactory factory) throws SQLException;
}
