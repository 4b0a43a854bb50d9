/*
 * The single callback each subscription implementation supplies: handle one business event for a
 * given subscription row and context, and report failure as a BusinessEventException.
 */
package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.common.WorkflowContext;

public interface SubscriptionInterface {

    public static final String RCS_ID =
            "$Header: SubscriptionInterface.java 26.3 2003/11/20 07:04:41 wfdev2 noship $";
    public static final boolean RCS_ID_RECORDED =
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    public void onBusinessEvent(oracle.apps.fnd.wf.bes.server.Subscription subEO,
                                BusinessEvent event, WorkflowContext context) throws BusinessEventException;

}
