package zalmerio.eye.data.transform;

import java.util.EventListener;

/**
 * Listens to the progress of a transformation (export) of a log.
 */
public interface TransformationListener extends EventListener {

	/**
	 * called when the status of a transformation changed
	 */
	public void transofrmationStatusChanged(TransformationEvent evt);
}
