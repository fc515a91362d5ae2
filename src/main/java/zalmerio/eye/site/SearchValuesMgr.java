/*
 * Keeps up to ten distinct search values for one log id, most recent first; using a different log
 * id discards the history.
 */
package zalmerio.eye.site;

/**
 * Object hold previous search values
 */
public class SearchValuesMgr {

	private final int NUM_OF_HISTORY_VALS = 10;
	
	// Previous search value array
	protected String []searchVals = null;
	
	// Last log id
	String lastLogId = null;
	
	/**
	 * Constructor
	 */
	public SearchValuesMgr() {
		searchVals = new String[NUM_OF_HISTORY_VALS];
	}
	
	/**
	 * Add a new search value
	 * 
	 * @param logId
	 * @param val
	 */
	public void addValue(String logId, String val) {
		
		// Check same log
		if(lastLogId != null &&  lastLogId.equals(logId)) {
			addValue(val);
		} 
		else {
			lastLogId = logId;
			searchVals = new String[NUM_OF_HISTORY_VALS];
			addValue(val);
		}
	}
	
	/**
	 * Adds a value to the value list.
	 * 
	 * @param val
	 */
	private void addValue(String val) {
		// Check empty value
		if(val == null || val.length() == 0) {
			return;
		}

		// Check if the value exists.
		boolean valExist = false;
		int valIndex = -1;
		for(int i = 0; i < searchVals.length; i++) {
			if(searchVals[i] != null && searchVals[i].equals(val)) {
				valExist = true;
				valIndex = i;
			}
		}
		
		// Remove all values one down, and place val in first
		if(!valExist) { 
			for(int i = searchVals.length - 1; i > 0; i--) {
				searchVals[i] = searchVals[i-1];
			}
			searchVals[0] = val;
		}
		else {
			String temp = searchVals[valIndex];
			for(int i = valIndex; i > 0; i--) {
				searchVals[i] = searchVals[i-1];
			}
			searchVals[0] = temp;
		}
	}
	
	/**
	 * Return the search value array for the required log id
	 * 
	 * @param logId
	 * @return
	 */
	public String[] getValues(String logId) {
		if(lastLogId == null) {
			return searchVals;
		}
		else {
			if(lastLogId != null &&  lastLogId.equals(logId)) {
				return searchVals;
			}
			else {
				lastLogId = logId;
				searchVals = new String[NUM_OF_HISTORY_VALS];
				return searchVals;
			}
		}
	}
}
