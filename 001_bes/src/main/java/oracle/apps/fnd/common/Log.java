/*
 * Filters log messages by a numeric threshold and prints those that pass to one print stream, one
 * line each. The threshold and the stream never change after construction, so one Log can serve
 * many threads.
 */
package oracle.apps.fnd.common;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log messages of a level at or above its threshold to a print stream.
 * Levels: 1 statement, 2 procedure, 3 event, 4 exception, 5 error, 6 unexpected;
 * a threshold of 0 turns the log off.
 */
public class Log
{
  public static final int STATEMENT = 1;
  public static final int PROCEDURE = 2;
  public static final int EVENT = 3;
  public static final int EXCEPTION = 4;
  public static final int ERROR = 5;
  public static final int UNEXPECTED = 6;

  private final PrintStream mOut;
  private final int mLevel;

  public Log(PrintStream out, int level)
  {
    mOut = out;
    mLevel = level;
  }

  /**
   * Whether messages of the level are written; a log of level 0 writes none.
   */
  public boolean isEnabled(int level)
  {
    // A message passes when its level is at least the threshold. With threshold 5, levels 5 and 6
    // pass and 1 to 4 do not. A threshold of 0 or below writes nothing, and one above 6 writes
    // none of the six levels.
    return mLevel > 0 && level >= mLevel;
  }

  /**
   * Writes the message when the level is enabled; the module is a name or the
   * object that writes.
   */
  public void write(Object module, String message, int level)
  {
    if (!isEnabled(level))
      return;
    // A null module throws NullPointerException here.
    String name = (module instanceof String) ? (String)module : module.getClass().getName();
    synchronized (mOut)
    {
      // A new SimpleDateFormat is made on each call because that class is not thread-safe. The
      // line reads time, level in brackets, thread name, module name and message.
      mOut.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" +
                   level + "] " + Thread.currentThread().getName() + " " + name + ": " + message);
    }
  }
}
