/*
 * Carries the parameters of a problem diagnostics run as mutable collections and an optional date
 * filter, which generators read. The getters return the live collections, so callers add to them
 * in place; the setters replace them whole. getStartTime and getEndTime turn the filter into epoch
 * milliseconds and use -1 for any missing bound.
 */
package zalmerio.eye.site.problem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.filters.DateFilter;

/**
 * The query of a problem diagnostics run: the types to generate (ProblemViewModel.*_TYPE), the
 * time filter, the strings searched in the logs, and the applications ("Application-" + meta
 * data id) and module members (type + "-" + id) looked at; empty sets mean all.
 */
public class ProblemViewQuery {

	protected Set types = new HashSet();
	protected DateFilter timeFilter = null;
	protected List searchList = new ArrayList();
	protected HashSet applications = new HashSet();
	protected HashSet moduleMembers = new HashSet();

	public Set getTypes() {
		return types;
	}

	public void setTypes(Set types) {
		this.types = types;
	}

	/**
	 * Adds to whichever set is current, including one given earlier by setTypes.
	 */
	public void addType(String type) {
		types.add(type);
	}

	public DateFilter getTimeFilter() {
		return timeFilter;
	}

	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}

	/**
	 * Returns the start of the time filter, -1 without one
	 */
	public long getStartTime() {
		// A filter with a min date but no max date gives a real start time and an end time of -1.
		return (timeFilter == null || timeFilter.getMinDate() == null) ? -1 : timeFilter.getMinDate().getTime();
	}

	/**
	 * Returns the end of the time filter, -1 without one
	 */
	public long getEndTime() {
		return (timeFilter == null || timeFilter.getMaxDate() == null) ? -1 : timeFilter.getMaxDate().getTime();
	}

	public List getSearchList() {
		return searchList;
	}

	public void setSearchList(List searchList) {
		this.searchList = searchList;
	}

	public HashSet getApplications() {
		return applications;
	}

	public void setApplications(HashSet applications) {
		this.applications = applications;
	}

	public HashSet getModuleMembers() {
		return moduleMembers;
	}

	public void setModuleMembers(HashSet moduleMembers) {
		this.moduleMembers = moduleMembers;
	}

	public String toString() {
		// Reports the times through the getters, so a missing bound prints as -1.
		return "types=" + types + ", start=" + getStartTime() + ", end=" + getEndTime() + ", search=" + searchList
				+ ", applications=" + applications + ", members=" + moduleMembers;
	}
}
