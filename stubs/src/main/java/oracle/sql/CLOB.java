/* Stand-in for the vendor SQL value classes (outside code that cannot be had), held in memory. */
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import oracle.jdbc.driver.OracleConnection;

/** A character LOB kept in memory; its writer replaces the content when it is closed or flushed. */
public class CLOB extends Datum {
  private final OracleConnection connection;
  private final StringBuffer content = new StringBuffer();

  public CLOB(OracleConnection connection, String text) {
    this.connection = connection;
    if (text != null)
      content.append(text);
  }

  public OracleConnection getConnection() {
    return connection;
  }

  public long length() {
    return content.length();
  }

  public int getBufferSize() {
    return 32768;
  }

  public Reader getCharacterStream() throws SQLException {
    return new StringReader(content.toString());
  }

  /**
   * The content is emptied as soon as the writer is handed out and each write appends at once; the
   * Oracle driver's writer instead overwrites from the start without truncating.
   */
  public Writer getCharacterOutputStream() {
    content.setLength(0);
    return new Writer() {
      public void write(char[] c, int off, int len) { content.append(c, off, len); }
      public void flush() {}
      public void close() {}
    };
  }

  public String stringValue() {
    return content.toString();
  }
}
