/*
 * Runs URLMIMEContent against TestWebServer pages. The parse helper sets the image and stylesheet
 * switches, then calls reset(), because the same instance would otherwise keep the previous
 * document's resources, and then parses the page URL. Tests then read the rewritten document text,
 * the collected resources, the MIME parts or the error. The web server starts fresh for every test
 * and is stopped afterwards.
 */
package oracle.apps.fnd.wf.mailer;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.mail.internet.MimeBodyPart;

import oracle.apps.fnd.common.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The web-content rules: references made absolute or attached, framework errors. */
public class URLMIMEContentTest
{
  private TestWebServer web;
  private URLMIMEContent content;

  @Before
  public void setUp() throws Exception
  {
    web = new TestWebServer();
    content = new URLMIMEContent(new Log(System.err, 0), 0, 0, 0);
  }

  @After
  public void tearDown()
  {
    web.server.stop(0);
  }

  private String parse(boolean images, boolean stylesheetEnabled, boolean stylesheetAttached, String page)
    throws Exception
  {
    content.setImagesAttached(images);
    content.setStylesheetEnabled(stylesheetEnabled);
    content.setStylesheetAttached(stylesheetAttached);
    content.reset();
    content.parse(web.base + page, 5);
    return content.getDocContent().toString();
  }

  @Test
  public void attachedImagesAndStylesheetBecomeCidParts() throws Exception
  {
    String page = parse(true, true, true, "/pages/ntf.html");
    // The three resources are the two images and the stylesheet.
    assertEquals(3, content.getResources().size());
    assertFalse(page, page.contains("a.gif") || page.contains("b.png") || page.contains("style.css"));
    // Splitting on "cid:resource" gives one more piece than there are occurrences, so three
    // rewritten references leave four pieces.
    assertEquals(3, page.split("cid:resource").length - 1);
    MimeBodyPart[] parts = content.getMIMEContents();
    // The page is part 0, and each attached resource follows it with its own Content-ID.
    assertEquals(4, parts.length);
    assertTrue(parts[0].getContent().toString().contains("Approve PO 42"));
    assertNotNull(parts[1].getHeader("Content-ID"));
  }

  @Test
  public void referencesNotAttachedAreMadeAbsolute() throws Exception
  {
    // Without attaching, references are resolved against the page URL but left unnormalized.
    // "../img/a.gif" becomes /pages/../img/a.gif, while "/img/b.png" resolves from the host root.
    // The link href is made absolute in the same way.
    String page = parse(false, true, false, "/pages/ntf.html");
    assertEquals(0, content.getResources().size());
    assertTrue(page, page.contains("src=\"" + web.base + "/pages/../img/a.gif\""));
    assertTrue(page, page.contains("src=\"" + web.base + "/img/b.png\""));
    assertTrue(page, page.contains("href=\"" + web.base + "/pages/style.css\""));
    assertTrue(page, page.contains("href=\"" + web.base + "/pages/detail.html\""));
  }

  @Test
  public void styleBackgroundImageIsAttachedAndItsParenthesisKept() throws Exception
  {
    web.pages.put("/pages/styled.html", new String[] { "text/html",
      "<html><body><table style=\"background-image:url(/img/a.gif);\"><tr><td>x</td></tr></table></body></html>" });
    String page = parse(true, true, true, "/pages/styled.html");
    // The url(...) inside a style attribute is rewritten to a cid reference, and the closing
    // parenthesis and semicolon stay in place.
    assertTrue(page, page.matches("(?s).*style=\"background-image:url\\(cid:resource[^)]*\\);\".*"));
  }

  @Test(timeout = 60000)
  public void imageHostThatNeverAnswersIsLeftAsAReference() throws Exception
  {
    // The socket is never accepted, so a connection can open but no answer ever comes. The image
    // is left as its original reference, and the 60-second test timeout catches a fetch that would
    // hang.
    try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
    {
      String image = "http://127.0.0.1:" + silent.getLocalPort() + "/x.gif";
      web.pages.put("/pages/silent.html", new String[] { "text/html", "<html><body><img src=\"" + image + "\"></body></html>" });
      String page = parse(true, true, true, "/pages/silent.html");
      assertTrue(page, page.contains("src=\"" + image + "\""));
    }
  }

  @Test
  public void disabledStylesheetIsDropped() throws Exception
  {
    // With the stylesheet disabled, the link tag is removed rather than rewritten.
    String page = parse(false, false, false, "/pages/ntf.html");
    assertFalse(page, page.contains("<link"));
  }

  @Test
  public void frameworkErrorBecomesTheParsersError() throws Exception
  {
    // The fwk-error meta content becomes the error text. After that, asking for the MIME parts
    // throws an IOException that carries the same text.
    parse(true, false, false, "/pages/error.html");
    assertTrue(content.getError(), content.getError().contains("Session expired"));
    assertNotNull(content.getErrorDetail());
    try
    {
      content.getMIMEContents();
      fail("content of an error page");
    }
    catch (IOException ex)
    {
      assertTrue(ex.getMessage().contains("Session expired"));
    }
  }
}
