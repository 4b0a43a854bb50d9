/*
 * Accepts a tag when the kind from HTMLTag.getTagType is one of those given; an empty list matches
 * nothing.
 */
package oracle.apps.fnd.wf.common;

/**
 * Matches the tags of the given kinds (see {@link HTMLTag}).
 */
public class GenericHTMLTagFilter implements HTMLTagFilter
{
  private final int[] mKinds;

  public GenericHTMLTagFilter(int[] kinds)
  {
    // Cloned, so later changes to the caller's array do not change the filter.
    mKinds = kinds.clone();
  }

  public boolean match(HTMLTag tag)
  {
    for (int kind : mKinds)
      if (kind == tag.getTagType())
        return true;
    return false;
  }
}
