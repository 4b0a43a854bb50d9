/*
 * Carries one tag from the reader that found it to a listener; the reader stays the event source
 * and the tag never changes.
 */
package oracle.apps.fnd.wf.common;

import java.util.EventObject;

/**
 * A tag found by an {@link HTMLTagReader}, its source.
 */
public class HTMLTagEvent extends EventObject
{
  private final HTMLTag mTag;

  public HTMLTagEvent(HTMLTagReader source, HTMLTag tag)
  {
    super(source);
    mTag = tag;
  }

  public HTMLTag getTag()
  {
    return mTag;
  }
}
