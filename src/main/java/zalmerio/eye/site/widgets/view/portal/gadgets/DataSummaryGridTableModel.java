/*
 * Turns a search result into a grid table: it flattens result events into rows, builds columns
 * from the result's metadata, gives each column a text filter and fills GridValue cells. init must
 * run these steps in order, because initData sizes its rows from columns and relies on
 * addTimeColumn, both set by initColumns. For over-time results a leading Time column is added,
 * and metadata is taken from the total event's rows model.
 */
package zalmerio.eye.site.widgets.view.portal.gadgets;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.DateUtil;

public class DataSummaryGridTableModel extends GridTableModel{
	/**
	 * Shared across instances and locked while formatting, since DecimalFormat is not thread-safe;
	 * 3.14159 becomes "3.14" and 2.0 becomes "2".
	 */
	public static final DecimalFormat DEFAULT_NUMBER_FORMAT = new DecimalFormat("#.##");

	/**
	 * Once set, by initDataRows or setDataEvents, initDataRows leaves it unchanged.
	 */
	protected SearchDataModelEvent[] dataEvents = null;
	protected UISearchDataResult model = null;
	/**
	 * Set by initColumns for over-time results; initData then shifts every data cell one column
	 * right.
	 */
	protected boolean addTimeColumn = false;
	
	public DataSummaryGridTableModel(){
		
	}
	public DataSummaryGridTableModel(UISearchDataResult model){
		this.model = model;
	}
	
	public void init(){
		initDataRows();
		initColumns();
		initFilters();
		initData();
	}
	
	protected void initColumns(){
		ArrayList list = new ArrayList();
		if (model != null){
			SearchDataModelMeta metaData = model.getSearchDataModelMeta();
			// The Time column is added first so it sits at index 0, where initData writes each
			// row's time.
			if (model instanceof UISearchOverTimeDataResult){
				addTimeColumn = true;
				//add a the time column dummy
				list.add(GridTableHelper.createGridColumn(1, "Time", -1));
				// Over-time rows come from slot rows models, so their metadata describes the
				// columns better than the result's own.
				if (model.getTotalEvent() != null){
					SearchResultTableDataModel tableModel = ((SearchDataModelSlotEvent)model.getTotalEvent()).getRowsModel(); 
					if (tableModel != null){
						metaData = tableModel.getMetaData();
					}
				}
			}
			if (metaData != null){
				SearchDataMetaColumnInfo[] columnsInfo = metaData.getColumns();
				if (columnsInfo != null){
					SearchDataMetaColumnInfo ci = null;
					for (int i = 0;i<columnsInfo.length;i++){
						ci = columnsInfo[i];
						list.add(ci.createGridColumn());
					}
					// The link column goes after all data columns, matching the index initData
					// writes the link wrapper to.
					if (metaData.isIncludeLinkColumn()){
						list.add(GridTableHelper.createGridColumn(3, "&nbsp", 25));
					}
				}
			}
			
		}
		this.setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}
	
	
	protected void initFilters(){
		if (this.columns != null){
			for (int i = 0;i<this.columns.length;i++){
				this.columns[i].setClientColumnFilter("text");
			}
		}
	}

	
	/**
	 * Keeps table rows as they are and expands each slot event into the rows of its rows model; a
	 * slot without a rows model is kept itself, and other event types are dropped. Rows [row, slot
	 * holding 2 rows] yield 3 events.
	 */
	protected void initDataRows(){
		if (model == null){
			return;
		}
		if (dataEvents != null){
			return;
		}
		List currentRecords = model.getSearchResultEvents();
		if (currentRecords == null || currentRecords.size() <= 0){
			return;
		}
		List tmp = new ArrayList();
		SearchDataModelEvent currentRecord = null;
		for (int i = 0;i < currentRecords.size(); i ++){
			currentRecord = (SearchDataModelEvent)currentRecords.get(i);
			if (currentRecord instanceof SearchResultTableDataRow){
				tmp.add(currentRecord);
			//it might be overtime data
			}else if (currentRecord instanceof SearchDataModelSlotEvent){
				SearchResultTableDataModel tableModel = ((SearchDataModelSlotEvent)currentRecord).getRowsModel();
				if (tableModel != null){
					// Rewinds the rows model so all its rows are read even if it was iterated
					// before.
					tableModel.goStart();
					while ((currentRecord = tableModel.nextEvent()) != null){
						tmp.add(currentRecord);
					}
				}else{
					tmp.add(currentRecord);
				}
				
			}
		}
		try{
			this.dataEvents = (SearchDataModelEvent[])tmp.toArray(new SearchDataModelEvent[tmp.size()]);
		}catch(Exception e){//not expected
			log.error("Failed to initialize data rows of data summary gdaget, it is possible that the query of the gadget is not good", e);
		}
	}

	protected void initData(){
		if (this.dataEvents == null){
			return;
		}
		SearchDataModelMeta metaData = model.getSearchDataModelMeta();
		if (model instanceof UISearchOverTimeDataResult && model.getTotalEvent() != null){
			SearchResultTableDataModel tableModel = ((SearchDataModelSlotEvent)model.getTotalEvent()).getRowsModel();
			if (tableModel != null){
				metaData = tableModel.getMetaData();
			}
		}
		// One row per event, even for events skipped below, whose cells stay null.
		GridValue[][] data = new GridValue[dataEvents.length][this.columns.length];
		SearchDataModelEvent dataRow = null;
		GridValue gridValue = null;
		for (int i = 0;i<dataEvents.length;i++){
			dataRow = dataEvents[i];
			Object[] dataColumns = (Object[])null;
			long time = -1;
			if (dataRow instanceof SearchResultTableDataRow){
				dataColumns = ((SearchResultTableDataRow)dataRow).getRealData();
			}else if (dataRow instanceof SearchDataModelSlotEvent){
				dataColumns = ((SearchDataModelSlotEvent)dataRow).getRealData();
			}
			if (dataColumns == null){//not a good record, jump away
				continue;
			}
			//it happens when producing over time view
			if (addTimeColumn){
				time = dataRow.getTime();
				// A time of zero or less is shown as an empty cell.
				if (time > 0){
					data[i][0] = new GridValue(DateUtil.sdf.format(new Date(time)));
				}else{
					data[i][0] = new GridValue("");
				}
			}
			for (int j = 0;j<dataColumns.length;j++){
				Object obj = dataColumns[j];
				int columnIndex = j;
				// With the time column on, data value 0 goes to cell 1.
				if (addTimeColumn){
					columnIndex++;
				}
				if (obj != null){
					// Wrappers are already grid values and are stored as they are; null values
					// become empty cells.
					if (obj instanceof GridValueWrapper){
						data[i][columnIndex] = (GridValueWrapper)obj;
					}else{
						if (obj instanceof Number){
							synchronized (DEFAULT_NUMBER_FORMAT){
								obj = DEFAULT_NUMBER_FORMAT.format(((Number)obj).doubleValue());
							}
						}
						gridValue = new GridValue(obj);
						data[i][columnIndex] = gridValue;
					}
				}else{
					data[i][columnIndex] = new GridValue("");
				}
			}
			// With 4 data values and a time column the link goes to cell 5, the last column added
			// by initColumns.
			int columnIndex = dataColumns.length;
			if (addTimeColumn){
				columnIndex = columnIndex + 1;
			}
			if (metaData != null && metaData.isIncludeLinkColumn()){
				data[i][columnIndex] = dataRow.getLinkWrapper();
			}
		}
		this.setData(data);
		this.setRows(this.rows);
	}


	/**
	 * Takes ready-made grid data and sets no search result model.
	 */
	public DataSummaryGridTableModel(GridValue[][] data){
		super(data);
	}

	public UISearchDataResult getModel() {
		return model;
	}


	public void setModel(UISearchDataResult model) {
		this.model = model;
	}

	public SearchDataModelEvent[] getDataEvents() {
		return dataEvents;
	}


	public void setDataEvents(SearchDataModelEvent[] dataEvents) {
		this.dataEvents = dataEvents;
	}
	
}
