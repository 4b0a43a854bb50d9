/*
 * Keeps one shared set of per-node lists of message uids, newest first, each capped at a size
 * fixed by the first nonzero value given to setMaxSize. getInstance() sets the cap to 1000 if it
 * is still unset, so getInstance(int) only takes effect when called before that. add records a
 * uid, clear empties a node's list, and inIgnoreList checks membership by wrapping the uid in
 * MessageUid.
 */
package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;

import java.util.Hashtable;

import oracle.apps.fnd.common.VersionInfo;

public final class IgnoreList 
{
    public static final String RCS_ID="$Header: IgnoreList.java 26.3 2004/06/29 10:55:08 devuser ship $";
    public static final boolean RCS_ID_RECORD = 
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    //Constants
    private static final String CLASS_PREFIX = IgnoreList.class.getName() + ".";

    //Private vars
    private Hashtable mIgnoreLists;
    private  static IgnoreList mInstance;
    private int mMaxSize;


    //Public methods
    static 
    {
        mInstance = new IgnoreList();
    }

    private IgnoreList()
    {
        mIgnoreLists = new Hashtable();
    }

    public static IgnoreList getInstance()
    {
        if (mInstance.getMaxSize() == 0) mInstance.setMaxSize(1000);
        return(mInstance);
    }

    public static IgnoreList getInstance(int maxSize)
    {
        mInstance.setMaxSize(maxSize);
        return(mInstance);
    }

    protected void add(String nodeName, String uid)
        throws IndexOutOfBoundsException
    {
        String METHOD_NAME = "add(String, String)";
        // A null uid is skipped and nothing is stored.
        if (uid == null) return;
        ArrayList ignoreList = (ArrayList) mIgnoreLists.get(nodeName);
        if (ignoreList == null)
        {
            ignoreList = new ArrayList(mMaxSize);
            mIgnoreLists.put(nodeName,ignoreList);
        }
        MessageUid msgUid = new MessageUid(uid);
        if (!ignoreList.contains(msgUid))
        {
            ignoreList.add(0, msgUid);
            int size = ignoreList.size();
            // Past the cap the oldest entry is dropped and the exception is still thrown, though
            // the new uid stays stored: with a cap of 1000, the 1001st uid makes the size 1001,
            // index 1000 is removed and the size is back to 1000.
            if (size > mMaxSize)
            {
                ignoreList.remove(mMaxSize);
                throw new IndexOutOfBoundsException("Maximum ignore list size reached");
            }
        }
    }
    protected void clear(String nodeName)
    {
        String METHOD_NAME = "clear(String)";
        if (mIgnoreLists.containsKey(nodeName))
        {
            ArrayList ignoreList = (ArrayList) mIgnoreLists.get(nodeName);
            // The emptied list stays in the map, so later adds reuse it.
            if (ignoreList != null) ignoreList.clear();
        }
    }

    boolean inIgnoreList(String nodeName, String uid)
    {
        String METHOD_NAME = "inIgnoreList(String, String)";
        MessageUid msgUid = new MessageUid(uid);
        ArrayList ignoreList = (ArrayList) mIgnoreLists.get(nodeName);
        if (ignoreList == null) 
        {
            // A node that never had a uid added is treated as having none.
            return(false);
        }
        else
        {
            return(ignoreList.contains(msgUid));
        }
    }

    private void setMaxSize(int maxSize)
    {
        if (mMaxSize == 0) mMaxSize = maxSize;
    }
    private int getMaxSize()
    {
        return(mMaxSize);
    }

}
