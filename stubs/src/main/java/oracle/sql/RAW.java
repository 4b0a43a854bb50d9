/* Stand-in for the vendor SQL value classes (outside code that cannot be had), held in memory. */
package oracle.sql;

import java.sql.SQLException;

public class RAW extends Datum {
  private final byte[] bytes;

  public RAW(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  /** The bytes as upper-case hexadecimal digits. */
  public String stringValue() {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes)
      sb.append(String.format("%02X", b & 0xff));
    return sb.toString();
  }

  public static byte[] hexString2Bytes(String hex) throws SQLException {
    if (hex.length() % 2 != 0)
      throw new SQLException("Invalid hex number: " + hex);
    byte[] out = new byte[hex.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        throw new SQLException("Invalid hex number: " + hex);
      out[i] = (byte)(hi * 16 + lo);
    }
    return out;
  }

  public String toString() {
    return stringValue();
  }
}
