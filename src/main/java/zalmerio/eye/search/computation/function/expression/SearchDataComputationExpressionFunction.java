/*
 * Evaluates an expression over column values of search events and turns the outcome into a
 * one-table result. processEvent gathers the values named by columnsInfo from each event,
 * substituting NULL_VAR for missing ones, and hands them to a SearchDataExpressionEveluator.
 * result keeps the latest outcome, and its size sets numberOfInstances. init or clone must run
 * first to build the evaluator and an empty table whose columns come from viewColumnsInfo. doFinal
 * then expands result, whether a Map, a List or a single value, into rows with the value in the
 * last column.
 */
package zalmerio.eye.search.computation.function.expression;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationExpressionFunction extends SearchDataComputationFunction {
	private static final long serialVersionUID = 3212679340808979671L;

	protected	String							expression = null;
	/**
	 * Transient fields are not serialized; init and clone rebuild the evaluator from columnsInfo
	 * and expression, so those must be set again after deserialization.
	 */
	protected	transient SearchDataExpressionEveluator	expEveluator = null;
	protected	transient SearchComputationColumnInfo[]	columnsInfo = null;
	protected	transient SearchComputationColumnInfo[]	viewColumnsInfo = null;
	protected	Object									result = null;
	/**
	 * Column count of the table built by createResultModel; sizes every row array in doFinal.
	 */
	protected	int										columnCount = 0; 

	public SearchDataComputationExpressionFunction() {
		this.setNumberOfInstances(1l);
	}
	
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception{
		if(query==null || query.getEvent()==null){
			return;
		}

		this.updateEventData(query.getEvent()); 
		
		SearchDataModelEvent event = query.getEvent();
		
		// One slot per input column in columnsInfo order, matching the variable index the
		// evaluator gives each column.
		Object[] data = new Object[this.columnsInfo==null?0:this.columnsInfo.length];

		if (this.columnsInfo!=null) {
			for (int i=0; i<data.length; i++) {
				SearchDataMetaQuery	metaQuery = this.columnsInfo[i].getMetaQuery(); 
				
				data[i] = event.getDataByMeta(metaQuery);
				
				if (data[i]==null){
					data[i] = ZalmeRioFunctionConstants.NULL_VAR;
				}
			}
		}
		
		if (this.expEveluator!=null){
			result = this.expEveluator.eveluate(data);

			// The evaluator's marker string is treated like a null result.
			if (result==null || "XPLG_NULL".equals(result)) {
				result = null;
			}
			
			// A Map or List outcome counts one instance per entry, e.g. a map of three groups
			// gives 3, while any other value counts as 1. A null outcome keeps the previous count.
			if (result!=null) {
				numberOfInstances = 1l;
				
				if (result instanceof Map) {
					numberOfInstances = ((Map)result).size();
				} else if (result instanceof List) {
					numberOfInstances = ((List)result).size();
				}
			}
		}
	}
	
	public Object clone() throws CloneNotSupportedException{
		SearchDataComputationExpressionFunction result = (SearchDataComputationExpressionFunction)super.clone();
		
		// The clone gets no outcome, its own evaluator and a new empty table, rather than reusing
		// this instance's.
		result.result = null;

		if (this.expEveluator!=null){
			result.expEveluator = new SearchDataExpressionEveluator(this.getColumnsInfo(), this.getExpression());
		}
		
		result.resultModel = createResultModel();

		return result;
	}
	
	public void init() {
		super.init();

		this.result = null;
		// Rebuilt on every init so the current columns and expression take effect.
		this.expEveluator = new SearchDataExpressionEveluator(this.getColumnsInfo(), this.getExpression());
		
		this.resultModel = createResultModel();

		if (this.resultModel!=null){
			this.resultModel.setCpuLimit(this.getCpuLimit());
		}
	}
	
	protected SearchResultTableDataModel createResultModel(){
		SearchResultTableDataModel	model = new SearchResultTableDataModel();

		SearchComputationColumnInfo[] viewColumns = this.getViewColumnsInfo();
		SearchDataMetaColumnInfo[] columns = (SearchDataMetaColumnInfo[])null; 
		
		// Each view column becomes a meta column. Only the last one, and only when it lacks a
		// display type, is typed as a number column to hold the value; every other column is
		// marked as not a function column.
		if (viewColumns!=null && viewColumns.length>0) {
			columns = new SearchDataMetaColumnInfo[viewColumns.length];
			
			for (int i=0; i<viewColumns.length; i++) {
				columns[i] = viewColumns[i].createSearchMetaColumn();
				
				if (viewColumns[i].getDisplayType()==null && i==viewColumns.length-1){
					columns[i].setColumnType("number");
				} else {
					columns[i].setFunctionColumn(false);
				}
			}
		}
		
		// With no view columns the table has a single number column named Value, so columnCount is
		// 1.
		if (columns==null) {
			SearchDataMetaColumnInfo	column = new SearchDataMetaColumnInfo("Value", "number", "");
			columns = new SearchDataMetaColumnInfo[] {column};
		}

		columnCount = columns.length;
		model.setMeta(columns);
		
		return model;
	}
	
	public void doFinal()
	{
		SearchResultTableDataModel	model = (SearchResultTableDataModel)this.resultModel;
		
		if (this.expEveluator!=null){
			Object	data = this.result;
			
			if (data != null){
				if (data instanceof Map) {
					Map map = (Map)data;
					
					Iterator iterator = map.entrySet().iterator();
					
					while(iterator.hasNext()){
						Object[] arr = new Object[columnCount];
					    Map.Entry entry = (Map.Entry)iterator.next();
					    
					    Object key = entry.getKey();
					    Object value = entry.getValue();
					    
					    // count is the next free cell: key parts fill the leading cells and value
					    // parts the rest.
					    int	count = 0; 
					    
					    // A String key is split on ';' into at most columnCount-1 leading cells,
					    // leaving the last cell for the value. E.g. with 3 columns, key "a;b" and
					    // value "7" give the row [a, b, 7.0].
					    if (key instanceof String) {
					    	String str = key.toString();
					    	
					    	String[] values = str.split(";");
					    	
					    	for (int i=0; i<this.columnCount-1 && i<values.length; i++) {
					    		arr[count] = values[i];
					    		count++;
					    	}
					    } else {
					    	// A non-String key takes the first cell only when the row has room for
					    	// both key and value.
					    	if (arr.length>1) {
					    		arr[0] = key;
					    		count++;
					    	}
					    }
					    
					    if (value instanceof String) {
					    	String str = value.toString();
					    	
					    	String[] values = str.split(";");
					    	
					    	for (int i=0; count<this.columnCount && i<values.length; i++) {
					    		arr[count] = values[i];
					    		count++;
					    	}

					    	// The last cell becomes a Double when its text parses as a number;
					    	// otherwise the text stays, and a null last cell is left as is.
					    	if (arr[arr.length-1] instanceof String) {
					    		try {
					    			arr[arr.length-1] = new Double((String)arr[arr.length-1]);
					    		} catch (Exception e) {}
					    	}
					    } else {
					    	arr[arr.length-1] = value;
					    }
					    
					    SearchResultTableDataRow	row = new SearchResultTableDataRow();
					    row.setData(arr);
					    
					    model.addRow(row);
					}

				} else if (data instanceof List) {
					List list = (List)data;
					
					Iterator iterator = list.iterator();
					
					while(iterator.hasNext()){
						Object[] arr = new Object[columnCount];
					    Object value = iterator.next();
					    
					    // List elements carry no key. A String element is split on ';' across the
					    // cells, e.g. "x;5" with 2 columns gives [x, 5.0]. Any other element lands
					    // in the last cell, with earlier cells null.
					    if (value instanceof String) {
					    	String str = value.toString();
					    	
					    	String[] values = str.split(";");
					    	
					    	// Parts of a string element fill the cells in order, up to the last one.
					    	for (int i=0; i<this.columnCount && i<values.length; i++) {
					    		arr[i] = values[i];
					    	}

					    	if (arr[arr.length-1] instanceof String) {
					    		try {
					    			arr[arr.length-1] = new Double((String)arr[arr.length-1]);
					    		} catch (Exception e) {}
					    	}
					    } else {
					    	arr[arr.length-1] = value;
					    }
					    
					    SearchResultTableDataRow	row = new SearchResultTableDataRow();
					    row.setData(arr);
					    
					    model.addRow(row);
					}
				} else if(columnCount>0){
					Object[] arr = new Object[columnCount];

					arr[arr.length-1] = data;

					SearchResultTableDataRow	row = new SearchResultTableDataRow();
					row.setData(arr);
					model.addRow(row);
				}
				
				// The total-rows event is taken from the first row added; for a Map that depends
				// on the map's iteration order.
				if (model.eventsCount()>0) {
					model.setTotalRowsEvent(model.getRowAt(0));
				}
			}
		}

		// The model becomes the result even without an evaluator or outcome, in which case it
		// carries no rows.
		this.setResultModel(model);
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public SearchDataExpressionEveluator getExpEveluator() {
		return expEveluator;
	}

	public void setExpEveluator(SearchDataExpressionEveluator expEveluator) {
		this.expEveluator = expEveluator;
	}

	public SearchComputationColumnInfo[] getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(SearchComputationColumnInfo[] columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	public SearchComputationColumnInfo[] getViewColumnsInfo() {
		return viewColumnsInfo;
	}

	public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo) {
		this.viewColumnsInfo = viewColumnsInfo;
	}
}
