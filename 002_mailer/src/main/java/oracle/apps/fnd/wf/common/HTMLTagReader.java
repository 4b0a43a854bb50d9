/*
 * Scans the page once from left to right. Text between tags is copied unchanged, and each tag
 * outside a comment goes to every listener whose accepts call is true. A listener replaces the
 * tag's text by calling setTagCache while it handles tagFound. Comments are copied whole, and
 * their contents never reach a listener. getAttribute is a separate static parser for the text of
 * one tag.
 */
package oracle.apps.fnd.wf.common;

import java.io.IOException;
import java.util.List;

/**
 * Reads the tags of a page and hands each to the listeners that accept it; a
 * listener may give the reader a tag cache, the text that replaces the tag in
 * the page read. Comments are kept as they are.
 */
public class HTMLTagReader
{
  private final String mPage;
  private final List<GenericHTMLTagEventListener> mListeners;
  /**
   * Null means the tag's own text is kept. All listeners share this field, so for the current tag
   * the last listener to set it wins.
   */
  private StringBuffer mTagCache;

  HTMLTagReader(String page, List<GenericHTMLTagEventListener> listeners)
  {
    mPage = page;
    mListeners = listeners;
  }

  /**
   * The text that replaces the current tag.
   */
  public void setTagCache(StringBuffer text)
  {
    mTagCache = text;
  }

  /**
   * The page with the tags as the listeners left them.
   */
  StringBuffer read() throws IOException
  {
    StringBuffer out = new StringBuffer(mPage.length());
    int i = 0, n = mPage.length();
    while (i < n)
    {
      int lt = mPage.indexOf('<', i);
      if (lt < 0)
      {
        out.append(mPage, i, n);
        break;
      }
      out.append(mPage, i, lt);
      if (mPage.startsWith("<!--", lt))
      {
        int end = mPage.indexOf("-->", lt + 4);
        // A comment that is never closed runs to the end of the page. For "a<!--b", end is -1, i
        // becomes n, and "<!--b" is copied as it is.
        i = (end < 0) ? n : end + 3;
        out.append(mPage, lt, i);
        continue;
      }
      int gt = endOfTag(lt);
      HTMLTag tag = new HTMLTag(mPage.substring(lt, gt));
      // Cleared before each tag, so a replacement never carries over to the next tag.
      mTagCache = null;
      for (GenericHTMLTagEventListener listener : mListeners)
        if (listener.accepts(tag))
          listener.tagFound(new HTMLTagEvent(this, tag));
      out.append(mTagCache != null ? mTagCache : tag.getTag());
      i = gt;
    }
    return out;
  }

  /** The position after the tag's '>', quotes skipped. */
  private int endOfTag(int lt)
  {
    char quote = 0;
    // A '>' inside a quoted value does not end the tag: in <a title="x>y"> the scan returns the
    // position after the final '>'. A tag that is never closed runs to the end of the page.
    for (int i = lt + 1; i < mPage.length(); i++)
    {
      char c = mPage.charAt(i);
      if (quote != 0)
      {
        if (c == quote)
          quote = 0;
      }
      else if (c == '"' || c == '\'')
        quote = c;
      else if (c == '>')
        return i + 1;
    }
    return mPage.length();
  }

  /**
   * The value of the tag's attribute (its name in any case), unquoted; an
   * attribute with no value gives ""; null when the tag has none.
   */
  public static String getAttribute(String tag, String name)
  {
    int i = 1, n = tag.length();
    // Starts at 1 to step past the '<', then skips the tag's name.
    while (i < n && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '>')
      i++; // the tag's name
    while (i < n)
    {
      while (i < n && (Character.isWhitespace(tag.charAt(i)) || tag.charAt(i) == '/'))
        i++;
      int start = i;
      while (i < n && tag.charAt(i) != '=' && tag.charAt(i) != '>' && !Character.isWhitespace(tag.charAt(i)))
        i++;
      String attribute = tag.substring(start, i);
      // An empty name means the scan stopped at '>', at a stray '=' or at the end of the text, and
      // the search ends there with null.
      if (attribute.isEmpty())
        return null;
      while (i < n && Character.isWhitespace(tag.charAt(i)))
        i++;
      String value = "";
      if (i < n && tag.charAt(i) == '=')
      {
        i++;
        while (i < n && Character.isWhitespace(tag.charAt(i)))
          i++;
        if (i < n && (tag.charAt(i) == '"' || tag.charAt(i) == '\''))
        {
          // An unclosed quote takes the rest of the tag as the value: for <a name='x> the value is
          // x>.
          int end = tag.indexOf(tag.charAt(i), i + 1);
          end = (end < 0) ? n : end;
          value = tag.substring(i + 1, end);
          i = end + 1;
        }
        else
        {
          int vs = i;
          while (i < n && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '>')
            i++;
          value = tag.substring(vs, i);
        }
      }
      if (attribute.equalsIgnoreCase(name))
        return value;
    }
    return null;
  }
}
