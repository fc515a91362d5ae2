/*
 * Keeps per-host measurement totals in a map keyed by each totals object's getKey(), layered on
 * LogComputationResults. Totals come in through addHostMeasurementTotals, through setExtraData
 * parsing, or through updateTotal and mergeResults, which sum over-time or merged results into the
 * map via updateMeasurementTotals. A lookup by a bare measurement type combines every key that
 * starts with that type and a colon. Arrays with more than one entry are sorted with the shared
 * totalsComparator, and getExtraDataAsStr writes the map in the form setExtraData reads.
 */
package zalmerio.eye.computation.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

public class HostComputationResults extends LogComputationResults {

	private static final long serialVersionUID = 918676527298823566L;

	public static final String HOST_COMPUTATION_RESULTS_CLASS_KEY = "8";
	
	public static final HostMeasurementTotalsComparator totalsComparator = new HostMeasurementTotalsComparator();
	
	/**
	 * Maps each totals key to its HostMeasurementTotals; a second add with the same key replaces
	 * the first.
	 */
	protected HashMap measurements = new HashMap();

	public HostComputationResults() {
		setWriteExtraDataForOverTime(true);
	}
	
	public String getClassKey() {
		return HOST_COMPUTATION_RESULTS_CLASS_KEY;
	}
	
	public void addHostMeasurementTotals(HostMeasurementTotals hostMeasurementTotals) {
		if (hostMeasurementTotals != null) {
			this.measurements.put(hostMeasurementTotals.getKey(), hostMeasurementTotals);
		}
	}

	/**
	 * A full key ("type:...") is looked up directly; a bare measurement type
	 * returns a combined copy of all totals of that type.
	 */
	public HostMeasurementTotals getHostMeasurementTotals(String measurementType) {		
		// A full key returns the stored object itself, so changes to it alter this result's data.
		if (measurementType.indexOf(":") != -1)
			return (HostMeasurementTotals) this.measurements.get(measurementType);
		
		else {
			Iterator it = this.measurements.entrySet().iterator();
			HostMeasurementTotals result = null;
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				if (key != null) {
					int index = -1;
					if ((index = key.indexOf(":")) != -1) {
						String type = key.substring(0, index);
						if (type.equals(measurementType)) {
							HostMeasurementTotals totals = (HostMeasurementTotals) entry.getValue();
							// The first match is cloned so that merging the later matches into it
							// never changes the stored totals; null is returned when nothing
							// matches.
							if (result == null)
								result = (HostMeasurementTotals) totals.clone();
							else 
								result.udpate(totals);
						}
					}
				}
			}			
			return result;
		}
	}

	public HostMeasurementTotals[] getHostMeasurementTotalsList(String measurementType) {		
		
		// A full key yields a one-element array whose element is null when the key is absent.
		if (measurementType.indexOf(":") != -1)
			return new HostMeasurementTotals[] {(HostMeasurementTotals) this.measurements.get(measurementType)};
		else {
			ArrayList list = new ArrayList();
			Iterator it = this.measurements.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				if (key != null) {
					int index = -1;
					if ((index = key.indexOf(":")) != -1) {
						String type = key.substring(0, index);
						if (type.equals(measurementType)) {
							HostMeasurementTotals totals = (HostMeasurementTotals) entry.getValue();
							list.add(totals);
						}
					}
				}
			}
			HostMeasurementTotals[] arr = 
				(HostMeasurementTotals[]) list.toArray(new HostMeasurementTotals[list.size()]);
			if (arr.length > 1)
				Arrays.sort(arr, totalsComparator);
			return arr;
		}
	}

	public HostMeasurementTotals[] getHostMeasurementTotals() {
		HostMeasurementTotals[] totals = 
			(HostMeasurementTotals[]) this.measurements.values().toArray(new HostMeasurementTotals[this.measurements.size()]); 
		
		if (totals.length > 1)
			Arrays.sort(totals, totalsComparator);
		
		return totals;
	}

	/**
	 * The measurements are cleared whatever resetAll is.
	 */
	public void resetData(boolean resetAll) {
		super.resetData(resetAll);
		this.measurements.clear();		
	}
	
	protected void updateTotal() {
		super.updateTotal();
		
        ComputationResults[] results = getResultsOverTime();
        // With over-time results present, the map is rebuilt from scratch, so totals are summed
        // only from those results; every entry must be a HostComputationResults or the cast fails.
        if ((results != null) && (results.length > 0)) {
    		this.measurements.clear();
        	for (int i=0; i < results.length; i++) {
        		
        		HostComputationResults overTime = (HostComputationResults) results[i];
        		HostMeasurementTotals[] overTimeHostMeasurementTotals = overTime.getHostMeasurementTotals();
        		if (overTimeHostMeasurementTotals != null) {
        			this.updateMeasurementTotals(overTimeHostMeasurementTotals);        			
        		}       		
        	}        	
        }
	}

	/**
	 * An existing entry with the same key is updated in place; a new key gets a clone, so later
	 * updates never change the caller's objects.
	 */
	protected void updateMeasurementTotals(HostMeasurementTotals[] overTimeHostMeasurementTotals) {
		for (int j=0; j < overTimeHostMeasurementTotals.length; j++) {
			HostMeasurementTotals hostMeasurementTotals = 
				this.getHostMeasurementTotals(overTimeHostMeasurementTotals[j].getKey());
			if (hostMeasurementTotals != null) {
				hostMeasurementTotals.udpate(overTimeHostMeasurementTotals[j]);
			} else {
				this.addHostMeasurementTotals((HostMeasurementTotals) overTimeHostMeasurementTotals[j].clone());
			}
		}
	}
	
	public ComputationResults mergeResults(ComputationResults[] results, boolean aggregateTotals, boolean updateData) {		
		// The base merge runs with updateData false so that the measurement totals are merged
		// before the optional updateData call.
		ComputationResults result = super.mergeResults(results, aggregateTotals, false);
		
		mergeMeasurementTotals(result, results);
		
		if (updateData)
			result.updateData();

		return result;
	}
	
	/**
	 * result and every element of results must be HostComputationResults.
	 */
	protected void mergeMeasurementTotals(ComputationResults result, ComputationResults[] results) {
		for (int i=0; i < results.length; i++) {
			HostComputationResults hostCompResults = (HostComputationResults) results[i];
			HostMeasurementTotals[] measurementTotals = hostCompResults.getHostMeasurementTotals();
			((HostComputationResults) result).updateMeasurementTotals(measurementTotals);
		}
	}

	/**
	 * The clone gets its own map, but it holds the same HostMeasurementTotals objects as this one.
	 */
	public Object clone() {
		HostComputationResults result = (HostComputationResults) super.clone();
		if (result != null) {
			HashMap measurements = new HashMap();
			result.measurements = measurements;
			HostMeasurementTotals[] hostMeasurementTotals = getHostMeasurementTotals();
			if (hostMeasurementTotals != null) {
				for (int i=0; i < hostMeasurementTotals.length; i++) {
					result.addHostMeasurementTotals(hostMeasurementTotals[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Unlike clone, each totals object is cloned too, so the copy can be updated without touching
	 * this one.
	 */
	public Object deepClone() {
		HostComputationResults result = (HostComputationResults) super.deepClone();
		if (result != null) {
			HashMap measurements = new HashMap();
			result.measurements = measurements;
			HostMeasurementTotals[] hostMeasurementTotals = getHostMeasurementTotals();
			if (hostMeasurementTotals != null) {
				for (int i=0; i < hostMeasurementTotals.length; i++) {
					result.addHostMeasurementTotals((HostMeasurementTotals) hostMeasurementTotals[i].clone());
				}
			}
		}
		return result;
	}
	
	/**
	 * Entries are joined by "#;#" in HashMap iteration order; an empty map writes "-".
	 */
	protected String getExtraDataAsStr() {
		StringBuffer sb = new StringBuffer();
		
		if (measurements != null && !measurements.isEmpty()) {
			Iterator it = measurements.values().iterator();
			while (it.hasNext()) {
				if (sb.length() > 0) {
					sb.append("#;#");
				}
				HostMeasurementTotals hostMeasurementTotals = (HostMeasurementTotals) it.next();
				sb.append(hostMeasurementTotals.getAsString());
			}
		} else
			return "-";
		
		return sb.toString();
	}

	/**
	 * The text before the first ";" of each segment picks the totals class; segments without ";"
	 * (such as "-") or with an unknown type are skipped, and existing entries are kept apart from
	 * those replaced by key.
	 */
	public void setExtraData(String extraData) {
		if (extraData != null) {
			String[] measurementTotalsDatas = extraData.split("#;#");
			for (int i=0; i < measurementTotalsDatas.length; i++) {
				HostMeasurementTotals hostMeasurementTotals = null;
				int index = measurementTotalsDatas[i].indexOf(";");
				if (index != -1) {
					String measurementType = measurementTotalsDatas[i].substring(0, index);
					hostMeasurementTotals = HostMeasurementTotals.getHostMeasurementTotals(measurementType);
					if (hostMeasurementTotals != null) {
						hostMeasurementTotals.updateFromString(measurementTotalsDatas[i]);
						this.addHostMeasurementTotals(hostMeasurementTotals);
					}
				}
			}
		}
	}

	protected MultiComputationResults createEmptyResults() {
		return new HostComputationResults();
	}

	/**
	 * With several entries, which key comes first is not defined, since HashMap iteration order is
	 * unspecified.
	 */
	public String getMeasurement() {
		if (measurements != null && !measurements.isEmpty()) {
			Iterator it = measurements.keySet().iterator();
			return (String) it.next();
		}
		return null;
	}

	public String getHost() {
		return getName();
	}
	
}
