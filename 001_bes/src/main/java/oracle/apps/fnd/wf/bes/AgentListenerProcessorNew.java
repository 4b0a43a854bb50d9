/*
 * Runs the agent listener service for the Business Event System. init turns the inbound agent into
 * a source type (ERROR for WF_JAVA_ERROR, otherwise EXTERNAL), gets the EventDispatcher shared
 * through static methods, and refuses to start when the system status rules that type out.
 * processMessage takes each BusinessEvent, looks up the sending agent's GUID with a WF_EVENT
 * database call, and gives deferred events a source type of their own from their last
 * subscription. It then hands the event to the dispatcher, sending failures to the error queue or
 * raising a ProcessorException. init must run first, because processMessage reads mSourceType and
 * mEventDispatcher; stop and stopError release the dispatcher.
 */
package oracle.apps.fnd.wf.bes;

import java.sql.SQLException;
import java.sql.Types;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;
import oracle.apps.fnd.cp.gsc.SvcComponentProcessor;
import oracle.apps.fnd.wf.bes.server.Subscription;
import oracle.jdbc.OracleCallableStatement;

/**
 * This is the processor class for the Agent Listener Service
 */
public class AgentListenerProcessorNew extends SvcComponentProcessor {
    public static final String RCS_ID =
      "$Header: AgentListenerProcessorNew.java 26.9 2005/03/01 02:15:20 jsmith noship $";
    public static final boolean RCS_ID_RECORDED =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    /**
     * Set in init and used by every later call; stop and stopError remove it through the static
     * EventDispatcher.removeEventDispatcher rather than through this field.
     */
    private EventDispatcher mEventDispatcher;
    /**
     * Fixed for the life of the processor; processMessage copies it into a local for each event,
     * so a deferred event's resolved type never changes this value.
     */
    private String mSourceType; 
    private static final String CLASS_PREFIX = AgentListenerProcessorNew.class.getName() + ".";
    /**
     * Binds by position: 1 and 2 take the agent name and system, and 3 is the GUID out parameter
     * that getSourceAgentGUID reads back.
     */
    private static final String SOURCE_AGENT_GUID = 
        "{ CALL WF_EVENT.GetSourceAgentGUID ( " + 
        " agent_name => :1, " + 
        " agent_system => :2, " + 
        " agent_guid => :3 " + 
        " )}";
    public AgentListenerProcessorNew() {
        super();
    }

    protected void init() throws ProcessorException {
        final String logId = CLASS_PREFIX + "init()";
        
        String errorMsg=null;
        getLogger().write(logId,"BEGIN", Log.PROCEDURE);
        String agentName = getComponent().getEO().getInboundAgentName();
         getLogger().write(logId,"Inbound Agent Name " + agentName,Log.EXCEPTION);
        // Only the error agent gets ERROR; every other agent, including WF_JAVA_DEFERRED, starts
        // as EXTERNAL.
        if (agentName.equals("WF_JAVA_ERROR") )
            mSourceType = "ERROR";
        else
            mSourceType = "EXTERNAL";
        getLogger().write(logId,"Source Type " + mSourceType,Log.STATEMENT);
        mEventDispatcher = EventDispatcher.getEventDispatcher();
        try {
            // A BusinessEventException from dispatcher setup is turned into a ProcessorException
            // carrying only its message, and increaseNestedCount is then skipped.
            mEventDispatcher.init(getWorkflowContext(),
                                  agentName,
                                  getComponent().getLogger().getUniqueId());
            mEventDispatcher.increaseNestedCount();              
        } catch (BusinessEventException exception) {
            throw new ProcessorException (exception.getMessage());
        }
        String systemStatus = mEventDispatcher.getSystemEO().getSystemStatus();
        // A DISABLED system stops the service from starting at all.
        if ( systemStatus.equals("DISABLED") ) {
            errorMsg =  "System is Disabled. Cannot proceed";
            getLogger().write(logId,
                        errorMsg,
                        Log.ERROR);
            throw new ProcessorException(errorMsg);
        } else if  ( systemStatus.equals("LOCAL") || systemStatus.equals("EXTERNAL") ) {
            // Under LOCAL or EXTERNAL status, the source type must equal the status unless it is
            // ERROR or the agent is WF_JAVA_DEFERRED. For example, status LOCAL with agent WF_IN
            // gives EXTERNAL against LOCAL, so init throws. Any other status, such as ENABLED,
            // skips this check.
            if ( !mSourceType.equals(systemStatus) && !mSourceType.equals("ERROR") && !(agentName.equals("WF_JAVA_DEFERRED"))) {
                errorMsg = "Source type: " +  mSourceType + " not valid for current system status: " +
                             systemStatus;
                getLogger().write(logId,
                        errorMsg,
                        Log.ERROR);
                throw new ProcessorException(errorMsg);
            }
            
             getLogger().write(logId,
                        "Source type is equal to system status or ERROR or Deferred Processing",
                        Log.EXCEPTION);
        }
        getLogger().write(logId,"END", Log.PROCEDURE);
    }
    

    protected void processMessage(Object readObj) throws ProcessorException {
        final String logId = CLASS_PREFIX + "processMessage()";
         getLogger().write(logId,"BEGIN", Log.PROCEDURE);
        Agent fromAgent=null;
        String sourceAgentGUID = null;
        String fromAgentName=null;
        String fromAgentSystem=null;
        BusinessEvent event = (BusinessEvent) readObj;
        // Kept local so the deferred branch can replace it for this event without touching
        // mSourceType.
        String sourceType = mSourceType;
        if (mIsLogEnabled[Log.EXCEPTION])
            getLogger().write(logId,
                        "Processing BusinessEvent " + event.toString(),
                        Log.EXCEPTION);
        if ( !sourceType.equals("ERROR") ) {
            // When the from agent is null, fromAgentName also stays null, so the deferred check
            // below is skipped and the event dispatches with a null GUID.
            fromAgent = event.getFromAgent();
            if ( fromAgent == null ) {
                sourceAgentGUID = null;
                if (mIsLogEnabled[Log.STATEMENT])
                    getLogger().write(logId,
                                        "from Agent is null,setting sourceAgentGUID to null",
                                        Log.STATEMENT);                     
             } else {
                fromAgentName = fromAgent.getAgent();
                if (mIsLogEnabled[Log.EXCEPTION])
                     getLogger().write(logId,
                                        "from Agent name " + fromAgentName,
                                        Log.EXCEPTION);
                fromAgentSystem = fromAgent.getSystem();
                 if (mIsLogEnabled[Log.EXCEPTION])
                    getLogger().write(logId,
                                        "from System name " + fromAgentSystem,
                                        Log.EXCEPTION);
                try {
                   sourceAgentGUID = getSourceAgentGUID(fromAgentName,fromAgentSystem);
                   if (mIsLogEnabled[Log.STATEMENT])
                    getLogger().write(logId,
                                        "Source agent guid " + sourceAgentGUID,
                                        Log.STATEMENT);
                } catch (SQLException exception) {
                    // When the GUID lookup fails, the event is stored on the error queue and is
                    // not dispatched. Only a failure of the error queue itself becomes a
                    // ProcessorException.
                    getLogger().write(logId,
                                exception.getMessage(),
                                Log.ERROR);
                    event.setError(exception);
                    try {
                        mEventDispatcher.putOnErrorQueue(event);
                    } catch (BusinessEventException ex) {
                        throw new ProcessorException(ex.getMessage());
                    }
                    return;                
                }

             } 
        } else {
            sourceAgentGUID = null;
            getLogger().write(logId,
                                    "source agent guid null ",
                                    Log.STATEMENT);
            // Events on the error agent dispatch with max phase -1, the same value that deferred
            // events get below.
            mEventDispatcher.setMaxPhase(-1);
        } 
        //Check if it is deferred processing
        if (fromAgentName !=null && fromAgentName.equals("WF_JAVA_DEFERRED") ) {
            try {
                    // The type resolved here holds for this event only.
                    sourceType = getDeferEventCtx(sourceType,fromAgentName,fromAgentSystem,event);
                    if (mIsLogEnabled[Log.STATEMENT])
                    getLogger().write(logId,
                                      "Source Type " + sourceType,
                                      Log.STATEMENT);
                              
            }catch(BusinessEventException exception) {
                    getLogger().write(logId,
                                exception.getMessage(),
                                Log.ERROR);
                    event.setError(exception);
                    try {
                         mEventDispatcher.putOnErrorQueue(event);
                    } catch (BusinessEventException ex) {
                    throw new ProcessorException(ex.getMessage());
                    }
                    return;
            }
            // Set only after the source type resolves; getDeferEventCtx has already set the min
            // phase.
            mEventDispatcher.setMaxPhase(-1);
            if (mIsLogEnabled[Log.STATEMENT])
                getLogger().write(logId, "Set max phase to -1", Log.STATEMENT);
        }
        String systemStatus = mEventDispatcher.getSystemEO().getSystemStatus();
        // Dispatch goes ahead only when the status is ENABLED or equals the resolved type. For
        // example, status LOCAL with a deferred event resolved to LOCAL dispatches, while an ERROR
        // event under LOCAL status throws.
        if ( systemStatus.equals("ENABLED") || systemStatus.equals(sourceType) )
            try {
                mEventDispatcher.dispatch(sourceType,sourceAgentGUID,event);
            } catch (BusinessEventException exception) {
                String errMsg=exception.getMessage();
                String exSource=exception.getSource();
                // Only exceptions marked EXCP_SOURCE_CUSTOM through setSource are queued to the
                // error queue, and only for sources other than ERROR. The default source,
                // EXCP_SOURCE_WF, always ends in a ProcessorException.
                if (exSource.equals(BusinessEventException.EXCP_SOURCE_CUSTOM)){
                    if (sourceType.equals("ERROR")) 
                        throw new ProcessorException(errMsg);
                    else {    
                        try{
                            mEventDispatcher.putOnErrorQueue(event);
                        }catch (BusinessEventException ex) {
                            // When queueing also fails, both messages are joined into one
                            // ProcessorException.
                            errMsg = errMsg + ex.getMessage();
                            throw new ProcessorException(errMsg);
                        }
                    }
                }
                else
                    throw new ProcessorException(errMsg);
            } 
        else
            throw new ProcessorException("System status does not match the source type");
       // Reached after a successful dispatch, or after a custom-sourced failure has been queued.
       getLogger().write(logId,"END", Log.PROCEDURE);  
    }

    protected void stop() {
        final String logId = CLASS_PREFIX + "stop()";
         getLogger().write(logId,"BEGIN", Log.PROCEDURE);
        // Both shutdown paths do the same thing: they drop the shared dispatcher.
        EventDispatcher.removeEventDispatcher();
         getLogger().write(logId,"END", Log.PROCEDURE);
    }
     protected void stopError() {
        final String logId = CLASS_PREFIX + "stopError()";
        String errorMsg=null;
        getLogger().write(logId,"BEGIN", Log.PROCEDURE);
        EventDispatcher.removeEventDispatcher();
         getLogger().write(logId,"END", Log.PROCEDURE);
    }
    private String getSourceAgentGUID(String agentName,String agentSystem) throws SQLException {
    	final String logId = CLASS_PREFIX + "getSourceAgentGUID()";
    	 getLogger().write(logId,"BEGIN", Log.PROCEDURE); 
        OracleCallableStatement callStmt = null;
        try {
            // The statement comes from the workflow context's connection and is closed in finally;
            // the connection itself is left open.
            callStmt =
 (OracleCallableStatement)getWorkflowContext().getJDBCConnection().prepareCall(SOURCE_AGENT_GUID);
            callStmt.setString(1, agentName);
            callStmt.setString(2, agentSystem);
            // The out GUID is read as a VARCHAR of at most 1024 characters.
            callStmt.registerOutParameter(3, Types.VARCHAR, 0, 1024);
            callStmt.executeUpdate();
            getLogger().write(logId,"END", Log.PROCEDURE); 
            return callStmt.getString(3);
        } catch (SQLException exception) {
            // A new SQLException with a prefixed message is thrown; the original exception is not
            // attached as its cause.
            throw new SQLException("Could " + "not retrieve the source agent's guid " + exception.getMessage());
        } finally {
            if (callStmt != null)
                callStmt.close();
        }
    }

    /**
     * Sets the dispatcher's min phase for a deferred event and returns its source type. With a
     * last-subscription GUID, it loads that subscription and takes its phase and source type;
     * without one, the min phase is 0.
     */
    private String getDeferEventCtx(String mSourceType,String agentName,String agentSystem,BusinessEvent event) throws BusinessEventException {
        final String logId = CLASS_PREFIX + "getDeferEventCtx()";
        getLogger().write(logId,"BEGIN", Log.PROCEDURE);
        Subscription subEO = null;
        String currentSourceType=null;
        String subscriptionGUID = event.getLastSubscription();
        if (mIsLogEnabled[Log.EXCEPTION])
            getLogger().write(logId,
                        "last subscription guid " + subscriptionGUID,
                        Log.EXCEPTION);
        if (subscriptionGUID != null) {
           subEO=Subscription.getSubscription(getWorkflowContext().getJDBCConnection(),subscriptionGUID);
           // A subscription with a null source type falls through to the system-name rule below,
           // but its phase is still applied.
           currentSourceType = subEO.getSourceType();
           mEventDispatcher.setMinPhase(subEO.getPhase());
        } else {
           getLogger().write(logId,
                        "set min phase to 0",
                        Log.STATEMENT);
           mEventDispatcher.setMinPhase(0);
        }    

        // Without a subscription type, the result is LOCAL only when the agent is WF_JAVA_DEFERRED
        // and its system equals the local system name; every other path returns EXTERNAL. For
        // example, a deferred event from system SYS_A on local system SYS_A gives LOCAL, while one
        // from SYS_B, or with a null system, gives EXTERNAL.
        if (currentSourceType == null ) {
            String localSystemName = mEventDispatcher.getSystemEO().getSystemName();
            if ( agentName.equals("WF_JAVA_DEFERRED") && agentSystem != null && (agentSystem.equals(localSystemName))) 
                return "LOCAL";
            else if ( agentSystem != null && agentSystem.equals(localSystemName) )
                if (!agentName.equals("WF_JAVA_DEFERRED") && agentSystem.equals(localSystemName))
                    return "EXTERNAL";
                else
                    return "EXTERNAL";
            else
                return "EXTERNAL"; 
       } else
          return currentSourceType;   
    }
}
