/*
 * Reads dashboard cache settings from the global configuration at each call, so a changed property
 * takes effect without rebuilding this object. Unset properties fall back to 40 days, 7 hours, 1
 * for minutes, and -1 for the cluster update minimum time.
 */
package zalmerio.eye.reports.health.ui;

import zalmerio.config.Configuration;

public class DashboardDataConfiguration {
	
	public static final String DAILY_TYPE = "daily";
	public static final String HOURLY_TYPE = "hourly";
	
	public int getAmountOfDays(){
		return  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.cache.daysAmount", 40);
	}

	public int getAmountOfHours(){
		return  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.cache.hoursAmount", 7);
	}

	public int getAmountOfMinutes(){
		return  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.cache.minutesAmount", 1);
	}
	
	public int getClusterUpdateMinTime(){
		return  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.cache.clusterUpdateMinTime", -1);
	}

}
