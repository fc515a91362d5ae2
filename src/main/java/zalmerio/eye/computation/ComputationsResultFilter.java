/*
 * Holds the criteria for selecting computation results: member keys, thresholds, types,
 * properties, a start and end time, a step count, a confidence level, a string filter and time
 * frames. Apart from cloning, only haveMember applies any of these criteria; the other methods
 * just get and set the fields.
 */
package zalmerio.eye.computation;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import zalmerio.eye.data.filters.StringFilter;

/**
 * Represents class for filtering computation results
 * 
 * 
 */
public class ComputationsResultFilter implements Cloneable {
	protected Set members;
	protected HashMap thresholds;
	protected Set types;
	protected Properties props;
	protected long startTime, endTime;
	protected long steps;
	/**
	 * Stays at -1 until setConfidenceLevel is called.
	 */
	protected int confidenceLevel = -1;
	protected StringFilter stringFilter;
	protected List timeFrames;
	
	public Object clone() {
		ComputationsResultFilter result = null;
		try {
			
			// Object.clone copies fields shallowly, so the copy shares the same sets, map,
			// properties, list and string filter with the original, and changes to those objects
			// show in both.
			result = (ComputationsResultFilter) super.clone();
		} catch(Exception e) {
			// clone failure leaves the result null
		}
		return result;
	}
	
	
	public Set getMembers() {
		return members;
	}
	public void setMembers(Set members) {
		this.members = members;
	}
	
	/**
	 * A null members set accepts every key; otherwise only contained keys pass, e.g. members {"a"}
	 * gives true for "a" and false for "b".
	 */
	public boolean haveMember(String key) {
		if(members == null) return true;
		if(!members.contains(key)) return false;
		return true;
	}
	public HashMap getThresholds() {
		return thresholds;
	}
	public void setThresholds(HashMap thresholds) {
		this.thresholds = thresholds;
	}
	public Set getTypes() {
		return types;
	}
	public void setTypes(Set types) {
		this.types = types;
	}
	public Properties getProps() {
		return props;
	}
	public void setProps(Properties props) {
		this.props = props;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getSteps() {
		return steps;
	}
	public void setSteps(long steps) {
		this.steps = steps;
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}
	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}
	public List getTimeFrames() {
		return timeFrames;
	}
	public void setTimeFrames(List timeFrames) {
		this.timeFrames = timeFrames;
	}
	public StringFilter getStringFilter() {
		return stringFilter;
	}
	public void setStringFilter(StringFilter stringFilter) {
		this.stringFilter = stringFilter;
	}

	
}
