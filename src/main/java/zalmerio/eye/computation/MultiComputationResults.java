/*
 * Holds a list of member ComputationResults and builds its own data from them. Adding a member can
 * widen this object's start and end times. updateData runs a fixed pipeline over the members:
 * per-type combined results, the all-result, over-time slots, totals, top results and execution
 * info. Derived views (time window, filter, negation, merge, subtract) each clone this object,
 * rebuild the clone's member list from transformed members, then recompute. The members list is
 * the shared state: clone copies the list but not its entries, and copy and
 * updateFromComputationResults share the very same list with the source.
 */
package zalmerio.eye.computation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class MultiComputationResults extends ComputationResults {

	static final long serialVersionUID = 7194420092900305969L;

	/**
	 * Returned by getClassKey to tag this subclass.
	 */
	public final static String MULTI_COMPUTATION_RESULTS_CLASS_KEY = "2";

	/**
	 * Raw list of ComputationResults in insertion order; after mergeResults the order follows
	 * HashMap iteration instead.
	 */
	protected ArrayList members = new ArrayList();

	public MultiComputationResults() {
	}

	public synchronized void addMemeberResult(ComputationResults result) {
		addMemeberResult(result, false, false);
	}

	/**
	 * Start only moves earlier and end only later; a non-positive own value counts as unset.
	 * Example: own start 500, member start 300 gives 300; a member start of 0 is ignored. Own end
	 * 900, member end 1200 gives 1200; an own end of 0 takes the member's end whatever it is.
	 */
	public synchronized void addMemeberResult(ComputationResults result, boolean updateStartTime, boolean updateEndTime) {
		members.add(result);
		if(updateStartTime) {
			long startTime = getStartTime();
			long resultStartTime = result.getStartTime();
			if(startTime <= 0 || (startTime > resultStartTime && (resultStartTime > 0))) {
				setStartTime(resultStartTime);
			}
		}
		if(updateEndTime) {
			long endTime = getEndTime();
			long resultEndTime = result.getEndTime();
			if(endTime <= 0 || resultEndTime > endTime) {
				setEndTime(resultEndTime);
			}
		}
	}

	public synchronized void removeMemberResult(ComputationResults result) {
		members.remove(result);
	}

	public synchronized int getMembersCount() {
		return members.size();
	}

	/**
	 * Stores the given list itself, so later changes through either reference show up in both.
	 */
	public synchronized void setMemberResults(ArrayList members) {
		this.members = members;
	}

	/**
	 * Returns a new array snapshot, so callers may add or remove members while walking it.
	 */
	public ComputationResults[] getMembersResults() {
		return (ComputationResults[]) members.toArray(new ComputationResults[members.size()]);
	}

	public void resetExtraData() {
		if(members != null) {
			members.clear();
		}
	}

	public void clearMembers() {
		if(members != null) {
			members.clear();
		}
	}

	/**
	 * Every entry of results must be a MultiComputationResults because of the cast below. Members
	 * are matched by id. Example: this has a and b, the incoming object has b' and c; the clone
	 * ends with a, b merged with b', and c. A null array returns a plain clone.
	 */
	public ComputationResults mergeResults(ComputationResults[] results, boolean aggregateTotals, boolean updateData) {
		MultiComputationResults result = (MultiComputationResults) this.clone();
		if(results == null) {
			return result;
		}
		HashMap map = new HashMap();
		ComputationResults[] resArr = this.getMembersResults();
		for(int i = 0; i < resArr.length; i++) {
			map.put(resArr[i].getId(), resArr[i]);
		}
		long start = getStartTime();
		long end = getEndTime();
		for(int i = 0; i < results.length; i++) {
			// Incoming starts of 0 or less never win; a non-positive own start is replaced by the
			// first positive one.
			if(results[i].getStartTime() > 0 && (start <= 0 || start > results[i].getStartTime())) {
				start = results[i].getStartTime();
			}
			if(end < results[i].getEndTime()) {
				end = results[i].getEndTime();
			}
			resArr = ((MultiComputationResults) results[i]).getMembersResults();
			for(int j = 0; j < resArr.length; j++) {
				ComputationResults res = (ComputationResults) map.get(resArr[j].getId());
				if(res != null) {
					res = res.mergeResults(new ComputationResults[] {resArr[j]}, aggregateTotals, updateData);
				}
				// Also covers a member-level merge that returns null: the incoming member is kept
				// as it is.
				if(res == null) {
					res = resArr[j];
				}
				map.put(res.getId(), res);
			}
		}
		// The clone holds its own copy of the list, so clearing it leaves this.members untouched.
		result.members.clear();
		result.members.addAll(map.values());
		if(updateData) {
			result.updateData();
		}
		// Times are set after updateData, so that step still sees the times copied from this
		// object.
		result.setStartTime(start);
		result.setEndTime(end);
		return result;
	}

	/**
	 * Member elements are nested under this one; setConfiguration reads them back as children with
	 * this object's tag name.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		ComputationResults[] results = this.getMembersResults();
		for(int i = 0; i < results.length; i++) {
			Element e = results[i].getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		return elem;
	}

	public void write(OutputStream os, Document doc, String parentId, String parentType, boolean isOverTimeResult) throws Exception {
		super.write(os, doc, parentId, parentType, isOverTimeResult);
	}

	/**
	 * Writes this object first, then each member with this id and type as parent, into one file
	 * inside baseFile. The directory is created if missing; if that fails an error is logged and
	 * nothing is written.
	 */
	protected void saveData0(File baseFile) {
		FileOutputStream fos = null;
		if(!(baseFile.exists() || baseFile.mkdirs())) {
			log.error("Failed to save statistics totals for " + getName());
			return;
		}
		File resultFile = new File(baseFile, "computationResults.gz");
		try {
			Document doc = XMLUtil.buildXml();
			fos = new FileOutputStream(resultFile);
			this.write(fos, doc);

			ComputationResults[] results = this.getMembersResults();
			for(int i = 0; i < results.length; i++) {
				results[i].write(fos, doc, this.getId(), this.getType(), false);
			}
		} catch(Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}
	}

	/**
	 * Members come from child elements with the same tag name; instances Configurator cannot
	 * create are skipped, and adding them does not change this object's times.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		List list = XMLUtil.getChildsElementsByTagName(elem, getTagName());
		for(int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			ComputationResults result = (ComputationResults) Configurator.createInstance(e);
			if(result != null) {
				result.setConfiguration(e);
				addMemeberResult(result);
			}
		}
	}

	/**
	 * Order matters: updateDataResults refreshes every member first, so totals, top results and
	 * execution info read fresh member data. Fixed data returns at once, and isFixedAfterUpdate
	 * freezes the object after one run. Timings print only when doPrint is set and a step took at
	 * least one millisecond.
	 */
	public void updateData(boolean updateDataOverTime) {
		if(isFixedData()) {
			return;
		}

		long start = System.currentTimeMillis();

		this.updateDataResults(updateDataOverTime);
		if(doPrint) {
			if((System.currentTimeMillis() - start) > 0) {
				System.out.println("finished updateDataResults for " + this.getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
			}
			start = System.currentTimeMillis();
		}

		this.updateAllResult();
		if(doPrint) {
			if((System.currentTimeMillis() - start) > 0) {
				System.out.println("finished update all results for " + this.getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
			}
			start = System.currentTimeMillis();
		}

		if(updateDataOverTime) {
			this.updateDateOverTime();
			if(doPrint) {
				if((System.currentTimeMillis() - start) > 0) {
					System.out.println("finished update data over time for " + this.getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
				}
				start = System.currentTimeMillis();
			}
		}

		this.updateTotal();
		if(doPrint) {
			if((System.currentTimeMillis() - start) > 0) {
				System.out.println("finished update total for " + this.getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
			}
			start = System.currentTimeMillis();
		}

		this.updateTopResults();
		if(doPrint) {
			if((System.currentTimeMillis() - start) > 0) {
				System.out.println("finished updateTop results for " + this.getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
			}
			start = System.currentTimeMillis();
		}

		this.updateExecutionInfo();
		if(doPrint) {
			if((System.currentTimeMillis() - start) > 0) {
				System.out.println("finished updateExecutionInfo results for " + this.getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
			}
			start = System.currentTimeMillis();
		}

		if(this.isFixedAfterUpdate()) {
			setFixedData(true);
		}
	}

	/**
	 * Runs only when no execution info is set yet; it is cleared to null before merging from the
	 * members.
	 */
	protected void updateExecutionInfo() {
		if(getExecutionInfo() == null) {
			ComputationResults[] results = this.getMembersResults();
			if(results != null) {
				setExecutionInfo(null);
				for(int i = 0; i < results.length; i++) {
					mergeExecutionInfo(this, results);
				}
			}
		}
	}

	/**
	 * Example: member A has types cpu and mem, member B has cpu; the map ends with cpu built from
	 * A.cpu and B.cpu and mem built from A.mem. Each combined result uses maxWeight logic, carries
	 * this id, and is updated before it is added.
	 */
	protected void updateDataResults(boolean updateDataOverTime) {
		// This clears the inherited results field; the local array declared next hides that name
		// for the rest of the method.
		results.clear();
		ComputationResults[] results = this.getMembersResults();
		// one combined result per data type across all members
		HashMap map = new HashMap();
		if(results != null) {
			for(int i = 0; i < results.length; i++) {
				results[i].updateData(updateDataOverTime);
				ComputationResult[] dataResult = results[i].getResults();
				if(dataResult != null) {
					for(int j = 0; j < dataResult.length; j++) {
						MultiComputationResult result = (MultiComputationResult) map.get(dataResult[j].getType());
						if(result == null) {
							result = new MultiComputationResult();
							result.setComputationLogicType("maxWeight");
							result.setType(dataResult[j].getType());
							result.setId(this.getId());
							map.put(result.getType(), result);
						}
						result.addResult(dataResult[j]);
					}
				}
			}
		}
		Collection col = map.values();
		Iterator iter = col.iterator();
		while(iter.hasNext()) {
			ComputationResult r = (ComputationResult) iter.next();
			r.updateData();
			addComputationResult(r);
		}
	}

	/**
	 * Gathers every member's over-time results, sorts them with resultsTimeComp and puts each run
	 * of equal entries into one new multi result. Example: A has slots t1 and t2, B has t1; sorted
	 * t1, t1, t2 gives two slots, {A.t1, B.t1} and {A.t2}. Only afterwards does the base class
	 * process the rebuilt list.
	 */
	public void updateDateOverTime() {
		long start = System.currentTimeMillis();
		resultsOverTime.clear();
		ComputationResults[] results = this.getMembersResults();
		ArrayList list = new ArrayList();
		if(results != null) {
			for(int i = 0; i < results.length; i++) {
				ComputationResults[] timeResults = results[i].getResultsOverTime();
				if(timeResults != null) {
					for(int j = 0; j < timeResults.length; j++) {
						list.add(timeResults[j]);
					}
				}
			}
			ComputationResults[] timeResults = (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);
			if(timeResults.length > 0) {
				Arrays.sort(timeResults, resultsTimeComp);
				MultiComputationResults result = null;
				ComputationResults lastResult = null;
				// members' over-time results that share a time slot go into one multi result
				for(int i = 0; i < timeResults.length; i++) {
					if(lastResult != null) {
						// Compares only with the previous entry, which works because the sort puts
						// equal slots next to each other.
						if(resultsTimeComp.compare(lastResult, timeResults[i]) != 0) {
							result = null;
						}
					}
					if(result == null) {
						result = createEmptyResults();
						result.setType(getType());
						result.setId(getId());
						result.setSteps(getSteps());
						result.setName(getName());
						// Slot times come from the first entry of the run.
						result.setStartTime(timeResults[i].getStartTime());
						result.setEndTime(timeResults[i].getEndTime());
						LogicDefData logicDef = new LogicDefData("global", "maxWeight");
						result.setLogicDef("global", logicDef);
						this.addComutationResultsOverTime(result);
					}
					result.addMemeberResult(timeResults[i]);
					lastResult = timeResults[i];
				}
			}
		}
		if(doPrint) {
			if((System.currentTimeMillis() - start) > 0) {
				System.out.println("finished update data over time  1 for " + this.getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
			}
			start = System.currentTimeMillis();
		}
		super.updateDateOverTime();
		if(doPrint) {
			if((System.currentTimeMillis() - start) > 0) {
				System.out.println("finished update data over time 2 for " + this.getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
			}
		}
	}

	/**
	 * Factory hook so subclasses can give their over-time slots their own type.
	 */
	protected MultiComputationResults createEmptyResults() {
		return new MultiComputationResults();
	}

	/**
	 * Plain sums over the members; with no members every total becomes zero.
	 */
	protected void updateTotal() {
		long total = 0;
		long totalFiltered = 0;
		long totalKnowledgeEvents = 0;
		long totalAnalyticsEvents = 0;
		long totalAnomalyEvents = 0;
		long totalProblems = 0;
		ComputationResults[] results = this.getMembersResults();
		if(results != null) {
			for(int i = 0; i < results.length; i++) {
				total += results[i].getTotal();
				totalFiltered += results[i].getTotalFiltered();
				totalKnowledgeEvents += results[i].getTotalKnowledgeEvents();
				totalAnalyticsEvents += results[i].getTotalAnalyticsEvents();
				totalAnomalyEvents += results[i].getTotalAnomalyEvents();
				totalProblems += results[i].getTotalProblems();
			}
		}
		setTotal(total);
		setTotalFiltered(totalFiltered);
		setTotalKnowledgeEvents(totalKnowledgeEvents);
		setTotalAnalyticsEvents(totalAnalyticsEvents);
		setTotalAnomalyEvents(totalAnomalyEvents);
		setTotalProblems(totalProblems);
	}

	/**
	 * The clone's members become each member's own view of the window; members returning null are
	 * dropped, yet the result is returned even with no members. Data is reset, the window becomes
	 * its time range, and everything is recomputed.
	 */
	public ComputationResults getResultsByTime(long startTime, long endTime, boolean updateDataOverTime) {
		MultiComputationResults result = (MultiComputationResults) this.clone();
		ComputationResults[] resArr = result.getMembersResults();
		result.members.clear();
		for(int i = 0; i < resArr.length; i++) {
			ComputationResults r = resArr[i].getResultsByTime(startTime, endTime, updateDataOverTime);
			if(r != null) {
				result.addMemeberResult(r);
			}
		}
		result.resetData();
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.updateData(updateDataOverTime);
		return result;
	}

	/**
	 * A null filter gives null. If the filter does not name this object's unique id, each member
	 * is filtered the same way and an empty result gives null. If it does name it and also carries
	 * types, thresholds or a positive confidence level, members get a copy whose member list is
	 * set to null. If it names it with no other criteria, every member is kept.
	 */
	public ComputationResults getResultsByFilter(ComputationsResultFilter filter, boolean updateDataOverTime) {
		MultiComputationResults result = (MultiComputationResults) this.clone();
		String key = getUniqueId();
		if(filter == null) {
			return null;
		}
		if(!filter.haveMember(key)) {
			ComputationResults[] resArr = this.getMembersResults();
			result.members.clear();
			for(int i = 0; i < resArr.length; i++) {
				ComputationResults r = resArr[i].getResultsByFilter(filter, updateDataOverTime);
				if(r != null) {
					result.addMemeberResult(r);
				}
			}
			if(result.getMembersCount() <= 0) {
				return null;
			}
		} else if((filter.getTypes() != null && !filter.getTypes().isEmpty()) || (filter.getThresholds() != null && !filter.getThresholds().isEmpty()) || filter.getConfidenceLevel() > 0) {
			ComputationsResultFilter f = (ComputationsResultFilter) filter.clone();
			f.setMembers(null);
			ComputationResults[] resArr = this.getMembersResults();
			result.members.clear();
			for(int i = 0; i < resArr.length; i++) {
				ComputationResults r = resArr[i].getResultsByFilter(f, updateDataOverTime);
				if(r != null) {
					result.addMemeberResult(r);
				}
			}
			if(result.getMembersCount() <= 0) {
				return null;
			}
		}

		// The threshold check runs on this object, not the filtered clone, and applies in all
		// three cases.
		if(!filterThresholdsAccepted(filter)) {
			return null;
		}
		result.resetData();
		result.updateData();
		return result;
	}

	/**
	 * Before the base call, each member's over-time list is replaced by its step-based results,
	 * each updated first.
	 */
	public ComputationResults[] getResultsOverTime(long step) {
		ComputationResults[] resArr = this.getMembersResults();
		for(int i = 0; i < resArr.length; i++) {
			ComputationResults[] overTimeResults = resArr[i].getResultsOverTime(step);
			resArr[i].clearOverTimeResults();
			for(int j = 0; j < overTimeResults.length; j++) {
				overTimeResults[j].updateData();
				resArr[i].addComutationResultsOverTime(overTimeResults[j]);
			}
		}
		return super.getResultsOverTime(step);
	}

	/**
	 * Reverse of getResultsByFilter: a null filter or a filter naming this object's id gives null;
	 * otherwise each member is negated, and checkMembers decides whether the clone survives.
	 */
	public ComputationResults getResultsByFilterNegation(ComputationsResultFilter filter) {
		MultiComputationResults result = (MultiComputationResults) this.clone();
		String key = getUniqueId();
		if(filter == null) {
			return null;
		}
		if(filter.haveMember(key)) {
			return null;
		}
		ComputationResults[] resArr = this.getMembersResults();
		result.members.clear();
		for(int i = 0; i < resArr.length; i++) {
			ComputationResults r = resArr[i].getResultsByFilterNegation(filter);
			if(r != null) {
				result.addMemeberResult(r);
			}
		}
		if(!checkMembers(result)) {
			return null;
		}
		result.resetData(false);
		result.updateData();
		return result;
	}

	/**
	 * Hook for subclasses; here at least one member must survive.
	 */
	protected boolean checkMembers(MultiComputationResults result) {
		if(result.getMembersCount() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The list is copied but its members are shared with this object; if cloning throws, null is
	 * returned.
	 */
	public Object clone() {
		MultiComputationResults result = null;
		try {
			result = (MultiComputationResults) super.clone();
			result.members = (ArrayList) this.members.clone();
		} catch(Exception e) {
		}
		return result;
	}

	/**
	 * Each member is deep-cloned and added through addMemeberResult, which leaves the times copied
	 * by super untouched. An exception leaves a null or part-built result.
	 */
	public Object deepClone() {
		MultiComputationResults result = null;
		try {
			result = (MultiComputationResults) super.deepClone();
			result.members = new ArrayList();
			for(int i = 0; i < members.size(); i++) {
				ComputationResults r = (ComputationResults) ((ComputationResults) members.get(i)).deepClone();
				result.addMemeberResult(r);
			}
		} catch(Exception e) {
		}
		return result;
	}

	/**
	 * A negative level does nothing; level 0 drops every member; level n keeps the members and
	 * truncates each at n - 1. Example: truncate(1) keeps direct members and empties their own
	 * member lists, if they are multi results.
	 */
	public void truncate(int fromLevel) {
		if(fromLevel < 0) {
			return;
		}
		if(members == null) {
			return;
		}
		if(fromLevel == 0) {
			members = new ArrayList();
			return;
		}
		ComputationResults[] resArr = this.getMembersResults();
		for(int i = 0; i < resArr.length; i++) {
			ComputationResults r = resArr[i];
			r.truncate(fromLevel - 1);
		}
	}

	/**
	 * Joins this object's sorted over-time results with those of every member, recursively, and
	 * sorts them all. Unlike updateDateOverTime, entries are not grouped, so a slot may appear
	 * several times.
	 */
	public ComputationResults[] getSortedResultsOverTime() {
		ComputationResults[] results = this.getMembersResults();
		ComputationResults[] timeResults = super.getSortedResultsOverTime();
		ArrayList list = new ArrayList();
		if(timeResults != null) {
			for(int j = 0; j < timeResults.length; j++) {
				list.add(timeResults[j]);
			}
		}
		if(results != null) {
			for(int i = 0; i < results.length; i++) {
				timeResults = results[i].getSortedResultsOverTime();
				if(timeResults != null) {
					for(int j = 0; j < timeResults.length; j++) {
						list.add(timeResults[j]);
					}
				}
			}
		}
		timeResults = (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);
		if(timeResults.length > 0) {
			Arrays.sort(timeResults, resultsTimeComp);
		}
		return timeResults;
	}

	/**
	 * Shares the source's member list instead of copying it.
	 */
	public void updateFromComputationResults(ComputationResults compResults) {
		if(compResults == null) {
			return;
		}
		super.updateFromComputationResults(compResults);
		if(compResults instanceof MultiComputationResults) {
			members = ((MultiComputationResults) compResults).members;
		}
	}

	/**
	 * As in updateFromComputationResults, both objects end up with the same list instance.
	 */
	public void copy(ComputationResults compResults) {
		super.copy(compResults);
		if(compResults instanceof MultiComputationResults) {
			members = ((MultiComputationResults) compResults).members;
		}
	}

	public String getClassKey() {
		return MULTI_COMPUTATION_RESULTS_CLASS_KEY;
	}

	/**
	 * Matches this object's own type, a direct member's type, or any type found by recursing into
	 * nested multi results; a null type gives false.
	 */
	public boolean hasResultsOfType(String type) {
		if(type == null) {
			return false;
		}
		if(this.getType() != null && this.getType().equals(type)) {
			return true;
		}
		ComputationResults[] memberResults = getMembersResults();
		if(memberResults == null || memberResults.length == 0) {
			return false;
		}
		ComputationResults r = null;
		MultiComputationResults multi = null;
		for(int i = 0; i < memberResults.length; i++) {
			r = memberResults[i];
			String t = r.getType();
			if(t != null && t.equals(type)) {
				return true;
			}
			if(r instanceof MultiComputationResults) {
				multi = (MultiComputationResults) r;
				if(multi.hasResultsOfType(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds into a fresh list and assigns it at the end, so the field never holds a half-filled
	 * list.
	 */
	public void updateTopResults() {
		ArrayList topResults = new ArrayList();
		updateTopResults(topResults);
		this.topResults = topResults;
	}

	/**
	 * A member's own top results are passed on; a member with none adds one top result built from
	 * itself, unless it is a multi result or of type Log, Host or MetaData. That check calls
	 * getType on every such member, so it must not be null. A member with no all-result is updated
	 * first.
	 */
	public void updateTopResults(ArrayList topResults) {
		ComputationResults[] allMembers = getMembersResults();
		for(int i = 0; i < allMembers.length; i++) {
			ComputationResults r = allMembers[i];
			TopComputationResult[] top = r.getTopResults();
			if(top != null && top.length > 0) {
				for(int j = 0; j < top.length; j++) {
					TopComputationResult tr = top[j];
					addTopResult(tr, topResults, this);
				}
			} else {
				if(!(r instanceof MultiComputationResults) && !r.getType().equals("Log") && !r.getType().equals("Host") && !r.getType().equals("MetaData")) {
					if(r.getAllResult() == null) {
						r.updateData();
					}
					addTopResult(r.createTopComputationResult(), topResults, this);
				}
			}
		}
	}
	
	public void preWriteSerializable() {
		super.preWriteSerializable();
		preWriteSerializableMembers();
	}
	
	/**
	 * Recurses into every member, then trims the list capacity to its size before serialization.
	 */
	public void preWriteSerializableMembers() {
		ComputationResults[] membersResult = getMembersResults();
		if (null != membersResult) {
			for (int i = 0; i < membersResult.length; i++) {
				ComputationResults computationResults = membersResult[i];
				computationResults.preWriteSerializable();
			}
		}
		if (null != members) {
			members.trimToSize();
		}
	}
	
	public void postReadSerializable() {
		super.postReadSerializable();
		postReadSerializableMembers();
	}
	
	/**
	 * Mirrors preWriteSerializableMembers after reading, without trimming.
	 */
	public void postReadSerializableMembers() {
		ComputationResults[] membersResult = getMembersResults();
		if (null != membersResult) {
			for (int i = 0; i < membersResult.length; i++) {
				ComputationResults computationResults = membersResult[i];
				computationResults.postReadSerializable();
			}
		}
	}
	
	/**
	 * After the base subtraction, members are matched by id. A matched member is subtracted;
	 * unmatched ones stay as they are. Any member whose total ends at 0 or less is dropped.
	 * Example: member a with total 10, minus the other's a with total 10, is removed. Data is then
	 * reset and recomputed.
	 */
	@Override
	public ComputationResults subtract(ComputationResults resultsToSubtract) {
		ComputationResults results = super.subtract(resultsToSubtract);
		
		if ((results instanceof MultiComputationResults) && (resultsToSubtract instanceof MultiComputationResults)) {
			MultiComputationResults multi = (MultiComputationResults) results;
			MultiComputationResults multiToSubtract = (MultiComputationResults) resultsToSubtract;
			
			ComputationResults[] membersResult = multi.getMembersResults();
			ArrayList updatedMembers = new ArrayList();
			if (null != membersResult) {
				for (int i = 0; i < membersResult.length; i++) {
					ComputationResults member = membersResult[i];
					ComputationResults memberToSubtract = multiToSubtract.getMemberById(member.getId());
					if (null != memberToSubtract) {
						member = member.subtract(memberToSubtract);
					}
					if (member.getTotal()>0) {
						updatedMembers.add(member);
					}
				}
				multi.setMemberResults(updatedMembers);
			}
		}
		results.resetData();
		results.updateData();
		return results;
	}
	
	/**
	 * Linear search returning the first member with an equal id; each member's id must be
	 * non-null, because equals is called on it.
	 */
	public ComputationResults getMemberById(String id) {
		ComputationResults[] members = getMembersResults();
		if(null != members) {
			for (int i = 0; i < members.length; i++) {
				if (members[i].getId().equals(id)) {
					return members[i];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Sets the same start on this object and, recursively, on every member.
	 */
	public void setDeepStartTime(long startTime) {
		setStartTime(startTime);
		ComputationResults[] members = getMembersResults();
		if (null != members) {
			for (int i = 0; i < members.length; i++) {
				ComputationResults computationResults = members[i];
				computationResults.setDeepStartTime(startTime);
			}
		}
	}

	/**
	 * Sets the same end on this object and, recursively, on every member.
	 */
	public void setDeepEndTime(long endTime) {
		setEndTime(endTime);
		ComputationResults[] members = getMembersResults();
		if (null != members) {
			for (int i = 0; i < members.length; i++) {
				ComputationResults computationResults = members[i];
				computationResults.setDeepEndTime(endTime);
			}
		}
	}


}
