/*
 * Drives QueueHandlerInvoker directly. Each invoker is set up with an agent, a read timeout and an
 * optional correlation id and deferred-data flag, all on the test's single connection. The tests
 * round-trip an event's fields, check that an empty queue waits out the timeout and answers null,
 * filter by correlation id, and check that deferred read keeps the event data out of the dequeued
 * event.
 */
package oracle.apps.fnd.wf.bes;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.Properties;

import oracle.apps.fnd.wf.common.WorkflowContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Enqueue and dequeue through the agent's queue handler. */
public class QueueHandlerInvokerTest
{
  private TestDatabase db;
  private Connection conn;

  @Before
  public void setUp() throws Exception
  {
    db = new TestDatabase();
    conn = db.connect();
  }

  @After
  public void tearDown() throws Exception
  {
    conn.close();
  }

  /**
   * Optional keys stay unset when null. Every invoker in a test shares conn, which is why the
   * correlation test needs no commit between enqueue and dequeue.
   */
  private QueueHandlerInvoker invoker(String agent, String timeout, String correlation, String deferRead)
    throws Exception
  {
    Properties props = new Properties();
    props.put(QueueHandlerInvoker.KEY_AGENT_NAME, agent);
    props.put(QueueHandlerInvoker.KEY_READ_TIMEOUT, timeout);
    if (correlation != null)
      props.put(QueueHandlerInvoker.KEY_CORRELATION_ID, correlation);
    if (deferRead != null)
      props.put(QueueHandlerInvoker.KEY_DEFER_EVTDATA_READ, deferRead);
    QueueHandlerInvoker qhi = new QueueHandlerInvoker();
    qhi.init("test", new WorkflowContext(conn).getLog(), conn, props);
    return qhi;
  }

  @Test
  public void enqueueThenDequeueGivesTheEventBack() throws Exception
  {
    BusinessEvent event = new BusinessEvent("test.queue", "Q1");
    event.setData("<data>1</data>");
    event.setStringProperty("COLOR", "blue");
    event.setPriority(7);
    event.setCorrelationId("CORR1");
    QueueHandlerInvoker qhi = invoker("WF_NOTIFICATION_IN", "1", null, null);
    qhi.enqueue(event);
    // After enqueue, getMsgId gives the new message's id; after the dequeue it must give the same
    // id back.
    String enqueuedId = qhi.getMsgId();
    conn.commit();

    BusinessEvent back = qhi.dequeue();
    assertEquals("test.queue", back.getName());
    assertEquals("Q1", back.getKey());
    assertEquals("<data>1</data>", back.getData());
    assertEquals("blue", back.getStringProperty("COLOR"));
    assertEquals(7, back.getPriority());
    assertEquals("CORR1", back.getCorrelationId());
    // The dequeued event names WF_NOTIFICATION_IN, the agent it was read from, as its to-agent.
    assertEquals("WF_NOTIFICATION_IN", back.getToAgent().getAgent());
    assertEquals(enqueuedId, qhi.getMsgId());
  }

  @Test
  public void dequeueOnAnEmptyQueueReturnsNullAfterTheWait() throws Exception
  {
    long start = System.currentTimeMillis();
    // A timeout of "1" must leave at least 1000 ms elapsed, so the read timeout is counted in
    // seconds.
    assertNull(invoker("WF_NOTIFICATION_IN", "1", null, null).dequeue());
    assertTrue(System.currentTimeMillis() - start >= 1000);
  }

  @Test
  public void dequeueHonoursTheCorrelationId() throws Exception
  {
    QueueHandlerInvoker any = invoker("WF_NOTIFICATION_IN", "0", null, null);
    BusinessEvent other = new BusinessEvent("test.queue", "other");
    other.setCorrelationId("B");
    any.enqueue(other);
    BusinessEvent mine = new BusinessEvent("test.queue", "mine");
    mine.setCorrelationId("A");
    any.enqueue(mine);

    // B is enqueued before A, so a plain first-in read would return it. The invoker limited to A
    // takes "mine" and then finds nothing else that matches.
    QueueHandlerInvoker onlyA = invoker("WF_NOTIFICATION_IN", "0", "A", null);
    assertEquals("mine", onlyA.dequeue().getKey());
    assertNull(onlyA.dequeue());
  }

  @Test
  public void deferredEventDataReadKeepsTheDataOutOfTheEvent() throws Exception
  {
    BusinessEvent event = new BusinessEvent("test.queue", "D1");
    event.setData("<big/>");
    // "Y" turns on deferred event data read.
    QueueHandlerInvoker qhi = invoker("WF_NOTIFICATION_IN", "1", null, "Y");
    qhi.enqueue(event);

    BusinessEvent back = qhi.dequeue();
    // The event comes back with no data; the body is read separately from the CLOB that
    // getEventData answers.
    assertNull(back.getData());
    assertEquals("<big/>", Utilities.readStringFromCLOB(qhi.getEventData()));
  }
}
