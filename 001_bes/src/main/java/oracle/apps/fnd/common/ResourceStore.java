/*
 * Looks up a message text by application and message name over a connection the caller owns and
 * keeps open. When no text is found it falls back to the name itself.
 */
package oracle.apps.fnd.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Message texts of the applications, read from the database table
 * fnd_new_messages (the US texts).
 */
public class ResourceStore
{
  private final Connection mConnection;

  public ResourceStore(Connection connection)
  {
    mConnection = connection;
  }

  /**
   * The text of the application's message; the message name itself when the
   * database holds no text for it.
   */
  public String getResourceText(String application, String messageName)
  {
    // Try-with-resources closes the statement and the result set but not the connection.
    try (PreparedStatement ps = mConnection.prepareStatement(
           "SELECT message_text FROM fnd_new_messages WHERE application_short_name = ? "
           + "AND message_name = ? AND language_code = 'US'"))
    {
      ps.setString(1, application);
      ps.setString(2, messageName);
      try (ResultSet rs = ps.executeQuery())
      {
        // Only the first row is used. With no ORDER BY, which row that is when several match is up
        // to the database.
        if (rs.next())
          return rs.getString(1);
      }
    }
    catch (SQLException ex)
    {
      // no text to be had: the name stands for it
    }
    return messageName;
  }
}
