/*
 * Holds a time series of slot events, each carrying column values and sometimes a nested table
 * rows model, plus an optional total slot event. A cursor index walks the slots in batches through
 * next and prev, and refs save and restore that position. The view methods rewrite slot data using
 * the current meta. updateViewOnlyColumns trims and reorders the columns, updateViewColumns and
 * updateFormatColumns reformat values, and sort and limit filter each slot's rows model down to
 * the keys kept by the total's rows model. convertOverTimeToTableDataModel flattens all slots into
 * one table whose first column is the slot time.
 */
package zalmerio.eye.search.data.impl.overtime;

import java.util.ArrayList;
import java.util.HashSet;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.util.CPULimitation;

public class SearchResultOverTimeDataModel extends SearchResultDataModel {

	private static final long serialVersionUID = 2589396346055618011L;

	/**
	 * Raw list of SearchDataModelSlotEvent, cast on every read; a slot's position here is the
	 * cursor index used by next, prev and refs.
	 */
	protected ArrayList slots = new ArrayList();
	protected SearchDataModelSlotEvent totalSlotEvent = null;
	/**
	 * Runs from 0 to slots.size(), where size means past the last slot; setCurrentIndex does not
	 * clamp, so goToRef can store any value.
	 */
	protected long currentIndex = 0;
	/**
	 * Transient, so it is not serialized; getRef recreates it lazily when it is null.
	 */
	protected transient SearchDataModelOverTimeRef reuseRef = null;
	protected SearchDataModelOverTimeMeta meta = new SearchDataModelOverTimeMeta();
	protected boolean isInititliaze = false;

	/**
	 * init only sets the flag, so the first call initializes and every call returns true
	 * afterwards.
	 */
	protected boolean checkForInit() {
		if (!isInititliaze()) {
			init();
		}
		return isInititliaze();
	}

	protected void init() {
		isInititliaze = true;

	}

	public void cancel() {

	}

	public void close() {

	}

	public void dispose() {

	}

	public long eventsCount() {
		return slots.size();
	}

	public SearchDataModelMeta getMetaData() {
		return meta;
	}

	/**
	 * When isReuseRef is true, each call returns the same object with its index overwritten, so a
	 * caller that keeps an earlier ref sees it move to the latest position.
	 */
	public SearchDataModelRef getRef() {
		SearchDataModelOverTimeRef ref = null;
		if (isReuseRef()) {
			if (reuseRef == null) {
				reuseRef = new SearchDataModelOverTimeRef();
			}
			ref = reuseRef;
		} else {
			ref = new SearchDataModelOverTimeRef();
		}

		ref.setIndex(getCurrentIndex());

		return ref;
	}

	public String getType() {
		return "overTime";
	}

	/**
	 * Placing the cursor one past the last slot makes next return nothing and makes prev start
	 * from the last slot.
	 */
	public void goEnd() {
		currentIndex = slots.size();

	}

	public void goStart() {
		currentIndex = 0;
	}

	/**
	 * A null ref or a ref of another type leaves the position unchanged, yet true is still
	 * returned.
	 */
	public boolean goToRef(SearchDataModelRef ref) {
		checkForInit();

		if (ref != null && ref instanceof SearchDataModelOverTimeRef) {
			setCurrentIndex(((SearchDataModelOverTimeRef) ref).getIndex());
		}

		return true;
	}

	public SearchDataModelEvent getTotalEvent() {

		return getTotalSlotEvent();
	}

	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
		checkForInit();

		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();

		doOp(request, result, true);

		return result;
	}

	/**
	 * The events come back newest first, because doOp walks backwards.
	 */
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		checkForInit();

		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();

		doOp(request, result, false);

		return result;
	}

	/**
	 * Going forward, slots are read at the cursor and the cursor is then advanced, stopping at
	 * numOfEvents or at the end. With 5 slots, index 3 and a request for 4, this returns slots 3
	 * and 4 and leaves index 5. Going backward, the cursor is decremented before each read. From
	 * index 3 a request for 2 returns slots 2 and 1 and leaves index 1. A request for 0 or fewer
	 * returns an empty array.
	 */
	protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result, boolean forward) {
		ArrayList list = new ArrayList();
		int numOfEvents = request.getNumberOfEvents();

		if (forward) {
			while (currentIndex < slots.size() && list.size() < numOfEvents) {
				list.add(slots.get((int) currentIndex));
				currentIndex++;
			}

		} else {

			while (list.size() < numOfEvents) {
				currentIndex--;
				// Running below zero resets the cursor to 0 and ends the batch early, so fewer
				// events than requested may come back.
				if (currentIndex < 0) {
					currentIndex = 0;
					break;
				}

				list.add(slots.get((int) currentIndex));
			}

		}

		result.setDataEvents((SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]));
	}

	/**
	 * Each slot receives the meta held at the time it is added, so slots added after
	 * updateViewOnlyColumns get the trimmed meta.
	 */
	public void addSlot(SearchDataModelSlotEvent slot) {

		slots.add(slot);

		slot.setMeta(getMetaData());
	}

	/**
	 * Returns null rather than throwing for an out-of-range index; convertOverTimeToTableDataModel
	 * relies on indexes below eventsCount.
	 */
	public SearchDataModelSlotEvent getSlotAt(int rowIndex) {
		if (rowIndex >= 0 && rowIndex < slots.size()) {
			return (SearchDataModelSlotEvent) slots.get(rowIndex);
		}
		return null;
	}

	/**
	 * Rebuilds meta if setMeta(SearchDataModelOverTimeMeta) was given null, then replaces only its
	 * columns.
	 */
	public void setMeta(SearchDataMetaColumnInfo[] columns) {
		if (meta == null) {
			meta = new SearchDataModelOverTimeMeta();

		}

		meta.setColumns(columns);
	}

	public boolean isInititliaze() {
		return isInititliaze;
	}

	public void setInititliaze(boolean isInititliaze) {
		this.isInititliaze = isInititliaze;
	}

	public long getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(long currentIndex) {
		this.currentIndex = currentIndex;
	}

	public SearchDataModelOverTimeMeta getMeta() {
		return meta;
	}

	public void setMeta(SearchDataModelOverTimeMeta meta) {
		this.meta = meta;
	}

	public ArrayList getSlots() {
		return slots;
	}

	public void setSlots(ArrayList slots) {
		this.slots = slots;
	}

	public SearchDataModelSlotEvent getTotalSlotEvent() {
		return totalSlotEvent;
	}

	public void setTotalSlotEvent(SearchDataModelSlotEvent totalSlotEvent) {
		this.totalSlotEvent = totalSlotEvent;
	}

	/**
	 * Each view-only column is looked up in the current meta by its meta query, and columns that
	 * are not found are dropped. With meta columns [a,b,c] and view-only [c,a], indexes becomes
	 * [2,0] and every slot's data becomes [formatted c, formatted a]. setMeta(newMeta) runs last
	 * because the loops read the old meta and the old column positions.
	 */
	protected void updateViewOnlyColumns(ViewInfo viewInfo) {
		SearchComputationColumnInfo[] viewOnlyColumns = viewInfo.viewOnlyColumns;

		SearchDataModelOverTimeMeta newMeta = new SearchDataModelOverTimeMeta();
		ArrayList newColumnsIndexes = new ArrayList();
		ArrayList newColumns = new ArrayList();
		for (int i = 0; i < viewOnlyColumns.length; i++) {
			SearchComputationColumnInfo searchComputationColumnInfo = viewOnlyColumns[i];

			int index = (meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery()));

			if (index >= 0) {
				newColumnsIndexes.add(new Integer(index));
				SearchDataMetaColumnInfo colInfo = meta.getColumnInfoAt(index);
				// Mutates the existing column info, which is then reused as is in the new meta.
				searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
				newColumns.add(colInfo);

			}

		}

		SearchDataMetaColumnInfo[] cols = new SearchDataMetaColumnInfo[newColumnsIndexes.size()];
		int[] indexes = new int[newColumnsIndexes.size()];

		for (int i = 0; i < newColumns.size(); i++) {
			cols[i] = (SearchDataMetaColumnInfo) newColumns.get(i);
			indexes[i] = ((Integer) newColumnsIndexes.get(i)).intValue();
		}

		newMeta.setColumns(cols);
		// Time range and step carry over unchanged; only the columns change.
		newMeta.setStartTime(meta.getStartTime());
		newMeta.setEndTime(meta.getEndTime());
		newMeta.setStep(meta.getStep());

		// The total event is trimmed like a slot, and its rows model also receives the view-only
		// columns.
		if (totalSlotEvent != null) {
			Object[] newData = new Object[indexes.length];
			for (int j = 0; j < indexes.length; j++) {
				newData[j] = totalSlotEvent.getValueAt(indexes[j]);
				if (cols[j].getColumnFormat() != null) {
					newData[j] = cols[j].getColumnFormat().format(newData[j], totalSlotEvent);
				}
			}
			totalSlotEvent.setData(newData);
			totalSlotEvent.setMeta(newMeta);

			// update rowsModel
			if (totalSlotEvent != null) {
				SearchResultTableDataModel rowsModel = totalSlotEvent.getRowsModel();
				if (rowsModel != null) {
					rowsModel.setViewOnlyColumns(getViewOnlyColumns());
					rowsModel.updateViewOnlyColumns();
				}
			}
		}

		for (int i = 0; i < slots.size(); i++) {
			SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);
			Object[] newData = new Object[indexes.length];
			for (int j = 0; j < indexes.length; j++) {
				newData[j] = slot.getValueAt(indexes[j]);
				if (cols[j].getColumnFormat() != null) {
					newData[j] = cols[j].getColumnFormat().format(newData[j], slot);
				}
			}

			slot.setData(newData);
			slot.setMeta(newMeta);

			// update rowsModel
			SearchResultTableDataModel rowsModel = slot.getRowsModel();
			if (rowsModel != null) {
				rowsModel.setViewOnlyColumns(getViewOnlyColumns());
				rowsModel.updateViewOnlyColumns();
			}

		}

		setMeta(newMeta);

	}

	/**
	 * meta updates its columns in place. Events without a rows model have values 0 to
	 * cols.length-1 re-read and reformatted, so their data must hold at least that many values.
	 * Events with a rows model instead delegate to it, and their own data is left untouched.
	 */
	protected void updateViewColumns(ViewInfo viewInfo) {
		SearchComputationColumnInfo[] viewColumns = viewInfo.viewColumns;
		meta.updateColumns(viewColumns);
		SearchDataMetaColumnInfo[] cols = meta.getColumns();

		if (totalSlotEvent != null) {

			SearchResultTableDataModel rowsModel = totalSlotEvent.getRowsModel();

			if (rowsModel == null) {

				// update data
				Object[] newData = new Object[cols.length];

				for (int j = 0; j < newData.length; j++) {
					newData[j] = totalSlotEvent.getValueAt(j);
					if (cols[j].getColumnFormat() != null) {
						newData[j] = cols[j].getColumnFormat().format(newData[j], totalSlotEvent);
					}
				}
				totalSlotEvent.setData(newData);
			} else {

				rowsModel.setViewColumns(getViewColumns());
				rowsModel.updateViewColumns();

			}

		}

		for (int i = 0; i < slots.size(); i++) {
			SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

			SearchResultTableDataModel rowsModel = slot.getRowsModel();
			if (rowsModel == null) {

				Object[] newData = new Object[cols.length];

				for (int j = 0; j < newData.length; j++) {
					newData[j] = slot.getValueAt(j);
					if (cols[j].getColumnFormat() != null) {
						newData[j] = cols[j].getColumnFormat().format(newData[j], slot);
					}
				}

				slot.setData(newData);
			} else {
				rowsModel.setViewColumns(getViewColumns());
				rowsModel.updateViewColumns();
			}

		}
	}

	/**
	 * Formats the matched column positions in place inside the array returned by getRealData.
	 * Unlike updateViewColumns, events with a rows model are formatted themselves and their rows
	 * model is updated too.
	 */
	protected void updateFormatColumns(ViewInfo viewInfo) {

		SearchComputationColumnInfo[] formatColumns = viewInfo.formatColumns;

		ArrayList columnsIndexes = new ArrayList();
		ArrayList cols = new ArrayList();
		for (int i = 0; i < formatColumns.length; i++) {

			SearchComputationColumnInfo searchComputationColumnInfo = formatColumns[i];
			int index = (meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery()));

			if (index >= 0) {
				columnsIndexes.add(new Integer(index));
				SearchDataMetaColumnInfo colInfo = meta.getColumnInfoAt(index);

				searchComputationColumnInfo.updateSearchMetaColumn(colInfo);

				cols.add(colInfo);
			}

		}

		int[] indexes = new int[columnsIndexes.size()];

		for (int i = 0; i < columnsIndexes.size(); i++) {
			indexes[i] = ((Integer) columnsIndexes.get(i)).intValue();
		}

		// metaCols runs parallel to indexes: entry j formats the value at position indexes[j].
		SearchDataMetaColumnInfo[] metaCols = (SearchDataMetaColumnInfo[]) cols.toArray(new SearchDataMetaColumnInfo[cols.size()]);
		if (totalSlotEvent != null) {
			Object[] data = totalSlotEvent.getRealData();
			for (int j = 0; j < indexes.length; j++) {
				SearchDataFormat format = metaCols[j].getColumnFormat();

				if (format != null) {
					Object obj = format.format(data[indexes[j]], totalSlotEvent);
					data[indexes[j]] = obj;
				}
			}

			if (totalSlotEvent != null) {
				SearchResultTableDataModel rowsModel = totalSlotEvent.getRowsModel();
				if (rowsModel != null) {
					rowsModel.setFormatColumns(getFormatColumns());
					rowsModel.updateFormatColumns();
				}
			}

		}

		for (int i = 0; i < slots.size(); i++) {
			SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

			Object[] data = slot.getRealData();
			for (int j = 0; j < indexes.length; j++) {
				SearchDataFormat format = metaCols[j].getColumnFormat();

				if (format != null) {
					Object obj = format.format(data[indexes[j]], slot);
					data[indexes[j]] = obj;
				}
			}

			SearchResultTableDataModel rowsModel = slot.getRowsModel();
			if (rowsModel != null) {
				rowsModel.setFormatColumns(getFormatColumns());
				rowsModel.updateFormatColumns();
			}

		}
	}

	// sort on totalModel -> remove all rows from slots rows models which are
	// not in the total model

	protected void updateViewTotalModel() {

		// Stays null when there is no total rows model, in which case each slot's rows are sorted
		// and limited on their own without key filtering.
		HashSet keysSet = null;
		if (totalSlotEvent != null) {
			SearchResultTableDataModel rowsModel = totalSlotEvent.getRowsModel();

			if (rowsModel != null) {
				rowsModel.setViewSortComparator(getViewSortComparator());
				rowsModel.setViewForward(isViewForward());
				rowsModel.setViewRowsLimit(getViewRowsLimit());

				rowsModel.sort();
				rowsModel.limit();

				// get keys
				CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
				keysSet = new HashSet();
				rowsModel.goStart();
				// Row keys left by the total after sorting and limiting define which rows the
				// slots may keep. If processCPU is interrupted, the loop stops and the keys
				// gathered so far are used.
				try {
					// Cancellation is checked per row, so a cancel returns a partial key set.
					for (int i = 0; !isCancel() && i < rowsModel.eventsCount(); i++) {
						cpuLimitation.processCPU();
						SearchResultTableDataRow row = rowsModel.getRowAt(i);
						String key = row.getEventKey();
						if (key != null)
							keysSet.add(key);
					}
				} catch (InterruptedException e) {

				}

			}

		}

		// filter other slots
		try {
			// Example: the total keeps keys {x,y} after a limit of 2, and a slot with rows x,z,y
			// keeps x,y and is then sorted and limited itself. Rows with a null key are dropped
			// whenever filtering applies.
			for (int i = 0; !isCancel() && i < slots.size(); i++) {
				SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);
				SearchResultTableDataModel rowsModel = slot.getRowsModel();
				if (rowsModel != null) {

					if (keysSet != null) {
						ArrayList filterRows = new ArrayList();
						CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
						rowsModel.goStart();
						for (int j = 0; j < rowsModel.eventsCount(); j++) {
							cpuLimitation.processCPU();
							SearchResultTableDataRow row = rowsModel.getRowAt(j);

							String key = row.getEventKey();
							if (key != null && keysSet.contains(key)) {
								filterRows.add(row);
							}
						}

						rowsModel.setRows(filterRows);
					}

					rowsModel.setViewSortComparator(getViewSortComparator());
					rowsModel.setViewForward(isViewForward());
					rowsModel.setViewRowsLimit(getViewRowsLimit());

					rowsModel.sort();
					rowsModel.limit();

				}
			}

		} catch (InterruptedException e) {

		}

	}

	/**
	 * Without a comparator there is nothing to sort, and limit handles the row limit on its own.
	 */
	protected void sort(ViewInfo viewInfo) {

		if (getViewSortComparator() == null) {
			return;
		}

		updateViewTotalModel();

	}

	/**
	 * A negative row limit means no limit, so nothing is filtered; with a comparator set, sort has
	 * already applied the limit.
	 */
	protected void limit(ViewInfo viewInfo) {
		if (getViewSortComparator() != null) {
			// if there is a sorting, the limit is applied by sort
		} else {
			if (getViewRowsLimit() >= 0) {
				updateViewTotalModel();
				return;
			}

		}

	}

	/**
	 * Column 0 is the slot time with a date format. The remaining columns come from the total's
	 * rows model meta when it exists, otherwise from this model's meta. With 3 meta columns,
	 * colsCount is 4 and each row is [time, v0, v1, v2].
	 */
	public SearchResultTableDataModel convertOverTimeToTableDataModel() {

		checkForInit();
		SearchResultTableDataModel result = new SearchResultTableDataModel();
		SearchDataModelTableMeta searchDataModelMeta = new SearchDataModelTableMeta();

		ArrayList columnsList = new ArrayList();

		// first column is x axis
		columnsList.add(new SearchDataMetaColumnInfo("Time", "string", "date:"));

		if (getTotalSlotEvent() != null && getTotalSlotEvent().getRowsModel() != null) {

			SearchResultTableDataModel rowsModel = getTotalSlotEvent().getRowsModel();
			if (rowsModel != null) {
				SearchDataModelMeta rowsMeta = rowsModel.getMetaData();
				SearchDataMetaColumnInfo[] cols = rowsMeta.getColumns();

				if (cols != null) {
					for (int i = 0; i < cols.length; i++) {
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
						columnsList.add(searchDataMetaColumnInfo);
					}
				}

			}

			// if no total rows model exists - get all columns by meta
		} else {
			if (meta != null) {
				SearchDataMetaColumnInfo[] cols = meta.getColumns();

				if (cols != null) {
					for (int i = 0; i < cols.length; i++) {
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
						columnsList.add(searchDataMetaColumnInfo);
					}
				}

			}
		}

		searchDataModelMeta.setColumns((SearchDataMetaColumnInfo[]) columnsList.toArray(new SearchDataMetaColumnInfo[columnsList.size()]));
		result.setMeta(searchDataModelMeta);

		// With no slots the result holds only the column meta.
		long count = eventsCount();

		if (count > 0) {

			int colsCount = columnsList.size();

			// The time format is taken once from the first column and applied to every row.
			SearchDataFormat format = searchDataModelMeta.getColumnInfoAt(0).getColumnFormat();
			for (int i = 0; i < count; i++) {
				SearchDataModelSlotEvent slot = getSlotAt(i);

				SearchResultTableDataModel rowsModel = slot.getRowsModel();

				if (rowsModel != null) {
					// goStart resets the rows model's cursor so nextEvent walks all rows until it
					// returns null; each row yields one output row stamped with the slot time.
					rowsModel.goStart();
					SearchResultTableDataRow currentRow = null;
					while ((currentRow = (SearchResultTableDataRow) rowsModel.nextEvent()) != null) {
						SearchResultTableDataRow row = new SearchResultTableDataRow();
						Object data[] = new Object[colsCount];
						data[0] = new Long(slot.getTime());
						// The source row must hold at least colsCount-1 values, or arraycopy
						// throws.
						System.arraycopy(currentRow.getRealData(), 0, data, 1, colsCount - 1);
						row.setData(data);

						result.addRow(row);
						if (format != null) {
							// Formatting happens after addRow and writes into the same array that
							// was passed to setData.
							data[0] = format.format(data[0], row);
						}

					}

				} else {

					// A slot without a rows model contributes exactly one row built from its own
					// data.
					SearchResultTableDataRow row = new SearchResultTableDataRow();
					Object data[] = new Object[colsCount];
					data[0] = new Long(slot.getTime());
					System.arraycopy(slot.getRealData(), 0, data, 1, colsCount - 1);
					row.setData(data);
					result.addRow(row);

					if (format != null) {
						data[0] = format.format(data[0], row);
					}

				}

			}

			return result;
		}

		return result;
	}

}
