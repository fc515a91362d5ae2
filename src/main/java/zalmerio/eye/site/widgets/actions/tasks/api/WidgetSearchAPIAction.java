/*
 * Runs a search query for a widget request and exports the page of results to an XML file.
 * executeAction builds and runs a SearchModel through createSearchModel, passes it to
 * executeSearchData and disposes it afterwards. executeSearchData picks a writer path by the
 * result's metadata: handleRecords for record results and handleTable for tabular ones. Each path
 * writes a header from the first item, one transformed block per item through an updateRows
 * overload, then a footer. When the result spans two or more logs, the record path uses a
 * transformer per log id, kept in logIdToTransformer for as long as this action instance lives.
 */
package zalmerio.eye.site.widgets.actions.tasks.api;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineConfigurationHelper;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.site.widgets.actions.WidgetActionResponse;
import zalmerio.eye.site.widgets.actions.tasks.WidgetFlowAction;

/**
 * logIdToTransformer is keyed by log id, possibly null, and entries are never removed, so a
 * transformer stored in one run is reused by later runs on the same instance and rebound to the
 * record's log each time.
 */
public class WidgetSearchAPIAction extends WidgetFlowAction {
	// transformers cached per log id when results come from several logs
	protected HashMap logIdToTransformer = new HashMap();
	
	/**
	 * Errors are logged and swallowed; the response is returned either way, and a model returned
	 * by createSearchModel is disposed in the finally block.
	 */
	@Override
	public WidgetActionResponse executeAction(WidgetActionRequest request){
		WidgetActionResponse response = new WidgetActionResponse();
		SearchModel model = null;
		try{
			model = createSearchModel(request);
			if(model != null){
				executeSearchData(model, request, response);
			}
		}
		catch(Exception e){log.error("Failed to execute search flow action",e);}
		finally{
			if(model != null)
				model.dispose();
		}
		
		return response;
	}
	
	/**
	 * Sets the model's record limit, time range, view and user context, and runs the search only
	 * when the query is non-empty; an empty or missing query returns a model that was never run.
	 * On any exception the partly built model is disposed and null is returned.
	 */
	protected SearchModel createSearchModel(WidgetActionRequest request){
		SearchModel model = null;
		try {
			// The request's maxNumOfRecords overrides the configured default of 100 when it parses
			// as an integer; otherwise the default stays.
			int rowsNumber =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.searchPI.maxNumOfRecords",100);
			String numStr = (String)request.getAttribute("maxNumOfRecords");
			if(numStr != null && numStr.length() > 0){
				try{
					rowsNumber = Integer.parseInt(numStr);
				}catch(Exception e){};
			}
			model = new SearchModel();
			model.setMaxRecordsToFetch(rowsNumber);

			SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager.getInstance().getConfiguration();
			DateFilter defaultDisplayDateFilter = SearchEngineConfigurationHelper.getDefaultDisplayDateFilter(model,searchEngineConfiguration);
			
			DateFilter df = DateFilterHelper.createDataFilter(request.getParams(),null);
			
			// Dates from the request parameters give a custom range; without them the search
			// engine's default display filter is used.
			if(df != null){
				model.updateDefaultCustomTimeFilter(df.getMinDate(),df.getMaxDate());
			}else{
				model.setTimeFilter(defaultDisplayDateFilter);
			}
			
		
			model.setViewBy(searchEngineConfiguration.getViewBy());
			model.setUserContext(request.getContext());
		
			String searchQuery = (String)request.getAttribute("searchQuery");
			if(searchQuery != null)
				searchQuery = searchQuery.trim();
			boolean isEmptySearchTerm = false;
			if(searchQuery != null && searchQuery.length() > 0){
				// The helper gets the model as well as the query, and the term it returns is the
				// one set on the model.
				searchQuery = SearchViewHelper.updateModelBySavedSearch(searchQuery, request.getContext(), model);
				
				model.setSearchTerm(searchQuery);
			}else{
				isEmptySearchTerm = true;
			}
				
			if(!isEmptySearchTerm){
				String datesString = "";
				if(model.getTimeFilter() != null){
					String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					String minDateStr = sdf.format(model.getTimeFilter().getMinDate());
					String maxDateStr = sdf.format(model.getTimeFilter().getMaxDate());
					datesString = minDateStr+"-"+maxDateStr;
				}
				else {
					datesString = "all data";
				}
				StringBuffer auditMessage = new StringBuffer();
				auditMessage.append(", search term is "+searchQuery);
			
			
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "VIEW", "start update API search model", "WIDGETS", "search model was updated, dates range is "+datesString + auditMessage.toString());
				// The loop below polls every 100 ms until getRunningMode returns 0 or isCancel is
				// set, so the model is returned only after that point.
				model.updateModel(null, request.getContext());
			
				// wait until the search has finished running
				while(!isCancel && model.getRunningMode() != 0)
					Thread.sleep(100);
				
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "VIEW", "end update API search model", "WIDGETS", "search model was updated, dates range is "+datesString + auditMessage.toString());
			}
			return model;
		} catch (Exception e) {
			log.error("Search API failed to create search model with attributes "+request.getParams(),e);
			if(model != null)
				model.dispose();
		}
		return null;
	}
	
	/**
	 * Exports the current page of results. The xml result type is the only one that yields an
	 * output file and transformer, and any failure before writing sets a user-facing error and
	 * returns.
	 */
	protected void executeSearchData(SearchModel model, WidgetActionRequest request, WidgetActionResponse result){
		Integer type = null;
		File outputFile = null;
		if(request.getResultType() != null){
			File outputDir = getOutputDir();
			if(!outputDir.exists()){
				String message = "An error occured, please try again. If the problem persists, please contact ZalmeRio support";
				result.setError(message);
				return;
			}
			if(request.getResultType().equals("xml")){
				type = TransformationFactory.TRAN_TYPE_XML;
				try{
					outputFile = File.createTempFile("apiQuery", ".xml",outputDir);
				}catch(IOException e){
					log.error("Failed to create temp file "+outputFile,e);
					}
				}
		}
		
		if(outputFile != null && !outputFile.exists()){
			String message = "Failed to create temp file "+outputFile+" for log "+model.getSearchTerm()+" for result type "+request.getResultType();
			log.error(message);
			// The detailed message goes only to the log; the response gets the generic text.
			message = "An error occured, please try again. If the problem persists, please contact ZalmeRio support";
			result.setError(message);
			return;
		}
		
		
		
		SearchResult currentResult = model.getCurrentResult();
		if(currentResult == null){
			String message = "no result for model "+model.getSearchTerm()+" for result type "+request.getParams();
			log.error(message);
			message = "No result was found for "+model.getSearchTerm();
			result.setError(message);
			return;
		}
		
		// Only the current page's events are exported.
		List list = (currentResult != null && currentResult.getTableDataModel() != null) ? currentResult.getTableDataModel().getCurrentPageEvents() : null;
		// With zero or one matched log, the single transformer is shared by every item; with two
		// or more, the handlers pass null so the updateRows overloads supply their own.
		boolean useGlobalTransformer = currentResult.getNumberOfLogsMatched() < 2;
		TextTransformer trans = type== null ? null :(TextTransformer)TransformationFactory.getTransformaerByType(type);
		if(trans == null){
			String message = "Failed to create transformer "+model.getSearchTerm()+" for result type "+request.getResultType();
			log.error(message);
			message = "An error occured, please try again. If the problem persists, please contact ZalmeRio support";
			result.setError(message);
			return;
		}
		trans.setAddSourceAttributes(true);

		
		long count = 0;
		PrintWriter writer = null;
		try{
			writer = new PrintWriter(new FileWriter(outputFile));
			if(request.getStatus() != null){
				request.getStatus().setCurrentStatus("Initializing data from search "+model.getSearchTerm());			
			}
			SearchDataModelMeta meta = null;
			if(currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null){
				meta = currentResult.getTableDataModel().getDataModel().getMetaData();
			}
			// A result without metadata is treated as records; a metadata type other than records
			// or table writes nothing and leaves count at 0.
			if(meta == null){
				count = handleRecords(null, list, writer, useGlobalTransformer, type, trans, request, result);
			}else if(meta instanceof SearchDataModelRecordsMeta){
				count= handleRecords((SearchDataModelRecordsMeta)meta, list, writer, useGlobalTransformer,type,trans, request, result);
			}else if(meta instanceof SearchDataModelTableMeta){
				count = handleTable((SearchDataModelTableMeta)meta, list, writer, useGlobalTransformer, type, trans, request, result);
			}
		}
		catch(Exception e){
			log.error("Failed execute log action ",e);
		}
		finally{
			if(writer != null){
				writer.close();
			}
		}
		result.setRedirectPage(getRedirectUrl(request, outputFile));
		result.setData(outputFile);
	
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget log task", "WIDGETS", "finish execute search API action "+model.getSearchTerm()+", added "+count+" records");
	}
	
	/**
	 * Header and footer are written only when the first list item yields a table model, so they
	 * stay paired. count is the number of records handled, not lines written.
	 */
	protected long handleRecords(SearchDataModelRecordsMeta meta, List list, PrintWriter writer,boolean useGlobalTransformer, Integer type, TextTransformer trans, WidgetActionRequest request, WidgetActionResponse result){
		long count =0;	
		RecordsMaskTableModel tableModel = null;
		Object listItem = list != null && list.size() >= 1 ? list.get(0) : null;
		if(listItem != null){
			// Items are either a SearchResultRecord or a SearchDataModelRecordEvent wrapping one;
			// other types are skipped here and in the loop.
			if(listItem instanceof SearchResultRecord)
				tableModel = createTableModel((SearchResultRecord)listItem);
			else if(listItem instanceof SearchDataModelRecordEvent)
				tableModel = createTableModel(((SearchDataModelRecordEvent)listItem).getRecResult());
		}
		if(tableModel != null)
			trans.writeHeaderToFile(writer, tableModel);
		

		for(int i=0; i< list.size() && !isCancel;i++){
			listItem = list != null && list.size() >= 1 ? list.get(i) : null;
			
			if(listItem != null){
				SearchResultRecord record = null;
				if(listItem instanceof SearchResultRecord)
					record = (SearchResultRecord)listItem;
				else if(listItem instanceof SearchDataModelRecordEvent)
					record = ((SearchDataModelRecordEvent)listItem).getRecResult();
				
				if(record != null){
					// Passing null for trans makes updateRows use a per-log transformer when
					// results come from several logs.
					updateRows(record, request, result, useGlobalTransformer ? trans : null,writer, type);
					writer.flush();
					count ++;
				}
			}
		}
		
		if(tableModel != null)
			trans.writeFooterToFile(writer);
		
		return count;
	}
	
	/**
	 * Wraps one record in a RecordsResult so the transformer sees a one-row table carrying that
	 * record's log mask, customization and filter managers.
	 */
	protected RecordsMaskTableModel createTableModel(SearchResultRecord rec){
		List list = new ArrayList();
		list.add(rec.getRecord());
		RecordsResult result = new RecordsResult();
		result.setRecords(list);
		LogBrowsingManager lbm = rec.getLbm();
		return new RecordsMaskTableModel(result, lbm.getRecordMask(), lbm.getCustomizationManager(),lbm.getFilterManager());
	}
	
	/**
	 * With a shared transformer, only its log binding is switched to the record's log. Without
	 * one, the transformer cached for the record's log id is used, or a new one of the given type
	 * is created. Either way it is bound to the log, set to add source attributes and stored under
	 * the log id. A null type leaves no transformer, and the record is skipped.
	 */
	protected void updateRows(SearchResultRecord rec, WidgetActionRequest request, WidgetActionResponse result,TextTransformer trans, PrintWriter writer, Integer type){
		RecordsMaskTableModel model = createTableModel(rec);
		if(model == null)
			return ;
		
		if(trans == null){
			
			String logId = rec.getLogId();
			if(logId != null)
				trans= (TextTransformer)logIdToTransformer.get(logId);
			
			if(trans == null){
				trans = type== null? null :(TextTransformer)TransformationFactory.getTransformaerByType(type);
				if(trans == null){
					return ;
				}
			}
			trans.setLogBrowsingManager(rec.getLbm());
			trans.setAddSourceAttributes(true);
			logIdToTransformer.put(logId, trans);
		}else{
			trans.setLogBrowsingManager(rec.getLbm());
		}
		
		
		
		List list = trans.transformModel(model);
		if(list == null)
			return;
		
		for(int i=0;i<list.size();i++){
			writer.println(list.get(i));	
		}
	}
	
	/**
	 * Mirrors handleRecords for tabular results: the header comes from a one-row grid built from
	 * the first row, and only SearchResultTableDataRow items are written and counted.
	 */
	protected long handleTable(SearchDataModelTableMeta meta, List list, PrintWriter writer,boolean useGlobalTransformer, Integer type, TextTransformer trans, WidgetActionRequest request, WidgetActionResponse result){
		long count =0;	
		GridTableModel tableModel = null;
		Object listItem = list != null && list.size() >= 1 ? list.get(0) : null;
		if(listItem != null && listItem instanceof SearchResultTableDataRow){
			tableModel = createTableModel(meta,(SearchResultTableDataRow)listItem);
		}
		if(tableModel != null)
			trans.writeHeaderToFile(writer, tableModel);
		

		for(int i=0; i< list.size() && !isCancel;i++){
			listItem = list != null && list.size() >= 1 ? list.get(i) : null;
			
			if(listItem != null){
				SearchResultTableDataRow row = null;
				if(listItem instanceof SearchResultTableDataRow)
					row = (SearchResultTableDataRow)listItem;
				if(row != null){
					updateRows(meta, row, request, result, useGlobalTransformer ? trans : null,writer, type);
					writer.flush();
					count ++;
				}
			}
		}
		
		if(tableModel != null)
			trans.writeFooterToFile(writer);
		
		return count;
	}

	
	/**
	 * Builds a one-row grid with one column per metadata column, named after it. The single row's
	 * id is the current time in milliseconds, and its cells hold each value's string form in
	 * column order. Returns null without metadata, which makes callers skip the header or the row.
	 */
	protected GridTableModel createTableModel(SearchDataModelTableMeta meta, SearchResultTableDataRow row){
		if(meta == null)
			return null;
		GridTableModel model = new GridTableModel();
		SearchDataMetaColumnInfo[] columns = meta.getColumns();
		GridColumn[] gridColumns = new GridColumn[columns.length];
		for(int i=0; i<columns.length; i++){
			gridColumns[i] = GridTableHelper.createGridColumn(1, columns[i].getColumnName(), -1);
		}
		model.setColumns(gridColumns);
		
		GridValue[][] data = new GridValue[1][gridColumns.length];
		GridRow[] rows = new GridRow[data.length];
		rows[0] = new GridRow(String.valueOf(System.currentTimeMillis()));
		for(int i=0; i<columns.length; i++){
			data[0][i] = new GridValue(row.getValueAt(i).toString());
		}
		model.setData(data);
		model.setRows(rows);
		return model;
	}
	
	/**
	 * Unlike the records overload, nothing is cached here: when no shared transformer is passed, a
	 * new one is created for every row and no log is bound to it.
	 */
	protected void updateRows(SearchDataModelTableMeta meta, SearchResultTableDataRow row, WidgetActionRequest request, WidgetActionResponse result,TextTransformer trans, PrintWriter writer, Integer type){
		GridTableModel  model = createTableModel(meta, row);
		if(model == null)
			return ;
		
		if(trans == null){
			if(trans == null){
				trans = type== null? null :(TextTransformer)TransformationFactory.getTransformaerByType(type);
				if(trans == null){
					return ;
				}
			}
			trans.setAddSourceAttributes(true);
		}
		
		List list = trans.transformModel(model);
		if(list == null)
			return;
		
		for(int i=0;i<list.size();i++){
			writer.println(list.get(i));	
		}
	}
	

}
