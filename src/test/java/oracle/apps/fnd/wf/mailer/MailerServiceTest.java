/*
 * Runs the mailer end to end inside the service component container, against a GreenMail SMTP/IMAP
 * server and a TestDatabase. Each test follows the same order. It seeds wf_roles and
 * wf_notifications, starts the container with mailer.properties (sometimes altered) and raises the
 * notification send event. It then polls for delivered mail and for the row's mail_status, because
 * sending happens on the container's threads. The container's output is captured in out so that
 * refused settings can be matched. tearDown stops only a container that actually started, and then
 * stops the mail server.
 */
package oracle.apps.fnd.wf.mailer;

import static org.junit.Assert.*;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import oracle.apps.fnd.cp.gsc.SvcComponentContainer;
import oracle.apps.fnd.wf.bes.BusinessEvent;
import oracle.apps.fnd.wf.bes.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The mailer service run by the container with its shipped component file. */
public class MailerServiceTest
{
  /**
   * Event data for tests that hand the mailer a ready document. The %s slots are the nid, the
   * subject and the BODYPART elements. The recipient is always JDOE, and the FROM address is the
   * placeholder WFMAILER, which the mailer replaces with its own account address. Tests that pass
   * null instead of a document rely on the row inserted by notification().
   */
  static final String DOC = "<NOTIFICATIONGROUP maxcount=\"1\"><NOTIFICATION nid=\"%s\" language=\"AMERICAN\" "
    + "territory=\"AMERICA\" codeset=\"UTF8\"><HEADER><RECIPIENTLIST><RECIPIENT name=\"JDOE\" type=\"to\"><NAME>John Doe"
    + "</NAME><ADDRESS>jdoe@localhost</ADDRESS></RECIPIENT></RECIPIENTLIST><FROM><NAME>Workflow Mailer</NAME>"
    + "<ADDRESS>WFMAILER</ADDRESS></FROM><SUBJECT>%s</SUBJECT></HEADER><CONTENT content-type=\"multipart/mixed\">"
    + "%s</CONTENT></NOTIFICATION></NOTIFICATIONGROUP>";

  private GreenMail greenMail;
  private TestDatabase db;
  private SvcComponentContainer container;
  /**
   * The PrintStream that wraps this buffer flushes automatically, so toString() already holds
   * every line the container printed. It is shared by every start() in a test, so a second start
   * appends to the first start's output.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Before
  public void setUp() throws Exception
  {
    greenMail = mailServer();
    db = new TestDatabase();
    // The BAD role's address is a quoted local part containing '>', which delivery refuses.
    // refusedAddressFailsTheNotificationAndIsNotTriedAgain depends on that refusal.
    db.update("INSERT INTO wf_roles (name, display_name, email_address) VALUES ('JDOE', 'John Doe', 'jdoe@localhost'), "
              + "('BOSS', 'The Boss', 'boss@localhost'), ('BAD', 'Bad Address', '\"bad>addr\"@localhost')");
  }

  @After
  public void tearDown() throws Exception
  {
    // container is still null if the test never called start() or if start() failed, so only a
    // running container is stopped.
    if (container != null)
      db.stop(container);
    greenMail.stop();
  }

  /** GreenMail's SMTP and IMAP servers with the mailer's account and its folders (PROCESS subscribed). */
  static GreenMail mailServer() throws Exception
  {
    GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_IMAP);
    greenMail.start();
    GreenMailUser user = greenMail.setUser("wfmailer@localhost", "wfmailer", "secret");
    greenMail.getManagers().getImapHostManager().createMailbox(user, "PROCESS");
    greenMail.getManagers().getImapHostManager().subscribe(user, "PROCESS");
    greenMail.getManagers().getImapHostManager().createMailbox(user, "DISCARD");
    return greenMail;
  }

  /**
   * Returns what container.start() answered. On failure the field is cleared, so tearDown does not
   * try to stop a container that never ran and a later start() can replace it.
   */
  private boolean start(Properties componentFile) throws Exception
  {
    container = db.container(componentFile, new PrintStream(out, true));
    boolean started = container.start();
    if (!started)
      container = null;
    return started;
  }

  /**
   * The row is OPEN with mail_status MAIL, and cc may be null. The body is "Body of " plus the
   * subject, which the tests search for in the delivered text.
   */
  private void notification(int nid, String recipient, String cc, String subject) throws Exception
  {
    db.update("INSERT INTO wf_notifications (notification_id, recipient_role, cc_role, status, mail_status, subject, body) "
              + "VALUES (?, ?, ?, 'OPEN', 'MAIL', ?, ?)", nid, recipient, cc, subject, "Body of " + subject);
  }

  /**
   * Uses its own connection and commits before closing it, so the queued event is visible to the
   * container's separate connection. The event key is the nid as text.
   */
  static void raise(TestDatabase db, int nid, String data) throws Exception
  {
    try (Connection c = db.connect())
    {
      BusinessEvent event = new BusinessEvent("oracle.apps.wf.notification.send", String.valueOf(nid));
      event.setData(data);
      event.raise(c);
      c.commit();
    }
  }

  /**
   * Gives the status and the error name joined by '/', with '-' when no error is recorded. For
   * example, a sent row gives "SENT/-" and an undeliverable one gives
   * "FAILED/WFMLRSND_FAILED_UNDELIVERABLE".
   */
  private String mailStatus(int nid) throws Exception
  {
    return db.query("SELECT mail_status || '/' || NVL(mail_error_name, '-') FROM wf_notifications "
                    + "WHERE notification_id = ?", nid);
  }

  /**
   * Waits until at least count messages have arrived, then returns every message received so far,
   * which can be more than count.
   */
  private MimeMessage[] received(int count) throws Exception
  {
    TestDatabase.waitFor(() -> greenMail.getReceivedMessages().length >= count);
    return greenMail.getReceivedMessages();
  }

  @Test
  public void badParameterValuesAreRefusedAndGoodOnesStart() throws Exception
  {
    // Three bad values go into one start, to show that every refused parameter is reported rather
    // than only the first. The final start with an untouched file shows that the failed attempt
    // left nothing behind that blocks a later start.
    Properties bad = TestDatabase.componentFile("mailer.properties");
    bad.setProperty("ATTACH_IMAGES", "maybe");
    bad.setProperty("REPLYTO", "not an address");
    bad.setProperty("OPEN_MAIL", "WFMAIL:NO_SUCH_TEMPLATE");
    assertFalse(start(bad));
    assertTrue(out.toString(), out.toString().contains("ATTACH_IMAGES=maybe: The value must be Y or N."));
    assertTrue(out.toString(), out.toString().contains("REPLYTO=not an address: The e-mail address is not valid."));
    assertTrue(out.toString(), out.toString().contains("OPEN_MAIL=WFMAIL:NO_SUCH_TEMPLATE: The message template does not exist"));
    assertTrue(start(TestDatabase.componentFile("mailer.properties")));
  }

  @Test
  public void raisedNotificationsAreMailedOnceAndMarkedSent() throws Exception
  {
    notification(1, "JDOE", "BOSS", "Approve PO 42");
    notification(2, "JDOE", null, "A & B");
    assertTrue(start(TestDatabase.componentFile("mailer.properties")));
    raise(db, 1, null);
    raise(db, 2, null);
    // Three deliveries are expected: notification 1 reaches JDOE and its CC BOSS, and notification
    // 2 reaches JDOE. GreenMail lists one received message per delivered mailbox.
    MimeMessage[] mails = received(3);
    // Arrival order is not fixed, so the first notification is picked by its subject.
    MimeMessage first = mails[0].getSubject().equals("Approve PO 42") ? mails[0] : mails[1];
    assertEquals("John Doe <jdoe@localhost>", first.getRecipients(Message.RecipientType.TO)[0].toString());
    assertEquals("The Boss <boss@localhost>", first.getRecipients(Message.RecipientType.CC)[0].toString());
    // The display name comes from the notification, but the address is the mailer's own account.
    // Reply-To is the bare account address.
    assertEquals("Workflow Mailer <wfmailer@localhost>", first.getFrom()[0].toString());
    assertEquals("wfmailer@localhost", first.getReplyTo()[0].toString());
    assertTrue(((MimeMultipart)first.getContent()).getBodyPart(0).getContent().toString().contains("Body of Approve PO 42"));
    TestDatabase.waitFor(() -> "SENT/-".equals(mailStatus(2)));
    assertEquals("SENT/-", mailStatus(1));
    assertEquals("A & B", (mails[0] == first ? mails[1] : mails[0]).getSubject());

    // Raising the same nids again must not resend. The test first waits until the queue table is
    // empty, so both events have been consumed, and then sleeps a second so that any late send
    // would show up in the count.
    raise(db, 1, null);
    raise(db, 2, null);
    TestDatabase.waitFor(() -> "0".equals(db.query("SELECT COUNT(*) FROM wf_queue_messages")));
    Thread.sleep(1000);
    assertEquals("not mailed twice", 3, greenMail.getReceivedMessages().length);
  }

  @Test
  public void htmlPagesWithImagesAndPlsqlDocumentsAreMailed() throws Exception
  {
    // The page behind web.base carries two images and a stylesheet, which the mailer fetches and
    // attaches.
    TestWebServer web = new TestWebServer();
    try
    {
      notification(3, "JDOE", null, "html");
      notification(4, "JDOE", null, "clob");
      // The row that the PLSQLCLOB source of notification 4 is read from. Its text becomes the
      // plain body asserted below.
      db.update("INSERT INTO wf_documents (api, content) VALUES ('PLSQLCLOB:po_doc/42', 'Purchase order 42, total 120.00')");
      assertTrue(start(TestDatabase.componentFile("mailer.properties")));
      raise(db, 3, String.format(DOC, 3, "HTML page", "<BODYPART content-type=\"multipart/related\"><MESSAGE "
                                 + "content-type=\"text/html\" src=\"" + web.base + "/pages/ntf.html\"></MESSAGE></BODYPART>"));
      raise(db, 4, String.format(DOC, 4, "PLSQL document", "<BODYPART content-type=\"text/plain\"><MESSAGE "
                                 + "content-type=\"text/plain\" src=\"PLSQLCLOB:po_doc/42\"></MESSAGE></BODYPART>"));
      MimeMessage[] mails = received(2);
      MimeMessage html = mails[0].getSubject().equals("HTML page") ? mails[0] : mails[1];
      MimeMultipart related = (MimeMultipart)((MimeMultipart)html.getContent()).getBodyPart(0).getContent();
      // The four parts are the page, the two images and the stylesheet, all inside the
      // multipart/related part.
      assertEquals(4, related.getCount()); // the page, two images, the stylesheet
      // References in the page are rewritten to cid: links that point at the attached parts.
      assertTrue(related.getBodyPart(0).getContent().toString().contains("src=\"cid:"));
      MimeMessage clob = (html == mails[0]) ? mails[1] : mails[0];
      assertEquals("Purchase order 42, total 120.00",
                   ((MimeMultipart)clob.getContent()).getBodyPart(0).getContent().toString().trim());
    }
    finally
    {
      // stop(0) shuts the server down at once, even when an assertion failed.
      web.server.stop(0);
    }
  }

  @Test
  public void testAddressReceivesEveryMail() throws Exception
  {
    notification(5, "JDOE", "BOSS", "Redirected");
    Properties p = TestDatabase.componentFile("mailer.properties");
    // TEST_ADDRESS sends every mail to the tester instead of the real recipients. The notification
    // has both a TO and a CC, yet only one message is delivered in total.
    p.setProperty("TEST_ADDRESS", "tester@localhost");
    assertTrue(start(p));
    raise(db, 5, null);
    received(1);
    TestDatabase.waitFor(() -> "SENT/-".equals(mailStatus(5)));
    assertEquals(1, greenMail.getReceivedMessages().length);
    // GreenMail creates a user for each address it delivers to, so a missing jdoe user means
    // nothing reached that address.
    assertNull("nothing went to the recipients", greenMail.getManagers().getUserManager().getUser("jdoe@localhost"));
    assertEquals(1, greenMail.getManagers().getImapHostManager()
                   .getInbox(greenMail.getManagers().getUserManager().getUser("tester@localhost")).getMessageCount());
  }

  @Test
  public void withoutTheDebugSettingNoProtocolIsDumpedAndTheLogHoldsNoPassword() throws Exception
  {
    notification(8, "JDOE", null, "Quiet");
    Properties p = TestDatabase.componentFile("mailer.properties");
    // Without DEBUG_MAIL_SESSION the JavaMail protocol trace must not appear. That trace goes to
    // System.out, which is why System.out is captured below and restored in the finally block.
    p.remove("DEBUG_MAIL_SESSION");
    java.io.File log = new java.io.File(db.dir, "mailer.log");
    p.setProperty("SVC_CONTAINER_LOG_FILE", log.getPath());
    // Level 4 makes the container write to the log file. The log must then contain the inbound
    // properties but not the INBOUND_PASSWORD value from the same component file.
    p.setProperty("SVC_CONTAINER_LOG_LEVEL", "4");
    PrintStream stdout = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true));
    try
    {
      assertTrue(start(p));
      raise(db, 8, null);
      received(1);
    }
    finally
    {
      System.setOut(stdout);
    }
    assertFalse(console.toString(), console.toString().contains("DEBUG SMTP") || console.toString().contains("DEBUG IMAP"));
    String logged = new String(java.nio.file.Files.readAllBytes(log.toPath()));
    assertTrue(logged, logged.contains("Inbound processor email properties"));
    assertFalse(logged, logged.contains(p.getProperty("INBOUND_PASSWORD")));
  }

  @Test
  public void refusedAddressFailsTheNotificationAndIsNotTriedAgain() throws Exception
  {
    // Both notifications go to the refused address. The second is raised only after the first has
    // failed, and each must fail on its own with no message delivered.
    notification(6, "BAD", null, "first");
    notification(7, "BAD", null, "second");
    assertTrue(start(TestDatabase.componentFile("mailer.properties")));
    raise(db, 6, null);
    TestDatabase.waitFor(() -> "FAILED/WFMLRSND_FAILED_UNDELIVERABLE".equals(mailStatus(6)));
    raise(db, 7, null);
    TestDatabase.waitFor(() -> "FAILED/WFMLRSND_FAILED_UNDELIVERABLE".equals(mailStatus(7)));
    assertEquals(0, greenMail.getReceivedMessages().length);
  }
}
