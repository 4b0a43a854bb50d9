/*
 * Serves fixed bytes as a read-only DataSource for JavaBeans Activation, so mail parts can be
 * built from text or bytes held in memory.
 */
package oracle.apps.fnd.wf.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * A data source over bytes in memory, of a given content type.
 */
public class ByteArrayDataSource implements DataSource
{
  private final byte[] mData;
  private final String mType;

  public ByteArrayDataSource(byte[] data, String type)
  {
    // The array is kept, not copied, so changing it later changes what the streams return.
    mData = data;
    mType = type;
  }

  /**
   * The text in the charset the content type names (UTF-8 when none).
   */
  public ByteArrayDataSource(String data, String type) throws IOException
  {
    String charset = null;
    try
    {
      // A type that does not parse leaves charset null, and the text is then encoded as UTF-8.
      charset = new ContentType(type).getParameter("charset");
    }
    catch (ParseException ex)
    {
      // no parameters to read
    }
    try
    {
      // The MIME charset name from the type is mapped to its Java name before encoding; a name
      // Java does not know becomes an IOException.
      mData = data.getBytes(charset == null ? "UTF-8" : javax.mail.internet.MimeUtility.javaCharset(charset));
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new IOException("Unsupported charset " + charset);
    }
    mType = type;
  }

  public InputStream getInputStream()
  {
    // Each call returns a fresh stream from the start, so the content can be read more than once.
    return new ByteArrayInputStream(mData);
  }

  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException("A ByteArrayDataSource cannot be written");
  }

  public String getContentType()
  {
    return mType;
  }

  public String getName()
  {
    // The same fixed name for every instance, whatever its content.
    return "ByteArrayDataSource";
  }
}
