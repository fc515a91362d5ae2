/*
 * Splits a stream of search events into groups keyed by the values of the configured columns,
 * keeping one clone of the delegate computation per group and one more clone that sees every event
 * reaching it as the total. processEvent routes each event to its groups, getGroupByValues turns
 * list-valued columns into several keys, and doFinal turns each group's first result row into a
 * table row that starts with the group values. numberOfInstances is a running count: one at start,
 * one per group created, plus the growth of each group and total function. truncate uses that
 * count to drop groups until under a limit. mergeFunction, updateFromFunctionSerialiaze and clone
 * build or combine the group map and total from other instances.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelEventTimeComparator;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchResultGroupByFunction extends SearchDataComputationFunction {
	private static final long serialVersionUID = 1138692007075648907L;

	/**
	 * Group-by columns, transient, so a deserialized instance has null here until setColumns is
	 * called; their order fixes the position of each value in the keys and in the leading table
	 * columns built by initTableModel.
	 */
	protected transient SearchComputationColumnInfo[] columns = null;

	/**
	 * Maps each SearchResultGroupByValue key to the delegate clone aggregating that group; created
	 * lazily, and it is the state updateFromFunctionSerialiaze reads from a serialized copy.
	 */
	protected HashMap groupByMap = null;

	/**
	 * Delegate clone fed with every processed event or merged group, giving the total row;
	 * transient, so updateFromFunctionSerialiaze rebuilds it by merging each restored group.
	 */
	protected transient SearchDataComputationFunction totalFunction = null;

	public SearchResultGroupByFunction() {
		// Starting count; processEvent adds to it as groups and their functions grow,
		// removeGroupByValue subtracts.
		setNumberOfInstances(1L);
	}

	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		if ((query == null) || (query.getEvent() == null))
			return;

		// Event data is recorded before any grouping, so it is updated even for events that end up
		// in no group.
		updateEventData(query.getEvent());

		SearchDataComputationFunction currFunction = null;

		if (columns != null) {
			SearchDataModelEvent event = query.getEvent();

			Object[] data = new Object[columns.length];

			boolean foundColumn = false;

			for (int i = 0; i < columns.length; i++) {
				SearchDataMetaQuery metaQuery = columns[i].getMetaQuery();
				Object obj = event.getDataByMeta(metaQuery, true);
				// A missing column becomes "" so every key keeps the same length, and strings are
				// trimmed so "a " and "a" store the same value.
				if (obj == null) {
					data[i] = "";
				} else {
					if (obj instanceof String) {
						obj = ((String) obj).trim();
					}
					data[i] = obj;
					foundColumn = true;
				}
			}

			// An event with none of the columns is skipped completely, the total included, so it
			// counts nowhere.
			if (!foundColumn) {
				return;
			}

			if (groupByMap == null) {
				groupByMap = new HashMap();
			}

			List groupByValues = getGroupByValues(data);
			for (int groupIndex = 0; groupIndex < groupByValues.size(); groupIndex++) {
				SearchResultGroupByValue groupByValue = (SearchResultGroupByValue) groupByValues.get(groupIndex);
				currFunction = (SearchDataComputationFunction) groupByMap.get(groupByValue);
				// First event of a new group: the delegate is cloned, told to ignore empty data,
				// and one extra instance is counted for the group itself, which removeGroupByValue
				// later subtracts together with the function's own count.
				if ((currFunction == null) && (delegateFunction != null)) {
					currFunction = (SearchDataComputationFunction) delegateFunction.clone();
					currFunction.setIgnoreEmptyData(true);
					groupByMap.put(groupByValue, currFunction);
					numberOfInstances++;
				}
				if (currFunction != null) {
					// Only the child's growth is added, e.g. 3 before and 5 after adds 2.
					long funcNumOfOccurence = currFunction.getNumberOfInstances();
					currFunction.processEvent(query);
					numberOfInstances += currFunction.getNumberOfInstances() - funcNumOfOccurence;
				}
			}
		}

		// Also reached when columns is null, so without group-by columns only the total is
		// computed.
		if (totalFunction == null) {
			totalFunction = (SearchDataComputationFunction) delegateFunction.clone();
			totalFunction.setIgnoreEmptyData(true);
		}

		currFunction = totalFunction;

		if (currFunction != null) {
			long funcNumOfOccurence = currFunction.getNumberOfInstances();
			currFunction.processEvent(query);
			numberOfInstances += currFunction.getNumberOfInstances() - funcNumOfOccurence;
		}
	}

	/**
	 * Expands list-valued columns into one group-by value per combination of list items.
	 */
	private List getGroupByValues(Object[] data) {
		List groupByValues = new ArrayList();

		SearchResultGroupByValue groupByValue = new SearchResultGroupByValue(data);
		groupByValues.add(groupByValue);

		// Without any list-valued column the single key built from data is returned as is.
		boolean foundList = false;
		for (int i = 0; i < data.length; i++) {
			if (data[i] instanceof List) {
				foundList = true;
			}
		}

		if (foundList) {
			// Example: data ["a", [x, y], [1, 2]]: column 0 keeps one key, column 1 gives [a, x,
			// [1, 2]] and [a, y, [1, 2]], column 2 gives [a, x, 1], [a, y, 1], [a, x, 2], [a, y,
			// 2], so the event counts in four groups; list items are neither trimmed nor replaced
			// when null.
			for (int column = 0; column < data.length; column++) {
				List newGroupByValues = new ArrayList();

				// Columns from this index on are not expanded yet, so every current key holds the
				// same object here and the first key is enough to tell whether this column is a
				// list.
				groupByValue = (SearchResultGroupByValue) groupByValues.get(0);
				Object currentData[] = groupByValue.getData();

				if (currentData[column] instanceof List) {
					List currentList = (List) currentData[column];
					Object currentObj = null;

					// Each item is paired with each key built so far; an empty list yields no keys
					// at all, so the event joins no group while the total still gets it.
					for (int j = 0; j < currentList.size(); j++) {
						currentObj = currentList.get(j);

						SearchResultGroupByValue currentGroupByValue = null;
						SearchResultGroupByValue newGroupByValue = null;
						Object[] tmpData = null;
						Object[] newData = null;

						for (int k = 0; k < groupByValues.size(); k++) {
							currentGroupByValue = (SearchResultGroupByValue) groupByValues.get(k);
							tmpData = currentGroupByValue.getData();
							newData = new Object[tmpData.length];
							// Copied so each key owns its array; writing into tmpData would alter
							// a key already built.
							System.arraycopy(tmpData, 0, newData, 0, tmpData.length);
							newData[column] = currentObj;
							newGroupByValue = new SearchResultGroupByValue(newData);

							newGroupByValues.add(newGroupByValue);
						}
					}
				} else {
					newGroupByValues.addAll(groupByValues);
				}

				groupByValues = newGroupByValues;
			}
		}

		return groupByValues;
	}

	/**
	 * <p>Getter for the field <code>columns</code>.</p>
	 *
	 * @return an array of {@link zalmerio.eye.search.computation.core.SearchComputationColumnInfo} objects.
	 */
	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	/**
	 * <p>Setter for the field <code>columns</code>.</p>
	 *
	 * @param columns an array of {@link zalmerio.eye.search.computation.core.SearchComputationColumnInfo} objects.
	 */
	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}

	/**
	 * {@inheritDoc}
	 */
	public void doFinal() {
		// Finishes every group and adds one row per group in HashMap iteration order, then sets
		// the total row; getTableRow calls each function's doFinal.
		super.doFinal();

		SearchResultTableDataModel tableModel = (SearchResultTableDataModel) getResultModel();

		// Without groups or a result model neither group rows nor the total row are produced.
		if (groupByMap == null || tableModel == null) {
			return;
		}

		for (Iterator iterator = groupByMap.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iterator.next();
			SearchResultGroupByValue groupByValue = (SearchResultGroupByValue) entry.getKey();
			SearchDataComputationFunction func = (SearchDataComputationFunction) entry.getValue();

			SearchResultTableDataRow row = getTableRow(func, groupByValue);
			if (row != null) {
				tableModel.addRow(row);
			}
		}

		if (totalFunction != null) {
			// The total row carries "" in each group-by column so its layout matches the group
			// rows.
			Object[] data = new Object[columns.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = "";
			}
			SearchResultGroupByValue groupByValue = new SearchResultGroupByValue(data);
			SearchResultTableDataRow row = getTableRow(totalFunction, groupByValue);
			if (row != null) {
				tableModel.setTotalRowsEvent(row);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void truncate(SearchDataTruncateRequest truncateRequest) {
		// A non-positive limit leaves every group in place.
		if (truncateRequest.getTruncateNumber() <= 0) {
			return;
		}

		// Builds one row per group to rank them, drops groups whose function gives no row, then
		// removes groups from the end of the sorted rows until the count fits the limit.
		LinkedList removedList = new LinkedList();
		LinkedList eventsList = new LinkedList();

		// Maps each row back to its key so a sorted row can find the group to remove.
		HashMap rowToGroupByMap = new HashMap();

		SearchResultTableDataModel tableModel = (SearchResultTableDataModel) getResultModel();

		if (groupByMap != null && tableModel != null) {
			for (Iterator iterator = groupByMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iterator.next();
				SearchResultGroupByValue groupByValue = (SearchResultGroupByValue) entry.getKey();
				SearchDataComputationFunction func = (SearchDataComputationFunction) entry.getValue();

				SearchResultTableDataRow row = getTableRow(func, groupByValue);
				if (row != null) {
					eventsList.add(row);

					rowToGroupByMap.put(row, groupByValue);
				} else {
					removedList.add(groupByValue);
				}
			}
		}

		// Removed after the loop because removing from groupByMap while iterating its entry set
		// would throw ConcurrentModificationException.
		for (int i = 0; i < removedList.size(); i++) {
			SearchResultGroupByValue groupByValue = (SearchResultGroupByValue) removedList.get(i);
			removeGroupByValue(groupByValue);
		}

		SearchResultTableDataRow rows[] = (SearchResultTableDataRow[]) eventsList.toArray(new SearchResultTableDataRow[eventsList.size()]);

		List dependencyList = truncateRequest.getDependencyFunctions();

		// With dependents the combined count is checked inside the loop, so sorting happens
		// whenever dependents exist.
		if (numberOfInstances > truncateRequest.getTruncateNumber() || (dependencyList != null && dependencyList.size() > 0)) {
			// Rows are ordered by the request's comparator or by time; the last rows are the first
			// removed.
			Arrays.sort(rows, (truncateRequest.getEventsComparator() != null ? truncateRequest.getEventsComparator() : new SearchDataModelEventTimeComparator()));

			if ((dependencyList != null) && (dependencyList.size() > 0)) {
				// Each dependent must be a SearchResultGroupByFunction, or toArray into this typed
				// array throws ArrayStoreException.
				SearchResultGroupByFunction functions[] = (SearchResultGroupByFunction[]) dependencyList.toArray(new SearchResultGroupByFunction[dependencyList.size()]);

				// The limit applies to the sum of this count and every dependent's count; e.g. own
				// 6 plus dependents 4 and 3 gives 13, so with limit 10 keys are removed here and
				// in each dependent until the sum is at most 10.
				long instances = getNumberOfInstances();
				for (int i = 0; i < functions.length; i++) {
					SearchResultGroupByFunction searchResultGroupByFunction = functions[i];
					instances += searchResultGroupByFunction.getNumberOfInstances();
				}

				// drop groups from the end of the sorted rows, here and in the dependent functions, until under the limit
				for (int i = rows.length - 1; i >= 0; i--) {
					if (instances <= truncateRequest.getTruncateNumber()) {
						break;
					}

					SearchResultGroupByValue groupByValue = (SearchResultGroupByValue) rowToGroupByMap.get(rows[i]);
					// Measured as a difference because removal lowers a count by the group
					// function's count plus one, and a key absent from a map changes nothing.
					long ownInstances = numberOfInstances;
					removeGroupByValue(groupByValue);
					instances += numberOfInstances - ownInstances;

					for (int j = 0; j < functions.length; j++) {
						SearchResultGroupByFunction searchResultGroupByFunction = functions[j];
						long funcInstances = searchResultGroupByFunction.getNumberOfInstances();
						searchResultGroupByFunction.removeGroupByValue(groupByValue);
						instances += searchResultGroupByFunction.getNumberOfInstances() - funcInstances;
					}
				}
			} else {
				// Example: count 8 and limit 5 removes last-ranked groups one at a time, each
				// lowering the count by its function's count plus one, until at most 5 remain.
				for (int i = rows.length - 1; i >= 0; i--) {
					if (numberOfInstances <= truncateRequest.getTruncateNumber()) {
						break;
					}

					SearchResultGroupByValue groupByValue = (SearchResultGroupByValue) rowToGroupByMap.get(rows[i]);
					removeGroupByValue(groupByValue);
				}
			}
		}
	}

	/**
	 * <p>removeGroupByValue.</p>
	 *
	 * @param groupByValue a {@link zalmerio.eye.search.computation.function.delegate.SearchResultGroupByValue} object.
	 */
	public void removeGroupByValue(SearchResultGroupByValue groupByValue) {
		// Subtracts the removed function's own instances plus the one counted when its group was
		// created; a value not in the map changes nothing.
		SearchDataComputationFunction func = (SearchDataComputationFunction) groupByMap.remove(groupByValue);
		if (func != null) {
			numberOfInstances -= func.getNumberOfInstances() + 1;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void init() {
		// A fresh table model is built after the parent init so its meta reflects the current
		// columns and delegate.
		super.init();

		initTableModel();
	}

	/**
	 * <p>initTableModel.</p>
	 */
	protected void initTableModel() {
		// Replaces the result model with an empty table whose columns are the group-by columns
		// (type "string", not function columns) followed by the delegate's meta columns, the same
		// order getTableRow uses for row data.
		SearchResultTableDataModel tableModel = new SearchResultTableDataModel();
		resultModel = tableModel;

		if (resultModel != null) {
			resultModel.setCpuLimit(getCpuLimit());
		}

		// Without a delegate or delegate meta a new table meta is used in its place.
		SearchDataModelMeta meta = (delegateFunction == null) ? null : delegateFunction.getMeta();

		if (meta == null) {
			meta = new SearchDataModelTableMeta();
		}

		ArrayList list = new ArrayList();
		for (int i = 0; (columns != null) && (i < columns.length); i++) {
			SearchDataMetaColumnInfo columnInfo = new SearchDataMetaColumnInfo(columns[i].getColumnName(), "string", "");
			if (columnInfo != null) {
				columnInfo.setFunctionColumn(false);
				list.add(columnInfo);
			}
		}

		if (meta != null) {
			// This local array shadows the columns field and holds the delegate's meta columns.
			SearchDataMetaColumnInfo columns[] = meta.getColumns();

			if (columns != null) {
				for (int i = 0; i < columns.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
					list.add(searchDataMetaColumnInfo);
				}
			}
		}

		tableModel.setMeta((SearchDataMetaColumnInfo[]) list.toArray(new SearchDataMetaColumnInfo[list.size()]));
	}

	/**
	 * {@inheritDoc}
	 */
	public Object clone() throws CloneNotSupportedException {
		// After the parent clone the copy gets its own table model and clones of the total and of
		// every group function; keys go into the new map as they are.
		SearchResultGroupByFunction result = (SearchResultGroupByFunction) super.clone();

		result.initTableModel();

		if (totalFunction != null) {
			result.totalFunction = (SearchDataComputationFunction) totalFunction.clone();
		}

		if (groupByMap != null) {
			result.groupByMap = new HashMap();

			for (Iterator iterator = groupByMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Object key = entry.getKey();
				SearchDataComputationFunction func = (SearchDataComputationFunction) entry.getValue();
				SearchDataComputationFunction timeFunc = (SearchDataComputationFunction) func.clone();

				result.groupByMap.put(key, timeFunc);
			}

			return result;
		}

		return result;
	}

	/**
	 * <p>getTableRow.</p>
	 *
	 * @param func         a {@link zalmerio.eye.search.computation.function.SearchDataComputationFunction} object.
	 * @param groupByValue a {@link zalmerio.eye.search.computation.function.delegate.SearchResultGroupByValue} object.
	 * @return a {@link zalmerio.eye.search.data.impl.table.SearchResultTableDataRow} object.
	 */
	protected SearchResultTableDataRow getTableRow(SearchDataComputationFunction func, SearchResultGroupByValue groupByValue) {
		// Returns null for a missing function or key, a function without result model, or a model
		// with no table row.
		if (func == null || groupByValue == null) {
			return null;
		}

		Object groupByValues[] = groupByValue.getData();

		// doFinal runs on the function on every call, including each time truncate ranks the
		// groups.
		func.doFinal();

		SearchResultDataModel functionModel = func.getResultModel();

		if (functionModel == null) {
			return null;
		}

		functionModel.goStart();

		SearchDataModelEvent event = null;

		int colsCount = functionModel.getMetaData().getColumnsCount();

		// Only the first table row of the function's model is used; any later events are ignored.
		while ((event = functionModel.nextEvent()) != null) {
			if (!(event instanceof SearchResultTableDataRow)) {
				continue;
			}

			// Example: two group values and three function columns give the five-element row [g0,
			// g1, f0, f1, f2].
			Object data[] = new Object[groupByValues.length + colsCount];

			for (int i = 0; i < groupByValues.length; i++) {
				data[i] = groupByValues[i];
			}

			SearchResultTableDataRow rowEvent = (SearchResultTableDataRow) event;

			for (int i = 0; i < colsCount; i++) {
				data[groupByValues.length + i] = rowEvent.getValueAt(i);
			}

			SearchResultTableDataRow row = new SearchResultTableDataRow();
			row.setData(data);
			// The row's time span is the group function's own start and end.
			row.setStartTime(func.getStartTime());
			row.setEndTime(func.getEndTime());

			return row;
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		// Event data is merged for any function; group maps only when the other one is also a
		// group-by function.
		mergeEventData(func);

		if (groupByMap == null) {
			groupByMap = new HashMap();
		}

		if (!(func instanceof SearchResultGroupByFunction)) {
			return;
		}

		SearchResultGroupByFunction groupByFunc = (SearchResultGroupByFunction) func;

		HashMap map = groupByFunc.groupByMap;

		if (map == null) {
			return;
		}

		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iterator.next();

			Object key = entry.getKey();
			SearchDataComputationFunction entryFunc = (SearchDataComputationFunction) entry.getValue();

			SearchDataComputationFunction currentGroupByFunc = (SearchDataComputationFunction) groupByMap.get(key);

			// A known key is merged into its existing function; a new key gets a clone so this map
			// never holds the other instance's function object.
			if (currentGroupByFunc != null) {
				currentGroupByFunc.mergeFunction(entryFunc);
			} else {
				groupByMap.put(key, entryFunc.clone());
			}

			if (totalFunction == null) {
				totalFunction = (SearchDataComputationFunction) delegateFunction.clone();
				totalFunction.setIgnoreEmptyData(true);
			}

			// The total receives each incoming group function, with the total created lazily from
			// the delegate.
			totalFunction.mergeFunction(entryFunc);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		// Anything but a serialized group-by function is ignored; otherwise the current group map
		// is discarded and rebuilt.
		if (!(ser instanceof SearchResultGroupByFunction)) {
			return;
		}

		SearchResultGroupByFunction groupBySer = (SearchResultGroupByFunction) ser;

		groupByMap = new HashMap();

		HashMap tmpMap = groupBySer.groupByMap;

		if (tmpMap == null) {
			return;
		}

		for (Iterator iterator = tmpMap.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Serializable funcSer = (Serializable) entry.getValue();
			// Each group gets a fresh delegate clone that then reads the serialized group state,
			// keeping the key unchanged.
			SearchDataComputationFunction func = (SearchDataComputationFunction) delegateFunction.clone();

			func.updateFromFunctionSerialiaze(funcSer);

			groupByMap.put(entry.getKey(), func);

			// An existing total is kept and each restored group is merged into it.
			if (totalFunction == null) {
				totalFunction = (SearchDataComputationFunction) delegateFunction.clone();
				totalFunction.setIgnoreEmptyData(true);
			}

			totalFunction.mergeFunction(func);
		}
	}

	/**
	 * <p>toString.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String toString() {
		// The text includes the whole group map, keys and group functions.
		return "group by " + super.toString() + " - " + groupByMap;
	}
}
