/*
 * Keeps an in-memory list of subscriptions guarded by the instance lock. It returns the
 * subscriptions whose selector matches an event name, in the order they were added.
 */
package oracle.apps.fnd.wf.bes;

import com.sun.java.util.collections.ArrayList;

import oracle.apps.fnd.common.VersionInfo;

public class SubscriptionManager {
    public static final String RCS_ID = "$Header: SubscriptionManager.java 26.0 2002/08/10 00:30:06 wfdev3 ship $";
    public static final boolean RCS_ID_RECORDED =
                                VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

	private ArrayList subscriptions = new ArrayList();

	SubscriptionManager() {
	}

	/**
	 * Duplicates are kept. remove and contains compare with equals, which Subscription does not
	 * override, so they match only the same object, and remove drops a single copy.
	 */
	public synchronized void addSubscription(Subscription subscription) {
		subscriptions.add(subscription);
	}

	public synchronized void removeSubscription(Subscription subscription) {
		subscriptions.remove(subscription);
	}

	public synchronized boolean containsSubscription(Subscription subscription) {
		return subscriptions.contains(subscription);
	}

	Subscription[] getMatchingSubscriptions(String eventName) {
		ArrayList matchingSubscriptions = new ArrayList();
		synchronized(this) {
			for(int i = 0; i < subscriptions.size(); i++) {
				Subscription subscription = (Subscription)subscriptions.get(i);
				if (subscription.matches(eventName)) {
					matchingSubscriptions.add(subscription);
				}
			}
		}
		// Returns a new array, which is empty when nothing matches.
		return (Subscription[])matchingSubscriptions.toArray(new Subscription[0]);
	}
}
