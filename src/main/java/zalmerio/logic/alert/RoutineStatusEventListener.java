/*
 * Accepts routine status events and ignores them, so routine changes never build an alert.
 */
package zalmerio.logic.alert;

import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.status.StatusChangedListener;

public class RoutineStatusEventListener implements StatusChangedListener {


	
	public void statusChanged(StatusChangedEvent event) {

	}

}
