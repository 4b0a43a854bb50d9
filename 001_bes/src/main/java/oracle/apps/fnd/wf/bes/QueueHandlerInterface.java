/*
 * Contract a queue handler must meet so the invoker can create it by class name and drive it: init
 * comes first, with the connection, agent, log and properties, then enqueue and dequeue move
 * events, and destroy releases the handler.
 */
package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

public interface QueueHandlerInterface {

    public static final String RCS_ID = "$Header: QueueHandlerInterface.java 26.3 2004/12/10 00:14:39 wfdev1 noship $";
    public static final boolean RCS_ID_RECORDED =
                                VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    //
    // Mandatory methods to be implemented by the Java class implementing
    // the QueueHandlerInterface
    //

    public void init(java.sql.Connection conn,
                            oracle.apps.fnd.wf.bes.server.AgentEO mAgent,
                            oracle.apps.fnd.common.Log log,
                            String uniqueLogId,
                            java.util.Properties props) throws QueueHandlerException;



    /**
     * Returns a String result that the invoker hands back to its own caller unchanged.
     */
    public String enqueue(BusinessEvent evt) throws QueueHandlerException;

    public BusinessEvent dequeue() throws QueueHandlerException;


    public void destroy();


    public java.lang.String getMsgId() throws QueueHandlerException;

    public oracle.sql.CLOB getEventData();

    public void setCorrelationId(String corrId);

}
