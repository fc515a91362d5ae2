/*
 * Base for configurable record builders that step through a data source one record at a time,
 * forward or backward, returning null past either end; all of them use the RecordBuilder
 * configuration tag.
 */
package zalmerio.eye.data;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

/**
 * <p>An Abstract Record Builder</p>
 * <p>builds one record at a time from its data source, forward or backward</p>
 */
public abstract class AbstractRecordBuilder extends Configurator {
	public static final String RECORD_BUILDER_TAG = "RecordBuilder";

	/** RecordBuilder logger */
	protected Logger log = Logger.getLogger(getClass());

	@Override
	public String getTagName() {
		// This is the element name used for the builder in the configuration XML.
		return RECORD_BUILDER_TAG;
	}

	/**
	 * @return the next record of the data source, or null at its end
	 */
	public abstract Record buildNextRecord();

	/**
	 * @return the previous record of the data source, or null at its start
	 */
	public abstract Record buildPrevRecord();
}
