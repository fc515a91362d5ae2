/*
 * Reads a page of records forward or backward from a merged multi-log data source, applying the
 * query's filter, and stops at a record count, a limit reference, the end of data or cancellation.
 * Before reading, the query filter is cloned into each underlying log source as a transient filter
 * collection. Its column indexes are remapped through the merge indexing and its date bounds are
 * shifted by each log's time-zone gap. Before a normal return, the collection under each log's
 * active filter id is removed again. Both reading methods switch the source to data view mode 4
 * and restore the earlier mode in a finally block.
 */
package zalmerio.eye.merge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.CPULimitation;

public class MergeLinearRecordsBuilder extends LinearRecordsBuilder{

	/**
	 * Returns null for a null date, and returns from (forward) or to (backward) when the source
	 * finds no reference at refDate; otherwise it clamps the found reference against that bound.
	 */
	protected DataReference getReferenceByTime(DataReference from, DataReference to, DateFilter filter,
			final Date refDate, boolean checkForBigger, int count) throws Exception {
		if (refDate==null) {
			return null;
		}
		
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)getLinearDataSource();
		DataReference ref = ds.goToByDate(refDate,!checkForBigger);
		
		if (ref==null) {
			return checkForBigger ? from:to;
		}
		
		if (checkForBigger) {
			if (from!=null) {
				// ref replaces from only when compare returns exactly 1, so a reference equal to
				// from keeps from.
				return ds.compare(ref,from)==1 ? ref:from; 
			}
			else {
				return ref;
			}
		}
		else {
			if (to!=null) {
				// ref replaces to only when to compares as exactly 1 above it, so the result is
				// the smaller of the two.
				return ds.compare(to,ref)==1 ? ref:to; 
			}
			else {
				return ref;
			}
		}
	}
	/**
	 * Collects up to the requested number of records in reading order; split multi-log records
	 * count once per accepted part.
	 */
	@Override
	protected List getNextRecordsList(LinearDataQuery query, DataReference limitRef) {

		DataReference startRef = null;
		DataReference endRef = null;
		DataReference[] refs = null;
		boolean usingTextSearch = false;
		
		DataReference startTimeRef = null;
		DataReference endTimeRef = null;
		
		DataReference[] maxIndexRef = new DataReference[2];
		boolean inUnindexedBlock = false;
		Comparator dsComp = getLinearDataSource().getDataRefComparator();

		LogSearchResults searchResults = null;
		
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)getLinearDataSource();
		boolean useFilter = true;
		if (query.isUsingFilter()) {
			updateFilters(query,ds);
			// A FilterManager with a null or empty active id turns filtering off, and the source
			// then works in coorlate mode; any other filter type keeps useFilter true.
			if (query.getFilter() instanceof FilterManager) {
				String activeId = ((FilterManager)query.getFilter()).getActiveFilterId();
				useFilter = activeId!=null && activeId.length()>0;
			}
			ds.setWorkInCoorlateMode(!useFilter);
		}
		int orgDataViewMode = ds.getDataViewMode();
		// The limiter gets the global key and is disposed only in unfiltered mode, and it is used
		// only in the loop's unfiltered throttling.
		CPULimitation cpuLimit = createCpuLimitation();
		if (!useFilter) {
			cpuLimit.setGlobalKey("globalLinear");
		}
		try {
			// Mode 4 is set for the whole read; the finally block restores the original mode even
			// if reading throws.
			ds.setDataViewMode(4);
	
			recordBuilder.setAddOrigDataToResult(query.isAddingOriginalDataToResult());
			int number = query.getRecordsNumber();
			LinkedList/*<Record>*/ records = new LinkedList/*<Record>*/();
			if (number<=0) return records;
			Record rec = null;
			boolean isUseTimeEventsFilter = isUseTimeFilter(query);
			if (isUseTimeEventsFilter) {
				// Rounds an odd count above 20 up to even: 21 becomes 22, while 20 and 7 are left
				// unchanged.
				if (number>20 && number%2==1) {
					number++;
				}
			}
			int i=0;
			while (i<number && !isCancel) {
				// An InterruptedException from throttling is swallowed and the loop simply reads
				// the next record.
				try {
					if (!useFilter) {
						cpuLimit.processCPU();
					}
				} catch (InterruptedException e) {
				}
				rec = recordBuilder.buildNextRecord();

				if (rec==null || (usingTextSearch && refs==null && !inUnindexedBlock)) break;

				// Once a record reaches endRef, the builder is reset and moved to the next
				// search-result pair. Without one, it switches to the unindexed block, or stops if
				// none is known. A failure here is only logged, and the current record is still
				// processed.
				if (endRef!=null && !isRecordSmallerThanLimit(dsComp, rec, endRef) && !inUnindexedBlock) {
					try {
						refs = getNextSearchResult(searchResults);
						if (refs!=null && refs.length==2) {
							startRef = refs[0];
							endRef = refs[1];
							recordBuilder.reset();
							recordBuilder.getLinearDataSource().goToByRef(startRef);	
						}
						else if (maxIndexRef[0]!=null && maxIndexRef[1]!=null) {
							inUnindexedBlock = true;
							if (isRefBiggerThanCurrent(maxIndexRef[1])) {
								recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[0]);
								recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[1]);
							}
						}
						else {
							break;
						}
					} catch (Exception e) {
						log.error("error going to text serch result data reference",e);
					}
				}
				// Only the type string decides whether the record is split; the cast below relies
				// on it.
				boolean isMulti = query.isIgnoreSplitRecords()==false && rec.getType()!=null && rec.getType().equals("MultiLogRecord"); 
				
				// The record that crosses limitRef or endTimeRef is still added if accepted, and
				// only then does reading stop.
				if ((limitRef!=null && isRecordBiggerThanLimit(rec, limitRef)) ||
						(endTimeRef!=null && isRecordBiggerThanLimit(rec, endTimeRef))) {
					if (!isRecordShouldBeIgnore(rec)) {
						// A multi record passes this check unconditionally because each of its
						// parts is filtered on its own below.
						if (!query.isUsingFilter() || isMulti || query.getFilter().isRecordAccepted(rec)) {
							if (isMulti) {
								MultiLogRecord multi = (MultiLogRecord)rec;
								Record[] recs = multi.getRecords();
								for (int ri=0;ri<recs.length;ri++) {
									if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
										records.addLast(recs[ri]);
										// i counts every accepted part, but status grows only up
										// to number. With number 10, i 9 and three parts, i ends
										// at 12 and status at 10.
										if (++i<=number) {
											query.getQueryStatus().addRecordsReaded();
										}
									}
								}
							}
							else {
								records.addLast(rec);
								i++;
								query.getQueryStatus().addRecordsReaded();
							}
						}
					}
					break;
				}
				
				if (!isRecordShouldBeIgnore(rec)) {
					if (!query.isUsingFilter() || isMulti || query.getFilter().isRecordAccepted(rec)) {
						if (isMulti) {
							MultiLogRecord multi = (MultiLogRecord)rec;
							Record[] recs = multi.getRecords();
							for (int ri=0;ri<recs.length;ri++) {
								if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
									records.addLast(recs[ri]);
									if (++i<=number) {
										query.getQueryStatus().addRecordsReaded();
									}
								}
							}
						}
						else {
							records.addLast(rec);
							i++;
							query.getQueryStatus().addRecordsReaded();
						}
					}
				}
				// When the count is hit exactly, the filter runs over the whole list. If it
				// returns a new list, the contents are replaced and i drops to its size, so the
				// loop keeps reading to refill.
				if (isUseTimeEventsFilter && query.isUsingFilter()) {
					if (i==number) {
						List list = query.getFilter().filter(records);
						if (list!=records) {
							records.clear();
							records.addAll(list);
							i = records.size();
							query.getQueryStatus().setRecordsReaded(i);
						}
					}
				}
			}
			// A final pass covers loops that ended by break or overshoot without the in-loop
			// filter running.
			if (isUseTimeEventsFilter && query.isUsingFilter()) {
				List list = query.getFilter().filter(records);
				if (list!=records) {
					records.clear();
					records.addAll(list);
					query.getQueryStatus().setRecordsReaded(records.size());
				}
			}
			if (query.isUsingFilter()) {
				cleanFilters(ds);
				ds.setWorkInCoorlateMode(!useFilter);
			}
			return records;
		} finally {
			if (ds!=null) {
				ds.setDataViewMode(orgDataViewMode);
			}
			if (!useFilter) {
				cpuLimit.dispose();
			}
		}
	}

	/**
	 * Reads backward with buildPrevRecord, collecting newest-first, then reverses the records so
	 * the returned list is oldest-first.
	 */
	@Override
	protected List getPrevRecordsList(LinearDataQuery query, DataReference limitRef) {
		
		DataReference startRef = null;
		DataReference endRef = null;
		DataReference[] refs = null;
		boolean usingTextSearch = false;
		
		DataReference startTimeRef = null;
		DataReference endTimeRef = null;
		
		DataReference[] maxIndexRef = new DataReference[2];
		SearchResult maxIndexResult = null;
		boolean inUnindexedBlock = false;
		
		LogSearchResults searchResults = null;
		
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)getLinearDataSource();
		boolean useFilter = true;
		if (query.isUsingFilter()) {
			updateFilters(query,ds);
			if (query.getFilter() instanceof FilterManager) {
				String activeId = ((FilterManager)query.getFilter()).getActiveFilterId();
				useFilter = activeId!=null && activeId.length()>0;
			}
			ds.setWorkInCoorlateMode(!useFilter);
		}
		int orgDataViewMode = ds.getDataViewMode();
		CPULimitation cpuLimit = createCpuLimitation();
		if (!useFilter) {
			cpuLimit.setGlobalKey("globalLinear");
		}
		try {
			ds.setDataViewMode(4);
	
			recordBuilder.setAddOrigDataToResult(query.isAddingOriginalDataToResult());
			ArrayList /*<Record>*/ records = new ArrayList/*<Record>*/();
			Record rec = null;
			int number = query.getRecordsNumber();
			boolean isUseTimeEventsFilter = isUseTimeFilter(query);
			if (isUseTimeEventsFilter) {
				if (number>20 && number%2==1) {
					number++;
				}
			}
			Comparator dsComp = ds.getDataRefComparator();
	
			int i=0;
			while (i<number && !isCancel) {
				try {
					if (!useFilter) {
						cpuLimit.processCPU();
					}
				} catch (InterruptedException e) {
				}
				rec = recordBuilder.buildPrevRecord();
	
				if (rec==null || (usingTextSearch && refs==null && !inUnindexedBlock)) break;
	
				// Falling below startRef moves the builder to the end of the previous
				// search-result pair; with none left, reading stops.
				if (startRef!=null && isRecordSmallerThanLimit(dsComp, rec, startRef) && !inUnindexedBlock) {
					try {
						refs = getPrevSearchResult(searchResults);
						if (refs!=null && refs.length==2) {
							startRef = refs[0];
							endRef = refs[1];
							recordBuilder.reset();
							recordBuilder.getLinearDataSource().goToByRef(endRef);
						}
						else {
							break;
						}
					} catch (Exception e) {
						log.error("error going to text serch result data reference",e);
					}
				}
				// Unlike the forward read, a record past the limit here stops reading without
				// being added.
				if ((limitRef!=null && isRecordSmallerThanLimit(dsComp, rec, limitRef)) ||
						(startTimeRef!=null && isRecordSmallerThanLimit(dsComp, rec, startTimeRef))) {
					break;
				}
				if (maxIndexRef[1]!=null && !isRefSmallerThanCurrent(maxIndexRef[1])) {
					inUnindexedBlock = false;
				}
				boolean isMulti = query.isIgnoreSplitRecords()==false && rec.getType()!=null && rec.getType().equals("MultiLogRecord"); 
				
				if (!isRecordShouldBeIgnore(rec)) {
					if (!query.isUsingFilter() || isMulti || query.getFilter().isRecordAccepted(rec)) {
						if (isMulti) {
							MultiLogRecord multi = (MultiLogRecord)rec;
							Record[] recs = multi.getRecords();
							// Parts are walked last to first so that they stay in order when the
							// whole list is reversed at the end.
							for (int ri=recs.length-1;ri>=0;ri--) {
								if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
									records.add(recs[ri]);
									if (++i<=number) {
										query.getQueryStatus().addRecordsReaded();
									}
								}
							}
						}
						else {
							records.add(rec);
							i++;
							query.getQueryStatus().addRecordsReaded();
						}
					}
				}
				if (isUseTimeEventsFilter && query.isUsingFilter()) {
					if (i==number) {
						// This first call only detects whether filtering changes anything. The
						// list is then reversed to oldest-first for the real filtering and
						// reversed back. Example: [c,b,a] becomes [a,b,c], dropping b gives [a,c],
						// and records become [c,a] with i 2.
						List list = query.getFilter().filter(records);
						if (list!=records) {
							ArrayList/*<Record>*/ tmp = new ArrayList/*<Record>*/();
							int length = records.size();
							for (int j=0;j<length;j++) {
								tmp.add(records.get(length-1-j));
							}
							list = query.getFilter().filter(tmp);
							records.clear();
							for (int j=0;j<list.size();j++) {
								records.add(list.get(list.size()-1-j));
							}
							i = records.size();
							query.getQueryStatus().setRecordsReaded(i);
						}
					}
				}
			}
			// Reverses the newest-first buffer into chronological order for the caller.
			LinkedList/*<Record>*/ result = new LinkedList/*<Record>*/();
			int length = records.size();
			for (int i1=0;i1<length;i1++) {
				result.add(records.get(length-1-i1));
			}
			if (isUseTimeEventsFilter && query.isUsingFilter()) {
				List list = query.getFilter().filter(result);
				if (list!=result) {
					result.clear();
					result.addAll(list);
					query.getQueryStatus().setRecordsReaded(result.size());
				}
			}

			if (query.isUsingFilter()) {
				cleanFilters(ds);
				ds.setWorkInCoorlateMode(!useFilter);
			}
			return result;
		} finally {
			if (ds!=null) {
				ds.setDataViewMode(orgDataViewMode);
			}
			if (!useFilter) {
				cpuLimit.dispose();
			}
		}
	}
	/**
	 * Per log source, either the active collection of a FilterManager is cloned, skipping logs
	 * that lack it, or the plain filter is cloned into a new collection. The copy is marked
	 * transient, remapped for that log and registered with the log's filter manager.
	 */
	protected void updateFilters(LinearDataQuery query, MultiLogBrowsingDataSource ds) {
		if (query.isUsingFilter()==false) return;
		RecordFilter filter = query.getFilter();
		DateFilter dateFilter = getDateFilter(filter);
		if (dateFilter!=null) {
			// The date filter is refreshed and given a time gap of -1 before being copied to the
			// logs.
			dateFilter.updateMinTime();
			dateFilter.setTimeGap(-1L);
		}
		if (ds!=null) {
			for (int i=0;i<ds.getLogBrowingDataSourceCount();i++) {
				LogBrowsingDataSource logDs = ds.getLogBrowsingDataSourceAt(i);
				FilterCollection col = new FilterCollection();
				if (filter instanceof FilterManager) {
					FilterManager fman = ((FilterManager)filter);
					col = fman.getFilterCollectionById(fman.getActiveFilterId());
					if (col==null) {
						continue;
					}
					else {
						col = (FilterCollection)col.clone();
					}
				}
				else {
					Filter newFilter = (Filter)filter.clone();
					col.addFilter(newFilter);
				}
				col.setTransientFilter(true);
				updateFilters(col, logDs, ds);
				logDs.getLogBrowsingManager().getFilterManager().addFilterCollection(col);
			}
		}
	}

	/**
	 * Walks the collection recursively: a FilterManager descends into its active collection, and a
	 * MultiFilter into each of its collections. Other filters are adjusted in place for the given
	 * log.
	 */
	protected void updateFilters(FilterCollection col, LogBrowsingDataSource logDs, MultiLogBrowsingDataSource ds) {
		List/*<Filter>*/ list = col.getFilters();
		if (list!=null) {
			RecordMask indexing = logDs.getLogBrowsingManager().getRecordMask();
			for (int i=0;i<list.size();i++) {
				Filter filter = (Filter)list.get(i);
				if (filter instanceof FilterManager) {
					FilterManager fman = (FilterManager)filter;
					FilterCollection newCol = fman.getFilterCollectionById(((FilterManager) filter).getActiveFilterId());
					if (newCol!=null) {
						updateFilters(newCol, logDs,ds);
					}
				}
				else if (filter instanceof MultiFilter) {
					MultiFilter multi = (MultiFilter)filter;
					FilterCollection[] cols = multi.getFilterCollections();
					if (cols!=null && cols.length>0) {
						for (int j=0;j<cols.length;j++) {
							updateFilters(cols[j], logDs,ds);
						}
					}
				}
				else {
					// These type checks are separate ifs, so one filter that is both an
					// AbstractFilter and a DateFilter or StringFilter gets every matching
					// adjustment.
					if (filter instanceof AbstractFilter) {
						AbstractFilter absFilter = (AbstractFilter)filter;
						absFilter.setIndexing(indexing);
						// A negative column index is left as is; only non-negative indexes are
						// translated from merged to per-log columns.
						if (absFilter.getColIndex()>=0) {
							absFilter.setColIndex(ds.getMergeIndexing().getRealIndex(logDs.getID(),absFilter.getColIndex()));
						}
					}
					if (filter instanceof DateFilter) {
						DateFilter dateFilter = (DateFilter)filter;
						long gaptimezone = logDs.getGapTimeZone();
						// Subtracting the log's gap moves the bounds into that log's time. A gap
						// of 3,600,000 ms turns a 10:00 minimum into 09:00, and a gap of zero
						// leaves both bounds untouched.
						if (gaptimezone!=0) {
							Date minDate = dateFilter.getMinDate();
							if (minDate!=null) {
								long time = minDate.getTime();
								time-=gaptimezone;
								dateFilter.setMinDate(new Date(time));
							}
							Date maxDate = dateFilter.getMaxDate();
							if (maxDate!=null) {
								long time = maxDate.getTime();
								time-=gaptimezone;
								dateFilter.setMaxDate(new Date(time));
							}
						}
					}
					if (filter instanceof StringFilter) {
						StringFilter strFilter = (StringFilter)filter;
						int[] colIndexes = strFilter.getColumnsIndexes();
						if (colIndexes!=null) {
							// A new array is built so that each merged column index maps to the
							// column of the same log.
							int[] newIndexes = new int[colIndexes.length];
							for (int j=0;j<colIndexes.length;j++) {
								newIndexes[j] = ds.getMergeIndexing().getRealIndex(logDs.getID(),colIndexes[j]);
							}
							strFilter.setForColumns(newIndexes);
						}
					}
				}
			}
		}
	}



	/**
	 * Removes whatever collection sits under each log's active filter id, skipping logs whose id
	 * is null or empty.
	 */
	protected void cleanFilters(MultiLogBrowsingDataSource ds) {
		if (ds!=null) {
			for (int i=0;i<ds.getLogBrowingDataSourceCount();i++) {
				LogBrowsingDataSource logDs = ds.getLogBrowsingDataSourceAt(i);
				FilterManager fman = logDs.getLogBrowsingManager().getFilterManager();
				if (fman.getActiveFilterId()!=null && fman.getActiveFilterId().length()>0) {
					fman.removeFilterCollection(fman.getActiveFilterId());
				}
			}
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)getLinearDataSource();
		if (ds!=null) {
			ds.cancel();
			for (int i=0;i<ds.getLogBrowingDataSourceCount();i++) {
				LogBrowsingDataSource logDs = ds.getLogBrowsingDataSourceAt(i);
				logDs.getLogBrowsingManager().cancelOperation();
			}
		}
	}
}
