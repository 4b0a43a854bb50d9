/*
 * Checked exception that WorkflowContext throws when its settings cannot be read or no connection
 * opens.
 */
package oracle.apps.fnd.wf.common;

/**
 * A WorkflowContext could not be created.
 */
public class ContextFactoryException extends Exception
{
  public ContextFactoryException(String message)
  {
    super(message);
  }

  public ContextFactoryException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
