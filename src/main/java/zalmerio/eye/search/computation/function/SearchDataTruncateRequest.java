/*
 * Carries the parameters of a truncate call: a number to truncate to, a comparator for events and
 * a list of dependent functions.
 */
package zalmerio.eye.search.computation.function;

import java.util.Comparator;
import java.util.List;

public class SearchDataTruncateRequest implements Cloneable {

	/**
	 * Stays -1 until it is set.
	 */
	protected long truncateNumber = -1;
	protected Comparator eventsComparator = null;
	protected List dependencyFunctions = null;
	
	public long getTruncateNumber() {
		return truncateNumber;
	}
	public void setTruncateNumber(long truncateNumber) {
		this.truncateNumber = truncateNumber;
	}
	public Comparator getEventsComparator() {
		return eventsComparator;
	}
	public void setEventsComparator(Comparator eventsComparator) {
		this.eventsComparator = eventsComparator;
	}
	/**
	 * Object.clone copies the fields, so the clone shares the comparator and list objects, but
	 * setting a field on the clone leaves the original alone.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public List getDependencyFunctions() {
		return dependencyFunctions;
	}
	public void setDependencyFunctions(List dependencyFunctions) {
		this.dependencyFunctions = dependencyFunctions;
	}
	
	
}
