/*
 * Abstract database context whose subclasses supply the database id, new caller-owned JDBC
 * connections and the log.
 */
package oracle.apps.fnd.common;

/**
 * A database context: which database it works on, extra connections to it,
 * and the log its users write to.
 */
public abstract class Context
{
  public abstract String getDatabaseId();

  /**
   * A new connection to the context's database, owned by the caller.
   */
  public abstract java.sql.Connection getExtraJDBCConnection();

  public abstract Log getLog();
}
