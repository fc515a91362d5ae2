package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Object that contains all the necessary information
 * about the missing executions.
 *
 */
public class HealthViewResultMissingExecutions {

	// Timerange of the missing executions.
	protected long startTime;
	/**
	 * These bounds are set by the caller; nothing here derives them from the stored entries.
	 */
	protected long endTime;

	// Contains the missing executions by source id;
	// each value is a list of long[] entries.
	protected HashMap missingExecutions = new HashMap();

	// Contains the old missing executions by source id;
	// each value is a list of long[] entries.
	protected HashMap oldMissingExecutions = new HashMap();

	// Contains the new missing executions by source id;
	// each value is a list of long[] entries.
	protected HashMap newMissingExecutions = new HashMap();

	// Contains ids of the sources that do NOT have
	// missing executions.
	protected List nonMissingExecutions = new ArrayList();

	// Contains ids of the sources that have large missing data.
	protected List largeMisingData = new ArrayList();
	
	// Contains ids of the sources whose executions failed.
	protected List errorExecutions = new ArrayList();


	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return this.endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the missingExecutions
	 */
	public HashMap getMissingExecutions() {
		return this.missingExecutions;
	}

	/**
	 * @param missingExecutions the missingExecutions to set
	 */
	public void setMissingExecutions(HashMap missingExecutions) {
		// The adders write into whatever map is set here, and a null map makes them throw
		// NullPointerException.
		this.missingExecutions = missingExecutions;
	}

	/**
	 * The list for an id is created on its first entry. Entries are kept in call order, duplicates
	 * included, and each array is stored by reference.
	 */
	public void addMissingExecution(String id, long[] missingExecution){
		List missingExecutionsList = (List)missingExecutions.get(id);
		if (missingExecutionsList == null) {
			missingExecutionsList = new ArrayList();
			missingExecutions.put(id, missingExecutionsList);
		}
		missingExecutionsList.add(missingExecution);
	}

	/**
	 * True as soon as any id key exists, even if a map set from outside holds only empty lists.
	 */
	public boolean hasMissingExecutions(){
		if (missingExecutions.size() > 0) {
			return true;
		}
		return false;
    }

	/**
	 * @return the oldMissingExecutions
	 */
	public HashMap getOldMissingExecutions() {
		return this.oldMissingExecutions;
	}

	/**
	 * @param oldMissingExecutions the oldMissingExecutions to set
	 */
	public void setOldMissingExecutions(HashMap oldMissingExecutions) {
		this.oldMissingExecutions = oldMissingExecutions;
	}

	public void addOldMissingExecution(String id, long[] missingExecution){
		List missingExecutionsList = (List)oldMissingExecutions.get(id);
		if (missingExecutionsList == null) {
			missingExecutionsList = new ArrayList();
			oldMissingExecutions.put(id, missingExecutionsList);
		}
		missingExecutionsList.add(missingExecution);
	}

	public boolean hasOldMissingExecutions(){
		if (oldMissingExecutions.size() > 0) {
			return true;
		}
		return false;
    }
	
	/**
	 * False when both maps are empty or both hold entries. hasOnlyNewMissingExecutions mirrors
	 * this.
	 */
	public boolean hasOnlyOldMissingExecutions(){
		if (hasOldMissingExecutions() && !hasNewMissingExecutions()) {
			return true;
		}
		return false;
    }

	/**
	 * @return the newMissingExecutions
	 */
	public HashMap getNewMissingExecutions() {
		return this.newMissingExecutions;
	}

	/**
	 * @param newMissingExecutions the newMissingExecutions to set
	 */
	public void setNewMissingExecutions(HashMap newMissingExecutions) {
		this.newMissingExecutions = newMissingExecutions;
	}

	public void addNewMissingExecution(String id, long[] missingExecution){
		List missingExecutionsList = (List)newMissingExecutions.get(id);
		if (missingExecutionsList == null) {
			missingExecutionsList = new ArrayList();
			newMissingExecutions.put(id, missingExecutionsList);
		}
		missingExecutionsList.add(missingExecution);
	}

	public boolean hasNewMissingExecutions(){
		if (newMissingExecutions.size() > 0) {
			return true;
		}
		return false;
    }	

	public boolean hasOnlyNewMissingExecutions(){
		if (hasNewMissingExecutions() && !hasOldMissingExecutions()) {
			return true;
		}
		return false;
    }
	
	/**
	 * @return the nonMissingExecutions
	 */
	public List getNonMissingExecutions() {
		return this.nonMissingExecutions;
	}

	/**
	 * @param nonMissingExecutions the nonMissingExecutions to set
	 */
	public void setNonMissingExecutions(List nonMissingExecutions) {
		this.nonMissingExecutions = nonMissingExecutions;
	}
	
	/**
	 * No duplicate check, and no check against the missing maps, so an id can appear here as well.
	 */
	public void addNonMissingExecutions(String id) {
		nonMissingExecutions.add(id);
	}
	
	/**
	 * @return the largeMisingData
	 */
	public List getLargeMisingData() {
		return this.largeMisingData;
	}

	/**
	 * @param largeMisingData the largeMisingData to set
	 */
	public void setLargeMisingData(List largeMisingData) {
		this.largeMisingData = largeMisingData;
	}
	
	public void addLargeMissingData(String id) {
		largeMisingData.add(id);
	}


	/**
	 * @return the errorExecutions
	 */
	public List getErrorExecutions() {
		return this.errorExecutions;
	}

	/**
	 * @param errorExecutions the errorExecutions to set
	 */
	public void setErrorExecutions(List errorExecutions) {
		this.errorExecutions = errorExecutions;
	}
	
	public void addErrorExecution(String id) {
		errorExecutions.add(id);
	}
	
}
