/*
 * A checked exception that carries only a message, raised for failed NLS reads and unknown
 * encodings.
 */
package oracle.apps.fnd.wf.common;

/**
 * The NLS context could not be created or read.
 */
public class NLSContextException extends Exception
{
  public NLSContextException(String message)
  {
    super(message);
  }
}
