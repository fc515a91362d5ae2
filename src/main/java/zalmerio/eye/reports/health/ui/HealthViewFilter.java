package zalmerio.eye.reports.health.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import zalmerio.eye.data.filters.DateFilter;

public class HealthViewFilter implements Cloneable {
	
	
	protected DateFilter timeFilter;
	
	protected Set types;
	
	protected HashMap thresholds;
	// components results paths associated with this filter
	protected Set idsSet;
	
	protected String currentRoot;
	// path of names
	protected String currentRootNamePath;
	// path of ids
	protected String currentRootIdPath;
	
	protected Properties props;
	
	protected String searchTerm;
	
	public static final String THRESHOLD_ALL="threshold_all";
	
	/**
	 * This is a shallow copy. The clone shares timeFilter, types, thresholds, idsSet and props
	 * with this filter, so changing one of these objects affects both. Returns null if
	 * super.clone() throws.
	 */
	public Object clone() {
		HealthViewFilter result=null;
		
		try {
			result = (HealthViewFilter)super.clone();
		} catch (Exception e) {
		}
		return result;
	}	
	
	/**
	 * A null types set accepts every type; otherwise only the listed types are accepted.
	 */
	public boolean usesType(String type) {
		if (types != null && !types.contains(type)) {
			return false;
		} else {
			return true;
		}
		
	}
	

	/**
	 * @return Returns the timeFilter.
	 */
	public DateFilter getTimeFilter() {
		return timeFilter;
	}
	/**
	 * @param timeFilter The timeFilter to set.
	 */
	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
	
	/**
	 * @return Returns the thresholds.
	 */
	public HashMap getThresholds() {
		return thresholds;
	}
	/**
	 * @param thresholds The thresholds to set.
	 */
	public void setThresholds(HashMap thresholds) {
		this.thresholds = thresholds;
	}
	
	/**
	 * @return Returns the types.
	 */
	public Set getTypes() {
		return types;
	}
	/**
	 * @param types The types to set.
	 */
	public void setTypes(Set types) {
		this.types = types;
	}
	

	
	/**
	 * @return Returns the idsSet.
	 */
	public Set getIdsSet() {
		return idsSet;
	}
	/**
	 * @param compResultsPaths The idsSet to set.
	 */
	public void setIdsSet(Set compResultsPaths) {
		this.idsSet = compResultsPaths;
	}
	
	/**
	 * Sets idsSet to null rather than emptying it, so callers of getIdsSet must handle null.
	 */
	public void clearCompResultsPaths() {
		idsSet = null;
	}
	
	/**
	 * The set is created on first use. A set passed to setIdsSet, or shared with a clone, is added
	 * to directly.
	 */
	public void addCompResultPath(String compResultPath) {
		if (idsSet == null) {
			idsSet = new HashSet();
		}
		idsSet.add(compResultPath);
	}
	
	
	/**
	 * @return Returns the currentRoot.
	 */
	public String getCurrentRoot() {
		return currentRoot;
	}
	/**
	 * @param currentRoot The currentRoot to set.
	 */
	public void setCurrentRoot(String currentRoot) {
		this.currentRoot = currentRoot;
	}
	
	/**
	 * @return Returns the currentRootNamePath.
	 */
	public String getCurrentRootNamePath() {
		return currentRootNamePath;
	}
	/**
	 * @param currentRootName The currentRootNamePath to set.
	 */
	public void setCurrentRootNamePath(String currentRootName) {
		this.currentRootNamePath = currentRootName;
	}
	
	/**
	 * @return Returns the currentRootIdPath.
	 */
	public String getCurrentRootIdPath() {
		return currentRootIdPath;
	}
	/**
	 * @param currentRootIdPath The currentRootIdPath to set.
	 */
	public void setCurrentRootIdPath(String currentRootIdPath) {
		this.currentRootIdPath = currentRootIdPath;
	}
	
	/**
	 * @return Returns the props.
	 */
	public Properties getProps() {
		return props;
	}
	/**
	 * @param props The props to set.
	 */
	public void setProps(Properties props) {
		this.props = props;
	}
	
	/**
	 * @return Returns the searchTerm.
	 */
	public String getSearchTerm() {
		return searchTerm;
	}
	/**
	 * @param searchTerm The searchTerm to set.
	 */
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
}
