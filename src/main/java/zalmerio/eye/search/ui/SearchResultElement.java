/*
 * Builds a tree of time-bucketed search counts. Each element has a frequency, a time range and a
 * step, a list of per-period elements, and a list of child elements kept unique by id.
 * addResultElement registers a child and then merges its counts, range and periods into this
 * element; merge adds each period into the bucket with the same start time, or stores a copy and
 * re-sorts. updateStartTimesBySlots needs steps, startTime and endTime set, and must run before
 * getStartTimeAndStepBySlot, which reads the slot arrays it fills. clone copies the collections
 * one level deep, while deepClone copies every nested element.
 */
package zalmerio.eye.search.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.util.DateUtil;

/**
 * Holds the frequency of a search result over a time range, its results over
 * time and its child result elements.
 */
public class SearchResultElement implements Cloneable {

	private static final Logger log = Logger
			.getLogger(SearchResultElement.class);

	// Comparator to sort by start time
	public static final SearchResultElementTimeComparator SEARCH_RESULT_ELEMENT_TIME_COMPARATOR = new SearchResultElementTimeComparator();

	// Comparator to compare frequencies
	public static final SearchResultElementFrequencyComparator SEARCH_RESULT_ELEMENT_FREQUENCY_COMPARATOR = new SearchResultElementFrequencyComparator();

	protected String id;

	protected String name;

	protected String type;

	/**
	 * -1 means unset; merge treats any value at or below zero as empty and replaces it rather than
	 * adding to it.
	 */
	protected long searchTermFrequency = -1;

	/**
	 * Bucket length in milliseconds, since updateStartTimesBySlots compares it with two weeks in
	 * milliseconds; -1 means unset.
	 */
	protected long steps = -1;

	protected long startTime = -1;

	/**
	 * merge only widens the end when it is already set, so an element whose end is still -1 keeps
	 * -1.
	 */
	protected long endTime = -1;

	/**
	 * merge keeps these periods sorted by start time, while addResultOverTime appends without
	 * sorting and without updating the index below.
	 */
	protected ArrayList resultsOverTime = new ArrayList();

	/**
	 * Finds the period for a start time written as a decimal string, such as "60000"; only merge
	 * fills it.
	 */
	protected HashMap resultsOverTimeByStartTime = new HashMap();

	/**
	 * This array and stepsBySlots are parallel: index i gives a slot's start and its length. Both
	 * stay null until updateStartTimesBySlots runs.
	 */
	protected long[] startTimesBySlots;

	protected long[] stepsBySlots;

	protected ArrayList resultElements = new ArrayList();

	/**
	 * Ids already present in resultElements, used by addResultElement to skip duplicates.
	 */
	protected HashSet resultElementsIds = new HashSet();

	protected Color color;

	public SearchResultElement() {

	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public long getSearchTermFrequency() {
		return searchTermFrequency;
	}

	public void setSearchTermFrequency(final long searchTermFrequency) {
		this.searchTermFrequency = searchTermFrequency;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(final long steps) {
		this.steps = steps;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(final long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(final long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Returns a fresh array each call, but the elements in it are the stored objects themselves.
	 */
	public SearchResultElement[] getResultsOverTime() {
		return (SearchResultElement[]) resultsOverTime
				.toArray(new SearchResultElement[resultsOverTime.size()]);
	}

	public void setResultsOverTime(final ArrayList resultsOverTime) {
		this.resultsOverTime = resultsOverTime;
	}

	public void addResultOverTime(final SearchResultElement resultElement) {
		resultsOverTime.add(resultElement);
	}

	/**
	 * The end bound is exclusive, so a period starting exactly at endTime is left out. Matches are
	 * deep copies, so callers can change them without touching this element.
	 */
	public List getResultElementsByTime(final long startTime,
			final long endTime) {
		List resultElementsByTime = new ArrayList();
		SearchResultElement tmp = null;
		for (int i = 0; i < resultsOverTime.size(); i++) {
			tmp = (SearchResultElement) resultsOverTime.get(i);
			if (tmp.getStartTime() >= startTime
					&& tmp.getStartTime() < endTime) {
				resultElementsByTime.add(tmp.deepClone());
			}
		}
		return resultElementsByTime;
	}

	public ArrayList getResultElements() {
		return resultElements;
	}

	public void setResultElements(final ArrayList resultElements) {
		this.resultElements = resultElements;
	}

	/**
	 * The child is stored only when its id is new, but its figures are merged every time, so
	 * adding the same id twice counts its frequency twice.
	 */
	public void addResultElement(final SearchResultElement resultElement) {
		String id = resultElement.getId();
		if (!resultElementsIds.contains(id)) {
			resultElementsIds.add(id);
			resultElements.add(resultElement);
		}
		merge(resultElement);
	}

	public void merge(final SearchResultElement resultElement) {
		// Positive frequencies add up, but an unset or zero total is replaced. Merging 5 into -1
		// gives 5, not 4.
		if (resultElement.getSearchTermFrequency() > 0) {
			if (getSearchTermFrequency() <= 0) {
				setSearchTermFrequency(resultElement.getSearchTermFrequency());
			} else {
				setSearchTermFrequency(getSearchTermFrequency()
						+ resultElement.getSearchTermFrequency());
			}
		}
		// The step comes from the first merged element that has one and never changes after that.
		if (getSteps() == -1 && resultElement.getSteps() > 0) {
			setSteps(resultElement.getSteps());
		}
		// Keeps the earlier start. An unset start (-1) takes the other element's start, while the
		// other element's -1 never overrides a start that is already set.
		if (getStartTime() == -1
				|| (resultElement.getStartTime() != -1 && getStartTime() > resultElement
						.getStartTime())) {
			setStartTime(resultElement.getStartTime());
		}
		if (getEndTime() != -1 && getEndTime() < resultElement.getEndTime()) {
			setEndTime(resultElement.getEndTime());
		}

		SearchResultElement overTimeResultElement = null;
		SearchResultElement tmp = null;
		SearchResultElement[] overTimeArr = resultElement.getResultsOverTime();
		for (int i = 0; i < overTimeArr.length; i++) {
			overTimeResultElement = overTimeArr[i];
			// Periods without a start time are skipped because they cannot be keyed.
			if (overTimeResultElement.getStartTime() != -1) {
				// The stored clone has its own lists, so later merges into this bucket leave the
				// caller's period object unchanged.
				overTimeResultElement = (SearchResultElement) overTimeResultElement
						.clone();
				tmp = (SearchResultElement) resultsOverTimeByStartTime
						.get(String.valueOf(overTimeResultElement
								.getStartTime()));
				if (tmp == null) {
					resultsOverTime.add(overTimeResultElement);
					resultsOverTimeByStartTime.put(String
							.valueOf(overTimeResultElement.getStartTime()),
							overTimeResultElement);
				} else {
					// A bucket already at this start absorbs the period's frequency and range
					// through the same merge rules.
					tmp.merge(overTimeResultElement);
				}
			}
		}

		// Sort only when elements are more than 1
		if (resultsOverTime.size() > 1) {
			Collections.sort(resultsOverTime,
					SEARCH_RESULT_ELEMENT_TIME_COMPARATOR);
		}
	}

	/**
	 * Splits [startTime, endTime) into slots and fills the two parallel arrays. If endTime is not
	 * after startTime, both arrays come out empty.
	 */
	public void updateStartTimesBySlots() {
		List startTimesBySlotsList = new ArrayList();
		List stepsBySlotsList = new ArrayList();
		// if bigger than 2 weeks
		if (steps > 1000L * 60 * 60 * 24 * 14) {
			// Whole 30-day units in the step, at least one; for example, a 60-day step gives 2, so
			// each slot spans two calendar months of varying length.
			int monthsToAdd = Math.max(1, (int) (steps / (1000L * 60 * 60 * 24 * 30)));
			// The first slot runs from startTime to the boundary DateUtil returns for monthsToAdd,
			// so it can be shorter than later ones; each later slot spans from one boundary to the
			// next.
			long currentStartTime = startTime;
			long nextStartTime = DateUtil.getMonthStartTime(currentStartTime,
					monthsToAdd);
			long currentSteps = nextStartTime - startTime;

			while (currentStartTime < endTime) {
				startTimesBySlotsList.add(new Long(currentStartTime));
				stepsBySlotsList.add(new Long(currentSteps));
				currentStartTime = DateUtil.getMonthStartTime(currentStartTime,
						monthsToAdd);
				nextStartTime = DateUtil.getMonthStartTime(currentStartTime,
						monthsToAdd);
				currentSteps = nextStartTime - currentStartTime;
			}
		} else {
			// The first slot ends where the step-aligned bucket containing startTime ends. For
			// example, if getStartTimeByStep gives 10:00 for a 10:20 start with a one-hour step,
			// the first slot lasts 40 minutes; every later slot lasts exactly steps.
			long startTimeByStep = DateUtil.getStartTimeByStep(startTime, steps);
			long currentStartTime = startTime;
			long currentSteps = startTimeByStep + steps - startTime;

			while (currentStartTime < endTime) {
				startTimesBySlotsList.add(new Long(currentStartTime));
				stepsBySlotsList.add(new Long(currentSteps));
				currentStartTime += currentSteps;
				currentSteps = steps;
			}
		}
		// Unboxes the lists into the primitive arrays that the slot lookup reads.
		startTimesBySlots = new long[startTimesBySlotsList.size()];
		stepsBySlots = new long[stepsBySlotsList.size()];
		for (int i = 0; i < startTimesBySlotsList.size(); i++) {
			startTimesBySlots[i] = ((Long) startTimesBySlotsList.get(i))
					.longValue();
			stepsBySlots[i] = ((Long) stepsBySlotsList.get(i)).longValue();
		}
	}

	/**
	 * Returns {slot start, slot length} for the slot holding startTime, or null when it lies
	 * before the first slot. It reads index 0, so updateStartTimesBySlots must have produced at
	 * least one slot.
	 */
	public long[] getStartTimeAndStepBySlot(final long startTime) {
		long[] result = null;
		if (startTime < startTimesBySlots[0]) {
			return result;
		}
		int index = 0;
		boolean startTimeOk = false;
		for (; index < startTimesBySlots.length - 1; index++) {
			startTimeOk = startTime >= startTimesBySlots[index]
					&& startTime < startTimesBySlots[index + 1];
			if(startTimeOk) {
				break;
			}
		}
		// If no pair matched, the loop has left index on the last slot. Stepping back and then
		// forward again keeps it there for any time at or past the last start. With starts
		// {0,10,20}, a time of 25, or any later time, returns slot 20.
		if(!startTimeOk) {
			index--;
			if(startTime >= startTimesBySlots[startTimesBySlots.length - 1]) {
				index++;
			}
		}
		if (index < startTimesBySlots.length) {
			result = new long[2];
			result[0] = startTimesBySlots[index];
			result[1] = stepsBySlots[index];
		}
		return result;
	}

	public long[] getStartTimesBySlots() {
		return startTimesBySlots;
	}

	public void setStartTimesBySlots(final long[] startTimesBySlots) {
		this.startTimesBySlots = startTimesBySlots;
	}

	public long[] getStepsBySlots() {
		return stepsBySlots;
	}

	public void setStepsBySlots(final long[] startTimesBySlots) {
		this.stepsBySlots = startTimesBySlots;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(final Color color) {
		this.color = color;
	}

	/**
	 * Takes another element's figures and lists, but not its color. The period, index and child
	 * collections become new shallow copies, while the slot arrays and the id set are shared with
	 * the source, so ids added through either element show up in both.
	 */
	public void updateFromSearchResultElement(
			final SearchResultElement searchResultElement) {
		this.setId(searchResultElement.getId());
		this.setName(searchResultElement.getName());
		this.setType(searchResultElement.getType());
		this.setSearchTermFrequency(searchResultElement
				.getSearchTermFrequency());
		this.setSteps(searchResultElement.getSteps());
		this.setStartTime(searchResultElement.getStartTime());
		this.setEndTime(searchResultElement.getEndTime());
		this.resultsOverTime = (ArrayList) searchResultElement.resultsOverTime
				.clone();
		this.resultsOverTimeByStartTime = (HashMap) searchResultElement.resultsOverTimeByStartTime
				.clone();
		this.setStartTimesBySlots(searchResultElement
				.getStartTimesBySlots());
		this.setStepsBySlots(searchResultElement
				.getStepsBySlots());
		this.resultElements = (ArrayList) searchResultElement.resultElements
				.clone();
		this.resultElementsIds = searchResultElement.resultElementsIds;
	}

	/**
	 * The copy has its own collections, so adding to it leaves this element's lists intact, but
	 * both hold the same nested elements; the slot arrays and color stay shared. On failure it
	 * logs the error and returns null.
	 */
	public Object clone() {
		SearchResultElement result = null;
		try {
			result = (SearchResultElement) super.clone();
			result.resultsOverTime = (ArrayList) resultsOverTime.clone();
			result.resultsOverTimeByStartTime = (HashMap) resultsOverTimeByStartTime
					.clone();
			result.resultElements = (ArrayList) resultElements.clone();
			result.resultElementsIds = (HashSet) resultElementsIds.clone();
		} catch (Exception e) {
			log.error("An error occured during clone", e);
		}
		return result;
	}

	/**
	 * Recursively clones every period and child, and rebuilds the start-time index from clones of
	 * its entries. If any step throws, it logs the error and returns null or a partly built copy.
	 */
	public Object deepClone() {
		SearchResultElement result = null;
		try {
			result = (SearchResultElement) this.clone();
			ArrayList list = new ArrayList();
			for (int i = 0; i < resultsOverTime.size(); i++) {
				list.add(((SearchResultElement) resultsOverTime.get(i))
						.deepClone());
			}
			result.resultsOverTime = list;

			HashMap map = new HashMap();
			String startTime = null;
			SearchResultElement r = null;
			for (Iterator it = resultsOverTimeByStartTime.keySet().iterator(); it
					.hasNext();) {
				startTime = (String) it.next();
				r = (SearchResultElement) ((SearchResultElement) resultsOverTimeByStartTime
						.get(startTime)).deepClone();
				map.put(startTime, r);
			}
			result.resultsOverTimeByStartTime = map;

			list = new ArrayList();
			for (int i = 0; i < resultElements.size(); i++) {
				list.add(((SearchResultElement) resultElements.get(i))
						.deepClone());
			}
			result.resultElements = list;

			result.resultElementsIds = (HashSet) resultElementsIds.clone();

			return result;
		} catch (Exception e) {
			log.error("An error occured during deepClone", e);
		}
		return result;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(new Date(startTime));
		buffer.append("-");
		buffer.append(new Date(endTime));
		buffer.append(" ");
		buffer.append(searchTermFrequency);
		buffer.append(" events");
		return buffer.toString();
	}

	/**
	 * Sorts by start time, earliest first. The long difference is reduced to its sign instead of
	 * being cast to int, which would lose the high bits of millisecond times.
	 */
	static class SearchResultElementTimeComparator implements Comparator {
		public int compare(final Object arg0, final Object arg1) {
			SearchResultElement r0 = (SearchResultElement) arg0;
			SearchResultElement r1 = (SearchResultElement) arg1;
			long diff = r0.getStartTime() - r1.getStartTime();
			return (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
		}
	}

	/**
	 * Sorts by frequency, lowest first, so an unset -1 sorts before zero; as above, only the sign
	 * of the long difference is returned.
	 */
	static class SearchResultElementFrequencyComparator implements Comparator {
		public int compare(final Object arg0, final Object arg1) {
			SearchResultElement r0 = (SearchResultElement) arg0;
			SearchResultElement r1 = (SearchResultElement) arg1;
			long diff = r0.getSearchTermFrequency()
					- r1.getSearchTermFrequency();
			return (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
		}
	}
}
