/*
 * Records class version headers in a process-wide ConcurrentHashMap keyed by package and header; a
 * null header is refused, and nothing is stored.
 */
package oracle.apps.fnd.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the version header of each class that records itself, by package.
 */
public class VersionInfo
{
  private static final Map<String, String> sVersions = new ConcurrentHashMap<String, String>();

  public static boolean recordClassVersion(String rcsId, String pkg)
  {
    if (rcsId == null)
      return false;
    sVersions.put(pkg + ":" + rcsId, rcsId);
    return true;
  }
}
