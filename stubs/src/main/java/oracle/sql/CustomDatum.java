/* Stand-in for the vendor SQL value classes (outside code that cannot be had), held in memory. */
package oracle.sql;

import java.sql.SQLException;
import oracle.jdbc.driver.OracleConnection;

public interface CustomDatum {
  Datum toDatum(OracleConnection connection) throws SQLException;
}
