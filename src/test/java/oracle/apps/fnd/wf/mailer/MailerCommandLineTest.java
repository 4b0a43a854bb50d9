/*
 * Runs Mailer.main in a child JVM, as a user runs the command-line test tool, against local mail
 * and web servers, and checks exit statuses and printed text. Settings go in as -D system
 * properties. Three modes are covered: IMAP connection and folder checks, SMTP connection, and a
 * web-tier check that fetches a notification page by URL, or by a notification id looked up in the
 * database that dbcfile names.
 */
package oracle.apps.fnd.wf.mailer;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.apps.fnd.wf.bes.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mailer.main's command-line tests, run as a user runs them. */
public class MailerCommandLineTest
{
  private GreenMail greenMail;
  private TestWebServer web;

  @Before
  public void setUp() throws Exception
  {
    // Both servers start before each test and stop after it, so every child process finds them
    // running.
    greenMail = MailerServiceTest.mailServer();
    web = new TestWebServer();
  }

  @After
  public void tearDown()
  {
    greenMail.stop();
    web.server.stop(0);
  }

  /** Runs Mailer.main in a JVM of its own; answers its exit status and output. */
  static String[] mailer(String... properties) throws Exception
  {
    // Uses the same java binary and class path as the test JVM, so the child sees the same
    // classes.
    List<String> command = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path")));
    for (String p : properties)
      command.add("-D" + p);
    command.add(Mailer.class.getName());
    // stderr is merged into stdout so that one string holds all of the output.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, since a child that fills an unread pipe would
    // block.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    // Index 0 holds the exit status as text and index 1 the output.
    return new String[] { String.valueOf(process.exitValue()), output };
  }

  @Test
  public void imapTestReportsTheAccountAndItsFolders() throws Exception
  {
    String[] r = mailer("protocol=imap", "server=127.0.0.1", "port=3143", "account=wfmailer",
                        "password=secret", "folder=PROCESS");
    // The output is the assertion message, so a failure shows what the mailer printed.
    assertEquals(r[1], "0", r[0]);
    assertTrue(r[1], r[1].contains("Server 127.0.0.1 at port 3143 is reachable"));
    assertTrue(r[1], r[1].contains("Successfully connected to the IMAP account"));
    assertTrue(r[1], r[1].contains("Folder [PROCESS] exists"));
    // The folder names follow the header, one per line.
    assertTrue(r[1], r[1].contains("Folders defined are:\nPROCESS"));
  }

  @Test
  public void imapTestFailures() throws Exception
  {
    String[] wrongPassword = mailer("protocol=imap", "server=127.0.0.1", "port=3143", "account=wfmailer",
                                    "password=wrong", "connect_timeout=2");
    assertTrue(wrongPassword[1], wrongPassword[1].contains("Unable to connect to IMAP account [wfmailer]"));
    String[] closedPort = mailer("protocol=imap", "server=127.0.0.1", "port=3999", "account=wfmailer",
                                 "password=secret");
    // A closed port gives status 1 after the reachability check fails.
    assertEquals("1", closedPort[0]);
    assertTrue(closedPort[1], closedPort[1].contains("at port 3999 is not reachable"));
    String[] noPassword = mailer("protocol=imap", "server=127.0.0.1", "port=3143", "account=wfmailer");
    assertEquals("1", noPassword[0]);
    // Without a password the mailer prints its usage text, which describes the three tests, and
    // exits with 1.
    assertTrue(noPassword[1].contains("There are three tests possible"));
  }

  @Test
  public void smtpTestConnects() throws Exception
  {
    String[] r = mailer("protocol=smtp", "server=127.0.0.1", "port=3025", "account=wfmailer");
    assertTrue(r[1], r[1].contains("Server 127.0.0.1 at port 3025 is reachable"));
    assertTrue(r[1], r[1].contains("Successfully connected to the SMTP account"));
  }

  @Test
  public void webTierTestByUrlAndByNotification() throws Exception
  {
    TestDatabase db = new TestDatabase();
    String[] byUrl = mailer("url=" + web.base + "/pages/ntf.html", "dbcfile=" + db.dbcFile);
    // The page refers to two images, which are reported with their content types.
    assertTrue(byUrl[1], byUrl[1].contains("plus 2 referenced objects"));
    assertTrue(byUrl[1], byUrl[1].contains("a.gif image/gif"));
    assertTrue(byUrl[1], byUrl[1].contains("b.png image/png"));

    // Notification 5's body_url points at the same page, so the nid mode has to find the URL in
    // the database.
    db.update("INSERT INTO wf_notifications (notification_id, status, body_url) VALUES (5, 'OPEN', ?)",
              web.base + "/pages/ntf.html");
    String[] byNid = mailer("nid=5", "dbcfile=" + db.dbcFile);
    assertTrue(byNid[1], byNid[1].contains("URL {" + web.base + "/pages/ntf.html}"));
    assertTrue(byNid[1], byNid[1].contains("plus 2 referenced objects"));

    // Without dbcfile, even the URL mode refuses to run.
    String[] noDbc = mailer("url=" + web.base + "/pages/ntf.html");
    assertEquals("1", noDbc[0]);
    assertTrue(noDbc[1], noDbc[1].contains("dbcfile property has not been set."));
  }
}
