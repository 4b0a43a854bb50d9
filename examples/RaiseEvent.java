/*
 * Command-line example that opens a connection through a WorkflowContext and builds an event from
 * the name, key and name=value arguments. It then raises the event and commits, so the raise takes
 * effect before the connection is released.
 */
import java.sql.Connection;

import oracle.apps.fnd.wf.bes.BusinessEvent;
import oracle.apps.fnd.wf.common.WorkflowContext;

/**
 * Raises a business event and commits:
 * java -Ddbcfile=FILE -cp "target/classes:target/lib/*" examples/RaiseEvent.java NAME KEY [name=value ...]
 */
public class RaiseEvent
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.out.println("usage: RaiseEvent NAME KEY [name=value ...]  (with -Ddbcfile=FILE)");
      System.exit(1);
    }
    WorkflowContext context = new WorkflowContext();
    Connection connection = context.getJDBCConnection();
    BusinessEvent event = new BusinessEvent(args[0], args[1]);
    for (int i = 2; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      // Splits at the first '=', so the argument a=b=c sets property a to b=c.
      event.setStringProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    event.raise(connection);
    connection.commit();
    context.releaseJDBCConnection();
    System.out.println("Raised " + event);
  }
}
