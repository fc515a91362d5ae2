/*
 * Base for builders of a log data source's header; subclasses create the header and inherit the
 * Configurator handling under the HeaderBuilder tag.
 */
package zalmerio.eye.data.log;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

/**
 * Builds the header (<code>LogDataSourceHeader</code>) of a log data source.
 */
public abstract class AbstractLogDSHeaderBuilder extends Configurator {
	public static final String HEADER_BUILDER_TAG = "HeaderBuilder";

	/**
	 * Named after the runtime class, so each builder logs under its subclass's name.
	 */
	protected Logger log = Logger.getLogger(getClass());

	@Override
	public String getTagName() {
		return HEADER_BUILDER_TAG;
	}

	/**
	 * @param ds the data source
	 * @return the header of the passed data source, or null
	 */
	public abstract LogDataSourceHeader createHeader(LogDataSource ds);
}
