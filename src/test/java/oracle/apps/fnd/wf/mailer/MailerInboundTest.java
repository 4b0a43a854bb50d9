/*
 * Runs the mailer component in a service container, against a local mail server and a fresh
 * database. The database is seeded with two roles, an APPROVE message whose RESULT and NOTE
 * attributes take responses, and open notification 301. Tests deliver mails to the mailer's inbox
 * and wait for the mailer to move them to PROCESS or DISCARD and to enqueue events. They then
 * check the event documents on WF_NOTIFICATION_IN, the notification's mail status, or the warning
 * mails sent back. tearDown stops the container before the mail server.
 */
package oracle.apps.fnd.wf.mailer;

import static org.junit.Assert.*;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;


import javax.mail.Flags;

import oracle.apps.fnd.cp.gsc.SvcComponentContainer;
import oracle.apps.fnd.wf.bes.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Replies read from the IMAP inbox by the mailer run in the container. */
public class MailerInboundTest
{
  /**
   * Notification id 301 and access key 1234, matching the notification row, with WFMAILER after
   * the @ as the node the reply is meant for.
   */
  private static final String NID = "NID[301/1234@WFMAILER]";
  private GreenMail greenMail;
  private GreenMailUser mailer;
  private TestDatabase db;
  private SvcComponentContainer container;

  @Before
  public void setUp() throws Exception
  {
    greenMail = MailerServiceTest.mailServer();
    // The mailer's own account, whose inbox and folders the helpers inspect.
    mailer = greenMail.getManagers().getUserManager().getUserByEmail("wfmailer@localhost");
    db = new TestDatabase();
    db.update("INSERT INTO wf_roles (name, display_name, email_address) VALUES " // no language: the default one
              + "('JDOE', 'John Doe', 'jdoe@localhost'), ('BOSS', 'The Boss', 'boss@localhost')");
    db.update("INSERT INTO wf_message_attributes (message_type, message_name, name, sequence, type, subtype, format, "
              + "display_name) VALUES ('WFDEMO', 'APPROVE', 'RESULT', 1, 'LOOKUP', 'RESPOND', 'WFSTD_APPROVAL', 'Action'), "
              + "('WFDEMO', 'APPROVE', 'NOTE', 2, 'VARCHAR2', 'RESPOND', NULL, 'Note')");
    db.update("INSERT INTO wf_notifications (notification_id, message_type, message_name, recipient_role, more_info_role, "
              + "status, mail_status, access_key, subject) VALUES "
              + "(301, 'WFDEMO', 'APPROVE', 'JDOE', 'BOSS', 'OPEN', 'SENT', '1234', 'Approve PO 77')");
    // Both attributes are attached to notification 301, so replies can set them.
    db.update("INSERT INTO wf_notification_attributes (notification_id, name) VALUES (301, 'RESULT'), (301, 'NOTE')");
  }

  @After
  public void tearDown() throws Exception
  {
    if (container != null)
      db.stop(container);
    greenMail.stop();
  }

  private void mail(String from, String subject, String body)
  {
    GreenMailUtil.sendTextEmail("wfmailer@localhost", from, subject, body, ServerSetupTest.SMTP);
  }

  /** A multipart/mixed mail whose one part is the text. */
  private void multipartMail(String from, String subject, String body) throws Exception
  {
    // Created with empty text, after which the content is replaced by a multipart with a single
    // text part.
    javax.mail.internet.MimeMessage m = GreenMailUtil.createTextEmail("wfmailer@localhost", from, subject, "",
                                                                       ServerSetupTest.SMTP);
    javax.mail.internet.MimeMultipart multipart = new javax.mail.internet.MimeMultipart();
    javax.mail.internet.MimeBodyPart part = new javax.mail.internet.MimeBodyPart();
    part.setText(body);
    multipart.addBodyPart(part);
    m.setContent(multipart);
    GreenMailUtil.sendMimeMessage(m);
  }

  /**
   * Waits for the condition, marking the inbox's mail new (\Recent) again while it waits: a
   * mail that arrives while another session has the inbox open loses that mark to it.
   */
  private void waitForMailer(java.util.concurrent.Callable<Boolean> condition) throws Exception
  {
    TestDatabase.waitFor(() -> {
      for (StoredMessage m : greenMail.getManagers().getImapHostManager().getInbox(mailer).getMessages())
        m.setFlag(Flags.Flag.RECENT, true);
      return condition.call();
    });
  }

  private void start() throws Exception
  {
    container = db.container(TestDatabase.componentFile("mailer.properties"), System.out);
    // start answers whether the container came up.
    assertTrue(container.start());
  }

  private int count(String folder) throws Exception
  {
    MailFolder f = greenMail.getManagers().getImapHostManager().getFolder(mailer, folder);
    int count = 0;
    for (StoredMessage m : f.getMessages())
      if (!m.isSet(Flags.Flag.DELETED))
        count++;
    return count;
  }

  /** The subjects of the mails in the address's inbox. */
  private String subjects(String address) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    GreenMailUser user = greenMail.getManagers().getUserManager().getUserByEmail(address);
    // An address that never received mail has no user yet, so the answer is empty.
    if (user != null)
      for (StoredMessage m : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages())
        sb.append(m.getMimeMessage().getSubject()).append('|');
    return sb.toString();
  }

  private boolean hasEvents(String name, int count) throws Exception
  {
    // COUNT(*) comes back as text, so the expected count is compared as a string.
    return String.valueOf(count).equals(db.query("SELECT COUNT(*) FROM wf_queue_messages WHERE event_name = ?", name));
  }

  private String events(String name) throws Exception
  {
    // The event documents of one event name, joined by | in enqueue order; null when there are
    // none.
    return db.query("SELECT LISTAGG(event_data, '|') WITHIN GROUP (ORDER BY enq_seq) FROM wf_queue_messages "
                    + "WHERE queue_name = 'WF.WF_NOTIFICATION_IN' AND event_name = ?", name);
  }

  @Test
  public void templatedDirectAndMoreInfoRepliesAreEnqueued() throws Exception
  {
    start();
    // Templated reply with the tag in the quoted text: the test expects "Approve" to map to
    // APPROVED and the note to fill NOTE.
    mail("jdoe@localhost", "Re: Approve PO 77", "Action: \"Approve\"\nNote: \"Looks fine\"\n\n> " + NID + "\n");
    // Direct reply tagged [2] in the subject: the test expects Reject as REJECTED for RESULT and
    // the last line, Too expensive, as a value.
    mail("jdoe@localhost", "Re: Approve PO 77 NID[301/1234@WFMAILER][2]", "Reject\nToo expensive");
    // A more-info answer from BOSS, the notification's more_info_role, sent as a multipart mail
    // tagged [4].
    multipartMail("boss@localhost", "Re: Approve PO 77", "Answer: \"It is for the new office\"\n\nNID[301/1234@WFMAILER][4]\n");
    // Waits until all three mails are processed and three receive.message events are queued.
    waitForMailer(() -> count("PROCESS") == 3 && hasEvents("oracle.apps.wf.notification.receive.message", 3));
    String received = events("oracle.apps.wf.notification.receive.message");
    assertTrue(received, received.contains("name=\"RESULT\" type=\"LOOKUP\">APPROVED</ATTRIBUTE>"));
    assertTrue(received, received.contains("name=\"NOTE\" type=\"VARCHAR2\">Looks fine</ATTRIBUTE>"));
    assertTrue(received, received.contains("name=\"RESULT\" type=\"LOOKUP\">REJECTED</ATTRIBUTE>"));
    assertTrue("the last direct value", received.contains(">Too expensive</ATTRIBUTE>"));
    // The [4] suffix of the tag comes through as the document's version.
    assertTrue(received, received.contains("version=\"4\""));
    assertTrue(received, received.contains("type=\"MOREINFO\">It is for the new office</ATTRIBUTE>"));
    // the mail's text, single part or multipart, is kept in the document
    assertTrue(received, received.contains("<CONTENT><BODYPART><MESSAGE>Action: \"Approve\""));
    assertTrue(received, received.contains("<CONTENT><BODYPART>Answer: \"It is for the new office\""));
    // Every processed mail has left the inbox.
    assertEquals(0, count("INBOX"));
  }

  @Test
  public void unsolicitedMailIsWarnedDiscardedAndCounted() throws Exception
  {
    start();
    // Carries access key 9999, not the notification's 1234, so the test expects it discarded like
    // the strangers' mails.
    mail("jdoe@localhost", "Re: Approve PO 77", "Action: \"Approve\"\n\nNID[301/9999@WFMAILER]\n");
    mail("stranger@localhost", "Hello", "Just saying hi");
    mail("stranger@localhost", "Hello again", "Still here");
    // Three mails are discarded but only one unsolicited event is queued, and that event carries
    // the second stranger mail's text.
    waitForMailer(() -> count("DISCARD") == 3 && hasEvents("oracle.apps.wf.mailer.unsolicited", 1));
    assertNull(events("oracle.apps.wf.notification.receive.message"));
    assertTrue(events("oracle.apps.wf.mailer.unsolicited").contains("Still here"));
    // Warning mails go back to each sender, with the original subject after the fixed prefix.
    TestDatabase.waitFor(() -> subjects("stranger@localhost").contains("Your mail could not be processed: Hello"));
    assertTrue(subjects("jdoe@localhost").contains("Your mail could not be processed: Re: Approve PO 77"));
  }

  @Test
  public void bouncesSetTheMailStatus() throws Exception
  {
    db.update("INSERT INTO wf_notifications (notification_id, recipient_role, status, mail_status, access_key) "
              + "VALUES (302, 'JDOE', 'OPEN', 'SENT', '55')");
    start();
    // The test expects the postmaster bounce for 301 to set ERROR with WFRSPPR_BOUNCE, and the
    // out-of-office reply for 302 to set UNAVAIL.
    mail("postmaster@localhost", "Undeliverable: Approve PO 77", "Could not deliver.\n" + NID + "\n");
    mail("jdoe@localhost", "Out of Office", "Back next week.\nNID[302/55@WFMAILER]\n");
    waitForMailer(() -> count("DISCARD") == 2);
    // The status update may come after the mail has moved, so it is polled for separately.
    TestDatabase.waitFor(() -> "UNAVAIL".equals(db.query("SELECT mail_status FROM wf_notifications WHERE notification_id = 302")));
    assertEquals("ERROR/WFRSPPR_BOUNCE",
                 db.query("SELECT mail_status || '/' || mail_error_name FROM wf_notifications WHERE notification_id = 301"));
  }

  @Test
  public void unreadableRepliesRaiseErrorsAndOtherNodesRepliesStay() throws Exception
  {
    start();
    // The unclosed quote makes the reply unreadable, so the mail is discarded and a receive.error
    // event with NID 301 is raised.
    mail("jdoe@localhost", "Re: Approve PO 77 NID[301/1234@WFMAILER][2]", "\"Approve\n");
    // Tagged for node OTHER, so this mailer must leave it in the inbox.
    mail("jdoe@localhost", "Re: Approve PO 77", "Action: \"Approve\"\n\nNID[301/1234@OTHER]\n");
    waitForMailer(() -> count("DISCARD") == 1 && hasEvents("oracle.apps.wf.notification.receive.error", 1));
    assertEquals("301", db.query("SELECT param_value FROM wf_queue_message_params p, wf_queue_messages m "
                                 + "WHERE p.msg_id = m.msg_id AND m.event_name = ? AND p.param_name = 'NID'",
                                 "oracle.apps.wf.notification.receive.error"));
    // A fixed pause gives the mailer time to have taken the other node's mail if it were going to.
    Thread.sleep(2000);
    assertEquals("the other node's reply stays", 1, count("INBOX"));
    assertNull(events("oracle.apps.wf.notification.receive.message"));
  }

  @Test
  public void onlyNewMailStartsAnInboundCycle() throws Exception
  {
    mail("jdoe@localhost", "Re: Approve PO 77", "Action: \"Approve\"\n\n" + NID + "\n");
    TestDatabase.waitFor(() -> count("INBOX") == 1);
    for (StoredMessage m : greenMail.getManagers().getImapHostManager().getInbox(mailer).getMessages())
      m.setFlag(Flags.Flag.RECENT, false); // seen by another session: no longer new
    // The mailer starts with only non-new mail in its inbox.
    start();
    Thread.sleep(3000);
    // After three seconds the mail is still there, because no new mail started a cycle.
    assertEquals("no new mail: the inbox is not read", 1, count("INBOX"));
    // waitForMailer marks the mail new again, and that starts the cycle that moves it to PROCESS.
    waitForMailer(() -> count("PROCESS") == 1);
  }
}
