package oracle.apps.fnd.wf.mailer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.Logger;

//=========================================================================

/**
 * The ResponseLookupCache stores FND Lookup values.
 * This class simply reads the corresponding
 * responses.
 * @see #init
 * @see #putCode
 * @see #containsCode
 * @see #getCode
 * @see #loadCodes
 * @see #release
 */
//=========================================================================
public final class ResponseLookupCache
{
  public static final String RCS_ID = "$Header: ResponseLookupCache.java 26.10 2004/06/30 17:03:50 devuser ship $";
  public static final boolean RCS_ID_RECORD =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");
  private static final String CLASS_PREFIX = ResponseLookupCache.class.getName()+".";

  private boolean [] mIsLogEnabled = null;
  int mMaxSize;
  int mIndex;
  TypeList [] mCache;
  /**
   * Eager singleton with a private constructor. init must run before getCode, since mCache,
   * mIsLogEnabled and the statement are unset until then.
   */
  private static ResponseLookupCache mInstance = new ResponseLookupCache();

  /**
   * The Logger is used to track debugging information and output it
   * accordingly.
   */
  private Logger mLogger; // our logger

  // SQL statement used to load ResponseLookupValues.
  private static String mLoadSql =
    "SELECT WLN.NLS_LANGUAGE LANGUAGE, WL.LOOKUP_TYPE, " +
    " WL.LOOKUP_CODE, WL.MEANING " +
    " FROM WF_LOOKUPS_TL WL, WF_LANGUAGES WLN " +
    " WHERE WLN.CODE = WL.LANGUAGE " +
    " AND WL.LANGUAGE = USERENV('LANG') " +
    "   AND LOOKUP_TYPE = :1 ";
  private PreparedStatement mLoadStatement; // statement used to load
  private boolean mInitialized = false;

  private ResponseLookupCache()
  {
  }

  void init(
    Connection connection,
    Logger logger,
    int numOfCaches)
  throws SQLException
  {
    // Only the first call takes effect. Later calls with another connection or size are ignored
    // until release clears mInitialized.
    if (!mInitialized)
    {
      // Setup Logger
      mInstance.setLogger(logger);
      // Entry 1 of this array is checked before each level-1 log write below.
      mIsLogEnabled = getLogger().getLogEnabledState();
      // Load statements
      mLoadStatement = connection.prepareStatement(mLoadSql);
      mMaxSize = numOfCaches;
      mIndex  =0;
      // Each slot holds the codes of one lookup type. numOfCaches must be at least 1, because
      // putCode always writes mCache[mIndex].
      mCache = new TypeList[numOfCaches];
      for(int i = 0; i < mMaxSize; i++)
        mCache[i] = new TypeList();

      mInitialized = true;
    }
  }

  /**
   * Release any held resources (i.e., SQL statements)
   */
  public void release()
  {
    // Closing errors are ignored. Cached codes stay in place.
    if (mInitialized)
    {
      if (mLoadStatement != null)
      {
        try
        {
          mLoadStatement.close();
        }
        catch (SQLException se)
        {
          // Ignore
        }
        finally
        {
          mLoadStatement = null;
        }
      }

      mInitialized = false;
    }
  }

  /**
   * @return The instance of this singleton.
   */
  public static ResponseLookupCache getInstance()
  {
    return mInstance;
  }

  /**
   * Gets the code for a ResponseLookupKey from the cache.
   * This is not an exported method.
   * @param key The key used to retrieve the code.
   * @return The stored code.
   */
  private String getCodeFromCache(ResponseLookupKey key)
  {
    synchronized (mCache)
    {
      for (int i = 0; i < mCache.length; i++)
      {
        // A slot is matched by lookup type. A slot never assigned a type matches nothing.
        if (mCache[i] != null && mCache[i].equals(key.getType()))
        {
          String returnCode = mCache[i].getCode(key);
          mCache.notifyAll();
          return returnCode;
        }
      }

      mCache.notifyAll();
      return null;
    }
  } // getCodeFromCache

  /**
   * Checks if a code exists for a key.
   * @param key The key used to find the code.
   * @return <code>true</code> if key exists, <code>false</code> otherwise.
   */
  boolean containsCode(ResponseLookupKey key)
  {
    synchronized (mCache)
    {
      for (int i = 0; i < mCache.length; i++)
      {
        if (mCache[i] != null && mCache[i].equals(key.getType()))
        {
          boolean returnCode = mCache[i].containsKey(key);
          mCache.notifyAll();
          return returnCode;
        }
      }

      mCache.notifyAll();
      return false;
    }
  } // containsCode

  /**
   * Puts a code for a given key.
   * @param key The ResponseLookupKey.
   * @param code The decoded lookup value.
   */
  private void putCode(ResponseLookupKey key, String code)
  {
    final String METHOD_NAME = CLASS_PREFIX+"putCode(ResponseLookupKey, String)";

    synchronized (mCache)
    {
      for (int i = 0; i < mCache.length; i++)
      {
        if (mCache[i] != null && mCache[i].equals(key.getType()))
        {
          // The key is added to an existing slot of its type only if it is absent. The first code
          // stored for a key is kept.
          if (!mCache[i].containsKey(key))
          {
            // This if has no braces, so it guards only the write call after the blank line.
            if (mIsLogEnabled[Log.STATEMENT])

            getLogger().write(
              METHOD_NAME,
              "Caching {" + mIndex + ", "+mCache[mIndex].getType()+"} with {"+key.getType()+"}",
              Log.STATEMENT);

            mCache[i].putCode(key, code);
          }
          mCache.notifyAll();
          return;
        }
      }

      if (mIsLogEnabled[Log.STATEMENT])

      getLogger().write(
            METHOD_NAME,
            "Replacing {" + mIndex + ", "+mCache[mIndex].getType()+"} with {"+key.getType()+"} in the cache.",
            Log.STATEMENT);

      // No slot holds this type, so the slot at mIndex is retagged with the new type. All codes of
      // its previous type are discarded.
      mCache[mIndex].clear(key.getType());

      mCache[mIndex].putCode(key, code);

      // Wrap around so we don't write off the end of the array
      mIndex = (mIndex != (mMaxSize -1))? mIndex+1 : 0;

      mCache.notifyAll();
    }
  } // putCode

  /**
   * Gets the (decoded) code for a ResponseLookupKey.
   * If the code is not cached, the codes of the key's type are loaded
   * into the cache. If no code is found, the key's meaning is returned.
   * @param key ResponseLookupKey to retrieve.
   */
  String getCode(ResponseLookupKey key)
    throws ResponseException
  {
    final String METHOD_NAME = CLASS_PREFIX+"getCode(ResponseLookupKey)";
    String code = null;

    // A miss reloads the whole lookup type. A meaning absent from the database causes a query on
    // every call.
    if (!containsCode(key))
    {
      if (mIsLogEnabled[Log.STATEMENT])

      getLogger().write(
        METHOD_NAME,
        "Key is not in the cache. Loading...",
        Log.STATEMENT);
      loadCodes(key.getType());
    }

    if ((code = getCodeFromCache(key)) != null)
    {
      if (mIsLogEnabled[Log.STATEMENT])

      getLogger().write(
            METHOD_NAME,
            "Key found -> "+code,
            Log.STATEMENT);

      return code;
    }
    else
    {
      if (mIsLogEnabled[Log.STATEMENT])

      getLogger().write(
            METHOD_NAME,
            "Not Found. returning meaning "+key.getMeaning(),
            Log.STATEMENT);

      // When no code is found, the meaning passed in is returned as the code.
      return key.getMeaning();
    }
  } // getCode(ResponseLookupKey)

  //=======================================================================
  //
  /**
   * Loads the lookup codes of a lookup type into the ResponseLookupCache.
   * @param type The lookup type to load.
   */
  //=======================================================================
  protected synchronized void loadCodes(String type)
    throws ResponseException
  {
    final String METHOD_NAME = CLASS_PREFIX+"loadCodes(String)";
    String language = null;
    String lookupType = null;
    String lookupCode = null;
    String meaning = null;
    String errMsg = null;
    ResultSet rset = null;

    try
    {
      mLoadStatement.clearParameters();
      mLoadStatement.setString(1, type);

      // Rows come only for the session's language and are keyed by meaning, so lookups decode a
      // displayed meaning to its code.
      rset = mLoadStatement.executeQuery();

      // Get stuff from the resultset
      while (rset.next())
      {
        language = rset.getString("LANGUAGE");
        lookupType = rset.getString("LOOKUP_TYPE");
        lookupCode = rset.getString("LOOKUP_CODE");
        meaning = rset.getString("MEANING");

        // We have the information now...
        // but is this already inserted?
        ResponseLookupKey key = new ResponseLookupKey(language, lookupType, meaning);
        // Repeated meanings within a type keep the first code read.
        if (!containsCode(key))
        {
          if (mIsLogEnabled[Log.STATEMENT])

          getLogger().write(
            METHOD_NAME,
            "ResponseLookupCache.load " +
               "Loaded from DB -> " + key.toString() + " " + lookupCode,
            Log.STATEMENT);

          putCode(key, lookupCode);
        }
      } // while rset.next
    }
    catch (SQLException e)
    {
      errMsg = "Failure to executeQuery() or read ResultSet. " +
            "Query was {" + mLoadSql + "} -> " + e;
      // Failures are logged at level 5 without checking mIsLogEnabled, then rethrown with the
      // query text.
      getLogger().write(
            METHOD_NAME,
            errMsg,
            Log.ERROR);
      throw new ResponseException(errMsg);
    }
    finally
    {
      try
      {
      // Close errors are swallowed so they cannot replace the result or an earlier exception.
      if (rset != null)
        rset.close();
      }
      catch (SQLException e)
      {
      }
    }
  } // loadCodes

  private Logger getLogger()
  {
    return mLogger;
  }

  private void setLogger(Logger logger)
  {
    mLogger = logger;
  }

  /**
   * One lookup type's map from key to code. mType stays null until clear(type), which is the only
   * place it is set.
   */
  private class TypeList
  {
    Hashtable mResponseLookups = new Hashtable();
    String mType = null;

    TypeList()
    {
    }

    void putCode(ResponseLookupKey key, String code)
    {
      mResponseLookups.put(key, code);
    }

    String getCode(ResponseLookupKey key)
    {
      return (String)mResponseLookups.get(key);
    }

    boolean containsKey(ResponseLookupKey key)
    {
      return mResponseLookups.containsKey(key);
    }

    void clear(String type)
    {
      mType = type;
      mResponseLookups.clear();
    }

    String getType()
    {
      return mType;
    }

    public boolean equals(Object obj)
    {
      // An unassigned slot is equal to nothing.
      if (mType == null)
        return false;

      String type = null;
      // Compares either with another TypeList or with a type String. Any other object is unequal.
      if (obj.getClass() == getClass())
      {
        TypeList typeList = (TypeList)obj;
        type = typeList.getType();
      }
      else if (obj instanceof String)
      {
        type = (String)obj;
      }
      else
      {
        return false;
      }

      return mType.equals(type);
    }
  }  // class TypeList
} // END Class ResponseLookupCache
