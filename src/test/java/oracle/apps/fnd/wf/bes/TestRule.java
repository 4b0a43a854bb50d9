/*
 * A subscription rule for tests. It records every call, then performs each comma-separated action
 * in the subscription's parameters, in order, on the workflow context's connection. Actions it
 * does not know, such as NOTE, do nothing beyond the record.
 */
package oracle.apps.fnd.wf.bes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.apps.fnd.wf.bes.server.Subscription;
import oracle.apps.fnd.wf.common.WorkflowContext;

/**
 * A java:// rule whose subscription parameters say what it does, in order:
 * INSERT (adds a role row named after the event key), RAISE:name (raises that event),
 * ERROR or WARNING (fails so). Every call is recorded.
 */
public class TestRule implements SubscriptionInterface
{
  /**
   * Static so that tests can see what the dispatcher invoked, and synchronized because dispatch
   * may run on another thread.
   */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

  public void onBusinessEvent(Subscription sub, BusinessEvent event, WorkflowContext ctx)
    throws BusinessEventException
  {
    // Recorded before any action, so a call that throws still counts.
    calls.add(event.getName() + "/" + event.getKey() + "/" + sub.getParameters());
    // Every subscription of this rule in the tests passes a parameters string; a null one would
    // throw here.
    for (String action : sub.getParameters().split(","))
    {
      try
      {
        if (action.equals("INSERT"))
          TestDatabase.update(ctx.getJDBCConnection(), "INSERT INTO wf_roles (name) VALUES (?)", event.getKey());
        else if (action.startsWith("RAISE:"))
          new BusinessEvent(action.substring(6), "inner").raise(ctx.getJDBCConnection());
        else if (action.equals("ERROR"))
          throw new BusinessEventException("rule failed", true);
        else if (action.equals("WARNING"))
          throw new BusinessEventException("rule warned", false);
      }
      catch (java.sql.SQLException ex)
      {
        // Wrapped because onBusinessEvent may throw only BusinessEventException as a checked
        // exception.
        throw new BusinessEventException("insert failed", ex);
      }
    }
  }
}
