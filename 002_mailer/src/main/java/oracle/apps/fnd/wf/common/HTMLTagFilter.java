/*
 * A single test on a tag; a true answer lets the tag through to its listener.
 */
package oracle.apps.fnd.wf.common;

/**
 * Chooses the tags a tag listener is told of.
 */
public interface HTMLTagFilter
{
  boolean match(HTMLTag tag);
}
