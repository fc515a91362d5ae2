/*
 * Groups many HostMeasurement objects into one composite measurement. They are stored as a map
 * from type to a map from id to measurement, so adding a measurement with an existing type and id
 * replaces the earlier one. Reading methods flatten both levels through getMeasurements, and each
 * aggregate answer is built from the children: the text joins their strings line by line, a range
 * check succeeds if any child matches, and the value is the largest child value. Writing goes type
 * by type, in the order given by HostMeasurement.getMeasurementTypes, and each type's measurements
 * are sorted first.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HostMeasurements extends HostMeasurement {

	protected String type;
	protected HashMap measurements = new HashMap();
	
	/**
	 * Counts the type groups, not the individual measurements, so two cpu entries and one memory
	 * entry give 2.
	 */
	public int getMeasurementsLength() {
		return measurements.size();
	}
	
	public HostMeasurement[] getMeasurements() {
		// the map holds one map of measurements per type
		List all = new LinkedList();
		for(Iterator it = measurements.values().iterator(); it.hasNext();) {
			all.addAll(((HashMap)it.next()).values());
		}
		// The order follows HashMap iteration and is unspecified; getMeasurementsByType gives a
		// sorted order for a single type.
		return (HostMeasurement[])all.toArray(new HostMeasurement[all.size()]);
	}
	
	public void addHostMeasurement(HostMeasurement hostMeasurement) {
		HashMap measurementsOfType = (HashMap)measurements.get(hostMeasurement.getType());
		if (measurementsOfType == null) {
			measurementsOfType = new HashMap();
			measurements.put(hostMeasurement.getType(),measurementsOfType);
		}
		
		// A second measurement with the same type and id overwrites the first.
		measurementsOfType.put(hostMeasurement.getId(),hostMeasurement);
	}
	
	public String getId() {
		return "hostMeasurements";
	}
	
	public String getAsString() {
		// Returns null, not an empty string, when the inherited validity check fails.
		if (!isValid())
			return null;
		
		HostMeasurement[] hostMeasurements = getMeasurements();
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < hostMeasurements.length; i++) {
			// A newline goes only between entries, so the result has no trailing newline.
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(hostMeasurements[i].getAsString());
		}
		return sb.toString(); 
	}
	
	public String getType() {
		return this.type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void update(Object[] values) throws Exception {
		
	}
	

	public boolean inRange(double minValue, double maxValue) {
		HostMeasurement[] measurements = getMeasurements();
		for(int i=0; i < measurements.length; i++) {
			if (measurements[i].inRange(minValue, maxValue))
				return true;
		}
		
		return false;
	}
	
	public double getMeasurementValue() {
		// Because the maximum starts at 0, an empty container or one whose children are all
		// negative yields 0.
		double value = 0;
		HostMeasurement[] measurements = getMeasurements();
		for(int i=0; i < measurements.length; i++) {
			if (measurements[i].getMeasurementValue() > value)
				value = measurements[i].getMeasurementValue();
		}
		return value;
	}

	/**
	 * returns a HostMeasurement object which is the combination of measurement and measurementToAdd,
	 * or measurementToAdd itself if both have the same type and id
	 * @param measurement
	 * @param measurementToAdd
	 * @return
	 */
	public static HostMeasurement addHostMeasurement(HostMeasurement measurement, HostMeasurement measurementToAdd) {
		HostMeasurements result = null;
		// A container is extended in place and then returned. A plain measurement with the same
		// type and id as the new one is simply replaced. Any other pair, such as a cpu and a
		// memory measurement, is wrapped in a new container holding both.
		if (measurement instanceof HostMeasurements) {
			result = (HostMeasurements)measurement;
			result.addHostMeasurement(measurementToAdd);
		} else {
			if (measurement.getType().equals(measurementToAdd.getType()) && measurement.getId().equals(measurementToAdd.getId())) {
				return measurementToAdd;
			}
			result = new HostMeasurements();
			result.addHostMeasurement(measurement);
			result.addHostMeasurement(measurementToAdd);
		}
		return result;
	}
	
	protected HostMeasurement[] getMeasurementsByType(String measurementType) {
		HashMap measurementsMap = (HashMap)measurements.get(measurementType);
		// Returning null for both a missing and an empty type lets write skip it with one check.
		if (measurementsMap == null || measurementsMap.isEmpty()) {
			return null;
		}
		
		List measurementsList = new LinkedList(measurementsMap.values());
		// Sorting a copy with hostMeasurementComp gives a fixed order without changing the stored
		// map.
		Collections.sort(measurementsList,hostMeasurementComp);
		
		return (HostMeasurement[])measurementsList.toArray(new HostMeasurement[measurementsList.size()]);
		 
	}
	
	public void write(HostMeasurementWriteQuery query) {
		// Stored types that are missing from this list are never written.
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		for(int i=0; i < measurementTypes.length; i++) {
			HostMeasurement[] hostMeasurements = getMeasurementsByType(measurementTypes[i]);
			if (hostMeasurements != null) {
				for(int j=0; j < hostMeasurements.length; j++) {
					hostMeasurements[j].write(query);
				}
			}
		}
	}
	
	
}
