/*
 * Reads the element name from the raw tag text once, upper-cased, and maps it to a kind number
 * through a fixed table, which tag filters then compare against.
 */
package oracle.apps.fnd.wf.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One tag of an HTML page, as written, with its kind:
 * <ul>
 * <li>31: tags that refer to other content by src (SCRIPT, FRAME, IFRAME, EMBED);</li>
 * <li>39, 42, 73: tags that refer to an image by src (IMG, INPUT, IMAGE);</li>
 * <li>61: LINK (stylesheets); 62: META;</li>
 * <li>96: tags with a background image or style (BODY, TABLE, TR, TD, TH, DIV);</li>
 * <li>101: tags with a hypertext reference (A, AREA);</li>
 * <li>0: any other tag, end tags and comments.</li>
 * </ul>
 */
public class HTMLTag
{
  /**
   * Filled once in the static block and only read afterwards.
   */
  private static final Map<String, Integer> KINDS = new HashMap<String, Integer>();

  static
  {
    for (String name : new String[] { "SCRIPT", "FRAME", "IFRAME", "EMBED" })
      KINDS.put(name, 31);
    KINDS.put("IMG", 39);
    KINDS.put("INPUT", 42);
    KINDS.put("IMAGE", 73);
    KINDS.put("LINK", 61);
    KINDS.put("META", 62);
    for (String name : new String[] { "BODY", "TABLE", "TR", "TD", "TH", "DIV" })
      KINDS.put(name, 96);
    KINDS.put("A", 101);
    KINDS.put("AREA", 101);
  }

  private final String mTag;
  private final String mName;

  /**
   * @param tag the tag as written, from &lt; to &gt;
   */
  public HTMLTag(String tag)
  {
    mTag = tag;
    // Scanning starts after the '<' at index 0 and stops at whitespace, '>' or '/', whichever
    // comes first.
    int end = 1;
    while (end < tag.length() && !Character.isWhitespace(tag.charAt(end)) && tag.charAt(end) != '>'
           && tag.charAt(end) != '/')
      end++;
    // "<img src=a>" gives IMG, "</td>" gives an empty name because '/' stops the scan at once, and
    // "<!-- x -->" gives !--; Locale.ROOT keeps upper-casing the same in every default locale,
    // where a Turkish one would turn i into a dotted capital.
    mName = tag.substring(1, Math.max(1, end)).toUpperCase(Locale.ROOT);
  }

  /**
   * The tag as written.
   */
  public String getTag()
  {
    return mTag;
  }

  public int getTagType()
  {
    Integer kind = KINDS.get(mName);
    // Names outside the table, including the empty name of end tags and the name of comments, give
    // 0.
    return (kind == null) ? 0 : kind.intValue();
  }

  public String toString()
  {
    return mTag;
  }
}
