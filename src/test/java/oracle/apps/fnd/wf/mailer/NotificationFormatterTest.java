/*
 * Tests NotificationFormatter on its own, without a container or mail server. setUp initializes
 * the formatter with a database connection, a plain JavaMail Session, a logger and
 * mailer.properties. Each test then feeds an XML notification document through setXmlMessage and
 * inspects the first formatted Notification or its MimeMessage. The same formatter instance
 * formats several documents within a test, so failedDocumentsKeepNoOtherNid checks that no state
 * from one document leaks into the next. tearDown releases the formatter before closing the
 * connection it was given.
 */
package oracle.apps.fnd.wf.mailer;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.Properties;

import com.icegreen.greenmail.util.GreenMailUtil;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import oracle.apps.fnd.cp.gsc.Logger;
import oracle.apps.fnd.wf.bes.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The formatter's rules: recipients, From / Reply-To, partial documents, multipart and resources. */
public class NotificationFormatterTest
{
  /**
   * The four %s slots are, in order: extra NOTIFICATION attributes, recipients added after JDOE, a
   * FROM element (or empty), and the CONTENT body parts. The nid is always 9.
   */
  private static final String HEAD = "<NOTIFICATIONGROUP maxcount=\"1\"><NOTIFICATION nid=\"9\" language=\"AMERICAN\" "
    + "codeset=\"UTF8\" %s><HEADER><RECIPIENTLIST><RECIPIENT name=\"JDOE\" type=\"to\"><NAME>John Doe</NAME>"
    + "<ADDRESS>jdoe@localhost</ADDRESS></RECIPIENT>%s</RECIPIENTLIST>%s<SUBJECT>Subject</SUBJECT></HEADER>"
    + "<CONTENT content-type=\"multipart/mixed\">%s</CONTENT></NOTIFICATION></NOTIFICATIONGROUP>";
  /**
   * The smallest valid body: a single plain-text part saying Hello.
   */
  private static final String TEXT = "<BODYPART content-type=\"text/plain\"><MESSAGE content-type=\"text/plain\">"
    + "Hello</MESSAGE></BODYPART>";

  private Connection conn;
  private NotificationFormatter formatter;

  @Before
  public void setUp() throws Exception
  {
    conn = new TestDatabase().connect();
    formatter = new NotificationFormatter();
    formatter.initialize(conn, Session.getInstance(new Properties()), new Logger("test", 0),
                         TestDatabase.componentFile("mailer.properties"));
  }

  @After
  public void tearDown() throws Exception
  {
    formatter.release();
    conn.close();
  }

  /**
   * Only element 0 is read, because HEAD holds exactly one NOTIFICATION.
   */
  private Notification format(String attributes, String recipients, String from, String content) throws Exception
  {
    formatter.setXmlMessage(new StringBuffer(String.format(HEAD, attributes, recipients, from, content)));
    return formatter.getFormattedMessages()[0];
  }

  /**
   * Every added recipient is named R, so the assertions tell recipients apart only by their
   * address.
   */
  private static String recipient(String type, String address)
  {
    return "<RECIPIENT name=\"R\" type=\"" + type + "\"><NAME>R</NAME><ADDRESS>" + address + "</ADDRESS></RECIPIENT>";
  }

  @Test
  public void recipientTypesDefaultToTo() throws Exception
  {
    // An unknown type such as "other" falls back to TO. TO therefore holds JDOE and o@localhost,
    // in document order, which is why index 1 is the "other" recipient.
    Notification n = format("", recipient("cc", "c@localhost") + recipient("bcc", "b@localhost")
                            + recipient("other", "o@localhost"), "", TEXT);
    assertEquals(2, n.getRecipients(Notification.ADDRESS_TYPE_TO).length);
    assertEquals("R <o@localhost>", n.getRecipients(Notification.ADDRESS_TYPE_TO)[1].getAddress().toString());
    assertEquals("R <c@localhost>", n.getRecipients(Notification.ADDRESS_TYPE_CC)[0].getAddress().toString());
    assertEquals("R <b@localhost>", n.getRecipients(Notification.ADDRESS_TYPE_BCC)[0].getAddress().toString());
  }

  @Test
  public void fromAndReplyToForms() throws Exception
  {
    // A FROM whose NAME is a display name and whose ADDRESS is not an address (X) keeps the name,
    // but the mailer's own account is used as both From address and Reply-To.
    MimeMessage display = (MimeMessage)format("", "", "<FROM><NAME>The Boss</NAME><ADDRESS>X</ADDRESS></FROM>",
                                              TEXT).getMessage();
    assertEquals("The Boss <wfmailer@localhost>", display.getFrom()[0].toString());
    assertEquals("wfmailer@localhost", display.getReplyTo()[0].toString());
    // When NAME is itself an address, it becomes the bare From address, while Reply-To stays the
    // mailer's account.
    MimeMessage address = (MimeMessage)format("", "", "<FROM><NAME>boss@example.com</NAME><ADDRESS>X</ADDRESS></FROM>",
                                              TEXT).getMessage();
    assertEquals("boss@example.com", address.getFrom()[0].toString());
    assertEquals("wfmailer@localhost", address.getReplyTo()[0].toString());
    // With a display name and a valid address, both are used for From, and the given address also
    // becomes Reply-To.
    MimeMessage both = (MimeMessage)format("", "", "<FROM><NAME>The Boss</NAME><ADDRESS>boss@example.com</ADDRESS>"
                                           + "</FROM>", TEXT).getMessage();
    assertEquals("The Boss <boss@example.com>", both.getFrom()[0].toString());
    assertEquals("boss@example.com", both.getReplyTo()[0].toString());
  }

  @Test
  public void partialDocumentsKeepTheirReason() throws Exception
  {
    // full-document="n" marks a partial document and its reason is kept as given. A document
    // without the attribute counts as full.
    Notification n = format("full-document=\"n\" reason=\"MAIL_STATUS:FAILED\"", "", "", TEXT);
    assertFalse(n.isFullDocument());
    assertEquals("MAIL_STATUS:FAILED", n.getReason());
    assertTrue(format("", "", "", TEXT).isFullDocument());
  }

  @Test
  public void relatedBodyGroupsTheMessageWithItsResources() throws Exception
  {
    // The HTML is escaped inside the XML, so after parsing the first part holds a real img tag.
    // The resource's content-id "logo" appears in the Content-ID header wrapped in angle brackets.
    MimeMessage m = (MimeMessage)format("", "", "", "<BODYPART content-type=\"multipart/related\">"
      + "<MESSAGE content-type=\"text/html\">&lt;img src=\"cid:logo\"&gt;</MESSAGE>"
      + "<RESOURCE content-type=\"text/plain\" content-id=\"logo\">logo text</RESOURCE></BODYPART>").getMessage();
    MimeMultipart related = (MimeMultipart)((MimeMultipart)m.getContent()).getBodyPart(0).getContent();
    assertEquals(2, related.getCount());
    assertEquals("<img src=\"cid:logo\">", related.getBodyPart(0).getContent());
    assertEquals("logo text", related.getBodyPart(1).getContent());
    assertEquals("<logo>", related.getBodyPart(1).getHeader("Content-ID")[0]);
  }

  @Test
  public void frameworkPageIsMergedAtItsToken() throws Exception
  {
    TestWebServer web = new TestWebServer();
    try
    {
      // The RESOURCE has page-type fwk and token BODY. The fetched page's body replaces &BODY in
      // the message, which reads "Before &BODY after" once &amp; is unescaped. The page's images
      // become cid references, and the text ends with the page's last element, the details link.
      MimeMessage m = (MimeMessage)format("", "", "", "<BODYPART content-type=\"text/html\">"
        + "<MESSAGE content-type=\"text/html\">Before &amp;BODY after</MESSAGE>"
        + "<RESOURCE content-type=\"text/html\" page-type=\"fwk\" token=\"BODY\" src=\"" + web.base
        + "/pages/ntf.html\"></RESOURCE></BODYPART>").getMessage();
      String body = ((MimeMultipart)m.getContent()).getBodyPart(0).getContent().toString();
      // the page's body replaces the token
      assertTrue(body, body.startsWith("Before <p>Approve PO 42</p><img src=\"cid:"));
      assertTrue(body, body.endsWith("</a> after"));
    }
    finally
    {
      web.server.stop(0);
    }
  }

  @Test
  public void textResourceBesideOtherBodyPartsIsTheFetchedPage() throws Exception
  {
    TestWebServer web = new TestWebServer();
    try
    {
      // A plain body part comes first, then a related part whose text/html RESOURCE is fetched
      // from its src. Its Content-ID is "page", and the fetched page text must follow that header.
      MimeMessage m = (MimeMessage)format("", "", "", TEXT + "<BODYPART content-type=\"multipart/related\">"
        + "<MESSAGE content-type=\"text/plain\">See the page</MESSAGE><RESOURCE content-type=\"text/html\" "
        + "content-id=\"page\" src=\"" + web.base + "/pages/ntf.html\"></RESOURCE></BODYPART>").getMessage();
      // saveChanges finalizes the headers before the message is serialized by GreenMailUtil.
      m.saveChanges();
      String mail = new String(GreenMailUtil.getBodyAsBytes(m));
      assertTrue(mail, mail.contains("Content-ID: <page>"));
      assertTrue(mail, mail.substring(mail.indexOf("Content-ID: <page>")).contains("Approve PO 42"));
    }
    finally
    {
      web.server.stop(0);
    }
  }

  @Test
  public void failedDocumentsKeepNoOtherNid() throws Exception
  {
    // An image/gif BODYPART is refused with a FormatterException, but getNid still gives 9, read
    // from the refused document.
    formatter.setXmlMessage(new StringBuffer(String.format(HEAD, "", "", "",
      "<BODYPART content-type=\"image/gif\"><MESSAGE content-type=\"text/plain\">x</MESSAGE></BODYPART>")));
    try
    {
      formatter.getFormattedMessages();
      fail("an image BODYPART was accepted");
    }
    catch (FormatterException ex)
    {
      assertEquals("the nid of a failed document is its own", 9, formatter.getNid());
    }
    // Text that is not XML has no nid. getNid must give 0 instead of keeping 9 from the previous
    // document.
    formatter.setXmlMessage(new StringBuffer("not a document"));
    try
    {
      formatter.getFormattedMessages();
      fail("text was formatted");
    }
    catch (FormatterException ex)
    {
      assertEquals("no nid is kept from the previous document", 0, formatter.getNid());
    }
  }
}
