/*
 * Base class of a processor. It holds its component, its own context, its direction and its error
 * maximum, all wired by the container before init. The default read lazily opens one queue handler
 * for the direction's agent on the context's connection. That handler is cached until the
 * container destroys it after the cycles end. A subclass usually overrides processMessage, and
 * also read, open and close if it reads from elsewhere.
 */
package oracle.apps.fnd.cp.gsc;

import java.util.Properties;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.wf.bes.QueueHandlerException;
import oracle.apps.fnd.wf.bes.QueueHandlerInvoker;
import oracle.apps.fnd.wf.common.WorkflowContext;
import oracle.sql.CLOB;

/**
 * A processor of a service component, run by the container on a thread of its
 * own with a WorkflowContext of its own: {@link #init}, then cycles of
 * {@link #open}, {@link #read} / {@link #processMessage} (committed after each
 * message, rolled back on a ProcessorException) and {@link #close}, then
 * {@link #stop}, or {@link #stopError} once the consecutive errors reach the
 * maximum error count.
 * <p>
 * The default {@link #read} dequeues a BusinessEvent from the component's agent
 * (the inbound agent for an inbound processor, else the outbound agent).
 */
public abstract class SvcComponentProcessor
{
  /**
   * Which log levels are written, indexed by level; filled before init.
   */
  protected boolean[] mIsLogEnabled;

  private SvcComponent mComponent;
  private WorkflowContext mContext;
  private boolean mInbound;
  private int mMaxErrorCount;
  private QueueHandlerInvoker mQueueHandlerInvoker;

  /**
   * Runs once on the processor's thread, before init. An unparsable PROCESSOR_MAX_ERROR_COUNT such
   * as "ten" gives 10.
   */
  final void setup(SvcComponent component, WorkflowContext context, boolean inbound)
  {
    mComponent = component;
    mContext = context;
    mInbound = inbound;
    // A snapshot is enough because the Log's threshold is final, so these flags never go stale.
    mIsLogEnabled = component.getLogger().getLogEnabledState();
    try
    {
      mMaxErrorCount = Integer.parseInt(component.getParameters().getProperty("PROCESSOR_MAX_ERROR_COUNT", "10"));
    }
    catch (NumberFormatException ex)
    {
      mMaxErrorCount = 10;
    }
  }

  protected SvcComponent getComponent()
  {
    return mComponent;
  }

  protected WorkflowContext getWorkflowContext()
  {
    return mContext;
  }

  /**
   * A queue handler already opened keeps the connection of the context it was opened on. The
   * container still commits, rolls back and releases its own context.
   */
  protected void setWorkflowContext(WorkflowContext context)
  {
    mContext = context;
  }

  protected Logger getLogger()
  {
    return mComponent.getLogger();
  }

  /**
   * The number of consecutive errors that stops this processor.
   */
  protected void setMaxErrorCount(int maxErrorCount)
  {
    // Called from init, this overrides the value that setup read from the parameters.
    mMaxErrorCount = maxErrorCount;
  }

  final int getMaxErrorCount()
  {
    return mMaxErrorCount;
  }

  final boolean isInbound()
  {
    return mInbound;
  }

  protected abstract void init() throws ProcessorException;

  protected void open() throws ProcessorException
  {
  }

  protected void close() throws ProcessorException
  {
  }

  /**
   * The next BusinessEvent of the component's agent, or null when none came
   * within PROCESSOR_READ_TIMEOUT seconds.
   */
  protected Object read() throws ProcessorException
  {
    QueueHandlerInvoker invoker = getQueueHandlerInvoker();
    // Thrown on every read while no handler opens, and each one counts as a failed cycle.
    if (invoker == null)
      throw new ProcessorException("No queue to read from");
    try
    {
      return invoker.dequeue();
    }
    catch (QueueHandlerException ex)
    {
      throw new ProcessorException(ex.getMessage());
    }
  }

  protected void processMessage(Object message) throws ProcessorException
  {
  }

  protected void stop()
  {
  }

  protected void stopError()
  {
  }

  /**
   * The queue handler of the component's agent on this processor's connection
   * (agent, PROCESSOR_READ_TIMEOUT, correlation id, PROCESSOR_DEFER_EVTDATA_READ);
   * null when the component names no agent or it cannot be opened.
   */
  protected QueueHandlerInvoker getQueueHandlerInvoker()
  {
    // Opened once and cached. A failed open is not cached, so the next call tries again.
    if (mQueueHandlerInvoker != null)
      return mQueueHandlerInvoker;
    String agent = mInbound ? mComponent.getEO().getInboundAgentName()
                            : mComponent.getEO().getOutboundAgentName();
    if (agent == null)
      return null;
    Properties parameters = mComponent.getParameters();
    Properties props = new Properties();
    props.put(QueueHandlerInvoker.KEY_AGENT_NAME, agent);
    // The timeout is passed as text and defaults to "10"; deferral of event data defaults to "N".
    props.put(QueueHandlerInvoker.KEY_READ_TIMEOUT, parameters.getProperty("PROCESSOR_READ_TIMEOUT", "10"));
    if (mComponent.getEO().getCorrelationId() != null)
      props.put(QueueHandlerInvoker.KEY_CORRELATION_ID, mComponent.getEO().getCorrelationId());
    props.put(QueueHandlerInvoker.KEY_DEFER_EVTDATA_READ, parameters.getProperty("PROCESSOR_DEFER_EVTDATA_READ", "N"));
    QueueHandlerInvoker invoker = new QueueHandlerInvoker();
    try
    {
      // The logger's unique id belongs to the component, so all processors of one component pass
      // the same id.
      invoker.init(getLogger().getUniqueId(), getLogger().getLog(), mContext.getJDBCConnection(), props);
    }
    catch (QueueHandlerException ex)
    {
      getLogger().write(getClass().getName(), "Could not open the queue of " + agent + " -> " + ex.getMessage(), Log.ERROR);
      return null;
    }
    mQueueHandlerInvoker = invoker;
    return invoker;
  }

  /**
   * The event data of the last message read, when its read was deferred
   * (PROCESSOR_DEFER_EVTDATA_READ=Y).
   */
  protected CLOB getEventData() throws ProcessorException
  {
    try
    {
      QueueHandlerInvoker invoker = getQueueHandlerInvoker();
      // Opens a handler if there is none yet, and answers null when none can be opened.
      return invoker == null ? null : invoker.getEventData();
    }
    catch (QueueHandlerException ex)
    {
      throw new ProcessorException(ex.getMessage());
    }
  }

  final void destroyQueueHandlerInvoker()
  {
    if (mQueueHandlerInvoker != null)
      mQueueHandlerInvoker.destroy();
    // Cleared so that a later getQueueHandlerInvoker call opens a new handler.
    mQueueHandlerInvoker = null;
  }
}
