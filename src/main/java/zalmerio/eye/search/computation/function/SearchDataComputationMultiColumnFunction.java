/*
 * Runs several child functions side by side over the same events and joins their one-row results
 * into a single row, with all their columns in child order. init and clone build the joined table
 * from the children's metadata, and processEvent forwards each event to every child. doFinal
 * finishes each child and copies its first row into the slice of the shared row that its columns
 * occupy. Merging and updating from serialized state pair children by position, so both sides need
 * the same children in the same order.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;
import java.util.ArrayList;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationMultiColumnFunction extends SearchDataComputationFunction {

	private static final long serialVersionUID = 6727213029335743604L;
	
	/**
	 * Order matters: it fixes the column order of the joined row and the pairing used when
	 * merging.
	 */
	protected SearchDataComputationFunction[] functions = null;

	public SearchDataComputationMultiColumnFunction() {
		super();
	}
	
	/**
	 * Columns come from each child's result model, so the children need models first, as after
	 * init or clone; a child without metadata adds no column. functions must be set here, because
	 * its length is read directly.
	 */
	protected SearchResultTableDataModel createTableModel(){
		SearchResultTableDataModel model = new SearchResultTableDataModel();
		ArrayList list = new ArrayList();
		for (int i = 0; i < functions.length; i++) {
			SearchResultDataModel dataModel = functions[i].getResultModel();
			if(dataModel != null && dataModel.getMetaData() != null){
				SearchDataMetaColumnInfo[] columns = dataModel.getMetaData().getColumns();
				if(columns != null){
					for (int j = 0; j < columns.length; j++) {
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[j];
						list.add(searchDataMetaColumnInfo);
					}
				}
			}
		}
		SearchDataMetaColumnInfo[] columns = (SearchDataMetaColumnInfo[])list.toArray(new SearchDataMetaColumnInfo[list.size()]);
		model.setMeta(columns);
		return model;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataComputationMultiColumnFunction result = (SearchDataComputationMultiColumnFunction)super.clone();
		if(functions != null){
			result.functions = new SearchDataComputationFunction[functions.length];
			for (int i = 0; i < functions.length; i++) {
				result.functions[i] = (SearchDataComputationFunction)functions[i].clone();
			}
		}
		// Built after the children are cloned, so the table describes the clones' own models.
		result.resultModel = result.createTableModel();
		return result;
	}
	

	public void init(){
		super.init();
		if(functions != null){
			// The instance count is rebuilt from the children after they init; two column
			// functions give 2.
			numberOfInstances = 0;
			for (int i = 0; i < functions.length; i++) {
				SearchDataComputationFunction func = functions[i];
				func.init();
				numberOfInstances = numberOfInstances + func.getNumberOfInstances();
			}
		}
		resultModel = createTableModel();
		if(resultModel != null){
			resultModel.setCpuLimit(getCpuLimit());
		}
	}

	public void processEvent(SearchDataComputationFunctionQuery query)
			throws Exception {
		if(functions != null){
			// Recomputed after every event from the children's current counts.
			numberOfInstances = 0;
			for (int i = 0; i < functions.length; i++) {
				SearchDataComputationFunction func = functions[i];
				func.processEvent(query);
				numberOfInstances = numberOfInstances + func.getNumberOfInstances();
			}
		}
	}

	public void doFinal(){
		if(functions != null){
			SearchResultTableDataModel model = (SearchResultTableDataModel) resultModel;
			// One cell per column of the joined table; count tracks where the current child's
			// columns start.
			Object[] data = new Object[model.getMetaData().getColumnsCount()];
			int count  = 0;
			for (int i = 0; i < functions.length; i++) {
				SearchDataComputationFunction func = functions[i];
				func.doFinal();
				// Columns come from getMeta, which falls back to the child's result-model
				// metadata. With Avg then Count, one column each, Avg's value lands in data[0] and
				// Count's in data[1].
				SearchDataMetaColumnInfo[] columns = func.getMeta().getColumns();
				SearchResultDataModel dataModel = func.getResultModel();
				if(dataModel != null){
					dataModel.goStart();
					SearchDataModelEvent event = dataModel.nextEvent();
					if(event != null){
						for (int j = 0; j < columns.length; j++) {
							SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[j];
							data[count + j] = event.getDataByMeta(searchDataMetaColumnInfo.getMetaQuery());
						}
					}
				}
				// Advanced even when a child produced no row, so later children stay aligned with
				// their columns and the missing cells stay null.
				count += columns.length;
			}
			if(data != null){
				boolean addRow = false;
				// A row is added only if some cell is non-null, so children that are all empty
				// leave the table empty.
				for (int i = 0; i < data.length; i++) {
					Object object = data[i];
					if(object != null){
						addRow = true;
						break;
					}
				}
				if(addRow){
					SearchResultTableDataRow row = new SearchResultTableDataRow();
					row.setData(data);
					model.addRow(row);
					model.setTotalRowsEvent(row);
				}
			}
			setResultModel(model);
		}
	}

	public SearchDataComputationFunction[] getFunctions() {
		return functions;
	}

	public void setFunctions(SearchDataComputationFunction[] functions) {
		this.functions = functions;
	}

	@Override
	public boolean isMergeFunction() {
		// True only when functions is set and every child can merge; an empty array gives true.
		boolean result = false;
		if(functions != null){
			result = true;
			for (int i = 0; i < functions.length; i++) {
				if(!functions[i].isMergeFunction())
					return false;
			}
			return result;
		}
		return result;
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func)
			throws Exception {
		if(func instanceof SearchDataComputationMultiColumnFunction){
			SearchDataComputationMultiColumnFunction multiFunc = (SearchDataComputationMultiColumnFunction)func;
				// Children are merged pairwise by position, and only when both arrays have the
				// same length; otherwise nothing changes.
				if(functions != null && multiFunc.functions != null && functions.length == multiFunc.functions.length){
					for (int i = 0; i < functions.length; i++) {
						functions[i].mergeFunction(multiFunc.functions[i]);
					}
					return;
				}
		}
	}

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		if(ser instanceof SearchDataComputationMultiColumnFunction){
			SearchDataComputationMultiColumnFunction multiSer = (SearchDataComputationMultiColumnFunction)ser;
				// Serialized state is applied child by child, under the same length rule as
				// mergeFunction.
				if(functions != null && multiSer.functions != null && functions.length == multiSer.functions.length){
					for (int i = 0; i < functions.length; i++) {
						functions[i].updateFromFunctionSerialiaze(multiSer.functions[i]);
					}
					return;
				}
		}
	}

	

}
