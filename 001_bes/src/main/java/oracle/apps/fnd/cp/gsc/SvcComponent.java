/*
 * Base class that holds a component's container, definition and logger. The container wires these
 * before any hook runs, and subclasses override the hooks and must supply inbound processors.
 * Validation, init and the stop hooks run on the thread that starts or stops the container. The
 * processor factories also run on that thread. Peek runs on every inbound processor thread, each
 * passing its own context.
 */
package oracle.apps.fnd.cp.gsc;

import java.util.Properties;

import oracle.apps.fnd.cp.gsc.server.SvcComponentEO;
import oracle.apps.fnd.wf.common.WorkflowContext;

/**
 * A service component run by the {@link SvcComponentContainer}. The container
 * calls, in order: {@link #validateParameterValues}, {@link #init}, the
 * processor factories once for each processor thread,
 * {@link #peekForInboundMessages} before each inbound cycle, and
 * {@link #stop} (or {@link #stopError} after a fatal error).
 */
public abstract class SvcComponent
{
  private SvcComponentContainer mContainer;
  private SvcComponentEO mEO;
  private Logger mLogger;

  /**
   * Package-private and final, so only the container wires these; the getters return null before
   * it runs.
   */
  final void setup(SvcComponentContainer container, SvcComponentEO eo, Logger logger)
  {
    mContainer = container;
    mEO = eo;
    mLogger = logger;
  }

  public SvcComponentContainer getContainer()
  {
    return mContainer;
  }

  public SvcComponentEO getEO()
  {
    return mEO;
  }

  public Logger getLogger()
  {
    return mLogger;
  }

  /**
   * The component's parameter values.
   */
  public Properties getParameters()
  {
    // Returns a fresh copy on each call, so changes to it never reach the definition.
    return mEO.getParamValsVO().toProperties();
  }

  /**
   * Answers, for each parameter whose value cannot be accepted, the parameter
   * name and a message; empty when all are accepted.
   */
  protected Properties validateParameterValues(WorkflowContext ctx, Properties parameterValues)
  {
    // The default accepts everything. The container also treats a null answer as acceptance.
    return new Properties();
  }

  protected void init() throws SvcComponentException
  {
  }

  /**
   * Each call returns a new processor for an inbound thread.
   */
  protected abstract SvcComponentProcessor createInboundProcessor() throws SvcComponentException;

  /**
   * Each call returns a new processor for an outbound thread.
   */
  protected SvcComponentProcessor createOutboundProcessor() throws SvcComponentException
  {
    // Reached only when PROCESSOR_OUT_THREAD_COUNT is above 0, and the exception then aborts
    // start.
    throw new SvcComponentException(getClass().getName() + " has no outbound processor");
  }

  /**
   * Whether an inbound cycle has anything to read.
   */
  protected boolean peekForInboundMessages(WorkflowContext ctx, SvcComponentEO eo)
    throws SvcComponentException
  {
    // Returning false makes the thread skip open and read and pause for one loop sleep. A thrown
    // exception counts as one consecutive error.
    return true;
  }

  protected void stop()
  {
  }

  protected void stopError()
  {
  }
}
