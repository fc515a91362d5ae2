/*
 * Pull-style reader: call init once, then call buildNextAtomicModel and commit in turns; interrupt
 * is the way to break off.
 */
package zalmerio.logic.atomic.model;

/**
 * Reads a data source and builds atomic models from it, one data unit at a time.
 */
public interface AtomicModelBuilder {

	public void init();

	/**
	 * @return the models built from the next data unit, null when no data is left for now
	 */
	public AtomicModel[] buildNextAtomicModel();

	/**
	 * Called once the models returned were handed on.
	 */
	public void commit();

	public void interrupt();
}
