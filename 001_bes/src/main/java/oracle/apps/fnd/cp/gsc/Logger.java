/*
 * Wraps a Log with a component name and an id unique within the process. Each component gets its
 * own threshold and stream, and its processors share that log through it.
 */
package oracle.apps.fnd.cp.gsc;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.wf.common.WorkflowContext;

/**
 * The log of a service component: messages of levels 1 (statement) to 6
 * (unexpected) at or above its level go to the log it was given (standard
 * error when none).
 */
public class Logger
{
  private static final AtomicInteger sCount = new AtomicInteger();

  private final String mName;
  private final Log mLog;
  private final String mUniqueId;

  public Logger(String name, int level)
  {
    this(name, level, System.err);
  }

  public Logger(String name, int level, PrintStream out)
  {
    mName = name;
    mLog = new Log(out, level);
    // The id is the name, the process id and a process-wide counter. For example, "comp:4321:2" is
    // the second logger made in process 4321; the counter never resets.
    mUniqueId = name + ":" + ProcessHandle.current().pid() + ":" + sCount.incrementAndGet();
  }

  /**
   * Starts logging for the context the component works in.
   */
  public void start(WorkflowContext context)
  {
    // This is written at EVENT (3), so it appears only when the threshold is between 1 and 3.
    mLog.write(mName, "Logger " + mUniqueId + " started", Log.EVENT);
  }

  public void write(String module, String message, int level)
  {
    mLog.write(module, message, level);
  }

  /**
   * Which levels are written, indexed by level (index 0 is unused).
   */
  public boolean[] getLogEnabledState()
  {
    // Seven slots let level n sit at index n. At threshold 5 the array holds false for 1 to 4 and
    // true for 5 and 6.
    boolean[] state = new boolean[7];
    for (int level = 1; level < state.length; level++)
      state[level] = mLog.isEnabled(level);
    return state;
  }

  public Log getLog()
  {
    return mLog;
  }

  public String getUniqueId()
  {
    return mUniqueId;
  }
}
