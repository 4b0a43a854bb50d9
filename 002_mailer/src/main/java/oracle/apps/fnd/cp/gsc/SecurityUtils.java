/*
 * Each decrypt call runs one query for the key on the given connection, then works only in memory;
 * nothing is kept between calls.
 */
package oracle.apps.fnd.cp.gsc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the passwords that component parameters store.
 * <p>
 * A stored value is the Base64 form of a 16-byte initialization vector
 * followed by the AES/CBC/PKCS5 cipher text of the password; the AES key is
 * the hexadecimal text of the resource WF_MAILER_KEY in the database.
 */
public class SecurityUtils
{
  public static String decrypt(Connection connection, String stored)
    throws SQLException, GeneralSecurityException
  {
    String hexKey;
    try (PreparedStatement ps = connection.prepareStatement(
           "SELECT text FROM wf_resources WHERE name = 'WF_MAILER_KEY' AND language = 'US'"))
    {
      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next())
          throw new SQLException("The database holds no WF_MAILER_KEY");
        // Surrounding whitespace is trimmed so a padded text value still parses as hex.
        hexKey = rs.getString(1).trim();
      }
    }
    // Two hex digits make one byte: 32 hex characters give a 16-byte key and 64 give 32; an odd
    // trailing digit is dropped, and a length AES does not accept fails at cipher.init.
    byte[] key = new byte[hexKey.length() / 2];
    for (int i = 0; i < key.length; i++)
      key[i] = (byte)Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
    byte[] data = Base64.getDecoder().decode(stored.trim());
    // At least one byte must follow the 16-byte IV, since a value of 16 bytes or less holds no
    // cipher text.
    if (data.length <= 16)
      throw new GeneralSecurityException("The stored value is too short");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
    // A wrong key or damaged text usually fails padding removal with BadPaddingException, a
    // GeneralSecurityException.
    return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
  }
}
