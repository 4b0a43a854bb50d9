/*
 * Hands workflow code its database connection and error log, in one of two modes chosen by whether
 * mDbcSettings is null. A caller's connection is stored once and never closed here. A
 * settings-file context opens its connection lazily in getJDBCConnection, reopens it after
 * releaseJDBCConnection, and can give out extra connections that it never tracks. Connection
 * failures are logged and surface as null, except in the constructors, which turn a null
 * connection into ContextFactoryException.
 */
package oracle.apps.fnd.wf.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.apps.fnd.common.Context;
import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.ResourceStore;

/**
 * The workflow context: a JDBC connection and a log.
 * <p>
 * Built from a connection that the caller owns, or, with no argument, from the
 * database settings file named by the <code>dbcfile</code> system property
 * (a properties file with <code>url</code>, <code>user</code> and
 * <code>password</code>). A context built from the settings file opens its
 * connection when asked for it, with auto-commit off, and closes it when it is
 * released.
 */
public class WorkflowContext extends Context
{
  public static final String DBC_FILE_PROPERTY = "dbcfile";

  /**
   * For a settings-file context this is null until opened and again after a release; for a
   * caller's connection it is never null.
   */
  private Connection mConnection;
  /**
   * Null exactly when the context wraps a caller's connection; the other methods test it as the
   * mode flag.
   */
  private final Properties mDbcSettings;
  private final Log mLog;

  public WorkflowContext(Connection connection) throws ContextFactoryException
  {
    if (connection == null)
      throw new ContextFactoryException("Connection cannot be null");
    mConnection = connection;
    mDbcSettings = null;
    mLog = new Log(System.err, Log.ERROR);
  }

  public WorkflowContext() throws ContextFactoryException
  {
    // A missing dbcfile property, an unreadable file or a file without url fails in readDbcFile,
    // before any connection is tried.
    this(readDbcFile(System.getProperty(DBC_FILE_PROPERTY)), new Log(System.err, Log.ERROR));
  }

  /**
   * A context on the database the settings name, writing to the given log.
   */
  public WorkflowContext(Properties dbcSettings, Log log) throws ContextFactoryException
  {
    mDbcSettings = dbcSettings;
    mLog = log;
    // The connection is opened at once so a bad URL or credentials fail here rather than at first
    // use; the SQLException itself is only logged.
    if (getJDBCConnection() == null)
      throw new ContextFactoryException("Could not connect to " + dbcSettings.getProperty("url"));
  }

  public static Properties readDbcFile(String fileName) throws ContextFactoryException
  {
    if (fileName == null)
      throw new ContextFactoryException("The system property " + DBC_FILE_PROPERTY + " is not set");
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(fileName))
    {
      settings.load(in);
    }
    catch (IOException ex)
    {
      throw new ContextFactoryException("Could not read the database settings file " + fileName + " -> " + ex, ex);
    }
    // Only url is required; user and password fall back to empty strings when the connection is
    // opened.
    if (settings.getProperty("url") == null)
      throw new ContextFactoryException("The database settings file " + fileName + " names no url");
    return settings;
  }

  private Connection openConnection()
  {
    try
    {
      Connection connection = DriverManager.getConnection(mDbcSettings.getProperty("url"),
                                                          mDbcSettings.getProperty("user", ""),
                                                          mDbcSettings.getProperty("password", ""));
      // With auto-commit off, nothing is committed unless a caller commits on this connection.
      connection.setAutoCommit(false);
      return connection;
    }
    catch (SQLException ex)
    {
      mLog.write(this, "Could not connect -> " + ex, Log.ERROR);
      // Returning null leaves mConnection null, so the next getJDBCConnection tries to connect
      // again.
      return null;
    }
  }

  /**
   * The context's connection; a context on the settings file opens a new one
   * after a release.
   */
  public Connection getJDBCConnection()
  {
    if (mConnection == null && mDbcSettings != null)
      mConnection = openConnection();
    return mConnection;
  }

  /**
   * Closes the connection this context opened; a caller's connection stays open.
   */
  public void releaseJDBCConnection()
  {
    // Nothing to do for a caller's connection, which this context does not own, or when none is
    // open; a second release is a no-op.
    if (mDbcSettings == null || mConnection == null)
      return;
    try
    {
      mConnection.close();
    }
    catch (SQLException ex)
    {
      mLog.write(this, "Could not close the connection -> " + ex, Log.ERROR);
    }
    // Cleared even when close failed, so the next getJDBCConnection opens a new connection.
    mConnection = null;
  }

  public Log getLog()
  {
    return mLog;
  }

  /**
   * The message texts, read through this context's connection.
   */
  public ResourceStore getResourceStore()
  {
    // May open the context's connection as a side effect; each call builds a new ResourceStore.
    return new ResourceStore(getJDBCConnection());
  }

  /**
   * The JDBC URL of the context's database.
   */
  public String getDatabaseId()
  {
    // A settings-file context answers from the file without touching the database, so this works
    // even while its connection is released.
    if (mDbcSettings != null)
      return mDbcSettings.getProperty("url");
    try
    {
      // A caller's connection is asked through its metadata; a failure is logged and gives null.
      return mConnection.getMetaData().getURL();
    }
    catch (SQLException ex)
    {
      mLog.write(this, "Could not read the database URL -> " + ex, Log.ERROR);
      return null;
    }
  }

  /**
   * A new connection, with auto-commit off, on the database of the settings
   * file; null for a context built from a caller's connection.
   */
  public Connection getExtraJDBCConnection()
  {
    // Each call opens a separate connection that this context never closes, so the caller owns it;
    // null also when the open fails.
    return (mDbcSettings == null) ? null : openConnection();
  }
}
