/*
 * JUnit tests that start a service component container from a component properties file against a
 * test database. Each test seeds subscriptions and queued events, then waits on visible results:
 * calls recorded by TestRule or TestComponent, queue counts and table rows. setUp clears the
 * shared static call lists, and tearDown stops any container a test left running. The container's
 * printed output goes to an in-memory buffer, so a refused start can be checked by its text.
 */
package oracle.apps.fnd.cp.gsc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.apps.fnd.wf.bes.BusinessEvent;
import oracle.apps.fnd.wf.bes.QueueHandlerInvoker;
import oracle.apps.fnd.wf.bes.TestDatabase;
import oracle.apps.fnd.wf.bes.TestRule;
import oracle.apps.fnd.wf.common.WorkflowContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The agent listener services and the container's rules, through the shipped component files. */
public class SvcComponentContainerTest
{
  private static final String RULE = "java://oracle.apps.fnd.wf.bes.TestRule";
  private TestDatabase db;
  private SvcComponentContainer container;
  /**
   * Gets the container's printed output; the PrintStream flushes on each println, so the text is
   * there as soon as a line is written.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Before
  public void setUp() throws Exception
  {
    db = new TestDatabase();
    // The lists are static and shared by all tests, so leftovers from an earlier test would break
    // every size check.
    TestRule.calls.clear();
    TestComponent.calls.clear();
  }

  @After
  public void tearDown() throws Exception
  {
    stopContainer();
  }

  /** Stops the container once its control connection is up, as a user would. */
  private void stopContainer() throws Exception
  {
    if (container == null)
      return;
    // Nulling the field afterwards makes a second call, such as tearDown after a test stopped the
    // container itself, do nothing.
    db.stop(container);
    container = null;
  }

  private boolean start(Properties componentFile) throws Exception
  {
    container = db.container(componentFile, new PrintStream(out, true));
    return container.start();
  }

  private void enqueue(String agent, BusinessEvent event) throws Exception
  {
    try (Connection c = db.connect())
    {
      Properties props = new Properties();
      props.put(QueueHandlerInvoker.KEY_AGENT_NAME, agent);
      // The connection is committed after enqueue, so the container's own connection can see the
      // message.
      props.put(QueueHandlerInvoker.KEY_READ_TIMEOUT, "0");
      QueueHandlerInvoker qhi = new QueueHandlerInvoker();
      qhi.init("test", new WorkflowContext(c).getLog(), c, props);
      qhi.enqueue(event);
      c.commit();
    }
  }

  private String queued(String agent) throws Exception
  {
    // Returns the count as a string, compared with "0" or "1"; queue names are WF. plus the agent,
    // as in WF.WF_IN.
    return db.query("SELECT COUNT(*) FROM wf_queue_messages WHERE queue_name = 'WF.' || ?", agent);
  }

  @Test
  public void javaDeferredListenerDispatchesDueEventsAtTheirPhase() throws Exception
  {
    // Subscriptions at phases 10 and 100 let the test see the event resume at the later phase.
    db.subscribe("test.later", 10, RULE, "EARLY", null, null);
    db.subscribe("test.later", 100, RULE, "LATE", null, null);
    try (Connection c = db.connect())
    {
      BusinessEvent event = new BusinessEvent("test.later", "T1");
      // A send date two seconds ahead keeps the event undue at the check made after one second.
      event.setSendDate(new Date(System.currentTimeMillis() + 2000));
      event.raise(c);
      c.commit();
    }
    assertTrue(start(TestDatabase.componentFile("java_deferred_listener.properties")));
    Thread.sleep(1000);
    assertTrue("not yet due", TestRule.calls.isEmpty());
    // the due event runs phase 10 and is deferred again at phase 100, where it resumes
    TestDatabase.waitFor(() -> TestRule.calls.size() == 2);
    assertEquals("[test.later/T1/EARLY, test.later/T1/LATE]", TestRule.calls.toString());
    assertEquals("0", queued("WF_JAVA_DEFERRED"));
  }

  @Test
  public void javaDeferredListenerResolvesTheSourceTypeOfEachEvent() throws Exception
  {
    db.subscribe("test.later", 100, RULE, "LOCALS", null, null);
    String sub = db.subscribe("test.ext", 10, RULE, "EXTERNALS", null, null);
    // Only this EXTERNAL subscription can match X1, so the rule name in the recorded call shows
    // which source type the listener chose.
    db.update("UPDATE wf_event_subscriptions SET source_type = 'EXTERNAL' WHERE guid = ?", sub);
    try (Connection c = db.connect())
    {
      new BusinessEvent("test.later", "D1").raise(c); // deferred at phase 100
      c.commit();
    }
    enqueue("WF_JAVA_DEFERRED", new BusinessEvent("test.ext", "X1"));
    db.update("UPDATE wf_queue_messages SET from_agent_name = 'WF_IN' WHERE event_key = 'X1'");
    assertTrue(start(TestDatabase.componentFile("java_deferred_listener.properties")));
    TestDatabase.waitFor(() -> "0".equals(queued("WF_JAVA_DEFERRED")));
    // the deferred event runs as LOCAL from phase 100, the next one, from WF_IN, as EXTERNAL from phase 0
    assertEquals("[test.later/D1/LOCALS, test.ext/X1/EXTERNALS]", TestRule.calls.toString());
  }

  @Test
  public void javaErrorListenerDispatchesWithSourceTypeError() throws Exception
  {
    String sub = db.subscribe("test.failed", 10, RULE, "ERRORS", null, null);
    // Two subscriptions at the same phase, one limited to ERROR; recording only ERRORS shows that
    // the error listener dispatches with source type ERROR and skips the other subscription.
    db.update("UPDATE wf_event_subscriptions SET source_type = 'ERROR' WHERE guid = ?", sub);
    db.subscribe("test.failed", 10, RULE, "LOCALS", null, null);
    enqueue("WF_JAVA_ERROR", new BusinessEvent("test.failed", "E1"));
    assertTrue(start(TestDatabase.componentFile("java_error_listener.properties")));
    TestDatabase.waitFor(() -> TestRule.calls.size() == 1);
    assertEquals("[test.failed/E1/ERRORS]", TestRule.calls.toString());
  }

  @Test
  public void disabledSystemStopsTheProcessorAtInit() throws Exception
  {
    // With the system status set to DISABLED the container still starts, and the test then waits
    // for its processor to stop it.
    db.update("UPDATE wf_resources SET text = 'DISABLED' WHERE name = 'WF_SYSTEM_STATUS'");
    assertTrue(start(TestDatabase.componentFile("java_deferred_listener.properties")));
    TestDatabase.waitFor(() -> !container.isRunning());
  }

  @Test
  public void plsqlListenerForwardsThroughTheDefaultRule() throws Exception
  {
    // The subscription names the default rule and WF_NOTIFICATION_IN; success shows as the event
    // leaving WF_IN and appearing on that queue.
    db.subscribe("test.in", 10, "WF_RULE.DEFAULT_RULE", null, null, "WF_NOTIFICATION_IN");
    // The update has no WHERE clause and marks every subscription EXTERNAL.
    db.update("UPDATE wf_event_subscriptions SET source_type = 'EXTERNAL'");
    enqueue("WF_IN", new BusinessEvent("test.in", "P1"));
    assertTrue(start(TestDatabase.componentFile("agent_listener_in.properties")));
    TestDatabase.waitFor(() -> "1".equals(queued("WF_NOTIFICATION_IN")));
    assertEquals("0", queued("WF_IN"));
  }

  @Test
  public void terminatedProgramEndsOnlyAfterItsControlConnectionIsRemoved() throws Exception
  {
    db.subscribe("test.in", 10, "WF_RULE.DEFAULT_RULE", null, null, "WF_NOTIFICATION_IN");
    db.update("UPDATE wf_event_subscriptions SET source_type = 'EXTERNAL'");
    enqueue("WF_IN", new BusinessEvent("test.in", "P1"));
    Properties p = TestDatabase.componentFile("agent_listener_in.properties");
    p.setProperty("SVC_CONTAINER_READ_TIMEOUT", "5"); // the control listener waits longer than the processor
    // The changed properties are written to a file because the child process reads its component
    // file from a path.
    File file = new File(db.dir, "agent_listener_in.properties");
    try (OutputStream os = new FileOutputStream(file))
    {
      p.store(os, null);
    }
    File log = new File(db.dir, "container.log");
    // Runs the container in a separate JVM with the test's class path, so destroy can end it as a
    // separate program would be ended. Output and errors both go to the log file that the waits
    // read.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-Ddbcfile=" + db.dbcFile, "-cp", System.getProperty("java.class.path"),
      SvcComponentContainer.class.getName(), file.getPath()).redirectErrorStream(true).redirectOutput(log).start();
    try
    {
      // the program opens the database first: connecting while it does so fails
      TestDatabase.waitFor(() -> new String(Files.readAllBytes(log.toPath())).contains("Started WF_IN listener"));
      // Waiting for the forwarded message and a JMS subscriber row ensures the listener is working
      // and registered before it is terminated.
      TestDatabase.waitFor(() -> "1".equals(queued("WF_NOTIFICATION_IN"))
                                 && db.query("SELECT subscriber_name FROM wf_jms_subscribers") != null);
      process.destroy(); // TERM
      // Allows up to 60 seconds for a clean exit; the Stopped line and exit value 0 show that
      // shutdown ran.
      assertTrue(process.waitFor(60, TimeUnit.SECONDS));
      String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      assertTrue(output, output.contains("Stopped WF_IN listener"));
      assertEquals(output, 0, process.exitValue());
    }
    finally
    {
      process.destroyForcibly(); // a failed test leaves no program running
    }
    // After exit the subscriber row is gone, which the test name ties to removing the control
    // connection.
    assertNull(db.query("SELECT subscriber_name FROM wf_jms_subscribers"));
  }

  @Test
  public void refusedParameterValuesAreNamedAndStopTheStart() throws Exception
  {
    Properties p = TestDatabase.componentFile("agent_listener_in.properties");
    // An outbound thread count of 2 is refused, so start returns false and the message names both
    // the parameter and its value.
    p.setProperty("PROCESSOR_OUT_THREAD_COUNT", "2");
    assertFalse(start(p));
    assertTrue(out.toString(), out.toString().contains("PROCESSOR_OUT_THREAD_COUNT=2: Outbound thread count must be 0"));
    // Cleared so tearDown does not try to stop a container that never started.
    container = null;
  }

  /**
   * A minimal component file for TestComponent: a zero read timeout and loop sleep keep the tests
   * fast, and 3 is the error limit the failure test counts to.
   */
  private Properties testComponent()
  {
    Properties p = new Properties();
    p.setProperty("COMPONENT_CLASS", TestComponent.class.getName());
    p.setProperty("INBOUND_AGENT", "WF_IN");
    p.setProperty("PROCESSOR_READ_TIMEOUT", "0");
    p.setProperty("PROCESSOR_MAX_ERROR_COUNT", "3");
    p.setProperty("SVC_CONTAINER_LOOP_SLEEP", "0");
    p.setProperty("SVC_CONTAINER_READ_TIMEOUT", "1");
    return p;
  }

  @Test
  public void eachProcessedMessageIsCommitted() throws Exception
  {
    enqueue("WF_IN", new BusinessEvent("test.c", "OK1"));
    assertTrue(start(testComponent()));
    TestDatabase.waitFor(() -> "0".equals(queued("WF_IN")));
    // The row inserted by processMessage remains only if the message was committed.
    assertEquals("OK1", db.query("SELECT name FROM wf_roles WHERE name = 'OK1'"));
    stopContainer();
    // stop, not stopError, marks a normal shutdown after the successful message.
    assertEquals("[init, process OK1, stop]", TestComponent.calls.toString());
  }

  @Test
  public void failedMessagesAreRolledBackUntilTheErrorLimitStopsTheProcessor() throws Exception
  {
    enqueue("WF_IN", new BusinessEvent("test.c", "FAIL1"));
    assertTrue(start(testComponent()));
    TestDatabase.waitFor(() -> !container.isRunning());
    // Three failed attempts, matching PROCESSOR_MAX_ERROR_COUNT, are followed by stopError and no
    // fourth try.
    assertEquals("[init, process FAIL1, process FAIL1, process FAIL1, stopError]", TestComponent.calls.toString());
    // Rolling back each failure keeps the event queued and removes the wf_roles row that
    // processMessage inserted before failing.
    assertEquals("the event stays queued", "1", queued("WF_IN"));
    assertNull(db.query("SELECT name FROM wf_roles WHERE name = 'FAIL1'"));
  }
}
