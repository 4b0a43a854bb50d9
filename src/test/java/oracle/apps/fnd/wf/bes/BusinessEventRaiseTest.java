package oracle.apps.fnd.wf.bes;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Raising events through the dispatcher, on the stand-in database. */
public class BusinessEventRaiseTest
{
  /**
   * Each subscription points at this rule, so the subscription's parameters string decides what
   * TestRule does.
   */
  private static final String RULE = "java://oracle.apps.fnd.wf.bes.TestRule";
  private TestDatabase db;
  private Connection conn;

  @Before
  public void setUp() throws Exception
  {
    db = new TestDatabase();
    conn = db.connect();
    TestRule.calls.clear();
  }

  @After
  public void tearDown() throws Exception
  {
    conn.close();
  }

  private BusinessEvent raise(String name, String key) throws Exception
  {
    BusinessEvent event = new BusinessEvent(name, key);
    // The commit makes the queued messages and the rule work visible to the separate connections
    // that db.query opens.
    event.raise(conn);
    conn.commit();
    return event;
  }

  @Test
  public void notificationSendPutsGeneratedDocumentOnNotificationOut() throws Exception
  {
    db.update("INSERT INTO wf_roles (name, display_name, email_address) VALUES ('JDOE', 'John Doe', 'jdoe@example.com')");
    db.update("INSERT INTO wf_notifications (notification_id, recipient_role, status, mail_status, subject, body) "
              + "VALUES (7, 'JDOE', 'OPEN', 'MAIL', 'Approve PO 42', 'Please approve')");
    // The event key is the notification id. The generated document must carry the subject, the
    // JDOE role's address and nid 7, all taken from the two rows above.
    raise("oracle.apps.wf.notification.send", "7");

    BusinessEvent out = db.dequeue(conn, "WF_NOTIFICATION_OUT");
    assertEquals("7", out.getKey());
    assertTrue(out.getData(), out.getData().contains("<SUBJECT>Approve PO 42</SUBJECT>"));
    assertTrue(out.getData().contains("<ADDRESS>jdoe@example.com</ADDRESS>"));
    assertTrue(out.getData().contains("nid=\"7\""));
  }

  @Test
  public void generateRunsOnlyWhenTheEventHasNoData() throws Exception
  {
    BusinessEvent event = new BusinessEvent("oracle.apps.wf.notification.send", "999");
    event.setData("<given/>");
    event.raise(conn); // no notification 999: generating would fail
    BusinessEvent out = db.dequeue(conn, "WF_NOTIFICATION_OUT");
    // The given data comes back unchanged, which shows that generation was skipped; otherwise the
    // missing notification 999 would have failed it.
    assertEquals("<given/>", out.getData());
  }

  @Test
  public void javaRuleClassRunsWithTheEvent() throws Exception
  {
    db.subscribe("test.java", 10, RULE, "NOTE", null, null);
    raise("test.java", "k1");
    // The recorded form is name/key/parameters, as built by TestRule.
    assertEquals("[test.java/k1/NOTE]", TestRule.calls.toString());
  }

  @Test
  public void unknownRuleFunctionPutsTheEventOnTheErrorQueue() throws Exception
  {
    db.subscribe("test.unknown", 10, "NO_SUCH_PKG.RULE", null, null, null);
    raise("test.unknown", "U1");
    BusinessEvent error = db.dequeue(conn, "WF_JAVA_ERROR");
    assertEquals("U1", error.getKey());
    assertEquals("ERROR", error.getStringProperty("ERROR_TYPE"));
  }

  @Test
  public void deferralBySendDateAndByMaxPhase() throws Exception
  {
    db.subscribe("test.defer", 10, RULE, "NOTE", null, null);
    // Phase 100 is expected to be deferred, while the phase-10 subscription runs during raise.
    String late = db.subscribe("test.defer", 100, RULE, "LATE", null, null);

    BusinessEvent future = new BusinessEvent("test.defer", "future");
    // A send date one hour ahead holds back the whole event, so no rule runs during this raise.
    future.setSendDate(new Date(System.currentTimeMillis() + 3600000));
    future.raise(conn);
    assertTrue(TestRule.calls.isEmpty());

    raise("test.defer", "now");
    assertEquals("[test.defer/now/NOTE]", TestRule.calls.toString());
    conn.commit();
    BusinessEvent deferred = db.dequeue(conn, "WF_JAVA_DEFERRED");
    assertEquals("now", deferred.getKey());
    // The deferred copy carries the GUID of the phase-100 subscription that deferred it.
    assertEquals(late, deferred.getLastSubscription());
    assertNull("the future event is held until its send date", db.dequeue(conn, "WF_JAVA_DEFERRED"));
    // The future event still has its row in wf_queue_messages, even though the dequeue above could
    // not take it yet.
    assertEquals("1", db.query("SELECT COUNT(*) FROM wf_queue_messages WHERE event_key = 'future'"));
  }

  @Test
  public void errorRollsBackToTheSavepointAndGoesToTheErrorQueue() throws Exception
  {
    db.subscribe("test.error", 10, RULE, "INSERT", null, null);
    db.subscribe("test.error", 20, RULE, "ERROR", null, null);
    db.subscribe("test.error", 30, RULE, "NOTE", null, null);
    // Phases 10, 20 and 30 are INSERT (adds role E1), ERROR (throws) and NOTE.
    raise("test.error", "E1");

    // Only two calls are made: the error ends dispatch before phase 30.
    assertEquals(2, TestRule.calls.size());
    // Role E1 from phase 10 is gone after the commit, so the failing rule rolled the transaction
    // back to the point taken when raise began.
    assertNull("the first rule's work is undone", db.query("SELECT name FROM wf_roles WHERE name = 'E1'"));
    BusinessEvent error = db.dequeue(conn, "WF_JAVA_ERROR");
    assertEquals("E1", error.getKey());
    assertEquals("ERROR", error.getStringProperty("ERROR_TYPE"));
    assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("rule failed"));
  }

  @Test
  public void warningAndSkipOnErrorContinueWithTheNextSubscription() throws Exception
  {
    db.subscribe("test.warn", 10, RULE, "WARNING", null, null);
    // With on_error_type SKIP, this rule inserts W1 and then throws, yet dispatch still goes on to
    // phase 30.
    String skip = db.subscribe("test.warn", 20, RULE, "INSERT,ERROR", "SKIP", null);
    db.subscribe("test.warn", 30, RULE, "INSERT", null, null);
    raise("test.warn", "W1");

    // All three rules ran, and role W1 exists once the raise has been committed.
    assertEquals(3, TestRule.calls.size());
    assertEquals("W1", db.query("SELECT name FROM wf_roles WHERE name = 'W1'"));
    // Two error-queue messages arrive in phase order: first the warning from phase 10, then the
    // skipped error tagged with its subscription GUID.
    BusinessEvent warning = db.dequeue(conn, "WF_JAVA_ERROR");
    assertEquals("WARNING", warning.getStringProperty("ERROR_TYPE"));
    BusinessEvent skipped = db.dequeue(conn, "WF_JAVA_ERROR");
    assertEquals("ERROR", skipped.getStringProperty("ERROR_TYPE"));
    assertEquals(skip, skipped.getStringProperty("SKIP_ERROR_SUB"));
  }

  @Test
  public void nestedRaiseLeavesTheOuterDispatchOnItsOwnEvent() throws Exception
  {
    db.subscribe("test.outer", 10, RULE, "RAISE:test.inner", null, null);
    db.subscribe("test.outer", 20, RULE, "ERROR", null, null);
    db.subscribe("test.inner", 10, RULE, "NOTE", null, null);
    // The phase-10 outer rule raises test.inner with the key inner while its own dispatch is still
    // running.
    raise("test.outer", "O1");

    // The inner event is dispatched within the outer rule's call, and the outer dispatch then
    // resumes with its own phase-20 subscription.
    assertEquals("[test.outer/O1/RAISE:test.inner, test.inner/inner/NOTE, test.outer/O1/ERROR]",
                 TestRule.calls.toString());
    // The error message names the outer event, not the inner event raised last.
    assertEquals("test.outer", db.dequeue(conn, "WF_JAVA_ERROR").getName());
  }
}
