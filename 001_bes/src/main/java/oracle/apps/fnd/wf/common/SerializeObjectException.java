/*
 * Wraps, as its cause, the failure SerializeObjectUtil met while encoding or decoding.
 */
package oracle.apps.fnd.wf.common;

/**
 * An object could not be encoded to, or decoded from, its String form.
 */
public class SerializeObjectException extends Exception
{
  public SerializeObjectException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
