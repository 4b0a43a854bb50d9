/*
 * Holds one response field of a notification: its name, type, format, prompt and default, plus the
 * value taken from a reply. For LOOKUP types, setValue turns the reply text into a lookup code
 * through the shared ResponseLookupCache, keyed by language, format and text. Other types keep the
 * text as given.
 */
package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;

//==========================================================================
//
/**
 * This class encapsulates a Workflow Notification Response.
 */
//=========================================================================
public final class Response
{
  public static final String RCS_ID = "$Header: Response.java 26.5 2004/06/21 09:51:29 devuser ship $";
  public static final boolean RCS_ID_RECORD =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");
  public static final String TEXT     = "TEXT";
  public static final String NUMBER   = "NUMBER";
  public static final String DATE     = "DATE";
  public static final String LOOKUP   = "LOOKUP";
  public static final String FORM     = "FORM";
  public static final String URL      = "URL";
  public static final String DOCUMENT = "DOCUMENT";
  public static final String ROLE   = "ROLE";
  public static final String EVENT    = "EVENT";

  private static final String MOREINFO  = "MOREINFO";

  private String mName;          // Name of this response.
  private String mLanguage;
  private String mType;          // Lookup, Text, Number, etc.
  /**
   * For LOOKUP responses this is the lookup type handed to the cache, so it selects which set of
   * codes is loaded.
   */
  private String mFormat;        // Format (if LOOKUP, format = lookup type)
  private String mPrompt;        // Display string for prompt.
  private String mDefaultValue;  // Default value for response
  private String mValue;         // Response value (after decoding from Lookup)

  Response(String language,
         String name,
         String type,
         String format,
           String prompt,
           String defaultValue)
  {
    mLanguage = language;
    mName = name;
    mType = type;
    setFormat(format);
    mPrompt = prompt;
    mDefaultValue = defaultValue;
  }

  String getPrompt()
  {
    return mPrompt;
  }

  void setPrompt(String mPrompt)
  {
    this.mPrompt = mPrompt;
  }

   String getDefaultValue()
   {
      return mDefaultValue;
   }

  void setDefaultValue(String mDefaultValue)
  {
    this.mDefaultValue = mDefaultValue;
  }

  String getValue()
  {
    return mValue;
  }

  void setValue(String value)
  throws ResponseException
  {
    // The type must be set before a value is given, or this comparison throws on null.
    if ( mType.equals(LOOKUP) )
    {
      // On a miss, getCode loads all codes of the lookup type and then falls back to the key's
      // meaning, built from the reply text. For example, a reply matching a loaded meaning stores
      // that row's LOOKUP_CODE. A failed query surfaces as ResponseException.
      ResponseLookupCache cache = ResponseLookupCache.getInstance();
      ResponseLookupKey key = new ResponseLookupKey(mLanguage, mFormat, value);
      String code = cache.getCode(key);
      mValue = code;
    }
    else
    {
      mValue = value;
    }
  }

  public boolean equals(Object obj)
  {
    // Two responses are equal when their prompts match, whatever their name, type or value;
    // mPrompt must be non-null here. Any other object falls back to identity.
    if (obj instanceof Response)
    {
      Response resp = (Response) obj;
      return mPrompt.equals(resp.getPrompt());
    }
    else
    {
      return super.equals(obj);
    }
  }

  String getName()
  {
    return mName;
  }

  void setName(String mName)
  {
    this.mName = mName;
  }

  String getType()
  {
    return mType;
  }

  void setType(String mType)
  {
    this.mType = mType;
  }

  public String toString()
  {
    return (
      "LANGUAGE (" + mLanguage + ") " +
      "NAME(" + getName() + ") TYPE(" + getType() + ") " +
      "FORMAT (" + getFormat() + ") " +
      "PROMPT(" + getPrompt() + ") VALUE (" + getValue() + ")"
    );
  }

  String getFormat()
  {
    return mFormat;
  }

  void setFormat(String format)
  {
    mFormat = format;
  }
}
