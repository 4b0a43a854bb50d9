/*
 * Carries only a message; callers fold the causing exception's text into it.
 */
package oracle.apps.fnd.cp.gsc;

/**
 * The service-component container could not do what was asked.
 */
public class SvcComponentContainerException extends Exception
{
  public SvcComponentContainerException(String message)
  {
    super(message);
  }
}
