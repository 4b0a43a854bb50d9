/*
 * Pairs an event name selector with a listener. matches accepts an event name only when it equals
 * the selector exactly and case-sensitively, so a null event name never matches.
 */
package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

/**
 * A Subscription maps a particular event name (the selector) to a
 * BusinessEventListener.
 */

public class Subscription {

    public static final String RCS_ID = "$Header: Subscription.java 26.0 2002/08/10 00:29:00 wfdev3 ship $";
    public static final boolean RCS_ID_RECORDED =
                                VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

	private String selector;
	private BusinessEventListener listener;
	private boolean synchronous;
	private int phase;

	public Subscription(String selector, BusinessEventListener listener) {
		this.selector = selector;
		this.listener = listener;
	}

	public String getSelector() {
		return selector;
	}

	public BusinessEventListener getBusinessEventListener() {
		return listener;
	}

	private boolean isSynchronous() {
		return synchronous;
	}

	private int getPhase() {
		return phase;
	}

	/**
	 * selector must be non-null, because equals is called on it. For example, selector
	 * order.created matches order.created but not order.created.v2.
	 */
	boolean matches(String eventName) {
		if (!selector.equals(eventName)) {
			return false;
		}
		return true;
	}
}
