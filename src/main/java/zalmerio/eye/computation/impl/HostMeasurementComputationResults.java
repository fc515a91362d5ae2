/*
 * Keeps host measurement totals alongside the generic computation results through serialization,
 * updates, cloning and merging. setExtraData relies on measurementType already being set to choose
 * the kind of totals to rebuild. The update methods and clone share one totals object, while
 * deepClone gives the copy its own clone. mergeResults lets the parent merge the common data,
 * folds every input's totals into the merged result, and only then updates data if asked.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

public class HostMeasurementComputationResults extends ComputationResults {

	private static final long serialVersionUID = 6205273351654284994L;

	public static final String HOST_MEASUREMENT_COMPUTATION_RESULTS_CLASS_KEY = "9";

	protected String measurementType;

	protected HostMeasurementTotals hostMeasurementTotals;

	public HostMeasurementComputationResults() {
		this.setWriteExtraDataForOverTime(true);
	}

	@Override
	protected String getExtraDataAsStr() {
		// Yields null when no totals are held, so no extra data is written.
		HostMeasurementTotals measurements = getHostMeasurementTotals();
		if (measurements != null)
			return measurements.getAsString();
		return null;
	}

	public void setExtraData(String extraData) {
		if (extraData != null) {
			// The factory is keyed on measurementType, so that must be set first; if extraData is
			// null or the factory returns null, the current totals stay as they are.
			HostMeasurementTotals measurements = HostMeasurementTotals.getHostMeasurementTotals(getMeasurementType());
			if (measurements != null) {
				measurements.updateFromString(extraData);
				setHostMeasurementTotals(measurements);
			}
		}
	}
	
	public void updateBasicDataFromComputationResults(ComputationResults crs) {
		super.updateBasicDataFromComputationResults(crs);
		if (crs instanceof HostMeasurementComputationResults) {
			HostMeasurementComputationResults durationCrs = (HostMeasurementComputationResults) crs;
			// Shares the source's totals object rather than copying it, so changes through either
			// result show in both.
			this.setHostMeasurementTotals(durationCrs.getHostMeasurementTotals());
		}
	}
	
	public void updateFromComputationResults(ComputationResults compResults) {
		super.updateFromComputationResults(compResults);
		if (compResults instanceof HostMeasurementComputationResults) {
			HostMeasurementComputationResults durationCrs = (HostMeasurementComputationResults) compResults;
			this.setHostMeasurementTotals(durationCrs.getHostMeasurementTotals());
		}		
	}
	
	public Object clone() {
		HostMeasurementComputationResults compResults = (HostMeasurementComputationResults) super.clone();
		if (compResults != null) {
			// Plain clone shares the totals reference; deepClone below gives the copy its own
			// totals.
			compResults.setHostMeasurementTotals(this.getHostMeasurementTotals());
		}
		return compResults;
	}
	
	public Object deepClone() {
		HostMeasurementComputationResults compResults = (HostMeasurementComputationResults) super.deepClone();
		if (compResults != null) {
			HostMeasurementTotals measurements = this.getHostMeasurementTotals();
			if (measurements != null)
				measurements = (HostMeasurementTotals) measurements.clone();
			compResults.setHostMeasurementTotals(measurements);
		}
		return compResults;
	}
	
	public ComputationResults mergeResults(ComputationResults[] results, boolean aggregateTotals, boolean updateTotalsAndAVGs) {
		// The parent merge gets false, and the caller's flag is acted on below, after the totals
		// are merged, so updateData sees merged totals.
		ComputationResults compResult = super.mergeResults(results, aggregateTotals, false);
		
		mergeMeasurementTotals(compResult, results);

		if (updateTotalsAndAVGs)
			compResult.updateData();
		return compResult;
	}
	
	/**
	 * Every element of results, and compResult too, must be a HostMeasurementComputationResults,
	 * or the casts throw ClassCastException. With inputs holding totals A then B and compResult
	 * starting without totals, the first pass stores a clone of A and the second folds B into that
	 * clone through udpate.
	 */
	protected void mergeMeasurementTotals(ComputationResults compResult, ComputationResults[] results) {
		for (int j=0; j<results.length; j++) {
			HostMeasurementComputationResults compRes = (HostMeasurementComputationResults) results[j];
			HostMeasurementTotals measurements = compRes.getHostMeasurementTotals();
			HostMeasurementTotals measurements2 = ((HostMeasurementComputationResults) compResult).getHostMeasurementTotals();
			if (measurements2 == null) {
				measurements2 = measurements == null ? null : (HostMeasurementTotals) measurements.clone();
			}
			else {
				measurements2.udpate(measurements);
			}
			((HostMeasurementComputationResults) compResult).setHostMeasurementTotals(measurements2);
		}
	}
	
	public String getClassKey() {
		return HOST_MEASUREMENT_COMPUTATION_RESULTS_CLASS_KEY;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}


	public HostMeasurementTotals getHostMeasurementTotals() {
		return hostMeasurementTotals;
	}

	public void setHostMeasurementTotals(HostMeasurementTotals hostMeasurementTotals) {
		this.hostMeasurementTotals = hostMeasurementTotals;
	}
	
	
}
