/*
 * Stand-in for the workflow database server, which cannot be had here: a JDBC driver for
 * jdbc:wfdb:PATH that keeps the data in an H2 file database (Oracle mode, AUTO_SERVER, so that
 * several processes share it) and runs the PL/SQL calls the code makes as Java procedures
 * (see Procedures). On first open it runs schema.sql and seed.sql.
 */
package dbstandin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class StandInDriver implements java.sql.Driver {
  public static final String PREFIX = "jdbc:wfdb:";

  static {
    try {
      java.sql.DriverManager.registerDriver(new StandInDriver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    String h2Url = "jdbc:h2:file:" + new File(url.substring(PREFIX.length())).getAbsolutePath()
        + ";MODE=Oracle;AUTO_SERVER=TRUE;LOCK_TIMEOUT=10000;NON_KEYWORDS=VALUE";
    Connection h2 = new org.h2.Driver().connect(h2Url, info);
    if (h2 == null)
      throw new SQLException("Could not open " + h2Url);
    initialize(h2);
    return StandInConnection.wrap(h2);
  }

  /** Runs the schema and the seed once, when the database has no tables yet. */
  private static synchronized void initialize(Connection h2) throws SQLException {
    // A real server already holds the schema; here the first connect creates it from the resources
    // when WF_SYSTEMS is absent, and a failed script drops all objects so that the next connect
    // tries again.
    try (Statement st = h2.createStatement();
         ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'WF_SYSTEMS'")) {
      rs.next();
      if (rs.getInt(1) > 0)
        return;
      try {
        st.execute(resource("schema.sql"));
        st.execute(resource("seed.sql"));
      } catch (SQLException ex) {
        st.execute("DROP ALL OBJECTS");
        throw ex;
      }
    }
  }

  private static String resource(String name) throws SQLException {
    try (InputStream in = StandInDriver.class.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException | NullPointerException ex) {
      throw new SQLException("Could not read " + name + " -> " + ex);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
