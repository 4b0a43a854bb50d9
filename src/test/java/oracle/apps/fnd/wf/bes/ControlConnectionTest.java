/*
 * Starts the BES control connection on a fresh database with one-unit read timeout and loop sleep.
 * It then checks that pings on WF_CONTROL are acknowledged, that in-memory listeners see only the
 * events they subscribe to and run on the thread named BES Dispatch Thread, and that shutdown
 * removes the subscriber row. The connection and subscription managers come from
 * BusinessEventSystem and are shared by the whole JVM. For that reason tearDown shuts BES down
 * after every test, and the listener is removed in a finally block.
 */
package oracle.apps.fnd.wf.bes;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.apps.fnd.wf.common.WorkflowContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The control connection on WF_CONTROL: pings and in-memory listeners. */
public class ControlConnectionTest
{
  private TestDatabase db;
  /**
   * Synchronized because the listener adds entries from the dispatch thread while the test thread
   * reads them.
   */
  private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
  private final BusinessEventListener listener = event -> {
    // Records name/key/priority, plus true when the listener ran on the dispatch thread.
    received.add(event.getName() + "/" + event.getKey() + "/" + event.getPriority() + "/"
                 + (Thread.currentThread().getName().equals("BES Dispatch Thread")));
    return BusinessEventListener.STATUS_SUCCESS;
  };

  @Before
  public void setUp() throws Exception
  {
    db = new TestDatabase();
    Properties params = new Properties();
    params.setProperty("SVC_CONTAINER_READ_TIMEOUT", "1");
    params.setProperty("SVC_CONTAINER_LOOP_SLEEP", "1");
    WorkflowContext context = new WorkflowContext();
    BusinessEventSystem.getConnectionManager().establishControlConnection(context, params);
    // Every test starts only once the control connection is live. The wait fails the test after 15
    // seconds.
    TestDatabase.waitFor(() -> BusinessEventSystem.getConnectionManager().isControlConnectionEstablished(context));
  }

  @After
  public void tearDown()
  {
    // Shuts down the BES shared by the JVM, so that the next setUp can establish a new control
    // connection.
    new BESShutdownHook().shutdownBES(15);
  }

  private String subscriber() throws Exception
  {
    // The control connection registers one subscriber row; the query answers null once that row is
    // gone.
    return db.query("SELECT subscriber_name FROM wf_jms_subscribers");
  }

  private void raise(String name, String key, int priority) throws Exception
  {
    try (Connection c = db.connect())
    {
      BusinessEvent event = new BusinessEvent(name, key);
      event.setPriority(priority);
      event.raise(c);
      c.commit();
    }
  }

  @Test
  public void pingIsAcknowledgedWithItsNumberAndTheSubscriber() throws Exception
  {
    // The non-numeric key gets no acknowledgement, so the count below is one, for ping 42.
    raise("oracle.apps.wf.bes.control.ping", "notanumber", 1);
    raise("oracle.apps.wf.bes.control.ping", "42", 1);
    // The first ping was raised before ping 42. Once 42 is acknowledged, a count of one shows the
    // bad ping added nothing.
    TestDatabase.waitFor(() -> db.query("SELECT ping_number FROM wf_bes_ping_acks") != null);
    assertEquals("1", db.query("SELECT COUNT(*) FROM wf_bes_ping_acks"));
    assertEquals(subscriber(), db.query("SELECT subscriber_name FROM wf_bes_ping_acks WHERE ping_number = 42"));
    assertEquals("WF_CONTROL", db.query("SELECT queue_name FROM wf_bes_ping_acks"));
  }

  @Test
  public void controlEventsReachMatchingListenersOnTheirOwnThread() throws Exception
  {
    // Both events are subscribed out to WF_CONTROL, so the control connection receives both; only
    // the first has a listener.
    db.subscribe("test.control.refresh", 10, "WF_RULE.DEFAULT_RULE", null, null, "WF_CONTROL");
    db.subscribe("test.control.other", 10, "WF_RULE.DEFAULT_RULE", null, null, "WF_CONTROL");
    Subscription subscription = new Subscription("test.control.refresh", listener);
    SubscriptionManager manager = BusinessEventSystem.getSubscriptionManager();
    manager.addSubscription(subscription);
    try
    {
      raise("test.control.other", "X", 3);
      raise("test.control.refresh", "R1", 5);
      // Priority 5 reaches the listener intact, and test.control.other, raised first, never
      // reaches it.
      TestDatabase.waitFor(() -> received.size() == 1);
      assertEquals("[test.control.refresh/R1/5/true]", received.toString());

      manager.removeSubscription(subscription);
      raise("test.control.refresh", "R2", 5);
      // The ping is a marker raised after R2. Once it is acknowledged, R2 has had its chance to
      // arrive, so a size still at one shows the removed listener got nothing.
      raise("oracle.apps.wf.bes.control.ping", "7", 1);
      TestDatabase.waitFor(() -> db.query("SELECT ping_number FROM wf_bes_ping_acks") != null);
      assertEquals(1, received.size());
    }
    finally
    {
      // Removing again here keeps the shared manager clear even when an assertion fails before the
      // first removal.
      manager.removeSubscription(subscription);
    }
  }

  @Test
  public void shutdownRemovesTheControlConnection() throws Exception
  {
    new BESShutdownHook().shutdownBES(15);
    assertNull(subscriber());
  }
}
