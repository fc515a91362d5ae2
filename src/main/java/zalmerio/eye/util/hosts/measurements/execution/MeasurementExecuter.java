/*
 * Base for measurement runners chosen by host type, holding the host, the measurement types and
 * the account ids that a subclass's execute works with. getMeasurementExecuterByHostType builds a
 * runner for "windows" or "unix"; shouldExecute and updateExecutionStatus read and write the
 * per-host, per-type run status kept by HostsManager, and getPreferedAccountId picks the account
 * to run with.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;

public abstract class  MeasurementExecuter {
	protected  static final HashMap executers = new HashMap();
	public static final String SCRIPT_RESULTS_SEP = "\n";

	static{
		executers.put("windows","zalmerio.eye.util.hosts.measurements.execution.WindowsMeasurementExecuter");
		executers.put("unix","zalmerio.eye.util.hosts.measurements.execution.UnixMeasurementExecuter");
	}
	
	
	 protected  static final org.apache.log4j.Logger  log =
	   org.apache.log4j.Logger.getLogger(MeasurementExecuter.class);
	 
	 
	protected String host;  
	protected String measurementType;
	protected List accountsIds = null;
	protected String defaultAccountId = null;

	 public abstract  HostMeasurement execute();
	
	
	 /**
	  * Runs when no status is cached or the last run did not fail. After a failure the property
	  * hostMeasurementExecutionSuspendTime (default DateUtil.DAY_UNIT) decides: a positive value
	  * waits that many milliseconds, 0 always reruns, a negative value never does. Example:
	  * suspend time 3600000 with a failure 1800000 ago gives false. A cached but null status runs
	  * unless the property is negative.
	  */
	 public  boolean shouldExecute(String host,String measurmentType){
		 HostsManager hostsMgr = HostsManager.getInstance();
		 if (!hostsMgr.isHostExecutionStatusCacheExists(host,measurmentType))
			 return true;
		 MeasurementExecutionStatus status= hostsMgr.getLastHostExecution(host,measurmentType);
		 long suspendTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("hostMeasurementExecutionSuspendTime",DateUtil.DAY_UNIT);
		 if (status==null)
			 return suspendTime>=0;
		 if (!status.measurementExecutionFailed())
			 return true;
		 long currentTime = System.currentTimeMillis();
		 long lastExecution = status.getLastExecution();
		 if (suspendTime>0)
			 return (currentTime-lastExecution)>suspendTime;
		 if (suspendTime==0)
			 return true;
		 return false;
	 }
	 
	 
	 public  void updateExecutionStatus(String host,int status,long executionTime,String errorMessage,String measurmentType){
		 HostsManager hostsMgr = HostsManager.getInstance();
		 hostsMgr.updateHostExecutionStatus(host,status,executionTime,errorMessage,measurmentType);
	 }
	 
	 /**
	  * Returns null for an unknown host type or when the created object is not a
	  * MeasurementExecuter.
	  */
	 public static MeasurementExecuter getMeasurementExecuterByHostType(String hostType){
		 MeasurementExecuter executer =null;
		 String clsName = (String) executers.get(hostType);
		 if (clsName!=null && clsName.length()>0){
			 Object o = Configurator.createInstance(clsName);
			 if (o!=null && o instanceof MeasurementExecuter)
				 return (MeasurementExecuter)o;
		 }
		 return executer;
	 }

	 /**
	  * measurementType may list several types separated by commas, e.g. "cpu,memory"; parts are
	  * not trimmed, and a null type gives null.
	  */
	 public String[] getMeasurementTypes(){
		 String measurementType = getMeasurementType();
		 if (measurementType!=null){
			 return measurementType.split(",");
		 }
		 return null;
	 }

	 /**
	  * The default account wins only if its id is non-empty and AddressBook knows it; otherwise
	  * the first entry of accountsIds, or null when that list is null or empty.
	  */
	 protected  String getPreferedAccountId(){
			if (canUseDefaultAccount())
				return getDefaultAccountId();
			return getAccountToUse();
	 }

	 protected boolean canUseDefaultAccount(){
			boolean canUseDefaultAccount = false;
			String defaultAccountId  = getDefaultAccountId();
			if (defaultAccountId!=null && defaultAccountId.length()>0 ){
				AddressBook addressBook = AddressBook.getInstance();
				Account acc = addressBook.getAccountById(defaultAccountId);
				if (acc!=null){
					canUseDefaultAccount= true;
				}
			}
			return canUseDefaultAccount;
	 }

	 protected String getAccountToUse(){
			List accountsIds= getAccountsIds();
			if (accountsIds!=null && accountsIds.size()>0)
				return (String)accountsIds.get(0);
			return null;
	 }

	 public String getHost() {
		return host;
	 }


	public void setHost(String host) {
		this.host = host;
	}
	
	public String getMeasurementType() {
		return measurementType;
	}
	
	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}
	
	public List getAccountsIds() {
		return accountsIds;
	}
	
	public void setAccountsIds(List accountsIds) {
		this.accountsIds = accountsIds;
	}
	
	public String getDefaultAccountId() {
		return defaultAccountId;
	}
	
	public void setDefaultAccountId(String defaultAccountId) {
		this.defaultAccountId = defaultAccountId;
	}

}
