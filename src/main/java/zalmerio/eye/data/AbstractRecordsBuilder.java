/*
 * Base for configurable records builders, giving them the RecordsBuilder configuration tag and a
 * logger named after the concrete subclass.
 */
package zalmerio.eye.data;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

/**
 * <p>An Abstract Records Builder</p>
 * <p>collects records built by a record builder into a <code>RecordsResult</code></p>
 */
public abstract class AbstractRecordsBuilder extends Configurator {
	public static final String RECORDS_BUILDER_TAG = "RecordsBuilder";

	/** RecordsBuilder logger */
	protected Logger log = Logger.getLogger(getClass());

	@Override
	public String getTagName() {
		return RECORDS_BUILDER_TAG;
	}
}
