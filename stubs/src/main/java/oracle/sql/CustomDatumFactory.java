/* Stand-in for the vendor SQL value classes (outside code that cannot be had), held in memory. */
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatumFactory {
  CustomDatum create(Datum datum, int sqlType) throws SQLException;
}
