/*
 * Subclasses supply their tag listeners in initTagEventListener, which the constructor calls after
 * the web-tier sign-in succeeds. A parse call fetches the page and hands its text and the
 * listeners to HTMLTagReader, whose result becomes the doc content; listeners call back into
 * addResource, getResource, retrieveBaseAddress and setError while that runs. Resources and errors
 * stay until reset, so a parser reused for another page should be reset first, or those of the
 * last page carry over.
 */
package oracle.apps.fnd.wf.common;

import com.sun.java.util.collections.HashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import oracle.apps.fnd.common.Log;

/**
 * Reads an HTML page over HTTP (timeout and user agent honoured) and hands
 * each tag to its tag listeners, which may rewrite the tag and add the
 * resources the page refers to. It keeps the rewritten page, the resources,
 * and the error a listener reports.
 */
public abstract class GenericHTMLContentParser implements HTMLContentParser
{
  private final Log mLog;
  /**
   * Kept in the order added and passed as they are to each HTMLTagReader.
   */
  private final List<GenericHTMLTagEventListener> mListeners = new ArrayList<GenericHTMLTagEventListener>();
  /**
   * Keyed by the resource's absolute URL text, so adding the same URL again replaces the entry.
   */
  private HashMap mResources = new HashMap();
  private StringBuffer mDocContent = new StringBuffer();
  private URL mHTMLUrl;
  private String mError;
  private String mErrorDetail;

  /**
   * Signs in to the web tier as the user, responsibility and application,
   * then sets up the tag listeners.
   */
  public GenericHTMLContentParser(Log log, int userId, int respId, int appId)
    throws IOException, NoRouteToHostException, SQLException
  {
    mLog = log;
    // This check runs in the constructor before initTagEventListener, which therefore runs before
    // any subclass field initializers have been applied.
    if (!WebSession.validateConnection(userId, respId, appId))
      throw new IOException("Could not sign in to the web tier as user " + userId + ", responsibility " + respId
                            + ", application " + appId);
    initTagEventListener();
  }

  /**
   * Adds the parser's own tag listeners.
   */
  public abstract void initTagEventListener();

  public Log getLog()
  {
    return mLog;
  }

  public void addTagEventListener(GenericHTMLTagEventListener listener)
  {
    mListeners.add(listener);
  }

  /**
   * Drops the tag listeners.
   */
  public void release()
  {
    mListeners.clear();
  }

  /**
   * Forgets the last page read, its resources and error.
   */
  public void reset()
  {
    // New objects rather than clear(), so a map or buffer handed out earlier keeps its contents.
    mResources = new HashMap();
    mDocContent = new StringBuffer();
    mHTMLUrl = null;
    mError = null;
    mErrorDetail = null;
  }

  public void parse(String url, int timeout) throws HTTPClientException, IOException
  {
    // With a null user agent no User-Agent header is set.
    parse(null, null, null, new URL(url), timeout, null);
  }

  public void parse(String pageType, String language, String territory, String url, int timeout, String userAgent)
    throws HTTPClientException, IOException
  {
    parse(pageType, language, territory, new URL(url), timeout, userAgent);
  }

  /**
   * Reads the page at the URL, waiting up to timeout seconds, and runs its
   * tags through the listeners.
   */
  public void parse(String pageType, String language, String territory, URL url, int timeout, String userAgent)
    throws HTTPClientException, IOException
  {
    // Set before reading so listeners can resolve relative references against this page during the
    // parse; it stays set even when the read fails.
    mHTMLUrl = url;
    mLog.write(this, "Reading {" + url + "} as a " + pageType + " page in " + language + "/" + territory, Log.STATEMENT);
    String page;
    try
    {
      URLConnection connection = url.openConnection();
      // Seconds become milliseconds, for the connect and for each read; 0 means no limit.
      connection.setConnectTimeout(timeout * 1000);
      connection.setReadTimeout(timeout * 1000);
      if (userAgent != null)
        connection.setRequestProperty("User-Agent", userAgent);
      if (connection instanceof HttpURLConnection)
      {
        // A 4xx or 5xx status fails here as HTTPClientException before the body is read.
        int status = ((HttpURLConnection)connection).getResponseCode();
        if (status >= 400)
          throw new HTTPClientException("HTTP status " + status + " from " + url);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream())
      {
        in.transferTo(bytes);
      }
      // Decodes by the charset in the response's Content-Type, ISO-8859-1 when none; a charset
      // Java does not know fails as an IOException.
      page = bytes.toString(MimeUtility.javaCharset(charset(connection.getContentType())));
    }
    catch (SocketTimeoutException | UnknownHostException | java.net.ConnectException ex)
    {
      throw new HTTPClientException("Could not read " + url + " -> " + ex);
    }
    // Replaces the content of the last page; resources from earlier parses remain unless reset was
    // called.
    mDocContent = new HTMLTagReader(page, mListeners).read();
  }

  private static String charset(String contentType)
  {
    try
    {
      // "text/html; charset=UTF-8" gives UTF-8, while "text/html" or a type that does not parse
      // gives ISO-8859-1.
      String charset = (contentType == null) ? null : new ContentType(contentType).getParameter("charset");
      return (charset == null) ? "ISO-8859-1" : charset;
    }
    catch (ParseException ex)
    {
      return "ISO-8859-1";
    }
  }

  /**
   * The page read, as the tag listeners rewrote it.
   */
  public StringBuffer getDocContent()
  {
    return mDocContent;
  }

  /**
   * The page read, as the tag listeners rewrote it.
   */
  public StringBuffer getCache()
  {
    // The same buffer object as getDocContent, not a copy.
    return getDocContent();
  }

  public String getHTMLUrl()
  {
    return (mHTMLUrl == null) ? null : mHTMLUrl.toExternalForm();
  }

  /**
   * The resources added, by their address.
   */
  public HashMap getResources()
  {
    return mResources;
  }

  /**
   * Adds the resource under a new content id; answers that id.
   */
  public String addResource(HTMLResource resource)
  {
    // Ids come from the map size plus one, so the first resource is resource1 and the second
    // resource2; the id is set on the resource before it is stored under its absolute URL text.
    String idName = "resource" + (mResources.size() + 1);
    resource.setIdName(idName);
    mResources.put(resource.getResourceUrl().toExternalForm(), resource);
    return idName;
  }

  /**
   * Whether a resource was added for the reference (relative to the page).
   */
  public boolean containsResource(String reference)
  {
    return getResource(reference) != null;
  }

  public HTMLResource getResource(String reference)
  {
    try
    {
      return (HTMLResource)mResources.get(new URL(mHTMLUrl, reference).toExternalForm());
    }
    catch (MalformedURLException ex)
    {
      return null;
    }
  }

  /**
   * What a reference is appended to so as to be absolute: nothing for an
   * absolute reference, the server's root ("http://host:port/") for one that
   * starts with "/", else the page's folder.
   */
  public String retrieveBaseAddress(String reference)
  {
    // A scheme such as http: or mailto: at the start marks the reference as absolute.
    if (reference.matches("(?i)^[a-z][a-z0-9+.-]*:.*"))
      return "";
    String root = mHTMLUrl.getProtocol() + "://" + mHTMLUrl.getAuthority() + "/";
    if (reference.startsWith("/"))
      return root;
    String path = mHTMLUrl.getPath();
    return root + path.substring(path.startsWith("/") ? 1 : 0, path.lastIndexOf('/') + 1);
  }

  /**
   * The tag with the first occurrence of the old value replaced by the new.
   */
  public static String alterTag(String tag, String oldValue, String newValue)
  {
    // Plain, case-sensitive text match, not a regular expression.
    int at = tag.indexOf(oldValue);
    // An empty old value would match at index 0, so it is refused and the tag returned unchanged.
    if (at < 0 || oldValue.isEmpty())
      return tag;
    return tag.substring(0, at) + newValue + tag.substring(at + oldValue.length());
  }

  public String getError()
  {
    return mError;
  }

  public void setError(String error)
  {
    // Listeners report failures here; parse neither sets nor clears it, only reset does.
    mError = error;
  }

  public String getErrorDetail()
  {
    return mErrorDetail;
  }

  public void setErrorDetail(String detail)
  {
    mErrorDetail = detail;
  }
}
