package zalmerio.logic.status;

import java.util.ArrayList;

import zalmerio.logic.rules.RuleEvent;

/**
 * Base class that notifies registered listeners of status changes
 * 
 */
public class StatusLogic implements Cloneable {

	/**
	 * no change in status
	 */
	public static final int STATUS_NO_CHANGE = 0;

	/**
	 * status is changed correct
	 */
	public static final int STATUS_CHANGE = 1;

	/**
	 * 
	 * error in change of status status is changed incorrect
	 */
	public static final int STATUS_CHANGE_ERROR = -1;

	/**
	 * list of status listeners
	 */
	protected ArrayList listenerList = new ArrayList();

	/**
	 * add new status listener
	 * 
	 * @param l --
	 *           event listener
	 */
	public void addStatusChangedListener(StatusChangedListener l) {
		// Duplicates, compared with equals, are ignored, so a listener is notified once per event.
		if (!listenerList.contains(l)) {
			listenerList.add(l);
		}
	}

	/**
	 * remove status listener
	 * 
	 * @param l --
	 *           event listener
	 */
	public void removeStatusChangedListener(StatusChangedListener l) {
		// Removing a listener that was never added has no effect.
		listenerList.remove(l);
	}

	/**
	 * fire status change
	 * 
	 * @param event --
	 *           new status event
	 */
	protected void fireStatusChanged(StatusChangedEvent event) {
		// Listeners run in registration order on the calling thread. Size is re-read on every
		// pass, so a listener added during dispatch is also called.
		for (int i = 0; i < listenerList.size(); i++) {
			StatusChangedListener l =
				(StatusChangedListener) listenerList.get(i);
			l.statusChanged(event);
		}
	}

	/**
	 * fire status change
	 * 
	 * @param oldStatus --
	 *           previous status
	 * @param newStatus --
	 *           new status
	 * @param contextSource --
	 *           context of solution
	 * @param statusType --
	 *           type of status
	 */
	protected void fireStatusChanged(
		Status oldStatus,
		Status newStatus,
		Object contextSource,
		String statusType) {

		fireStatusChanged(
			new StatusChangedEvent(
				this,
				oldStatus,
				newStatus,
				contextSource,
				statusType));
	}

	/**
	 * fire rule status
	 * 
	 * @param oldStatus --
	 *           previous status
	 * @param newStatus --
	 *           new status
	 * @param contextSource --
	 *           context of solution
	 * @param statusType --
	 *           type of status
	 * @param cause --
	 *           rule event that caused the change
	 */
	protected void fireRuleStatusChanged(
		Status oldStatus,
		Status newStatus,
		Object contextSource,
		String statusType,
		RuleEvent cause) {

		fireStatusChanged(
			new RuleStatusChangedEvent(
				this,
				oldStatus,
				newStatus,
				contextSource,
				statusType,
				cause));
	}

	/**
	 * clone with array list
	 */
	@Override
	public Object clone() {
		try {
			StatusLogic obj = (StatusLogic) super.clone();
			// The clone gets its own list, so registrations made on it later do not reach the
			// original. The listener objects themselves are shared.
			obj.listenerList = (ArrayList) listenerList.clone();
			return obj;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// Only reached if super.clone throws. That cannot happen while this class implements
		// Cloneable.
		return null;
	}

}
