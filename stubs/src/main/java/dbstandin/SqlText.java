/*
 * Part of the database stand-in (see StandInDriver): turns the statements' Oracle text into H2
 * text. Binds (:1, :NAME) outside quotes and comments become ?, and the Oracle-only calls the
 * statements use are mapped: USERENV('LANG') and wf_core.translate('TOKEN').
 */
package dbstandin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SqlText {
  private static final Pattern USERENV_LANG = Pattern.compile("(?i)userenv\\s*\\(\\s*'LANG'\\s*\\)");
  private static final Pattern TRANSLATE = Pattern.compile("(?i)wf_core\\.translate\\s*\\(\\s*'([A-Z_]+)'\\s*\\)");

  static String toH2(String sql) {
    // USERENV('LANG') becomes the fixed 'US' here, where Oracle returns the language abbreviation
    // of the session.
    sql = USERENV_LANG.matcher(sql).replaceAll("'US'");
    Matcher m = TRANSLATE.matcher(sql);
    sql = m.replaceAll("(SELECT text FROM wf_resources WHERE name = '$1' AND language = 'US')");
    StringBuilder out = new StringBuilder();
    int i = 0, n = sql.length();
    while (i < n) {
      char c = sql.charAt(i);
      if (c == '\'') {
        int end = sql.indexOf('\'', i + 1);
        while (end > 0 && end + 1 < n && sql.charAt(end + 1) == '\'')
          end = sql.indexOf('\'', end + 2);
        end = end < 0 ? n : end + 1;
        out.append(sql, i, end);
        i = end;
      } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
        int end = sql.indexOf("*/", i + 2);
        i = end < 0 ? n : end + 2;
      } else if (c == ':' && i + 1 < n && Character.isLetterOrDigit(sql.charAt(i + 1))) {
        i++;
        while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_'))
          i++;
        out.append('?');
      } else {
        out.append(c);
        i++;
      }
    }
    return out.toString();
  }

  /** True for a query sent through prepareCall. */
  static boolean isQuery(String sql) {
    String text = toH2(sql).trim();
    if (text.startsWith("{"))
      text = text.substring(1).trim();
    return text.regionMatches(true, 0, "select", 0, 6);
  }
}
