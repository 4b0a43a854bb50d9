/*
 * Stand-in for the web tier's sign-in, which is not rebuilt here: it accepts any user,
 * responsibility and application id that is not negative, so that the framework pages can be
 * fetched from any web server without a session.
 */
package oracle.apps.fnd.wf.common;

public class WebSession
{
  public static boolean validateConnection(int userId, int respId, int appId)
  {
    // Zero is accepted for each id; a single negative value, such as respId -1, makes the answer
    // false.
    return userId >= 0 && respId >= 0 && appId >= 0;
  }
}
