/*
 * Checked failure thrown by component hooks; carries only a message.
 */
package oracle.apps.fnd.cp.gsc;

/**
 * A service component could not be set up or run.
 */
public class SvcComponentException extends Exception
{
  public SvcComponentException(String message)
  {
    super(message);
  }
}
