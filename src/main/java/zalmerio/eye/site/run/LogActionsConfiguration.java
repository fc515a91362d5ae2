/*
 * Reads four log action settings from the application properties once, on the first call to
 * getInstance, and keeps them in one shared instance. The instance is never rebuilt, so later
 * changes to the properties are not seen.
 */
package zalmerio.eye.site.run;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;

/**
 * What is generated for new logs (see LogsDataGenerator): reports, dashboard data and index, and
 * the cpu limit of that generation. Read from the properties logActions.runReports,
 * logActions.runDashboard, logActions.runIndexing (all true by default) and logActions.cpuLimit
 * (-1, no limit, by default).
 */
public class LogActionsConfiguration {

	private static LogActionsConfiguration current = null;

	protected boolean runReports = true;
	protected boolean runDashboard = true;
	protected boolean runIndexing = true;
	/**
	 * Whatever value logActions.cpuLimit holds is kept as is; -1 is used when the property is
	 * absent.
	 */
	protected double cpuLimit = -1;

	protected LogActionsConfiguration() {
		PropertyManager props = Configuration.getInstance().getPropertiesManager();
		runReports = props.getPropertyAsBoolean("logActions.runReports", true);
		runDashboard = props.getPropertyAsBoolean("logActions.runDashboard", true);
		runIndexing = props.getPropertyAsBoolean("logActions.runIndexing", true);
		cpuLimit = props.getPropertyAsDouble("logActions.cpuLimit", -1);
	}

	/**
	 * Synchronized so that two first callers cannot both build an instance.
	 */
	public static synchronized LogActionsConfiguration getInstance() {
		if (current == null) {
			current = new LogActionsConfiguration();
		}
		return current;
	}

	public boolean isRunReports() {
		return runReports;
	}

	public boolean isRunDashboard() {
		return runDashboard;
	}

	public boolean isRunIndexing() {
		return runIndexing;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}
}
