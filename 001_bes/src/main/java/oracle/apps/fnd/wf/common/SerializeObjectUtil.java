/*
 * encodeObject and decodeObject are inverses, so text from one reads back through the other into a
 * new, equal-by-content object graph.
 */
package oracle.apps.fnd.wf.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Round-trips a Serializable object through a String (Java serialization in Base64).
 */
public class SerializeObjectUtil
{
  public static String encodeObject(Object object) throws SerializeObjectException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(object);
      // Closing flushes the object stream's buffered bytes into the array before it is read;
      // without it the text could be cut short.
      out.close();
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
    catch (IOException ex)
    {
      throw new SerializeObjectException("Could not encode object -> " + ex, ex);
    }
  }

  public static Object decodeObject(String encoded) throws SerializeObjectException
  {
    try
    {
      // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
      // wrapped text still decodes.
      ObjectInputStream in = new ObjectInputStream(
          new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
      return in.readObject();
    }
    catch (IOException | ClassNotFoundException | IllegalArgumentException ex)
    {
      throw new SerializeObjectException("Could not decode object -> " + ex, ex);
    }
  }
}
