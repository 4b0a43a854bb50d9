/*
 * Builds a separate database for one test. It creates a temporary folder and a dbc properties file
 * whose jdbc:wfdb URL points into that folder, then sets a JVM-wide system property naming the
 * file, so every no-argument WorkflowContext connects there. Helpers run SQL on fresh connections,
 * add events and subscriptions, poll for conditions, dequeue one event through
 * QueueHandlerInvoker, and build or stop a service container on the same dbc file. Because the
 * property is global, the TestDatabase created most recently decides where the whole JVM connects.
 */
package oracle.apps.fnd.wf.bes;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import oracle.apps.fnd.wf.common.WorkflowContext;

/** A fresh stand-in database in a temporary folder, with its dbcfile, for one test. */
public class TestDatabase
{
  public final File dir;
  public final File dbcFile;

  public TestDatabase() throws Exception
  {
    dir = Files.createTempDirectory("wfdb").toFile();
    dbcFile = new File(dir, "dbc.properties");
    Properties p = new Properties();
    // The data lives under dir/wf, and a new folder for each instance keeps tests from seeing each
    // other's rows.
    p.setProperty("url", "jdbc:wfdb:" + new File(dir, "wf").getPath());
    p.setProperty("user", "apps");
    p.setProperty("password", "apps");
    try (FileWriter w = new FileWriter(dbcFile))
    {
      p.store(w, null);
    }
    // Set only after the file is written, because connect and every no-argument WorkflowContext
    // read the file this property names.
    System.setProperty(WorkflowContext.DBC_FILE_PROPERTY, dbcFile.getPath());
  }

  public Connection connect() throws Exception
  {
    return new WorkflowContext().getJDBCConnection();
  }

  /** Runs a statement with binds on a connection of its own and commits. */
  public int update(String sql, Object... binds) throws Exception
  {
    // A separate connection that commits at once makes the change visible to the test's own
    // connection, whatever that connection has left open.
    try (Connection c = connect())
    {
      int n = update(c, sql, binds);
      c.commit();
      return n;
    }
  }

  public static int update(Connection c, String sql, Object... binds) throws SQLException
  {
    try (PreparedStatement ps = c.prepareStatement(sql))
    {
      // JDBC parameters count from 1, hence i + 1.
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      return ps.executeUpdate();
    }
  }

  /** The first column of the first row, or null. */
  public String query(String sql, Object... binds) throws Exception
  {
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql))
    {
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      try (ResultSet rs = ps.executeQuery())
      {
        // Only the first column of the first row is read. An empty result answers null, which
        // callers treat as absent.
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /** Adds an enabled event and a LOCAL subscription to it; answers the subscription GUID. */
  public String subscribe(String eventName, int phase, String ruleFunction, String parameters,
                          String onErrorType, String outAgent) throws Exception
  {
    // The event row is added only once, so several subscriptions on one event share it.
    if (query("SELECT guid FROM wf_events WHERE name = ?", eventName) == null)
      update("INSERT INTO wf_events (guid, name, status) VALUES (?, ?, 'ENABLED')", guid(), eventName);
    String guid = guid();
    // INSERT ... SELECT takes system_guid from the WF_SYSTEM_GUID resource row and looks up the
    // event and out-agent GUIDs by name. A null or unknown outAgent leaves out_agent_guid null. If
    // no WF_SYSTEM_GUID row exists, nothing is inserted, but the GUID is still returned.
    update("INSERT INTO wf_event_subscriptions (guid, system_guid, source_type, event_filter_guid, phase, status, "
           + "rule_data, rule_function, parameters, on_error_type, out_agent_guid) "
           + "SELECT ?, text, 'LOCAL', (SELECT guid FROM wf_events WHERE name = ?), ?, 'ENABLED', 'KEY', ?, ?, ?, "
           + "(SELECT guid FROM wf_agents WHERE name = ?) FROM wf_resources WHERE name = 'WF_SYSTEM_GUID'",
           guid, eventName, phase, ruleFunction, parameters, onErrorType, outAgent);
    return guid;
  }

  /** Waits up to 15 seconds for the condition. */
  public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
  {
    // Polls every 100 ms until the deadline. An exception thrown by the condition propagates at
    // once, and fail ends the wait with an AssertionError.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call())
    {
      if (System.currentTimeMillis() > end)
        org.junit.Assert.fail("timed out");
      Thread.sleep(100);
    }
  }

  /** The shipped component file components/NAME with the short waits of the tests. */
  public static Properties componentFile(String name) throws Exception
  {
    Properties p = new Properties();
    // A missing resource gives a null stream, and load then throws.
    try (java.io.InputStream in = TestDatabase.class.getResourceAsStream("/components/" + name))
    {
      p.load(in);
    }
    // Set after loading, so the shipped waits are replaced by one-unit values that keep the tests
    // short.
    p.setProperty("PROCESSOR_READ_TIMEOUT", "1");
    p.setProperty("SVC_CONTAINER_LOOP_SLEEP", "1");
    p.setProperty("SVC_CONTAINER_READ_TIMEOUT", "1");
    return p;
  }

  /** A container for the component file on this database, printing to out. */
  public oracle.apps.fnd.cp.gsc.SvcComponentContainer container(Properties componentFile, java.io.PrintStream out)
    throws Exception
  {
    // The dbc settings are read from this instance's own file and passed in directly, not looked
    // up through the system property.
    return new oracle.apps.fnd.cp.gsc.SvcComponentContainer(componentFile, WorkflowContext.readDbcFile(dbcFile.getPath()),
                                                            out);
  }

  /** Stops a container once its control connection is up, as a user would. */
  public void stop(oracle.apps.fnd.cp.gsc.SvcComponentContainer container) throws Exception
  {
    WorkflowContext ctx = new WorkflowContext();
    // Waits up to 15 seconds for the control connection before stopping, and fails the test if it
    // never comes up.
    waitFor(() -> BusinessEventSystem.getConnectionManager().isControlConnectionEstablished(ctx));
    container.stop();
  }

  public static String guid()
  {
    // Gives 32 uppercase hex characters: a random UUID with its dashes removed.
    return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }

  /** Takes the next event of the agent's queue through the queue handler, waiting up to a second. */
  public BusinessEvent dequeue(Connection c, String agent) throws Exception
  {
    Properties props = new Properties();
    props.put(QueueHandlerInvoker.KEY_AGENT_NAME, agent);
    // A timeout of "1" makes an empty queue answer null after about a second.
    props.put(QueueHandlerInvoker.KEY_READ_TIMEOUT, "1");
    QueueHandlerInvoker qhi = new QueueHandlerInvoker();
    qhi.init("test", new WorkflowContext(c).getLog(), c, props);
    try
    {
      return qhi.dequeue();
    }
    finally
    {
      // destroy runs even when dequeue throws, so each call releases its invoker; the connection
      // stays with the caller.
      qhi.destroy();
    }
  }
}
