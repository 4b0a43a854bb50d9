package oracle.apps.fnd.wf.bes.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.bes.BusinessEventException;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.RAW;

/**
 * AgentEO encapsulates agent infrastructure data structures for Business Event Agents.
 * The agent data is read from wf_agents joined with wf_systems.
 */
public class AgentEO {

    public static final String RCS_ID = "$Header: AgentEO.java 26.0 2004/06/11 22:33:51 devuser noship $";
    public static final boolean RCS_ID_RECORDED =
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    public String toString()
    {
        // Every field is followed by the delimiter, including the last, so the text ends with
        // ",}"; null fields print as "null", e.g. AgentEO{mAgentName=X,mOwnerName=null,...,}.
        String DELIMITER = ",";
        StringBuffer strBuff = new StringBuffer().append("AgentEO")
            .append("{")
            .append("mAgentName=").append(mAgentName).append(DELIMITER)
            .append("mOwnerName=").append(mOwnerName).append(DELIMITER)
            .append("mQueueName=").append(mQueueName).append(DELIMITER)
            .append("mAgentGuid=").append(mAgentGuid).append(DELIMITER)
            .append("mSystemName=").append(mSystemName).append(DELIMITER)
            .append("mQueueHandler=").append(mQueueHandler).append(DELIMITER)
            .append("}");
        
        return strBuff.toString();
    }

    private String mAgentName;
    private String mOwnerName;
    private String mQueueName;
    private RAW mAgentGuid;
    private String mSystemName;
    private String mQueueHandler;
    
    private final static String CLASS_PREFIX = AgentEO.class.getName() + ".";
    private static final String JAVA_TYPE = "java://";
    
    /**
     * Constructor.
     *
     * @param conn The database connection used to retrieve information from wf tables.
     * @param agentName The name of the agent as specified in the wf_agents.    
     */   
    public AgentEO(Connection conn, String agentName)
      throws BusinessEventException, IllegalArgumentException
    {
        if (conn == null)
        {
            throw new IllegalArgumentException("connection cannot be null");
        }
        
        if (agentName == null)
        {
            throw new IllegalArgumentException("name cannot be null");
        }

        mAgentName = agentName; // The agent name can be not qualified. It will use the default system guid by logging in the schema.  
        // Must run after mAgentName is set, because the query binds it and the error messages
        // include it.
        populateAgentInfo(conn);          
    }  
    
    /**
     * Returns the agentName
     */    
    public String getAgentName()
    {
        return mAgentName;
    }
    
    /**
     * Returns the ownerName
     */    
    public String getOwnerName()
    {
        return mOwnerName;
    }
    /**
     * Returns the queueName
     */
    public String getQueueName()
    {
        return mQueueName;
    }
    
    /**
     * Returns the agent gruid
     */
    public RAW getAgentGuid()
    {         
        return mAgentGuid;
    }
    
    /**
     * Returns the system name
     */
    public String getSystemName()
    {
        return mSystemName;
    }
    
    /**
     * Returns the definition of the queue handler.
     */
    public String getQueueHandler()
    {
        // A Java queue handler is returned without its "java://" prefix.
        if( isJavaQueueHandler() )
          return mQueueHandler.substring(JAVA_TYPE.length());
        else
          return mQueueHandler;
    }

    /**
     * Returns the boolean flag whether the QueueHandler is in Java Type.
     */
    public boolean isJavaQueueHandler()
    {
        // A null handler means both handler columns were null, so it is reported as non-Java and
        // getQueueHandler returns null.
        if ( mQueueHandler ==  null)
            return false;
        else
            return mQueueHandler.startsWith(JAVA_TYPE);
    }
    
    private void populateAgentInfo(Connection conn)
      throws BusinessEventException
    {                  
        OraclePreparedStatement ops = null;
        OracleResultSet ors = null;
      
        try
        {
            String sql = "/* $Header: AgentEO.java 26.0 2004/06/11 22:33:51 devuser noship $ */\n" +
                        "  SELECT a.guid, s.name , a.queue_name, \n" +
                        "        DECODE(a.QUEUE_HANDLER, NULL, DECODE(a.JAVA_QUEUE_HANDLER, NULL, NULL, 'java://' || a.JAVA_QUEUE_HANDLER), \n" +
                        "                                a.QUEUE_HANDLER ) \n" +
                        " from wf_agents a, wf_systems s \n" +
                        " where a.name = :1 \n" +
                        " and   a.system_guid = wf_core.translate('WF_SYSTEM_GUID') \n" +
                        " and   a.system_guid = s.guid \n" ;
            
            ops = (OraclePreparedStatement)conn.prepareStatement(sql);
            // Column defines give the driver the expected type and maximum size of each selected
            // column before execution; the guid is defined as binary so it can be read back as a
            // RAW.
            ops.clearDefines();                
            ops.defineColumnType(1, Types.BINARY);
            ops.defineColumnType(2, Types.VARCHAR, 30);
            ops.defineColumnType(3, Types.VARCHAR, 80);
            ops.defineColumnType(4, Types.VARCHAR, 300);
                          
            ops.setString(1,mAgentName);
            ors = (OracleResultSet)ops.executeQuery();
                                                               
            // Only the first matching row is read; any further rows are ignored, and no row at all
            // becomes a BusinessEventException.
            if (ors.next())
            {
                mAgentGuid = ors.getRAW(1);
                mSystemName = ors.getString(2);
                setQueueInfo(ors.getString(3));
                mQueueHandler = ors.getString(4);
            }
            else
            {
                throw new BusinessEventException("The agent could not be found: " + mAgentName);
            }
        }
        catch(SQLException ex)
        {
            // The SQLException is kept as the linked cause so callers can see the database error.
            throw new BusinessEventException("A SQL error occurred retrieving the agent: " + mAgentName + "; see the linked exception for details.", ex);
        }
        finally
        {
            // Close failures are swallowed so they cannot replace the result or an exception
            // already being thrown; the result set is closed before its statement.
            try
            {
                if (ors != null)
                     ors.close();
                if ( ops != null)
                    ops.close();
            }
            catch(Exception ex)
            {
                // do nothing
            }         
        }        
    }
    
    private void setQueueInfo(String qualifiedQueueName)
    {
        if (qualifiedQueueName != null)
        {
            // Splits at the first dot: "APPS.WF_IN" gives owner APPS and queue WF_IN, "A.B.C"
            // gives owner A and queue B.C, and a name with no dot leaves mOwnerName null.
            int ix = qualifiedQueueName.indexOf(".");
            if (ix == -1) 
            {
                mQueueName = qualifiedQueueName;
            }
            else
            {
                mOwnerName = qualifiedQueueName.substring(0, ix);
                mQueueName = qualifiedQueueName.substring(ix + 1);                          
            }                    
        }
    }
}
