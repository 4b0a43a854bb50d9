/* Stand-in for the vendor SQL value classes (outside code that cannot be had), held in memory. */
package oracle.sql;

import oracle.jdbc.driver.OracleConnection;

/** A binary LOB kept in memory. */
public class BLOB extends Datum {
  private final OracleConnection connection;
  private final byte[] content;

  public BLOB(OracleConnection connection, byte[] bytes) {
    this.connection = connection;
    this.content = bytes == null ? new byte[0] : bytes;
  }

  public OracleConnection getConnection() {
    return connection;
  }

  public long length() {
    return content.length;
  }

  public int getBufferSize() {
    // The size is fixed here, while the Oracle driver derives it from the chunk size of the LOB.
    return 32768;
  }

  public byte[] getBytes(long pos, int length) {
    int from = (int)pos - 1;
    byte[] out = new byte[Math.max(0, Math.min(length, content.length - from))];
    System.arraycopy(content, from, out, 0, out.length);
    return out;
  }

  public byte[] getBytes() {
    return content;
  }
}
