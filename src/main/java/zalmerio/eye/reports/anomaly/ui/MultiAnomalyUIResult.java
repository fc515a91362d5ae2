/*
 * Groups several anomaly results under one parent so they can be updated, time-sliced, cloned,
 * saved and queried as one. Each call is passed to every member in the `members` list before or
 * alongside this object's own base-class handling. `update` folds each member's time unit results
 * into this object through `mergeTimeUnitResults`, so members must be updated first.
 * `getResultsByTime` builds a new parent holding one slice of every member for the same time
 * window.
 */
package zalmerio.eye.reports.anomaly.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;

import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

public class MultiAnomalyUIResult extends AnomalyUIResult {

	/**
	 * Holds the member `AnomalyUIResult` objects in the order they were added; duplicates are
	 * kept.
	 */
	protected ArrayList members = new ArrayList();

	public void addMemberResult(AnomalyUIResult result) {
		members.add(result);
	}

	public int getMembersCount() {
		return members.size();
	}

	public AnomalyUIResult[] getMembersResults() {
		return (AnomalyUIResult[]) members.toArray(new AnomalyUIResult[members.size()]);
	}

	/**
	 * Members are advanced by the same step before this object's own time series.
	 */
	public void updateResultsOverTime(long step) {
		AnomalyUIResult[] results = getMembersResults();
		for (int i = 0; i < results.length; i++) {
			results[i].updateResultsOverTime(step);
		}
		super.updateResultsOverTime(step);
	}

	/**
	 * With no members this returns at once and leaves this object's merged data unchanged.
	 * Otherwise each member is updated before its time unit results are merged, so the merge sees
	 * current member data.
	 */
	public void update() {
		AnomalyUIResult[] results = getMembersResults();
		if (results == null || results.length == 0) {
			return;
		}
		for (int i = 0; i < results.length; i++) {
			AnomalyUIResult r = results[i];
			r.update();
			mergeTimeUnitResults(r);
		}

	}

	public AnomalyUIResult getResultsByTime(long startTime, long endTime) {
		// The base copy is rebuilt below: its member list is cleared and refilled with each
		// member's slice for the same window. A member that returns null for the window is left
		// out.
		MultiAnomalyUIResult result = (MultiAnomalyUIResult) super.getResultsByTime(startTime, endTime);

		AnomalyUIResult[] resArr = getMembersResults();

		result.members.clear();
		for (int i = 0; i < resArr.length; i++) {
			AnomalyUIResult r = resArr[i].getResultsByTime(startTime, endTime);
			if (r == null)
				continue;
			result.addMemberResult(r);
		}
		result.setStartTime(startTime);
		result.setEndTime(endTime);

		// `update` merges the new member slices into the new parent, so it must run after the
		// members are added.
		result.update();
		return result;
	}

	/**
	 * For a level n above zero, n minus one is passed to each member. For example, `truncate(1)`
	 * keeps the direct members and empties each member's own list if it is also a parent.
	 * `truncate(0)` drops all members, and a negative level does nothing.
	 */
	public void truncate(int fromLevel) {
		if (fromLevel < 0)
			return;

		if (members == null)
			return;

		if (fromLevel != 0) {
			AnomalyUIResult[] resArr = getMembersResults();
			for (int i = 0; i < resArr.length; i++)
				resArr[i].truncate(fromLevel - 1);
		} else {
			members = new ArrayList();
		}
	}

	public Object clone() {
		MultiAnomalyUIResult result = null;
		try {
			result = (MultiAnomalyUIResult) super.clone();
			// The list is copied so adding or removing members on the clone leaves this object's
			// list alone, but the copy holds the same member objects.
			result.members = (ArrayList) this.members.clone();
		} catch (Exception e) {
		}
		return result;
	}

	public Object deepClone() {
		MultiAnomalyUIResult result = null;
		try {
			result = (MultiAnomalyUIResult) super.deepClone();
			// Unlike `clone`, each member is deep-cloned as well, so the copy shares no member
			// objects with this one.
			result.members = new ArrayList();
			for (int i = 0; i < this.members.size(); i++) {
				AnomalyUIResult r = (AnomalyUIResult) ((AnomalyUIResult) members.get(i)).deepClone();
				result.addMemberResult(r);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Writes this object and then every member, in order, into one `anomalyResults.log` file under
	 * `baseFile`, creating the directory if needed. Members are written with this object's id and
	 * type. The stream is closed in `finally` whether or not writing succeeds.
	 */
	public void saveData(File baseFile) {
		if (!baseFile.exists())
			baseFile.mkdirs();

		File resultFile = new File(baseFile, "anomalyResults.log");

		FileOutputStream fos = null;
		try {
			Document doc = XMLUtil.buildXml();

			fos = new FileOutputStream(resultFile);
			write(fos, doc);
			AnomalyUIResult[] results = getMembersResults();
			for (int i = 0; i < results.length; i++) {
				results[i].write(fos, doc, this.getId(), this.getType(), false);
			}
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + this.getName());
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				log.error("Failed to save computation results for " + this.id, e);
			}
			fos = null;
		}
	}

	/**
	 * Returns this object's own time unit results together with those of every member as one
	 * array, ordered by `resultsTimeComp`.
	 */
	public AnomalyTimeUnitResult[] getSortedResultsOverTime() {
		AnomalyUIResult[] results = getMembersResults();
		ArrayList list = new ArrayList();

		AnomalyTimeUnitResult[] timeResults = getResultsOverTime();
		for (int j = 0; j < timeResults.length; j++) {
			list.add(timeResults[j]);
		}
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				timeResults = results[i].getResultsOverTime();
				if (timeResults != null)
					for (int j = 0; j < timeResults.length; j++) {
						list.add(timeResults[j]);
					}
			}
		}
		timeResults = (AnomalyTimeUnitResult[]) list.toArray(new AnomalyTimeUnitResult[list.size()]);
		if (timeResults.length > 0) {
			Arrays.sort(timeResults, resultsTimeComp);
		}
		return timeResults;
	}

	/**
	 * True if this object or any single member has time unit results.
	 */
	public boolean hasTimeUnitResults() {
		boolean result = super.hasTimeUnitResults();
		if (result)
			return result;
		AnomalyUIResult[] results = getMembersResults();
		for (int i = 0; i < results.length; i++) {
			if (results[i].hasTimeUnitResults())
				return true;
		}
		return result;
	}

}
