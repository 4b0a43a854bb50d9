package oracle.apps.fnd.common;

/**
 * A database context: the log its users write to.
 */
public abstract class Context
{
  public abstract Log getLog();
}
