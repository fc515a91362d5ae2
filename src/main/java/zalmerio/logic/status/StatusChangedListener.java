/*
 * Callback that receives each StatusChangedEvent, including the rule-caused subclass.
 */
package zalmerio.logic.status;

import java.util.EventListener;

public interface StatusChangedListener extends EventListener {

	public void statusChanged(StatusChangedEvent event);
}
