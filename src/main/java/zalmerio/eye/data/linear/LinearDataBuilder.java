/*
 * Reads records in order from a LinearDataSource and serves them to callers. A generic getRecords
 * call is cast to a LinearDataQuery and handed to getLinearRecords. goTo moves the source to a
 * stored reference, and subclasses supply the positioning, parsing and cancel logic.
 */
package zalmerio.eye.data.linear;

import org.apache.log4j.Logger;

import zalmerio.eye.data.DataBuilder;
import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

public abstract class LinearDataBuilder extends DataBuilder implements Cloneable {
	static Logger log = Logger.getLogger(LinearDataBuilder.class);

	public RecordsResult getRecords(DataQuery query) {
		// Throws ClassCastException if the query is not a LinearDataQuery, so generic callers must
		// pass linear queries.
		return getLinearRecords((LinearDataQuery) query);
	}

	// change the builder reference to point to the position
	public void goTo(DataReference ref) throws Exception {
		// Resets first so builder state from the old position does not carry over; getDataSource
		// must return a LinearDataSource or the cast fails.
		reset();
		((LinearDataSource) getDataSource()).goToByRef(ref);
	}

	// Return the builder reference
	public abstract DataReference getCurrentReference() throws Exception;

	public abstract void reset() throws Exception;

	public abstract LinearDataSource getLinearDataSource();

	public abstract RecordsResult getLinearRecords(LinearDataQuery query);

	public abstract DataReference getDataBuilderReference() throws Exception;

	public abstract void goToDataBuilderReference(DataReference ref) throws Exception;

	public abstract RecordsResult getRecordsFromData(Object data);

	public abstract RecordsResult getRecordsFromStringData(String data, DataReference ref);

	public abstract RecordsResult getRecordsFromStringData(String data);

	public abstract void cancel();

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Adds no copying of its own, so subclasses that hold mutable state must copy it in their
		// own clone.
		LinearDataBuilder ldb = (LinearDataBuilder) super.clone();
		return ldb;
	}
}
