/*
 * Checked failure of a processor step; the container rolls back and counts it.
 */
package oracle.apps.fnd.cp.gsc;

/**
 * A processor could not read or process a message.
 */
public class ProcessorException extends Exception
{
  public ProcessorException(String message)
  {
    super(message);
  }
}
