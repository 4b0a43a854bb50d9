/*
 * Keeps one context per node name in a static map, shared by every caller that asks for that name.
 * init copies the database session's language, territory and codeset into instance fields. On top
 * of these, each thread can hold its own language, territory and encoding in a ThreadLocal array,
 * which getLocalLanguage and mapCharset consult first. restoreContext, or init with resetNls,
 * clears the thread's array. The tables translate names between database and MIME forms.
 */
package oracle.apps.fnd.wf.common;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.apps.fnd.common.Log;

/**
 * The NLS settings of one mailer node: the database session's language,
 * territory and codeset, read by {@link #init}, and the mapping of the
 * database's language and codeset names to e-mail (IANA) charsets and
 * content languages. A thread may set a local language (or encoding) for the
 * message it handles and restore the session's afterwards.
 */
public class NLSContext
{
  /** Mode of {@link #mapCharset}: a database codeset to its IANA charset. */
  public static final int ORACLE_TO_IANA = 1;
  /** Mode of {@link #mapCharset}: an IANA or Java charset name to its MIME name. */
  public static final int IANA_TO_MIME = 9;
  /** Mode of {@link #mapLanguage}: a database language to a content language. */
  public static final int ORACLE_TO_ISO = 3;
  /** Mode of {@link #mapLanguage}: a content language to a database language. */
  public static final int ISO_TO_ORACLE = 4;

  /**
   * Only touched inside the synchronized getInstance. Contexts are added but never removed.
   */
  private static final Map<String, NLSContext> sInstances = new HashMap<String, NLSContext>();
  /**
   * Pairs of database codeset and IANA charset, searched in order by mapCharset in ORACLE_TO_IANA
   * mode.
   */
  private static final String[][] CODESETS = {
    { "UTF8", "UTF-8" }, { "AL32UTF8", "UTF-8" }, { "US7ASCII", "US-ASCII" },
    { "WE8ISO8859P1", "ISO-8859-1" }, { "WE8ISO8859P15", "ISO-8859-15" }, { "WE8MSWIN1252", "windows-1252" },
    { "EE8ISO8859P2", "ISO-8859-2" }, { "CL8ISO8859P5", "ISO-8859-5" }, { "AR8ISO8859P6", "ISO-8859-6" },
    { "EL8ISO8859P7", "ISO-8859-7" }, { "IW8ISO8859P8", "ISO-8859-8" }, { "WE8ISO8859P9", "ISO-8859-9" },
    { "JA16SJIS", "Shift_JIS" }, { "JA16EUC", "EUC-JP" }, { "ZHS16GBK", "GBK" }, { "ZHT16BIG5", "Big5" },
    { "KO16KSC5601", "EUC-KR" } };
  /**
   * Pairs of database language and content-language tag, searched in both directions. The first
   * row with a given primary tag wins a prefix match, so "en" maps to AMERICAN, not ENGLISH.
   */
  private static final String[][] LANGUAGES = {
    { "AMERICAN", "en-US" }, { "ENGLISH", "en-GB" }, { "FRENCH", "fr-FR" }, { "CANADIAN FRENCH", "fr-CA" },
    { "GERMAN", "de-DE" }, { "SPANISH", "es-ES" }, { "LATIN AMERICAN SPANISH", "es-MX" }, { "ITALIAN", "it-IT" },
    { "PORTUGUESE", "pt-PT" }, { "BRAZILIAN PORTUGUESE", "pt-BR" }, { "DUTCH", "nl-NL" }, { "SWEDISH", "sv-SE" },
    { "DANISH", "da-DK" }, { "NORWEGIAN", "no-NO" }, { "FINNISH", "fi-FI" }, { "POLISH", "pl-PL" },
    { "RUSSIAN", "ru-RU" }, { "JAPANESE", "ja-JP" }, { "KOREAN", "ko-KR" }, { "SIMPLIFIED CHINESE", "zh-CN" },
    { "TRADITIONAL CHINESE", "zh-TW" } };

  /**
   * Keyed by Java's canonical charset name. A general encoding such as UTF-8 has no row, so it
   * implies no language and the session language stays in effect.
   */
  private static final String[][] ENCODING_LANGUAGES = {
    { "Shift_JIS", "JAPANESE" }, { "EUC-JP", "JAPANESE" }, { "GBK", "SIMPLIFIED CHINESE" },
    { "Big5", "TRADITIONAL CHINESE" }, { "EUC-KR", "KOREAN" } };

  private final String mId;
  /**
   * Defaults kept until init finds the matching session or database parameter.
   */
  private String mSessionLanguage = "AMERICAN";
  private String mSessionTerritory = "AMERICA";
  private String mSessionCodeset = "UTF8";
  /** The local language, territory and codeset a thread has set, if any. */
  private final ThreadLocal<String[]> mLocal = new ThreadLocal<String[]>();

  private NLSContext(String id)
  {
    mId = id;
  }

  /**
   * The context of the node, created on first use.
   */
  public static synchronized NLSContext getInstance(String nodeName) throws NLSContextException
  {
    NLSContext context = sInstances.get(nodeName);
    if (context == null)
    {
      context = new NLSContext(nodeName);
      sInstances.put(nodeName, context);
    }
    return context;
  }

  /**
   * Reads the session's language and territory and the database codeset;
   * resetNls also drops the calling thread's local settings.
   */
  public synchronized void init(Log log, String uniqueId, Connection connection, boolean resetNls)
    throws NLSContextException
  {
    try
    {
      // Each value falls back to the one already held, so a missing row keeps the default or the
      // result of an earlier init.
      mSessionLanguage = parameter(connection, "nls_session_parameters", "NLS_LANGUAGE", mSessionLanguage);
      mSessionTerritory = parameter(connection, "nls_session_parameters", "NLS_TERRITORY", mSessionTerritory);
      mSessionCodeset = parameter(connection, "nls_database_parameters", "NLS_CHARACTERSET", mSessionCodeset);
    }
    catch (SQLException ex)
    {
      throw new NLSContextException("Could not read the session's NLS settings -> " + ex.getMessage());
    }
    if (resetNls)
      mLocal.remove();
    log.write(this, uniqueId + " NLS context " + this, Log.STATEMENT);
  }

  private static String parameter(Connection connection, String table, String name, String current)
    throws SQLException
  {
    // The table name is part of the SQL text, and only the parameter name is bound. Both try
    // blocks close the statement and result set even when the query fails.
    try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM " + table + " WHERE parameter = ?"))
    {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery())
      {
        // Only the first row is read; no row at all returns the current value.
        return rs.next() ? rs.getString(1) : current;
      }
    }
  }

  public String getId()
  {
    return mId;
  }

  public String getSessionLanguage()
  {
    return mSessionLanguage;
  }

  public String getSessionTerritory()
  {
    return mSessionTerritory;
  }

  public String getSessionCodeset()
  {
    return mSessionCodeset;
  }

  /**
   * The language in effect for the calling thread.
   */
  public String getLocalLanguage(Connection connection)
  {
    String[] local = mLocal.get();
    // A thread that set only an encoding has a null language slot and still gets the session
    // language.
    return (local == null || local[0] == null) ? mSessionLanguage : local[0];
  }

  public void setLocalContext(Connection connection, String language, String territory)
    throws NLSContextException
  {
    if (language == null)
      throw new NLSContextException("No language to set");
    String[] local = mLocal.get();
    // Slot 0 holds the language, 1 the territory and 2 the encoding. A new language and territory
    // keep any encoding the thread set before.
    mLocal.set(new String[] { language, territory, local == null ? null : local[2] });
  }

  /**
   * Uses the IANA encoding for the calling thread's messages, with the
   * language that the encoding implies (the session's for a general one).
   */
  public void setLocalContextforEncoding(Connection connection, String encoding)
    throws NLSContextException
  {
    String name;
    try
    {
      // Reduces the encoding to Java's canonical name, so "utf8" is stored as UTF-8. An unknown or
      // null name becomes NLSContextException.
      name = Charset.forName(encoding).name();
    }
    catch (IllegalArgumentException | NullPointerException ex)
    {
      throw new NLSContextException("Unknown encoding " + encoding);
    }
    String language = null;
    for (String[] e : ENCODING_LANGUAGES)
      if (e[0].equals(name))
        language = e[1];
    // Replaces the whole array, so a language or territory set earlier by setLocalContext is
    // dropped.
    mLocal.set(new String[] { language, null, name });
  }

  public void restoreContext(Connection connection)
  {
    mLocal.remove();
  }

  /**
   * Whether the calling thread has set a local encoding.
   */
  public boolean isLocalCodesetActive()
  {
    String[] local = mLocal.get();
    return local != null && local[2] != null;
  }

  /**
   * The session codeset (or the calling thread's local encoding) mapped.
   */
  public String mapCharset(int mode)
  {
    // A local encoding is returned as stored whatever the mode, since it is already canonical.
    // Otherwise the session codeset is mapped, so AL32UTF8 with ORACLE_TO_IANA gives UTF-8.
    return isLocalCodesetActive() ? mLocal.get()[2] : mapCharset(mSessionCodeset, mode);
  }

  /**
   * ORACLE_TO_IANA: a database codeset to its IANA charset; IANA_TO_MIME: an
   * IANA or Java charset name to its MIME name. An unknown name is answered
   * unchanged.
   */
  public String mapCharset(String charset, int mode)
  {
    if (charset == null)
      return null;
    if (mode == ORACLE_TO_IANA)
    {
      // Matching ignores case and surrounding spaces, so " we8mswin1252 " gives windows-1252.
      for (String[] c : CODESETS)
        if (c[0].equalsIgnoreCase(charset.trim()))
          return c[1];
    }
    else if (mode == IANA_TO_MIME)
    {
      try
      {
        // Gives Java's canonical name, so "latin1" becomes ISO-8859-1. Any other mode value falls
        // through and returns the name unchanged.
        return Charset.forName(charset.trim()).name();
      }
      catch (IllegalArgumentException ex)
      {
        // not a charset of this JVM
      }
    }
    return charset;
  }

  /**
   * ORACLE_TO_ISO: a database language to a content language (AMERICAN to
   * en-US); ISO_TO_ORACLE: a content language, or its primary tag, to a
   * database language. An unknown name is answered unchanged.
   */
  public String mapLanguage(String language, int mode)
  {
    if (language == null)
      return null;
    String name = language.trim();
    for (String[] l : LANGUAGES)
    {
      if (mode == ORACLE_TO_ISO && l[0].equalsIgnoreCase(name))
        return l[1];
      if (mode == ISO_TO_ORACLE && l[1].equalsIgnoreCase(name))
        return l[0];
    }
    if (mode == ISO_TO_ORACLE)
      for (String[] l : LANGUAGES)
        if (l[1].regionMatches(true, 0, name, 0, 2) && name.length() >= 2)
          return l[0];
    // When nothing matches, the original string comes back untrimmed.
    return language;
  }

  public String toString()
  {
    return "NLSContext{id=" + mId + ", language=" + mSessionLanguage + ", territory=" + mSessionTerritory
           + ", codeset=" + mSessionCodeset + "}";
  }
}
