/*
 * Creates and frees Oracle temporary LOBs through anonymous PL/SQL calls to dbms_lob, and reads a
 * CLOB into a String. A LOB from createTemporaryCLOB or createTemporaryBLOB belongs to the session
 * of the connection that made it and lasts until freed or until that session ends, so each should
 * go back to the matching free method once it is no longer needed.
 */
package oracle.apps.fnd.wf.common;

import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Temporary LOBs for documents merged into notifications.
 */
public class DataMergeUtils
{
  public static CLOB createTemporaryCLOB(Connection connection) throws SQLException
  {
    return (CLOB)createTemporary(connection, Types.CLOB);
  }

  public static BLOB createTemporaryBLOB(Connection connection) throws SQLException
  {
    return (BLOB)createTemporary(connection, Types.BLOB);
  }

  private static Object createTemporary(Connection connection, int type) throws SQLException
  {
    // The named bind :LOB_LOCATOR is its only parameter, so it is addressed by position 1.
    try (CallableStatement cs = connection.prepareCall(
           "BEGIN dbms_lob.createTemporary(lob_loc => :LOB_LOCATOR, cache => true); END;"))
    {
      // The registered out type picks which dbms_lob.createTemporary overload runs, so it decides
      // whether a CLOB or a BLOB locator comes back.
      cs.registerOutParameter(1, type);
      cs.executeUpdate();
      // The statement closes on return, but the temporary LOB stays until freed.
      return cs.getObject(1);
    }
  }

  public static void freeTemporaryCLOB(CLOB clob) throws SQLException
  {
    // Null is ignored; the LOB is freed on the connection it came from, which must still be open.
    if (clob != null)
      freeTemporary(clob.getConnection(), clob);
  }

  public static void freeTemporaryBLOB(BLOB blob) throws SQLException
  {
    if (blob != null)
      freeTemporary(blob.getConnection(), blob);
  }

  private static void freeTemporary(Connection connection, Object lob) throws SQLException
  {
    try (CallableStatement cs = connection.prepareCall("BEGIN dbms_lob.freeTemporary(lob_loc => :LOB_LOCATOR); END;"))
    {
      // Any LOB that is not a CLOB is bound as a BLOB.
      if (lob instanceof CLOB)
        ((OracleCallableStatement)cs).setCLOB(1, (CLOB)lob);
      else
        ((OracleCallableStatement)cs).setBLOB(1, (BLOB)lob);
      cs.executeUpdate();
    }
  }

  public static String readStringFromCLOB(CLOB clob) throws SQLException, IOException
  {
    if (clob == null)
      return null;
    StringBuilder sb = new StringBuilder();
    try (Reader reader = clob.getCharacterStream())
    {
      // Reads in chunks of the LOB's buffer size until end of stream; an empty CLOB gives an empty
      // string.
      char[] buffer = new char[clob.getBufferSize()];
      for (int n; (n = reader.read(buffer)) != -1;)
        sb.append(buffer, 0, n);
    }
    return sb.toString();
  }
}
