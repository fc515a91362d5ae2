package zalmerio.eye.data.util;

import zalmerio.eye.data.Record;
import zalmerio.eye.util.Configurator;

/**
 * This abstract class is responsible for record transformation. That is, a record instance is created from another (transformed) record to be used instead of
 * the given record.
 */
public abstract class RecordTransformer extends Configurator {

	/** The XML Tag name for configuration purpose. */
	public static final String RECORD_TRANSFORMER_TAG = "RecordTransformer";

	/*
	 * (non-Javadoc)
	 * 
	 * @see zalmerio.eye.util.Configurator#getTagName()
	 */
	public String getTagName() {
		// Every subclass returns this same tag, so all record transformers share one element name
		// whatever their concrete class.
		return RECORD_TRANSFORMER_TAG;
	}

	/**
	 * Transforms the given record into another one (or the same).
	 * 
	 * @param r
	 *            The record to transform
	 * @return The transformed record
	 */
	public abstract Record transformRecord(Record r);

}
