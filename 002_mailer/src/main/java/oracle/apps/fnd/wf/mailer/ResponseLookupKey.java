package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;

/**
 * Key for response lookups, built from the language, the lookup type
 * and the normalised lookup meaning.
 */
 public final class ResponseLookupKey
 {
 
    public static final String RCS_ID="$Header: ResponseLookupKey.java 26.5 2004/06/21 09:51:48 devuser ship $";
    public static final boolean RCS_ID_RECORD = VersionInfo.recordClassVersion
      (RCS_ID, "oracle.apps.fnd.wf.mailer");

    /** Prefix for log messages */
    private static final String CLASS_PREFIX = ResponseLookupKey.class.getName() + ".";

    // The language
    private String mLanguage;

    // The ID of the lookup type 
    private String mType;

    // The ID of the lookup value/meaning
    private String mMeaning;

    // The key value for lookup values using type/language/meaning 
    private String mKeyValue;
    
    /** 
     *  Constructor.
     *
     * @param language     Language setting for lookup types
     * @param type         Lookup type
     * @param meaning      lookup meaning
     */
    public ResponseLookupKey (String language,
                                    String type,
                                    String meaning)
    {
        // Only the key is normalised; the stored language, type and meaning stay exactly as
        // passed, so the getters return the constructor arguments unchanged. The key is language,
        // type and the filtered, upper-cased meaning joined with no separator. For example "US",
        // "WFSTD" and "  yes  please" give "USWFSTD YES PLEASE". A null meaning throws in
        // filterValue.
        mLanguage   = language;
        mType       = type;
        mMeaning    = meaning;
    
        //
        // Filter the meaning for multiple instances of the space
        // character and then upper case.  Improves the chances 
        // that the key will match a token value, addresses allowing
        // for human error...
        //
        String promptPattern = ResponseLookupKey.filterValue(meaning);

        //
        // Construct the key
        //
        mKeyValue = new String(language + type + promptPattern.toUpperCase());

    }


    /**
     * Returns the calculated hash code
     * Required since we override equals.
     */
    public int hashCode()
    {
      // Hashes only the combined key, so two keys that compare equal through the key value share a
      // hash code.
      int hash = mKeyValue.hashCode();
      return hash;
    }

    
    /**
     * Compares the predetermined key value if obj is castable to a Key
     * or the predetermined type setting if obj is castable to a string
     */
    public boolean equals(Object obj)
    {
        // A String argument is compared with the lookup type alone, not with the full key value.
        if (obj instanceof String)
        {
            return mType.equals((String) obj);
        }
        else
        {
        
            // Don't bother with instanceof. Equality test
            // is on the basis of type, so must be
            // an exact match.
            //
            if (obj.getClass() != getClass())
               return false;

            // Now cast to a key
            //
            ResponseLookupKey key = (ResponseLookupKey) obj;
            // Keys match when language, type and normalised meaning match, even if the raw
            // meanings differ in case or spacing.
            return mKeyValue.equals(key.getKeyValue());
        }
    }


    /**
     * Getter for the language.
     *
     * @return mLanguage The language for this key id.
     */
     public String getLanguage()
     {
        return mLanguage;
     }


    /**
     * Getter for the lookup meaning.
     *
     * @return mMeaning The lookup meaning for this key.
     */
    public String getMeaning()
    {
      return mMeaning;
    }


    /**
     * Getter for the type.
     *
     * @return mType The lookup type id for this key.
     */
    public String getType()
    {
      return mType;
    }


    /**
     * Getter for the key value.
     *
     * @return mKeyValue The key value for this key.
     */
    public String getKeyValue()
    {
      return mKeyValue;
    }
    
    
    /**
     * Filters a value, collapsing runs of whitespace into a single space
     *
     * @param value The value we are looking for.
     * @return A filtered value, escaped of multiple spaces.
     */
    private static final String filterValue(String value)
    {
      StringBuffer val = new StringBuffer();

      // Tracks whether the previous character was whitespace, so a run of any mix of spaces, tabs
      // or newlines becomes one space. Leading and trailing runs are kept as a single space, not
      // trimmed. Empty input gives an empty result.
      boolean whiteSpace = false;
      for (int i = 0; i < value.length(); ++i)
      {
        if (Character.isWhitespace(value.charAt(i)))
        {
          if (!whiteSpace)
          {
              whiteSpace = true;
              val.append(" ");
          }
        }
        else
        {
          whiteSpace = false;
          val.append(value.charAt(i));
        }
      }
      return val.toString();

    }






    public String toString()
    {
    
    
    
       // Shows the raw meaning next to the derived key so the two can be compared.
       StringBuffer sb = new StringBuffer();
       sb.append("ResponseLookupKey{" + mLanguage + ", ");
       sb.append(mType + ", ");
       sb.append(mMeaning + ", ");
       sb.append(mKeyValue + "}");
       
       return sb.toString();
       
         
    }
    
}
