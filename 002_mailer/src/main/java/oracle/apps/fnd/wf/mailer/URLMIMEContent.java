package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.sql.SQLException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.ParseException;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.Logger;
import oracle.apps.fnd.wf.common.GenericHTMLContentParser;
import oracle.apps.fnd.wf.common.HTMLResource;
import oracle.apps.fnd.wf.common.MIMEUtils;

/** URLMIMEContent encapsulates HTML documents that have references to inline
 ** content. The HTML document is parsed and accompanied with the appropriate
 ** extractors for determining the type of tags and attributes that are present
 ** in the content. The HTML tags that the implementation should be aware of is
 ** captured using an HTMLTagListener.
 ** </p>
 ** The parser will find the resolve the resources that that are reference by
 ** the content in the HTML document. These resources include CSS Stylesheets,
 ** Images. Later the can be encoded in multipart MIME format for transfer via
 ** SMTP.
 ** </p>
 ** An object of this class is parametrized with a URL which points to the HTML
 ** contents that are to be parsed and mailed.
 ** </p>
 ** @see oracle.apps.fnd.wf.common.HTMLResource
 ** @see oracle.apps.fnd.wf.mailer.URLMIMETagListener
 **/
public final class URLMIMEContent extends GenericHTMLContentParser
{
  // This is used by the versioning system to identify this class.
  public static final String RCS_ID = "$Header: URLMIMEContent.java 26.9 2004/08/09 07:37:34 jdoe ship $";
  /**
   * Initializing this field makes the recordClassVersion call run once at class load, under the
   * name given here.
   */
  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.mailer");

  // This constant is used for identifying the caller in log messages.
  private static final String CLASS_PREFIX = URLMIMEContent.class.getName()+".";

  // Attaching images and using stylesheets
  private boolean mImagesAttached;
  /**
   * These flags are reset to false by initTagEventListener and change only through the setters
   * below. getMIMEContents never reads them, so they do not decide what it attaches.
   */
  private boolean mStylesheetAttached;
  private boolean mStylesheetEnabled;

  /**
   * Constructs an URLMIMEContent object. This object is configured and used
   * for parsing a URL and subsequently obtain a MIME Multi-part message.
   *
   * @param logger The Log (GSC) implementation for logging purposes.
   * @param userId The user identifier through which the URL will be accessed.
   * @param respId The responsibiltiy identifier through which the URL will be
   *             accessed.
   * @param appId  The application identifier through which the URL will be
   *             accessed.
   * @exception  IOException Thrown due to problems encountered opening the
   *             given URL object.
   * @exception NoRouteToHostException If an host cannot be routed to for result
   *            of problems within the DNS setup.
   * @exception SQLException Thrown as a result of invalid connection.
   **/
  public URLMIMEContent(Logger logger, int userId, int respId, int appId) throws IOException, NoRouteToHostException, SQLException
  {
    // The Logger variant passes its underlying Log, so both constructors set up the parent with
    // the same kind of logger.
    super(logger.getLog(),userId, respId, appId);

    final String METHOD_NAME = CLASS_PREFIX + "URLMIMEContent(Logger) ";
    getLog().write(this, METHOD_NAME + "Initalizing tag event listener for URLMIMEContent", Log.STATEMENT);
  }

  /**
   * Constructs an URLMIMEContent object. This object is configured and used
   * for parsing a URL and subsequently obtain a MIME Multi-part message.
   *
   * @param logger The Log (FND) implementation for logging purposes.
   * @param userId The user identifier through which the URL will be accessed.
   * @param respId The responsibiltiy identifier through which the URL will be
   *             accessed.
   * @param appId  The application identifier through which the URL will be
   *             accessed.
   * @exception  IOException Thrown due to problems encountered opening the
   *             given URL object.
   * @exception NoRouteToHostException If an host cannot be routed to for result
   *            of problems within the DNS setup.
   * @exception SQLException Thrown as a result of invalid connection.
   **/
  public URLMIMEContent(Log logger, int userId, int respId, int appId) throws IOException, NoRouteToHostException, SQLException
  {
    super(logger, userId, respId, appId);

    final String METHOD_NAME = CLASS_PREFIX + "URLMIMEContent(Log) ";
    getLog().write(this, METHOD_NAME + "Initializing tag event listener for URLMIMEContent", Log.STATEMENT);
  }

  /**
   * Releases the internal resources used by this class. This call can be used
   * to assist the garbage collector.
   **/
  public void release()
  {
    // Only the parent's resources are released. The three flags keep their values.
    super.release();
  }

  /**
   * Initailizes the tag event listener for this class. This listener specifies
   * the events that need to be captured as the textual data is being scanned.
   **/
  public final void initTagEventListener()
  {
    // Each call resets the three flags to false and registers a new URLMIMETagListener bound to
    // this object.
    final String METHOD_NAME = CLASS_PREFIX + "initTagEventListener() ";
    getLog().write(this, METHOD_NAME + "Initializing own tag event listeners for " + "URLMIMEContnet ", Log.STATEMENT);

    // Set the default values.
    mImagesAttached = false;
    mStylesheetAttached = false;
    mStylesheetEnabled = false;

    // Initialize the tag listener.
    URLMIMETagListener tagListener = new URLMIMETagListener(getLog());
    tagListener.initialize(this);

    // Add the tag listener for this content parser.
    addTagEventListener(tagListener);
  }

  /**
   * Returns an array of <code>MimeBodyPart</code> which is the MIME multi-part
   * message. Note that the caller must first ensure that the object has been
   * properly initialized by the connection to the URL. Otherwise an
   * IOException is thrown.
   *
   * @return The array of MimeBodyPart objects that result from the reading of
   * the contents of the URL. These elements can be properly added to the
   * MimeMultipart object for creation of MIME mail messages.
   * @exception MalformedURLException Thrown if the URL format is invalid.
   * @exception IOException If the URL cannot be read.
   * @exception MessagingException Thrown as a result of internal MimeBodyPart
   *            processing issues.
   **/
  MimeBodyPart[] getMIMEContents() throws MalformedURLException, IOException, MessagingException
  {
    // Throws IOException without building any part if the parent recorded an error or error detail
    // for the URL.
    final String METHOD_NAME = CLASS_PREFIX + "MimeBodyPart[] getMIMEContents() ";
    MimeBodyPart[] parts;

    // Check the error response to determine whether we have been able to parse
    // the contnet of the given HTML file.

    if (getError() == null && getErrorDetail() == null)
    {
      // The data stream that will be fetched from the URL. This is for reading
      // the given URL.
      InputStreamReader in = null;

      // Initially we have an array of one element. Each new element is the
      // added resource that is referenced by the given content. The first
      // element is for the HTML content.
      StringBuffer cache = new StringBuffer();

      // For the resources that are referenced by this.
      parts = new MimeBodyPart[getResources().size()+1];
      // Slot 0 is the HTML page. Slots from 1 are filled in order only for resources that are
      // actually attached, so skipped ones leave nulls at the end. With three resources of which
      // one image is attached, the result is [html, image, null, null], and callers must skip the
      // nulls.
      parts[0] = new MimeBodyPart();

      // Obtain the cache of the HTML page.
      cache = getCache();

      // Obtain the references to the resources.
      HashMap resources = getResources();

      // HashMap order is unspecified, so the order of the attached parts after slot 0 can vary
      // between runs.
      Iterator iterator = resources.values().iterator();

      // First value in the parts array will be the HTML part. This allows the
      // caller to simply set the results of getCache. We now add any of the
      // referenced resources to the message.

      int i = 1;

      getLog().write(this, METHOD_NAME + "Constructing MIME message with {" + resources.size() + "} " + "elements", Log.STATEMENT);

      while (iterator.hasNext())
      {
        // Every value in the resource map must be an HTMLResource, or this cast throws
        // ClassCastException.
        HTMLResource hr = (HTMLResource) iterator.next();

        // Resources that are not attachable are skipped without a log entry and leave their slot
        // unused.
        if (hr.isAttachable())
        {
          // Just a msg.

          getLog().write(this, METHOD_NAME + "Attaching {" + hr.getResourceUrl() + "}", Log.STATEMENT);

          // A resource whose content type is missing, or cannot be parsed below, is logged at
          // level 6 and skipped. One bad resource does not fail the whole message.
          String contentType = hr.getContentType();

          // Check to ensure the content type for the given resource has been
          // determine.

          if (contentType == null)
          {
            // Log that the content type could not be determined.

            getLog().write(this, METHOD_NAME+"content-type for the URL {"+hr.getResourceUrl()+"} is null. Not " + "attaching", Log.UNEXPECTED);

            // skip the resource.
            continue;
          }

          // Convert the content type to all lower case.

          contentType = contentType.toLowerCase();

          hr.getName();
          String subType = null;
          String primaryType = null;

          // Obtain the type sub-type information.
          try {
            subType = MIMEUtils.getSubType(contentType.toLowerCase());
            primaryType = MIMEUtils.getPrimaryType(contentType.toLowerCase());
          }
          catch (ParseException pe)
          {
            getLog().write(this, METHOD_NAME+"content-type for the URL causes an exception {"+contentType+ "} Not attaching -> "+pe.toString(), Log.UNEXPECTED);
            continue;
          }

          // Only stylesheets, PHP content and images are attached.

          if (subType.equals("css") || subType.equals("x-httpd-php") || primaryType.equals("image"))
          {
            // Open the stream for the resource.
            InputStream stream = hr.openStream();
            // The part reads its data from the resource URL when the message is written. The
            // stream opened above is only closed, never read, and an IOException from opening it
            // ends the whole call.
            DataHandler resourceHandler = new DataHandler(hr.getResourceUrl());

            parts[i] = new MimeBodyPart();
            parts[i].setDataHandler(resourceHandler);
            parts[i].setFileName(hr.getFilename());
            // A Content-ID value must be wrapped in angle brackets. HTML refers to the part as
            // cid: followed by the bare id.
            parts[i].addHeader("Content-ID", "<"+hr.getIdName()+">");
            // An inline disposition asks mail clients to show the part within the page rather than
            // as a separate attachment.
            parts[i].setDisposition("inline");

            // Close the input stream.
            stream.close();

            // Increase the counter.
            i++;
          }

        } // if

      } // while

      // Set the results of the cache.
      getLog().write(this, METHOD_NAME+"Setting content to first element", Log.STATEMENT);

      // Obtain the contents and set it in the data handler.
      DataHandler contentHandler = new DataHandler(cache.toString(), "text/html");

      // Set the data handler and mark this as the first part.
      parts[0].setDataHandler(contentHandler);

      // Return the parts which have been set.
      return parts;

    } // if
    else
    {
      // USe the Logger to indicate the error that had occured.

      getLog().write(this, METHOD_NAME + "A problem occured when obtaining content from {" + getHTMLUrl() + "} " + "because of {" + getError() + "} with details {" + getErrorDetail() + "}", Log.ERROR);

      // A exception is thrown to the external caller. They can simply catch
      // this exception.

      throw new IOException("A problem occured when obtaining content from {" + getHTMLUrl() + "} " + "because of {" + getError() + "} with details {" + getErrorDetail() + "}");
    }

  }

  /**
   * Sets the flag to indicate that the images are attached as inline items.
   *
   * @param flag boolean value.
   **/
  void setImagesAttached(boolean flag)
  {
    mImagesAttached = flag;
  }

  /**
   * Returns whether we've attached the relative images to the MIME BodyParts.
   *
   * @return boolean value denoting whether the images are attached.
   **/
  boolean isImagesAttached()
  {
    return mImagesAttached;
  }

  /**
   * Sets the flag to indicate whether we are able to post the stylesheet to the
   * MIME format.
   *
   * @param flag The boolean value to indicate whehter the style-sheet could be
   *             attached based on configuration is set or not.
   **/
  void setStylesheetAttached(boolean flag)
  {
    mStylesheetAttached = flag;
  }

  /**
   * Returns whether the style information was successfully attached to the MIME
   * document.
   *
   * @return boolean value which is true to indicate it has been attached, false
   * otherwise.
   **/
  boolean isStylesheetAttached()
  {
    return mStylesheetAttached;
  }

  /**
   * Sets the flag to indicate whether style-sheet should be attached to the
   * resources.
   *
   * @param flag boolean flag to indicate whether the style-sheet should be
   * attached.
   **/
  void setStylesheetEnabled(boolean flag)
  {
    mStylesheetEnabled = flag;
  }

  /**
   * Returns whethe the style-sheet should be attached to the resources that are
   * to be attached to the content.
   *
   * @return boolean flag to indicate whetehr the stylesheet should be attached.
   **/
  boolean isStylesheetEnabled()
  {
    return mStylesheetEnabled;
  }

}
