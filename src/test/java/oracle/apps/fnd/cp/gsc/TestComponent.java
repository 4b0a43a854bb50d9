/*
 * Test component whose one inbound processor appends each lifecycle call to a static list that the
 * container tests read. processMessage writes the event key into wf_roles through the processor's
 * connection before it decides whether to fail. A test can therefore tell a commit from a rollback
 * by whether that row exists.
 */
package oracle.apps.fnd.cp.gsc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.apps.fnd.wf.bes.BusinessEvent;

/**
 * A component whose processor records each call and fails processMessage for
 * events whose key starts with FAIL (after a database change it made).
 */
public class TestComponent extends SvcComponent
{
  /**
   * Synchronized because container threads add to it while the test thread reads it.
   */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

  protected SvcComponentProcessor createInboundProcessor()
  {
    return new SvcComponentProcessor()
    {
      protected void init()
      {
        calls.add("init");
      }

      protected void processMessage(Object message) throws ProcessorException
      {
        String key = ((BusinessEvent)message).getKey();
        calls.add("process " + key);
        try
        {
          java.sql.PreparedStatement ps = getWorkflowContext().getJDBCConnection()
            .prepareStatement("INSERT INTO wf_roles (name) VALUES (?)");
          ps.setString(1, key);
          ps.executeUpdate();
          ps.close();
        }
        catch (java.sql.SQLException ex)
        {
          throw new ProcessorException(ex.getMessage());
        }
        // The failure comes after the insert, so only a rollback by the container can remove the
        // row.
        if (key.startsWith("FAIL"))
          throw new ProcessorException("cannot process " + key);
      }

      protected void stop()
      {
        calls.add("stop");
      }

      protected void stopError()
      {
        calls.add("stopError");
      }
    };
  }
}
