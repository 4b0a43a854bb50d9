/*
 * Hosts one service component in a standalone process. The constructor splits the component file
 * into container settings, the component definition and its parameters, and opens the log. start()
 * creates the component by reflection and validates its parameters on a short-lived context. It
 * then calls init, opens the event-system control connection and launches one thread per
 * processor. Each thread runs read-process-commit cycles until the shared stop flag is set. stop()
 * sets that flag, wakes pausing threads through the container's monitor, joins them, and then
 * stops the component and the event system.
 */
package oracle.apps.fnd.cp.gsc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.cp.gsc.server.SvcComponentEO;
import oracle.apps.fnd.wf.bes.BESShutdownHook;
import oracle.apps.fnd.wf.bes.BusinessEventException;
import oracle.apps.fnd.wf.bes.BusinessEventSystem;
import oracle.apps.fnd.wf.common.ContextFactoryException;
import oracle.apps.fnd.wf.common.WorkflowContext;

/**
 * Runs one service component from a component file, a properties file with
 * <ul>
 * <li>COMPONENT_CLASS (required), COMPONENT_NAME, INBOUND_AGENT,
 * OUTBOUND_AGENT, CORRELATION_ID;</li>
 * <li>container parameters, named SVC_CONTAINER_*: SVC_CONTAINER_LOG_LEVEL
 * (1-6, default 5), SVC_CONTAINER_LOG_FILE (default standard error),
 * SVC_CONTAINER_LOOP_SLEEP (seconds between empty cycles, default 10),
 * SVC_CONTAINER_READ_TIMEOUT;</li>
 * <li>every other entry is a parameter of the component
 * (PROCESSOR_IN_THREAD_COUNT, default 1, PROCESSOR_OUT_THREAD_COUNT, default 0,
 * PROCESSOR_READ_TIMEOUT, PROCESSOR_MAX_ERROR_COUNT, ...).</li>
 * </ul>
 * The database is the one the <code>dbcfile</code> system property names.
 * <p>
 * Usage: <code>java -Ddbcfile=FILE oracle.apps.fnd.cp.gsc.SvcComponentContainer COMPONENT_FILE</code>
 */
public class SvcComponentContainer
{
  private static final String CONTAINER_PREFIX = "SVC_CONTAINER_";

  private final Properties mDbcSettings;
  /**
   * Holds only SVC_CONTAINER_* entries. They are also handed to the control connection and never
   * reach the component.
   */
  private final Properties mContainerParameters = new Properties();
  private final SvcComponentEO mEO;
  private final String mComponentClass;
  private final PrintStream mOut;
  private final Logger mLogger;
  private final int mLoopSleep;
  /**
   * Filled only by start() on the calling thread; stop() and isRunning() read it afterwards.
   */
  private final List<Thread> mThreads = new ArrayList<Thread>();
  private SvcComponent mComponent;
  /**
   * Volatile so processor threads see it without locking. It is set by stop() or by an interrupted
   * pause and never cleared, so a container runs only once.
   */
  private volatile boolean mStopping;
  /**
   * Set only after init succeeds, so stop() does nothing for a start refused earlier. The first
   * stop() clears it.
   */
  private volatile boolean mRunning;

  public SvcComponentContainer(Properties componentFile, Properties dbcSettings, PrintStream out)
    throws SvcComponentContainerException
  {
    mDbcSettings = dbcSettings;
    mOut = out;
    Properties parameters = new Properties();
    for (Enumeration<?> e = componentFile.propertyNames(); e.hasMoreElements();)
    {
      String name = (String)e.nextElement();
      String value = componentFile.getProperty(name).trim();
      // Each entry is sorted into container settings, one of the five definition keys, or a
      // component parameter. For example, "PROCESSOR_IN_THREAD_COUNT=3" lands among the component
      // parameters.
      if (name.startsWith(CONTAINER_PREFIX))
        mContainerParameters.setProperty(name, value);
      else if (!name.equals("COMPONENT_CLASS") && !name.equals("COMPONENT_NAME") && !name.equals("INBOUND_AGENT")
               && !name.equals("OUTBOUND_AGENT") && !name.equals("CORRELATION_ID"))
        parameters.setProperty(name, value);
    }
    mComponentClass = value(componentFile, "COMPONENT_CLASS");
    if (mComponentClass == null)
      throw new SvcComponentContainerException("The component file names no COMPONENT_CLASS");
    String name = value(componentFile, "COMPONENT_NAME");
    mEO = new SvcComponentEO(name == null ? mComponentClass : name, value(componentFile, "INBOUND_AGENT"),
                             value(componentFile, "OUTBOUND_AGENT"), value(componentFile, "CORRELATION_ID"),
                             parameters);
    mLoopSleep = intParameter(mContainerParameters, "SVC_CONTAINER_LOOP_SLEEP", 10);
    String logFile = mContainerParameters.getProperty("SVC_CONTAINER_LOG_FILE");
    PrintStream log = System.err;
    try
    {
      // Opens the file for appending with auto-flush, so each log line reaches the file at once.
      if (logFile != null)
        log = new PrintStream(new FileOutputStream(logFile, true), true);
    }
    catch (IOException ex)
    {
      throw new SvcComponentContainerException("Could not open the log file " + logFile + " -> " + ex);
    }
    // The default threshold ERROR (5) writes only error and unexpected messages.
    mLogger = new Logger(mEO.getName(), intParameter(mContainerParameters, "SVC_CONTAINER_LOG_LEVEL", Log.ERROR), log);
  }

  private static String value(Properties p, String name)
  {
    String value = p.getProperty(name);
    // A blank value counts as absent. "INBOUND_AGENT=   " gives null, and that component's default
    // read then fails with no queue.
    return (value == null || value.trim().isEmpty()) ? null : value.trim();
  }

  private static int intParameter(Properties p, String name, int defaultValue)
  {
    try
    {
      // A missing or unparsable value gives the default, so "abc" with default 10 returns 10. A
      // negative number passes through, so PROCESSOR_IN_THREAD_COUNT=-1 starts no inbound thread.
      return Integer.parseInt(p.getProperty(name, "" + defaultValue).trim());
    }
    catch (NumberFormatException ex)
    {
      return defaultValue;
    }
  }

  /**
   * A new context on the container's database, logging to the component's log.
   */
  public WorkflowContext getNewWorkflowContext() throws SvcComponentContainerException
  {
    // Each call opens a new context, and the caller must release its JDBC connection.
    try
    {
      return new WorkflowContext(mDbcSettings, mLogger.getLog());
    }
    catch (ContextFactoryException ex)
    {
      throw new SvcComponentContainerException(ex.getMessage());
    }
  }

  /**
   * Validates the parameters, initializes the component and starts its
   * processors; false when the start is refused.
   */
  public boolean start() throws SvcComponentContainerException
  {
    try
    {
      // The class needs an accessible no-argument constructor. A class that is not a SvcComponent
      // fails with ClassCastException; both cases are reported as a container exception.
      mComponent = (SvcComponent)Class.forName(mComponentClass).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | ClassCastException ex)
    {
      throw new SvcComponentContainerException("Could not create the component " + mComponentClass + " -> " + ex);
    }
    // Wiring must come first because getParameters() below reads the definition through it.
    mComponent.setup(this, mEO, mLogger);
    // A private copy, used both for validation and for the thread counts below.
    Properties parameters = mComponent.getParameters();

    WorkflowContext ctx = getNewWorkflowContext();
    Properties errors;
    try
    {
      errors = mComponent.validateParameterValues(ctx, parameters);
    }
    finally
    {
      // Released even when validation throws.
      ctx.releaseJDBCConnection();
    }
    if (errors != null && !errors.isEmpty())
    {
      mOut.println("The component " + mEO.getName() + " was not started; parameter values refused:");
      for (Enumeration<?> e = errors.propertyNames(); e.hasMoreElements();)
      {
        String name = (String)e.nextElement();
        // Prints each refused name with its value (empty when absent) and the component's message.
        mOut.println("  " + name + "=" + parameters.getProperty(name, "") + ": " + errors.getProperty(name));
      }
      return false;
    }

    mLogger.start(ctx);
    try
    {
      mComponent.init();
    }
    catch (SvcComponentException ex)
    {
      mOut.println("The component " + mEO.getName() + " was not started: " + ex.getMessage());
      // stopError() runs without stop(). mRunning is still false, so a later stop() does nothing.
      mComponent.stopError();
      return false;
    }

    try
    {
      // A failure here is only logged, and the component still starts.
      BusinessEventSystem.getConnectionManager().establishControlConnection(ctx, mContainerParameters);
    }
    catch (BusinessEventException ex)
    {
      mLogger.write(getClass().getName(), "No control connection: " + ex.getMessage(), Log.ERROR);
    }

    // Set before the threads start, so the stop() in the catch below joins any threads already
    // started.
    mRunning = true;
    try
    {
      int in = intParameter(parameters, "PROCESSOR_IN_THREAD_COUNT", 1);
      int out = intParameter(parameters, "PROCESSOR_OUT_THREAD_COUNT", 0);
      // Threads are numbered from 1 per direction. Component "X" with 2 inbound and 1 outbound
      // gives X-in-1, X-in-2 and X-out-1.
      for (int i = 0; i < in; i++)
        startProcessor(mComponent.createInboundProcessor(), true, i + 1);
      for (int i = 0; i < out; i++)
        startProcessor(mComponent.createOutboundProcessor(), false, i + 1);
    }
    catch (SvcComponentException ex)
    {
      mOut.println("The component " + mEO.getName() + " could not create its processors: " + ex.getMessage());
      // stop() joins the threads already running and calls the component's stop(), and then
      // stopError() runs as well.
      stop();
      mComponent.stopError();
      return false;
    }
    mOut.println("Started " + mEO.getName() + " (" + mComponentClass + ") with " + mThreads.size() + " processor(s)");
    return true;
  }

  private void startProcessor(SvcComponentProcessor processor, boolean inbound, int number)
  {
    Thread thread = new Thread(() -> runProcessor(processor, inbound),
                               mEO.getName() + (inbound ? "-in-" : "-out-") + number);
    mThreads.add(thread);
    thread.start();
  }

  /**
   * The life of one processor, on its own thread.
   */
  private void runProcessor(SvcComponentProcessor processor, boolean inbound)
  {
    String module = getClass().getName() + ".runProcessor()";
    WorkflowContext ctx;
    try
    {
      // If the context cannot be opened, only this thread ends. This happens before setup, so none
      // of the processor's stop hooks run.
      ctx = getNewWorkflowContext();
    }
    catch (SvcComponentContainerException ex)
    {
      mLogger.write(module, ex.getMessage(), Log.UNEXPECTED);
      return;
    }
    // setup runs before init, so init sees the context, the log flags and the error maximum it may
    // override.
    processor.setup(mComponent, ctx, inbound);
    boolean failed = false;
    try
    {
      processor.init();
      // Counts consecutive failed cycles; it is kept across cycles and reset by every committed
      // message.
      int errors = 0;
      while (!mStopping)
      {
        int done = 0;
        try
        {
          // Only inbound threads peek; outbound threads open and read straight away.
          if (inbound && !mComponent.peekForInboundMessages(ctx, mEO))
          {
            pause();
            // continue skips the pause at the end of the loop, so an empty peek waits exactly one
            // loop sleep.
            continue;
          }
          processor.open();
          Object message;
          // The stop flag is checked before each read, so a stop lets the current message finish
          // and commit. A null read ends the cycle.
          while (!mStopping && (message = processor.read()) != null)
          {
            processor.processMessage(message);
            // Committing per message means a later failure in the cycle rolls back only the
            // message in progress.
            ctx.getJDBCConnection().commit();
            done++;
            errors = 0;
          }
          processor.close();
        }
        catch (ProcessorException | SvcComponentException ex)
        {
          // a failed peek counts as an error of the cycle, as a failed read does
          rollback(ctx.getJDBCConnection());
          mLogger.write(module, "Processor error: " + ex.getMessage(), Log.ERROR);
          // With the default maximum of 10, the tenth failed cycle in a row stops the thread. A
          // maximum of 0 or 1 stops it on the first error.
          if (++errors >= processor.getMaxErrorCount())
          {
            mLogger.write(module, errors + " consecutive errors: the processor stops", Log.UNEXPECTED);
            failed = true;
            break;
          }
        }
        // A cycle that committed no message waits one loop sleep before the next.
        if (done == 0)
          pause();
      }
    }
    catch (ProcessorException ex)
    {
      // Only init can reach here, because ProcessorExceptions from the cycle are caught inside the
      // loop.
      mLogger.write(module, "The processor could not start: " + ex.getMessage(), Log.UNEXPECTED);
      failed = true;
    }
    catch (SQLException | RuntimeException ex)
    {
      // A failed commit or any runtime exception ends the thread at once, without counting towards
      // the error maximum.
      mLogger.write(module, "The processor failed: " + ex, Log.UNEXPECTED);
      rollback(ctx.getJDBCConnection());
      failed = true;
    }
    finally
    {
      // The queue handler is destroyed before the stop hooks run. The connection is released last,
      // so the hooks still have the context.
      processor.destroyQueueHandlerInvoker();
      if (failed)
        processor.stopError();
      else
        processor.stop();
      ctx.releaseJDBCConnection();
    }
  }

  private static void rollback(Connection connection)
  {
    try
    {
      connection.rollback();
    }
    catch (SQLException ex)
    {
      // the connection is gone: nothing is left to undo
    }
  }

  /**
   * Synchronized on the container because wait() needs its monitor. stop() notifies under the same
   * lock, so a stop between the check and the wait is never missed.
   */
  private synchronized void pause()
  {
    try
    {
      // The +1 keeps a loop sleep of 0 from becoming wait(0), which would block until notified. A
      // loop sleep of 10 waits 10001 ms.
      if (!mStopping)
        wait(mLoopSleep * 1000L + 1);
    }
    catch (InterruptedException ex)
    {
      // An interrupt of any one processor thread stops them all, because the flag is shared.
      mStopping = true;
    }
  }

  /**
   * Stops the processors, waits for them, stops the component and removes the
   * control connection.
   */
  public void stop()
  {
    synchronized (this)
    {
      // Returns at once on a second call, or when start() never set mRunning.
      if (!mRunning)
        return;
      mRunning = false;
      mStopping = true;
      notifyAll();
    }
    // Threads are joined outside the lock, so pausing threads can reacquire the monitor and leave
    // wait().
    for (Thread thread : mThreads)
    {
      try
      {
        thread.join();
      }
      catch (InterruptedException ex)
      {
        // The interrupt is restored and the next thread is joined, so stop may go on while a
        // processor still runs.
        Thread.currentThread().interrupt();
      }
    }
    mComponent.stop();
    new BESShutdownHook().shutdownBES(15); // removes the control connection
    mOut.println("Stopped " + mEO.getName());
  }

  /**
   * Whether any processor still runs.
   */
  public boolean isRunning()
  {
    // False before any thread starts and once all have ended, for example after every processor
    // reached its error maximum.
    for (Thread thread : mThreads)
      if (thread.isAlive())
        return true;
    return false;
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length != 1)
    {
      System.out.println("usage: java -Ddbcfile=FILE " + SvcComponentContainer.class.getName() + " COMPONENT_FILE");
      // The exit code is 1 for a wrong argument count, a refused start, or processors that all
      // ended on their own.
      System.exit(1);
    }
    Properties componentFile = new Properties();
    try (InputStream in = new FileInputStream(args[0]))
    {
      componentFile.load(in);
    }
    final SvcComponentContainer container = new SvcComponentContainer(
      componentFile, WorkflowContext.readDbcFile(System.getProperty(WorkflowContext.DBC_FILE_PROPERTY)), System.out);
    if (!container.start())
      System.exit(1);
    // Ctrl-C (or a TERM) stops the processors and the control connections while the database is
    // still open, then ends the program.
    sun.misc.SignalHandler stopper = signal -> {
      try
      {
        // Runs on a signal-dispatch thread; the exit(0) in finally ends the program even when
        // stop() throws.
        container.stop();
      }
      finally
      {
        System.exit(0);
      }
    };
    // Handlers are installed only after a successful start, so an earlier signal takes the JVM's
    // default action.
    sun.misc.Signal.handle(new sun.misc.Signal("INT"), stopper);
    sun.misc.Signal.handle(new sun.misc.Signal("TERM"), stopper);
    // Polls every 500 ms until every processor thread has ended.
    while (container.isRunning())
      Thread.sleep(500);
    // A set flag means a stop is under way. main then blocks forever by joining its own thread,
    // leaving the exit to the signal handler.
    if (container.mStopping)
      Thread.currentThread().join(); // stopped by Ctrl-C: the handler ends the program once stop() has returned
    System.out.println("All processors of " + container.mEO.getName() + " have ended");
    // Every processor ended without a stop request, so the component gets stopError() and not
    // stop().
    container.mComponent.stopError();
    System.exit(1);
  }
}
