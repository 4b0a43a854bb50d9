/*
 * Each check answers a boolean and turns the expected failures into false rather than an
 * exception, so parameter values can be tested one after another; all but doesThreadComplete also
 * answer false for a null argument.
 */
package oracle.apps.fnd.cp.gsc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Checks of component parameter values.
 */
public class ValidationUtils
{
  /**
   * Y or N (either case).
   */
  public static boolean isValidFlag(String value)
  {
    return value != null && (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("N"));
  }

  /**
   * A class that can be loaded.
   */
  public static boolean isValidClass(String className)
  {
    try
    {
      // Class.forName also runs the static initializer; an initializer error is a LinkageError and
      // counts as invalid.
      Class.forName(className);
      return true;
    }
    catch (ClassNotFoundException | LinkageError | NullPointerException ex)
    {
      return false;
    }
  }

  /**
   * The named class can be loaded and is of the sample's type.
   */
  public static boolean isValidInstance(Object sample, String className)
  {
    try
    {
      // True when the named class is the sample's own class or a subclass of it; a String sample
      // with "java.lang.Object" gives false, since an Object is not assignable to String.
      return sample.getClass().isAssignableFrom(Class.forName(className));
    }
    catch (ClassNotFoundException | LinkageError | NullPointerException ex)
    {
      return false;
    }
  }

  public static boolean isValidInt(String value)
  {
    try
    {
      // Surrounding spaces are allowed, so " 42 " passes, while "4.2" and values beyond the int
      // range do not.
      Integer.parseInt(value.trim());
      return true;
    }
    catch (NumberFormatException | NullPointerException ex)
    {
      return false;
    }
  }

  public static boolean isValidURL(String value)
  {
    try
    {
      // Only checks that the text parses and the protocol has a handler; no connection is made.
      new URL(value);
      return true;
    }
    catch (MalformedURLException | NullPointerException ex)
    {
      return false;
    }
  }

  /**
   * One e-mail address, with a local part and a domain.
   */
  public static boolean isValidInternetAddress(String value)
  {
    try
    {
      // Strict parsing followed by validate rejects malformed syntax with AddressException.
      InternetAddress address = new InternetAddress(value, true);
      address.validate();
      // The '@' must come after at least one character, so "@host" and a local part alone both
      // fail.
      return address.getAddress().indexOf('@') > 0;
    }
    catch (AddressException | NullPointerException ex)
    {
      return false;
    }
  }

  /**
   * Whether a TCP connection to the host and port opens within the timeout (seconds).
   */
  public static boolean isSocketConnectable(String host, int port, int timeout)
  {
    try (Socket socket = new Socket())
    {
      // Seconds are scaled to milliseconds and 0 waits without limit; a negative timeout or null
      // host raises IllegalArgumentException, which counts as not connectable.
      socket.connect(new InetSocketAddress(host, port), timeout * 1000);
      return true;
    }
    catch (IOException | IllegalArgumentException ex)
    {
      return false;
    }
  }

  /**
   * Starts the thread and answers whether it ended within the timeout
   * (seconds; 0 waits until it ends). A thread still running is interrupted.
   */
  public static boolean doesThreadComplete(Thread thread, int timeout)
  {
    thread.start();
    try
    {
      // The long product avoids int overflow for large timeouts.
      thread.join(timeout * 1000L);
    }
    catch (InterruptedException ex)
    {
      // Restores the caller's interrupt flag; the thread is then judged only by whether it is
      // still alive.
      Thread.currentThread().interrupt();
    }
    if (!thread.isAlive())
      return true;
    // Interrupting only asks the thread to stop; it may keep running after false is returned.
    thread.interrupt();
    return false;
  }
}
