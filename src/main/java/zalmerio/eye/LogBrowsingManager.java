/*
 * Pages through the records of one log by inheriting all of its browsing from
 * LinearBrowsingManager. It adds only the computation unit bound to this log and the reading of
 * the log's browsing information.
 */
package zalmerio.eye;

import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.impl.LogComputationUnit;

/**
 * The browsing manager of a log: pages through the records of a log configured in
 * conf/logsconf/&lt;id&gt;.xml. All of its browsing is done by LinearBrowsingManager.
 */
public class LogBrowsingManager extends LinearBrowsingManager {

	public LogBrowsingManager() {
		super();
	}

	/**
	 * A computation unit of this log over the given filters (all filters when null)
	 */
	public ComputationUnit createComputationUnit(String[] filters) {
		LogComputationUnit unit = new LogComputationUnit();
		// The unit refers to the log by this manager's id rather than holding the manager.
		unit.setLbmId(getId());
		unit.setFilterIds(filters);
		// Units made here always have their filters calculated.
		unit.setCalculateFilters(true);
		return unit;
	}

	/**
	 * Reads the browsing information (BrowsingInfo element) of the log's configuration.
	 */
	protected void setInformationConfiguration(org.w3c.dom.Element elem) {
		initInfoConfiguration(elem);
	}
}
