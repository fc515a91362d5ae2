/*
 * Fans data objects out to every registered ModelListener: a source calls produce for each object,
 * and each listener receives it tagged with this producer's id, in the order the listeners were
 * added.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;

/**
 * Pushes the data objects of a data source to its listeners as they arrive (the counterpart of a
 * sampler, which is polled).
 */
public class DataModelProducer implements Cloneable {

	protected String id;
	protected ArrayList listeners = new ArrayList();

	public DataModelProducer() {
	}

	public DataModelProducer(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void addModelListener(ModelListener l) {
		// Null and duplicate listeners are ignored, so no listener receives the same object twice
		// from one produce call.
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeModelListener(ModelListener l) {
		listeners.remove(l);
	}

	/**
	 * Hands the data object to every listener, in registration order.
	 */
	public void produce(DataObj obj) {
		for (int i = 0; i < listeners.size(); i++) {
			((ModelListener) listeners.get(i)).dataObjArrived(obj, id);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		DataModelProducer result = (DataModelProducer) super.clone();
		// A fresh list stops the clone from sharing, and so notifying, the original's listeners.
		result.listeners = new ArrayList();
		return result;
	}
}
