/*
 * Base for functions that reduce one column to a single value. processEvent picks a value for each
 * event from the first column description that yields one and hands it to processData. doFinal
 * writes getColumnDataResult as the only row of a one-column table. Subclasses supply processData,
 * getColumnDataResult and getMetaColumnInfo, and init or clone must run before doFinal so that
 * resultModel holds the table.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationColumnFunction extends
		SearchDataComputationFunction {

	private static final long serialVersionUID = 7623591012193270737L;

	protected SearchComputationColumnInfo[] columnsInfo = null;

	public SearchDataComputationColumnFunction() {
		super();
		// One instance per function; the multi-column function adds these up into its own instance
		// count.
		setNumberOfInstances(1);
	}

	protected SearchResultTableDataModel createTableModel() {
		SearchResultTableDataModel model = new SearchResultTableDataModel();
		SearchDataMetaColumnInfo column = getMetaColumnInfo();
		// Subclasses that give no column metadata get a "Total" number column.
		if(column == null)
			column = new SearchDataMetaColumnInfo("Total", "number", "");
		if (columnsInfo != null && columnsInfo.length > 0) {
			// Only the first column description adjusts the output column.
			columnsInfo[0].updateSearchMetaColumn(column);
		}
		SearchDataMetaColumnInfo[] columns = { column };
		model.setMeta(columns);
		return model;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataComputationColumnFunction result = (SearchDataComputationColumnFunction) super
				.clone();
		// super.clone is shallow, so each clone gets its own table instead of sharing the
		// original's.
		result.resultModel = createTableModel();
		return result;
	}

	public void init() {
		super.init();
		resultModel = createTableModel();
		if (resultModel != null) {
			resultModel.setCpuLimit(getCpuLimit());
		}
	}

	public void processEvent(SearchDataComputationFunctionQuery query)
			throws Exception {

		if (query == null || query.getEvent() == null)
			return;

		// Event time and event count are recorded before the filters below, so they change even
		// when the method returns early.
		updateEventData(query.getEvent());

		Object data = null;

		if (columnsInfo != null) {
			for (int i = 0; i < columnsInfo.length; i++) {
				SearchComputationColumnInfo columnInfo = columnsInfo[i];
				// With a name map, the value is looked up by the column's lower term. Otherwise it
				// is read from the event by meta query, but only when the result name, if set,
				// matches the model name ignoring case; on a mismatch the whole event is skipped.
				if (query.getNamesToValues() != null) {
					data = query.getNamesToValues().get(
							columnInfo.getLowerTerm());
				} else {
					SearchResultDataModel model = query.getModel();
					if (columnInfo.getResultName() != null
							&& columnInfo.getResultName().length() > 0) {
						if (model.getName() == null
								|| !columnInfo.getResultName()
										.equalsIgnoreCase(model.getName()))
							return;
					}
					SearchDataMetaQuery metaQuery = columnInfo.getMetaQuery();
					if (metaQuery != null) {
						data = query.getEvent().getDataByMeta(metaQuery);
					}
				}
				// The first non-null value wins. If none is found, processData still receives
				// null, which the count function tallies.
				if (data != null) {
					break;
				}
			}
		}
		processData(data);

	}

	public void processData(Object data) {

	}

	protected Object getColumnDataResult() {
		return null;
	}

	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return null;
	}

	public void doFinal() {
		SearchResultTableDataModel model = (SearchResultTableDataModel) resultModel;
		Object data = getColumnDataResult();
		// A null result, such as from an empty function that ignores empty data, leaves the table
		// with no rows.
		if(data != null){
			SearchResultTableDataRow row = new SearchResultTableDataRow();
			row.setData(new Object[]{data});
			model.addRow(row);
			model.setTotalRowsEvent(row);
		}
		setResultModel(model);
	}

	public SearchComputationColumnInfo[] getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(SearchComputationColumnInfo[] columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	protected Object getDefaultValue() {
		return null;
	}

	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		if(ser instanceof SearchDataComputationFunction){
			SearchDataComputationFunction funcSer = (SearchDataComputationFunction)ser;
			// Serialized partial results are folded in through the same merge used between
			// instances.
			mergeFunction(funcSer);
		}
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func)
			throws Exception {
		
		// Only the time range and instance count are merged here; subclasses add their own values
		// after calling this.
		mergeEventData(func);
	}
	
	
	
}
