/*
 * Static helpers around javax.mail parts. They parse content-type strings into their pieces, set
 * or remove headers and file names, and fill a part or message with text or streamed content. Some
 * parse helpers throw ParseException, while getBaseType and getEncoding fall back to a default
 * instead. Both text setters go through one private method, so a part and a message get the same
 * content type and charset handling.
 */
package oracle.apps.fnd.wf.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * MIME helpers: header names, content types and the content of parts.
 */
public class MIMEUtils
{
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
  public static final String CONTENT_DISPOSITION = "Content-Disposition";
  public static final String CONTENT_ID = "Content-ID";
  public static final String FILENAME = "filename";

  public static String getPrimaryType(String contentType) throws ParseException
  {
    return new ContentType(contentType).getPrimaryType();
  }

  public static String getSubType(String contentType) throws ParseException
  {
    return new ContentType(contentType).getSubType();
  }

  public static boolean isMultipartContent(String contentType) throws ParseException
  {
    return new ContentType(contentType).getPrimaryType().equalsIgnoreCase("multipart");
  }

  /**
   * The content type without its parameters (text/plain for a type that
   * cannot be read).
   */
  public static String getBaseType(String contentType)
  {
    try
    {
      return new ContentType(contentType).getBaseType();
    }
    catch (ParseException | NullPointerException ex)
    {
      // Unreadable or null input falls back to text/plain, so callers get a usable base type even
      // for a malformed header.
      return "text/plain";
    }
  }

  /**
   * The charset parameter of the content type, or null.
   */
  public static String getEncoding(String contentType)
  {
    try
    {
      return new ContentType(contentType).getParameter("charset");
    }
    catch (ParseException | NullPointerException ex)
    {
      return null;
    }
  }

  /**
   * The URL-encoded text decoded (as UTF-8); text that is not well encoded is
   * answered unchanged.
   */
  public static String UrlDecode(String text)
  {
    try
    {
      // A lone '%' or a bad hex pair raises IllegalArgumentException, so "50%" comes back as
      // "50%"; '+' in well-encoded text becomes a space.
      return URLDecoder.decode(text, "UTF-8");
    }
    catch (UnsupportedEncodingException | IllegalArgumentException ex)
    {
      return text;
    }
  }

  /**
   * Sets the header of the part; an empty or null value removes it.
   */
  public static MimeBodyPart setHeaderValue(MimeBodyPart part, String header, String value)
    throws MessagingException
  {
    // A whitespace-only value counts as empty, so "  " removes the header rather than setting it.
    if (value == null || value.trim().isEmpty())
      part.removeHeader(header);
    else
      part.setHeader(header, value);
    return part;
  }

  /**
   * Names the file of the part, encoded in the charset; an empty name is
   * left out.
   */
  public static MimeBodyPart setFileName(MimeBodyPart part, String fileName, String charset)
    throws MessagingException, UnsupportedEncodingException
  {
    if (fileName != null && !fileName.trim().isEmpty())
      part.setFileName(MimeUtility.encodeText(fileName, charset, null));
    return part;
  }

  /**
   * The text as the content of the part (a new part when it is null), of
   * the content type in the charset.
   */
  public static MimeBodyPart handleContent(MimeBodyPart part, String text, String contentType, String charset,
                                           NLSContext nls)
    throws MessagingException
  {
    if (part == null)
      part = new MimeBodyPart();
    setText(part, text, contentType, charset);
    return part;
  }

  /**
   * The text as the content of the message, of the content type in the charset.
   */
  public static MimeMessage handleContent(MimeMessage message, String text, String contentType, String charset,
                                          NLSContext nls)
    throws MessagingException, IOException
  {
    setText(message, text, contentType, charset);
    return message;
  }

  private static void setText(Part part, String text, String contentType, String charset)
    throws MessagingException
  {
    // A missing content type becomes text/plain. A given charset replaces any charset already in
    // the type, so "text/html; charset=ISO-8859-1" with charset UTF-8 ends as text/html with
    // charset=UTF-8.
    ContentType type = new ContentType(contentType == null || contentType.isEmpty() ? "text/plain" : contentType);
    if (charset != null && !charset.isEmpty())
      type.setParameter("charset", charset);
    // A null text is stored as an empty string, so the part always gets content.
    part.setContent(text == null ? "" : text, type.toString());
  }

  /**
   * The content read from the stream into the part: text decoded in the
   * charset its content type names, anything else kept as bytes.
   */
  public static MimeBodyPart handleContent(MimeBodyPart part, InputStream in, String contentType, NLSContext nls)
    throws MessagingException, IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The whole stream is read into memory before the type is parsed. The stream is not closed
    // here, so the caller still owns it.
    in.transferTo(bytes);
    ContentType type = new ContentType(contentType);
    if (type.getPrimaryType().equalsIgnoreCase("text"))
    {
      String charset = type.getParameter("charset");
      // A text type without a charset parameter is decoded as US-ASCII; javaCharset turns the MIME
      // name into Java's name before decoding.
      String text = bytes.toString(MimeUtility.javaCharset(charset == null ? "US-ASCII" : charset));
      part.setContent(text, type.toString());
    }
    else
      part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes.toByteArray(), type.toString())));
    return part;
  }
}
