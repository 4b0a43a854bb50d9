package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

  /**
   * The Dispatch Thread calls the listener's onBusinessEvent method to pass a
   * BusinessEvent object. This gives the listener an opportunity to handle the event.
   * Each Dispatch Thread is dedicated to dispatch one event to one listener.
   */

/*package*/ class DispatchThread extends Thread
{


// ----------------------------------------------------------------------------------
// Static Variables
// ----------------------------------------------------------------------------------

  public static final String RCS_ID =
    "$Header: DispatchThread.java 26.1 2002/11/13 00:34:14 wfdev2 ship $";
  public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");


// ----------------------------------------------------------------------------------
// Member Variables
// ----------------------------------------------------------------------------------

  private BusinessEvent        businessEvent;
  private BusinessEventListener businessEventListener;


// ----------------------------------------------------------------------------------
// Constructors
// ----------------------------------------------------------------------------------

    /**
     * Creates a Dispatch Thread.
     *
     * @param   businessEvent  business event to process
     * @param   listener       listener to receive the event
     */

  DispatchThread(BusinessEvent businessEvent, BusinessEventListener listener)
  {

    // Every dispatch thread has this same name.
    super("BES Dispatch Thread");

    this.businessEvent = businessEvent;
    this.businessEventListener = listener;

  } // DispatchThread


// ----------------------------------------------------------------------------------
// Methods
// ----------------------------------------------------------------------------------

    /**
     * Passes the event to the listener.
     */

  public void run()
  {

    // An exception from the listener ends only this thread. The same event object is shared with
    // the other dispatch threads for this event.
    businessEventListener.onBusinessEvent(businessEvent);

  } // run


} // DispatchThread
