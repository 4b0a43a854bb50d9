/*
 * Keeps one shared map from node name to a Vector of ActionPattern entries read from
 * wf_mailer_tags, and decides which action applies to a message body. load fills or extends a
 * node's list, and match then returns the action of the first stored pattern found in the body.
 * Both match and toString(nodeName) need load to have run for that node first.
 */
package oracle.apps.fnd.wf.mailer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.apps.fnd.common.VersionInfo;

/**
 * The ActionPatternList class matches nodes to action.
 *
 */

public final class ActionPatternList 
{
    public static final String RCS_ID="$Header: ActionPatternList.java 26.2 2003/03/11 16:59:00 devuser ship $";
    public static final boolean RCS_ID_RECORD = 
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    //Constants
    private static final String CLASS_PREFIX = ActionPatternList.class.getName() + ".";

    //Private variables
    private Hashtable mActionPatternLists;
    /**
     * Created once in the static initializer; getInstance always returns this same object, so
     * every caller shares the loaded lists.
     */
    private static ActionPatternList mInstance;

    //Public methods
    static 
    {
        mInstance = new ActionPatternList();
    }

    private ActionPatternList()
    {
        mActionPatternLists = new Hashtable();
    }

    public static ActionPatternList getInstance()
    {
        return(mInstance);
    }

    void load(String nodeName, Connection connection)
        throws ActionPatternException
    {
        String METHOD_NAME = "load(Connection)";

        StringBuffer sqlBuf = new StringBuffer(1024);
        sqlBuf.append("SELECT action, pattern ");
        sqlBuf.append(" FROM wf_mailer_tags ");
        // Node-specific rows are combined with the rows stored under '-WF_DEFAULT-'. UNION drops
        // only rows that match in both action and pattern, so rows with the same pattern but
        // different actions still arrive, and the pattern-only equality check then skips every one
        // after the first.
        sqlBuf.append(" WHERE name = :1 ");
        sqlBuf.append(" UNION ");
        sqlBuf.append(" SELECT action, pattern ");
        sqlBuf.append(" FROM wf_mailer_tags ");
        sqlBuf.append(" WHERE name = '-WF_DEFAULT-'");
        String sql = sqlBuf.toString();
        String action = null;
        String pattern = null;
        ActionPattern ap = null;
        String errMsg = null;
        PreparedStatement pStmt = null;
        ResultSet rset = null;
        try 
        {
            pStmt = connection.prepareStatement(sql);
            pStmt.setString(1,nodeName);
            rset = pStmt.executeQuery();
            // An existing list for the node is reused, so a second load adds only patterns not yet
            // present and never removes or replaces entries.
            Vector apList = (Vector) mActionPatternLists.get(nodeName);
            if (apList == null)
            {
                apList = new Vector();
                mActionPatternLists.put(nodeName,apList);
            }
            while (rset.next()) 
            {
                action = rset.getString("ACTION");
                pattern = rset.getString("PATTERN");
                ap = new ActionPattern(action, pattern);
                //Only add new ap
                if (apList.indexOf(ap) < 0) apList.addElement(ap);
            }
        }
        catch (SQLException e) 
        {
           errMsg = "Failure to executeQuery() or read ResultSet. "
                    + "Query was {" + sql + "} -> " + e.toString();
           throw new ActionPatternException(errMsg);
        }
        finally 
        {
            // Close failures are swallowed so they cannot hide the exception being thrown from the
            // try block.
            try 
            {
                if (rset != null) rset.close();
                if (pStmt != null) pStmt.close();
            }
            catch (SQLException e) { /*Nothing to do */ }
        }
    }


    public String match(String nodeName, String body)
    {
        Vector apList = (Vector) mActionPatternLists.get(nodeName);
        // Reads the node's list directly, so load must have run for this node first.
        int len = apList.size();
        ActionPattern actionPattern = null;
        for(int i=0; i<len; i++) 
        {
            actionPattern = (ActionPattern) apList.elementAt(i);
            // Plain case-sensitive substring test in list order: with patterns "Undeliverable"
            // then "Out of Office", a body containing both returns the first pattern's action, and
            // a body containing neither returns null.
            if (body.indexOf(actionPattern.getPattern()) > -1) 
            {
                return(actionPattern.getAction());
            }
        }
        return(null);
    }

    public String toString()
    {
        StringBuffer strBuf = new StringBuffer(1024);
        Enumeration en = mActionPatternLists.keys();
        while(en.hasMoreElements()) 
        {
            // One line per loaded node, in Hashtable key order.
            strBuf.append(toString((String)en.nextElement()) + "\n");
        }
        return(strBuf.toString());
    }

    public String toString(String nodeName)
    {
        StringBuffer strBuf = new StringBuffer(1024);
        Vector apList = (Vector) mActionPatternLists.get(nodeName);
        int len = apList.size();
        ActionPattern actionPattern = null;
        for(int i=0; i<len; i++) 
        {
            actionPattern = (ActionPattern) apList.elementAt(i);
            strBuf.append("NODE {" + nodeName + "} " + actionPattern.toString() + " ");
        }
        return(strBuf.toString());
    }
}
