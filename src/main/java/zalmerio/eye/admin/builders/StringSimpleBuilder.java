/*
 * Builds a log browser over an in-memory array of event strings. Each createLogDataSource call
 * wraps the events set at that moment in a new StringsDataSource, using an empty array when none
 * are set.
 */
package zalmerio.eye.admin.builders;

import java.util.HashMap;

import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.StringsDataSource;

public class StringSimpleBuilder extends SimpleLogBrowserBuilder {
	protected String[] events = null;
	/**
	 * Returned directly by getUIProperties, so callers change this map in place.
	 */
	protected HashMap UIProperties = new HashMap();

	@Override
	protected LogDataSource createLogDataSource() throws Exception {
		StringsDataSource ds = new StringsDataSource();
		if (events == null) {
			ds.setStrings(new String[0]);
		} else {
			ds.setStrings(events);
		}
		return ds;
	}

	public String[] getEvents() { return events; }

	public void setEvents(String[] events) { this.events = events; }

	public HashMap getUIProperties() { return UIProperties; }
}
