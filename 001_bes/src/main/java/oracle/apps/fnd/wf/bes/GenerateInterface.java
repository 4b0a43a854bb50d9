package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.common.WorkflowContext;

// ---------------------------------------------
// -- Workflow Generate Interface
// --
// -- This interface is implemented by any class who wants to
// -- generate Business Object data for BusinessEvents.
// ---------------------------------------------

public interface GenerateInterface
{
  /**
   * EventDispatcher calls generate only when the event has no data. The event is read-only during
   * the call, and a non-null return becomes the event's data.
   */
  public final static String RCS_ID="$Header: GenerateInterface.java 26.0 2003/11/25 22:38:58 asmith noship $";
  public final static boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

  // --------------------------------------------
  // -- generate()
  // ---
  // -- Call the generate method to create Business Object data in the BusinessObjectEO
  // -- for this BusinessEvent.
  // ---

  public abstract String generate(BusinessEvent inMessage, WorkflowContext inContext)
      throws BusinessEventException;

}
