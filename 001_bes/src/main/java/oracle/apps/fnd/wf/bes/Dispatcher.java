/*
 * Hands a business event to the listener of every subscription matching its name, starting one
 * DispatchThread per listener.
 */
package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

class Dispatcher
{


// ----------------------------------------------------------------------------------
// Static Variables
// ----------------------------------------------------------------------------------

  public static final String RCS_ID =
    "$Header: Dispatcher.java 26.0 2002/08/10 00:32:38 wfdev2 ship $";
  public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");


// ----------------------------------------------------------------------------------
// Methods
// ----------------------------------------------------------------------------------

  /**
   * Makes the event read-only and hands it to each matching subscription's
   * listener on its own thread.
   */
  void dispatch(BusinessEvent businessEvent)
  {

    String eventName =  businessEvent.getName();

    Subscription[] subscriptions = BusinessEventSystem.getSubscriptionManager()
                                   .getMatchingSubscriptions(eventName);

    // Every listener thread shares this one event object, so it is made read-only before the first
    // thread starts.
    businessEvent.setWritable(false);

    for(int i = 0;i < subscriptions.length;i++)
    {

      DispatchThread dispatchThread = new DispatchThread(businessEvent,
                                            subscriptions[i].getBusinessEventListener());
      // Threads are started and never joined, so dispatch returns without waiting for any
      // listener; with no matching subscriptions, no thread is started.
      dispatchThread.start();

    } // for(int i = 0;i < subscriptions.length;i++)

  } // dispatch


} // Dispatcher
