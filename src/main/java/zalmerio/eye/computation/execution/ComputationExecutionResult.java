/*
 * Execution result that also records whether the statistics and anomaly computations ran and which
 * of their logic keys were applied, each key list kept as one comma-separated string. The flags
 * and key lists are written to and read from a DOM element beside the superclass attributes.
 * accept first applies the superclass filter, then, for a ComputationExecutionResultFilter,
 * compares either the filter's key lists or its ran flags, so a filter can pick results that have
 * not yet had a given logic applied.
 */
package zalmerio.eye.computation.execution;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ExecutionResultFilter;
import zalmerio.eye.util.XMLUtil;

public class ComputationExecutionResult extends ExecutionResult {

	private static final long serialVersionUID = 6881786323319822977L;

	public static final String STATISTICS_RAN_ATT = "statisticsRan";
	public static final String ANOMALY_RAN_ATT = "anomalyRan";
	public static final String STATISTICS_COMP_LOGIC_KEYS_ATT = "statisticsCompLogicKeys";
	public static final String ANOMALIES_COMP_LOGIC_KEYS_ATT = "anomaliesCompLogicKeys";

	protected boolean statisticsRan = false;
	protected boolean anomalyRan = false;
	
	/**
	 * Comma-separated key lists, built by the add methods or set whole; null means no key was
	 * recorded.
	 */
	protected String statisticsCompLogicKeys = null;
	protected String anomaliesCompLogicKeys = null;
	
	public ComputationExecutionResult() {
		
	}
	

	public ComputationExecutionResult(String id, String name, String type, DataStatus executionStatus) {
		super(id, name, type, executionStatus, 0, 0);
	}

	public ComputationExecutionResult(String id, String name, String type, DataStatus executionStatus, long startTime, long endTime) {
		super(id, name, type, executionStatus, startTime, endTime);
	}

	

	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// Absent attributes read back as false for the flags and null for the key lists, matching
		// the field defaults.
		setStatisticsRan(XMLUtil.getAttribute(elem, STATISTICS_RAN_ATT, false));
		setAnomalyRan(XMLUtil.getAttribute(elem, ANOMALY_RAN_ATT, false));
		setStatisticsCompLogicKeys(XMLUtil.getAttribute(elem, STATISTICS_COMP_LOGIC_KEYS_ATT, null));
		setAnomaliesCompLogicKeys(XMLUtil.getAttribute(elem, ANOMALIES_COMP_LOGIC_KEYS_ATT, null));
	}
	
	public Element getConfiguration(Document doc){
		
		Element elem = super.getConfiguration(doc);		
		// The classKey attribute names this class in the written element.
		elem.setAttribute("classKey", "zalmerio.eye.computation.execution.ComputationExecutionResult");
		elem.setAttribute(STATISTICS_RAN_ATT, String.valueOf(isStatisticsRan()));
		elem.setAttribute(ANOMALY_RAN_ATT, String.valueOf(isAnomalyRan()));
		
		// Null key lists are left out, so reading the element back yields null again.
		if (statisticsCompLogicKeys != null)
			elem.setAttribute(STATISTICS_COMP_LOGIC_KEYS_ATT, statisticsCompLogicKeys);
		
		if (anomaliesCompLogicKeys != null)
			elem.setAttribute(ANOMALIES_COMP_LOGIC_KEYS_ATT, anomaliesCompLogicKeys);
	
		return elem;
	}
	

	@Override
	public boolean accept(ExecutionResultFilter filter, boolean ignoreTimeConstraints) {
		// The superclass verdict goes first; the checks below can only turn an accepted result
		// into a rejected one.
		boolean result = super.accept(filter, ignoreTimeConstraints);
		
		if (result && filter instanceof ComputationExecutionResultFilter){
			ComputationExecutionResultFilter f = (ComputationExecutionResultFilter) filter;
			
			// Anomaly checks run only when the filter asks for them.
			if (f.isCheckAnomalyRan()){
				String keys = f.getAnomaliesCompLogicKeys();

				// When the filter has keys, the ran flag is not compared. Each stored key is
				// looked up in the comma-separated filter keys.
				if (keys != null && keys.length() > 0){
					// A result with no anomaly keys stays accepted even when the filter has keys.
					String resultKeys = this.getAnomaliesCompLogicKeys();
					
					if (resultKeys != null && resultKeys.length() > 0){
						String[] resultKeysArr = resultKeys.split(",");
						for (int i = 0; i < resultKeysArr.length; i++) {
							//a result that already holds the filter's anomaly logic key is rejected
							if (("," + keys + ",").contains("," + resultKeysArr[i] + ",")){
								result = false;
								break;
							}
						}
					}
					
				} else	
					result = this.isAnomalyRan() == f.isAnomalyRan();
			} 
			
			// The statistics check runs only if the anomaly check left the result accepted.
			if (result && f.isCheckStatisticsRan()){

				String keys = f.getStatisticsCompLogicKeys();

				if (keys != null && keys.length() > 0){
					String resultKeys = this.getStatisticsCompLogicKeys();

					// A result with no statistics keys stays accepted even when the filter has
					// keys.
					if (resultKeys != null && resultKeys.length() > 0){
						String[] resultKeysArr = resultKeys.split(",");
						for (int i = 0; i < resultKeysArr.length; i++) {
							//a result that already holds the filter's statistics logic key is rejected
							if (("," + keys + ",").contains("," + resultKeysArr[i] + ",")){
								result = false;
								break;
							}
						}
					}
					
				} else	
					result = this.isStatisticsRan() == f.isStatisticsRan();
		
			}
		}
		
		return result;
	}
	
	/**
	 * Adds the Statistics computation logic key to the comma-separated statisticsCompLogicKeys list
	 * @param key statistics computation logic key
	 */
	public void addStatisticsCompLogicKey(String key){
		// A null or empty list is replaced by the key; otherwise the key is appended after a
		// comma, so adding "x" then "y" gives "x,y".
		if (this.statisticsCompLogicKeys == null || this.statisticsCompLogicKeys.length() == 0)
			this.statisticsCompLogicKeys = key;
		else
			this.statisticsCompLogicKeys += ("," + key);
	}
	
	/**
	 * Adds the Anomaly computation logic key to the comma-separated anomaliesCompLogicKeys list
	 * @param key Anomaly computation logic key
	 */
	public void addAnomaliesCompLogicKey(String key){
		// Same rule as for statistics keys: adding "x" then "y" to an empty list gives "x,y".
		if (this.anomaliesCompLogicKeys == null || this.anomaliesCompLogicKeys.length() == 0)
			this.anomaliesCompLogicKeys = key;
		else
			this.anomaliesCompLogicKeys += ("," + key);
	}




	public String getStatisticsCompLogicKeys() {
		return statisticsCompLogicKeys;
	}


	public void setStatisticsCompLogicKeys(String statisticsCompLogicKeys) {
		this.statisticsCompLogicKeys = statisticsCompLogicKeys;
	}


	public String getAnomaliesCompLogicKeys() {
		return anomaliesCompLogicKeys;
	}


	public void setAnomaliesCompLogicKeys(String anomaliesCompLogicKeys) {
		this.anomaliesCompLogicKeys = anomaliesCompLogicKeys;
	}


	public boolean isAnomalyRan() {
		return anomalyRan;
	}


	public void setAnomalyRan(boolean anomalyRan) {
		this.anomalyRan = anomalyRan;
	}


	public boolean isStatisticsRan() {
		return statisticsRan;
	}


	public void setStatisticsRan(boolean statisticsRan) {
		this.statisticsRan = statisticsRan;
	}

	
	
}
