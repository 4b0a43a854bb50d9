/*
 * Describes one resource a parsed page refers to; GenericHTMLContentParser.addResource assigns its
 * content id, and its type, file name and bytes are read from the URL on demand.
 */
package oracle.apps.fnd.wf.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Content that a page refers to: its URL, the address written for it,
 * whether it is attached to the mail (else referred to by URL), and the
 * content id it is attached under.
 */
public class HTMLResource
{
  private final URL mUrl;
  private final String mAddress;
  private final boolean mAttachable;
  private String mIdName;
  private String mContentType;

  public HTMLResource(URL url, String address)
  {
    // Resources are attachable unless stated otherwise.
    this(url, address, true);
  }

  public HTMLResource(URL url, String address, boolean attachable)
  {
    mUrl = url;
    mAddress = address;
    mAttachable = attachable;
  }

  public boolean isAttachable()
  {
    return mAttachable;
  }

  public URL getResourceUrl()
  {
    return mUrl;
  }

  /**
   * The address written for the resource.
   */
  public String getName()
  {
    return mAddress;
  }

  /**
   * The content type the server gives (read once); null when it gives none.
   */
  public synchronized String getContentType()
  {
    // A null answer is not stored, so a failed lookup, or one with no type, is tried again on the
    // next call; synchronized so every thread sees the stored value.
    if (mContentType == null)
    {
      try
      {
        URLConnection connection = mUrl.openConnection();
        // Fixed 20-second limits on connect and on read.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        mContentType = connection.getContentType();
      }
      catch (IOException ex)
      {
        // Failures give null without logging.
        return null;
      }
    }
    return mContentType;
  }

  /**
   * The last part of the URL's path.
   */
  public String getFilename()
  {
    String path = mUrl.getPath();
    // The text after the last slash, so /img/logo.gif gives logo.gif; a path ending in a slash, or
    // an empty one, gives the host name instead.
    String name = path.substring(path.lastIndexOf('/') + 1);
    return name.isEmpty() ? mUrl.getHost() : name;
  }

  public String getIdName()
  {
    return mIdName;
  }

  /**
   * Package-private, so only code in this package assigns ids.
   */
  void setIdName(String idName)
  {
    mIdName = idName;
  }

  public InputStream openStream() throws IOException
  {
    // Opens a new connection on each call; the caller must close the stream.
    return mUrl.openStream();
  }
}
