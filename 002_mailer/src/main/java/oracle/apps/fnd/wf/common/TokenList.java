/*
 * Counts repeated tokens in an insertion-ordered map capped at mMaxSize entries. add moves a token
 * to the newest end and raises its count, then evicts from the oldest end. Every method that reads
 * or changes the map locks the instance.
 */
package oracle.apps.fnd.wf.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded list of tokens that counts how often each was added. When the
 * list is full, the token added longest ago leaves it.
 */
public class TokenList
{
  private final int mMaxSize;
  /**
   * Only stored and returned; nothing in this class compares a count against it.
   */
  private final int mEventThreshold;
  private final LinkedHashMap<String, Integer> mHits = new LinkedHashMap<String, Integer>();

  public TokenList(int maxSize, int eventThreshold)
  {
    mMaxSize = maxSize;
    mEventThreshold = eventThreshold;
  }

  /**
   * Adds the token; answers how often it has now been added.
   */
  protected synchronized int add(String token)
  {
    // Removing before putting moves an existing token to the newest end; a plain put would leave
    // it in its old place.
    Integer hits = mHits.remove(token);
    int count = (hits == null) ? 1 : hits.intValue() + 1;
    mHits.put(token, count);
    // A cap of 0 or less still keeps one entry. With a cap of 2, adding a, b, a, c evicts b and
    // leaves a with count 2, and an evicted token starts again at 1.
    while (mHits.size() > Math.max(mMaxSize, 1))
      mHits.remove(mHits.keySet().iterator().next());
    return count;
  }

  protected synchronized int getHitCount(String token)
  {
    Integer hits = mHits.get(token);
    return (hits == null) ? 0 : hits.intValue();
  }

  protected synchronized boolean inList(String token)
  {
    return mHits.containsKey(token);
  }

  protected synchronized void clear()
  {
    mHits.clear();
  }

  protected int getEventThreshold()
  {
    return mEventThreshold;
  }

  public synchronized String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Integer> e : mHits.entrySet())
      sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('(').append(e.getValue()).append(')');
    return "{" + sb + "}";
  }
}
