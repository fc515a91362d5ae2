/*
 * Carries the values for updating the stored information about one host. A request is valid only
 * when both host and name are non-empty; every other field may be left unset.
 */
package zalmerio.eye.util.hosts;

import java.util.HashMap;
import java.util.Set;

import zalmerio.eye.site.UserContext;

public class UpdateHostInfoRequest{
	
	protected String host;
	protected String name;
	protected Set logIds;
	protected boolean useInDashboard;
	/**
	 * Kept separately from useInDashboard, and neither setter changes the other, so a caller that
	 * sets the dashboard flag must set this too.
	 */
	protected boolean useInDashboardSet;
	protected String defaultAccountId;
	/**
	 * A raw map whose key and value types are not fixed by this class.
	 */
	protected HashMap measurementConfigurations;
	protected UserContext userContext;
	/**
	 * True unless set otherwise.
	 */
	protected boolean doSave = true;
	

	/**
	 * A null or empty host or name makes the request invalid. No other field is checked.
	 */
	public boolean isRequestValid() {
		if(host == null || host.length() ==0 || name == null || name.length() == 0){
			return false;
		}
		return true;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Set getLogIds() {
		return logIds;
	}
	public void setLogIds(Set logIds) {
		this.logIds = logIds;
	}
	public boolean isUseInDashboard() {
		return useInDashboard;
	}
	public void setUseInDashboard(boolean useInDashboard) {
		this.useInDashboard = useInDashboard;
	}
	public boolean isUseInDashboardSet() {
		return useInDashboardSet;
	}
	public void setUseInDashboardSet(boolean useInDashboardSet) {
		this.useInDashboardSet = useInDashboardSet;
	}
	public String getDefaultAccountId() {
		return defaultAccountId;
	}
	public void setDefaultAccountId(String defaultAccountId) {
		this.defaultAccountId = defaultAccountId;
	}
	public HashMap getMeasurementConfigurations() {
		return measurementConfigurations;
	}
	public void setMeasurementConfigurations(HashMap measurementConfigurations) {
		this.measurementConfigurations = measurementConfigurations;
	}
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	public boolean isDoSave() {
		return doSave;
	}
	public void setDoSave(boolean doSave) {
		this.doSave = doSave;
	}

}
