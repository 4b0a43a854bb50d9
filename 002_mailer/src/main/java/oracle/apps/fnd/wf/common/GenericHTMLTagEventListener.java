/*
 * Subclasses implement tagFound; the filter list decides through accepts which tags reach them,
 * and initialize is an empty hook a subclass can override to keep the parser it works for.
 */
package oracle.apps.fnd.wf.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.apps.fnd.common.Log;

/**
 * Told of each tag of a page that one of its filters matches (of every tag
 * when it has none); it may rewrite the tag through the event's
 * {@link HTMLTagReader}.
 */
public abstract class GenericHTMLTagEventListener
{
  private final Log mLog;
  private final List<HTMLTagFilter> mFilters = new ArrayList<HTMLTagFilter>();

  public GenericHTMLTagEventListener(Log log)
  {
    mLog = log;
  }

  public Log getLog()
  {
    return mLog;
  }

  public void addHTMLTagFilter(HTMLTagFilter filter)
  {
    mFilters.add(filter);
  }

  /**
   * Gives the listener the parser it works for.
   */
  public void initialize(HTMLContentParser parser)
  {
  }

  boolean accepts(HTMLTag tag)
  {
    // No filters means every tag is accepted; with filters, one match is enough.
    if (mFilters.isEmpty())
      return true;
    for (HTMLTagFilter filter : mFilters)
      if (filter.match(tag))
        return true;
    return false;
  }

  public abstract void tagFound(HTMLTagEvent event) throws IOException;
}
