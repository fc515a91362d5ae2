/*
 * Callback through which a producer or sampler delivers each data object with its source id.
 */
package zalmerio.logic.sources;

/**
 * Receives the data objects a producer or sampler reads.
 */
public interface ModelListener {

	public void dataObjArrived(DataObj obj, String sourceId);
}
