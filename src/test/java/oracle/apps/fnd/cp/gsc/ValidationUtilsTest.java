/*
 * Checks a thread-completion helper and internet-address parsing, then the mailer's own parameter
 * validation against a fresh database. The anonymous Mailer subclass in validate reaches the
 * inherited validateParameterValues, which answers the errors as a Properties keyed by parameter
 * name.
 */
package oracle.apps.fnd.cp.gsc;

import static org.junit.Assert.*;

import java.util.Properties;

import oracle.apps.fnd.wf.bes.TestDatabase;
import oracle.apps.fnd.wf.common.WorkflowContext;

import org.junit.Test;

/** The checks the mailer's validation rests on. */
public class ValidationUtilsTest
{
  @Test
  public void threadThatDoesNotFinishInTimeIsReported() throws Exception
  {
    Thread slow = new Thread(() -> {
      try
      {
        // Sleeps far beyond the limit passed below, so the check has to give up rather than wait
        // for it. The catch lets the thread end if it is interrupted.
        Thread.sleep(10000);
      }
      catch (InterruptedException ex)
      {
        // stopped
      }
    });
    long start = System.currentTimeMillis();
    assertFalse(ValidationUtils.doesThreadComplete(slow, 1));
    // The elapsed bound shows that the check returned at its limit and did not wait out the
    // 10-second sleep.
    assertTrue(System.currentTimeMillis() - start < 5000);
    // An empty thread ends within the same limit, so the answer becomes true.
    assertTrue(ValidationUtils.doesThreadComplete(new Thread(() -> { }), 1));
  }

  /** The mailer's own validation of the values. */
  private static Properties validate(Properties values) throws Exception
  {
    // An anonymous subclass is the only way the test reaches validateParameterValues from outside
    // the mailer package.
    return new oracle.apps.fnd.wf.mailer.Mailer()
    {
      Properties check(Properties p) throws Exception
      {
        return validateParameterValues(new WorkflowContext(), p);
      }
    }.check(values);
  }

  @Test
  public void addressesAndNodeNames() throws Exception
  {
    assertTrue(ValidationUtils.isValidInternetAddress("Workflow Mailer <wfmailer@example.com>"));
    assertFalse(ValidationUtils.isValidInternetAddress("wfmailer"));
    assertFalse(ValidationUtils.isValidInternetAddress("two@example.com, three@example.com"));

    // Building the database sets the dbc-file system property, and the WorkflowContext created in
    // validate reads that property.
    new TestDatabase();
    Properties values = new Properties();
    // TOO_LONG_NODE has 13 characters and is rejected, while WFNODE has 6 and passes, so the
    // node-name limit lies between the two.
    values.setProperty("NODENAME", "TOO_LONG_NODE");
    values.setProperty("REPLYTO", "not an address");
    Properties errors = validate(values);
    assertTrue(errors.toString(), errors.containsKey("NODENAME"));
    assertTrue(errors.toString(), errors.containsKey("REPLYTO"));
    values.setProperty("NODENAME", "WFNODE");
    values.setProperty("REPLYTO", "wfmailer@example.com");
    errors = validate(values);
    assertFalse(errors.toString(), errors.containsKey("NODENAME") || errors.containsKey("REPLYTO"));
  }
}
