/*
 * Resolves a search widget's query text, turning a saved-search name into its stored term. It
 * parses the query at most once per handler request and keeps the parse response in the request's
 * ext data, where the log-selection, validation and link code all read it. generateWidgetUIData
 * then runs the query through a SearchQueryExecuter and turns the result model into a UI result,
 * or returns a cached one. The query must be put on the handler request by updateSearchQuery
 * before any of the readers run. The executer field is shared with cancel, so a cancel call can
 * stop a search that is running.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.DateUtil;

public abstract class SearchWidgetDataHandler extends WidgetDataHandler {
	
	/**
	 * Non-null only while generateWidgetUIData is running a query, so that cancel can call stop on
	 * it. The finally block there sets it back to null.
	 */
	protected SearchQueryExecuter executer = null;
	
	/**
	 * Returns null when there is no query. Otherwise it uses the stored parse response, parsing on
	 * demand. A non-empty all-sources query selects every log browser id visible to the user. A
	 * per-source map without one selects only the map's keys. A parse with no source map and no
	 * error also selects every id. A parse error with no source map leaves the set empty.
	 */
	public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest){
		Set dataLogs=null;
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		if(searchQuery!=null && searchQuery.length()>0){
			dataLogs=new HashSet();
			SearchQueryParseResponse response =(SearchQueryParseResponse) widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
			if(response==null){
				response=addRequestExtData(widgetDataHandlerRequest, searchQuery);
			}
			if(response!=null){
				HashMap sourcesToQueries=response.getSourcesToQueries();
				if(sourcesToQueries!=null && sourcesToQueries.size()>0){
					String allQuery=response.getAllQuery();
					if(allQuery!=null && allQuery.length()>0){
						try{
							dataLogs.addAll(SiteManagment.getInstance().getAllLogBrowsersIdsSet(widgetDataHandlerRequest.getUserContext(), false));
						}catch(Exception e){
							// Failures are logged and not rethrown, so the caller still gets a
							// non-null set, possibly empty.
							log.error("Failed to get data log for search query "+searchQuery+", gadget type is "+widgetDataHandlerRequest.getGadgetType(),e);
						}
					}else{
						dataLogs.addAll(sourcesToQueries.keySet());
					}
				}else{
					if(response.getErrorMessage()==null){//Dont check all sources when source is not found
						try{
							dataLogs.addAll(SiteManagment.getInstance().getAllLogBrowsersIdsSet(widgetDataHandlerRequest.getUserContext(), false));
						}catch(Exception e){
							log.error("Failed to get data log for search query "+searchQuery+", gadget type is "+widgetDataHandlerRequest.getGadgetType(),e);
						}
					}
				}
			}
		}
		return dataLogs;
	}
	
	/**
	 * Returns true only when a usable query was copied into the handler request. In the
	 * saved-search-missing case, the text after the prefix is split at the first colon: '[Sources
	 * Error]:Saved search does not exist: x' gives the title '[Sources Error]' and the message
	 * 'Saved search does not exist: x'.
	 */
	protected boolean updateSearchQuery(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest){
		String searchQuery=getSearchQuery(widgetDataRequest);
		if(searchQuery!=null && searchQuery.length()>0){
			if(!searchQuery.startsWith(SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX)){
				widgetDataHandlerRequest.addParam(PARAM_XPLG_SEARCH_QUERY, searchQuery);
				return true;
			}else{
				String errorMessage = searchQuery.substring(SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX.length());
				int index = errorMessage.indexOf(":");
				if(index>=0){
					String errorTitle = errorMessage.substring(0, index);
					widgetDataHandlerRequest.setErrorTitle(errorTitle);
					errorMessage=errorMessage.substring(index+1);
				}
				widgetDataHandlerRequest.addValidationMessage(errorMessage);
			}
		}
		return false;
	}
	
	/**
	 * The query is trimmed; a null or blank query yields null, and the error is logged only when a
	 * gadget id is present. A 'search.' prefix, matched in any case, names a saved search whose
	 * term replaces the query. A missing saved search is reported in-band as a string starting
	 * with SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX. 'search.' with no name after it is returned
	 * unchanged.
	 */
	protected String getSearchQuery(WidgetDataRequest widgetDataRequest){
		String searchQuery = widgetDataRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		if(searchQuery!=null){
			searchQuery=searchQuery.trim();
		}
		
		if(searchQuery==null || searchQuery.length()==0){
			if(widgetDataRequest.getGadgetId()!=null){
				log.error("Cannot create widget data handler request when search query is missing");
			}
			return null;
		}
		
		if(searchQuery.toLowerCase().startsWith("search.")){
			String searchName=searchQuery.substring("search.".length());
			if(searchName.length()>0){
				SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
				SavedSearch savedSearch = searchHistoryManager.getSavedSearch(widgetDataRequest.getUserContext(), null, searchName, false);
				if(savedSearch==null){
					return SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX+"[Sources Error]:"+"Saved search does not exist: "+searchName;
				}else{
					searchQuery=savedSearch.getSearchTerm();
				}
			}
		}
		
		return searchQuery;
	}
	
	/**
	 * Always returns true. A missing value falls back to DEFAULT_MAX_NUM_OF_RECORDS (100), and so
	 * does a value that fails to parse. A parse failure is logged, not thrown.
	 */
	protected boolean updateMaxNumOfRecords(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest, boolean useParamForKey){
		String xplgMaxNumOfRecordsStr=widgetDataRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);
		int xplgMaxNumOfRecords=DEFAULT_MAX_NUM_OF_RECORDS;
		if(xplgMaxNumOfRecordsStr!=null && xplgMaxNumOfRecordsStr.length()>0){
			try{
				xplgMaxNumOfRecords=Integer.parseInt(xplgMaxNumOfRecordsStr);
			}catch(Exception e){
				log.error("Failed to parse max num of records in SearchResultOverTime gadget ("+xplgMaxNumOfRecordsStr+")",e);
			}
		}
		widgetDataHandlerRequest.addParam(PARAM_XPLG_MAX_NUM_OF_RECORDS, xplgMaxNumOfRecords, useParamForKey);
		return true;
	}
	
	/**
	 * Returns an error result when validation messages already exist, showing only the first, or
	 * when the complex query reports an error. Otherwise it runs the query, then either reuses the
	 * cached UI result or reads events from the result model. It returns null when execution
	 * failed or was cancelled, and when the model is not one of the three handled kinds.
	 */
	protected UISearchDataResult generateWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest, GenerateSearchUIDataQuery query){
		UISearchDataResult dataResult=null;
		
		List validationMessages=widgetDataHandlerRequest.getValidationMessages();
		if(validationMessages!=null && validationMessages.size()>0){
			dataResult=new UISearchDataResult();
			if(widgetDataHandlerRequest.getErrorTitle()!=null){
				dataResult.setErrorTitle(widgetDataHandlerRequest.getErrorTitle());
			}else{
				dataResult.setErrorTitle("[General Error]");
			}
			dataResult.setErrorMessage((String)validationMessages.get(0));
			return dataResult;
		}
		
		SearchDataRequest request=new SearchDataRequest();
		request.setQuery(query.searchQuery);
		request.setUserContext(widgetDataHandlerRequest.getUserContext());
		
		// The time bounds are set on the request before updateComplexQuery and
		// updateCacheRepository read the request.
		updateTimeFilter(request,widgetDataHandlerRequest);
		
		request.updateComplexQuery();
		
		boolean useCache = WidgetsDataCache.USE_CACHE;
		
		// This lookup is made before execution. It is used only if the executer reports an
		// unchanged repository and no result model.
		UIDataResult cacheUIDataResult = updateCacheRepository(request, widgetDataHandlerRequest);
		
		ComplexSearchQuery complexQuery=request.getComplexQuery();
		if(complexQuery!=null && complexQuery.getErrorMessage()!=null && complexQuery.getErrorMessage().length()>0){
				dataResult=new UISearchDataResult();
				dataResult.setErrorTitle(complexQuery.getErrorTitle());
				dataResult.setErrorMessage(complexQuery.getErrorMessage());
				dataResult.setErrorQuery(complexQuery.getErrorQuery());
				return dataResult;
		}
		
		// init runs before the cancel check, so a cancel that arrives meanwhile skips execute. Any
		// failure is logged and leaves executerResult null, so the method returns null. The
		// finally block disposes and clears the executer on every path.
		executer = new SearchQueryExecuter();
		SearchDataResult executerResult=null;
		try{
			executer.setDataRequest(request);
			executer.init();
			if(!isCancel()){
				executer.execute();
				executerResult=executer.getDataResult();
			}
		}catch(Throwable t){
			log.error("Failed to genearte widget ui data for query "+request, t);
		}finally{
			executer.dispose();
			executer = null;
		}
		
		if(executerResult!=null){
			// On a cache hit, only the result start and end times are refreshed on the cached
			// object. The cached object is then returned.
			if(useCache
				&& executerResult.getIndexResults()!=null 
				&&	!executerResult.getIndexResults().isRepositoryChanged() 
				&& executerResult.getResultModel()==null&& cacheUIDataResult!=null && cacheUIDataResult instanceof UISearchDataResult){

				UISearchDataResult searchResult=(UISearchDataResult)cacheUIDataResult;
				
				searchResult.updateResultsTime(executerResult.getIndexResults().getResultStartTime(), executerResult.getIndexResults().getResultEndTime(),-1);
				
				return searchResult;
			}
			

			// A limit of -1 means none was given, so xplg_maxNumOfRecords from the handler request
			// is used, defaulting to 100. For example, '250' gives 250, while 'abc' is logged and
			// keeps 100.
			int numOfEvents=query.maxNumOfEvents;
			if(numOfEvents==-1){
				numOfEvents=100;
				String numOfEventsStr=widgetDataHandlerRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);
				if(numOfEventsStr!=null&&numOfEventsStr.length()>0){
					try{
						numOfEvents=Integer.parseInt(numOfEventsStr);
					}catch(Exception e){
						log.error("Failed to parse max number of records "+numOfEventsStr);
					}
				}
			}
			
			SearchResultDataModel resultModel = executerResult.getResultModel();
			
			if(resultModel != null){
				if(resultModel instanceof SearchResultOverTimeDataModel){
					dataResult=new UISearchOverTimeDataResult();
					// Over-time results with no explicit limit read every event, so numOfEvents
					// becomes Integer.MAX_VALUE.
					if(query.maxNumOfEvents==-1)
						numOfEvents=Integer.MAX_VALUE;
				}else if(resultModel instanceof SearchResultRecordsModel){
					dataResult=new UISearchRecordsDataResult();
				}else if(resultModel instanceof SearchResultTableDataModel){
					dataResult=new UISearchTableDataResult();
				}
			}
			
			// A model of an unhandled kind is disposed and the method returns null.
			if(dataResult==null){
				if(resultModel!=null){
					resultModel.dispose();
				}
				return dataResult;
			}
			
			dataResult.setTotalEvent(resultModel.getTotalEvent());
			
			// Forward reading takes the first numOfEvents events from the start. Otherwise it
			// positions at the end and reads the last numOfEvents backwards.
			if(query.forward){
				resultModel.goStart();
			}else{
				resultModel.goEnd();
			}
			
			SearchDataModelOperationRequest opRequest=new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(numOfEvents);
			
			SearchDataModelOperationResponse response = query.forward?resultModel.next(opRequest):resultModel.prev(opRequest);
			SearchDataModelEvent[] dataEvents = response.getDataEvents();
			if(dataEvents!=null && dataEvents.length>0){
				dataResult.addSearchResultEvents(dataEvents);
			}
			resultModel.dispose();
			
			dataResult.setSearchDataModelMeta(resultModel.getMetaData());
		}
		
		return dataResult;
	}
	
	
	/**
	 * The filter applies only when both the min and max dates are present; a one-sided filter
	 * leaves the request's range untouched. The step is derived from the span by
	 * DateUtil.getSteps.
	 */
	protected void updateTimeFilter(SearchDataRequest request, WidgetDataHandlerRequest widgetDataHandlerRequest){
		DateFilter timeFilter=widgetDataHandlerRequest.getTimeFilter();
		if(timeFilter!=null){
			Date minDate=timeFilter.getMinDate();
			Date maxDate=timeFilter.getMaxDate();
			if(minDate!=null && maxDate!=null){
				long startTime=minDate.getTime();
				long endTime=maxDate.getTime();
				request.setStartTime(startTime);
				request.setEndTime(endTime);
				long steps=DateUtil.getSteps(startTime, endTime);
				request.setStep(steps);
			}
		}
	}
	
	/**
	 * Returns null when the query suits a plain search widget. A parse error gives one message of
	 * the form 'title message: query', with the ': query' part only when an error query exists.
	 * Any computation query is rejected, except a single one with no function operation, which is
	 * treated as a plain search.
	 */
	protected List validateSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest){
		List validationMessages=null;
		
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		
		SearchQueryParseResponse response =(SearchQueryParseResponse) widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if(response==null){
			response=addRequestExtData(widgetDataHandlerRequest, searchQuery);
		}
		String errorTitle = response.getErrorTitle();
		String errorMessage = response.getErrorMessage();
		String errorQuery = response.getErrorQuery();
		if(errorTitle!=null && errorTitle.length()>0){
			validationMessages=new ArrayList();
			StringBuffer validationMessage= new StringBuffer();
			validationMessage.append(errorTitle);
			validationMessage.append(" ");
			validationMessage.append(errorMessage);
			if(errorQuery!=null && errorQuery.length()>0){
				validationMessage.append(": ");
				validationMessage.append(errorQuery);
			}
			validationMessages.add(validationMessage);
		}else{
			if(response.getComplexQuery()!=null){
				List list = response.getComplexQuery().getComputationQueries();
				if(list.size()==1){
					ComputationComplexQuery complexQuery=(ComputationComplexQuery)list.get(0);
					if(complexQuery.getFunctionOperation()==null){
						list=new ArrayList();
					}
				}
				if(list.size()>0){
					validationMessages=new ArrayList();
					StringBuffer validationMessage= new StringBuffer();
					validationMessage.append("[Usage Error] Complex query syntax is not allowed in a search result gadget");
					validationMessages.add(validationMessage);
				}
			}
		}
		

		
		return validationMessages;

	}
	
	/**
	 * Parse errors give the same 'title message: query' message as validateSearchQuery. When
	 * isValidateComplexQuery is true, a missing complex query or an empty computation list is
	 * rejected. For DataSummaryOverTimeWidgetDataHandler, the interval is also checked against the
	 * time range when a min date exists. The result type is checked only if no message has been
	 * added yet.
	 */
	protected List validateComplexQuery(WidgetDataHandlerRequest widgetDataHandlerRequest){
		List validationMessages=null;
		
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		
		SearchQueryParseResponse response =(SearchQueryParseResponse) widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if(response==null){
			response=addRequestExtData(widgetDataHandlerRequest, searchQuery);
		}
		String errorTitle = response.getErrorTitle();
		String errorMessage = response.getErrorMessage();
		String errorQuery = response.getErrorQuery();
		if(errorTitle!=null && errorTitle.length()>0){
			validationMessages=new ArrayList();
			StringBuffer validationMessage= new StringBuffer();
			validationMessage.append(errorTitle);
			validationMessage.append(" ");
			validationMessage.append(errorMessage);
			if(errorQuery!=null && errorQuery.length()>0){
				validationMessage.append(": ");
				validationMessage.append(errorQuery);
			}
			validationMessages.add(validationMessage);
		}else{
			if(isValidateComplexQuery()){
				if(response.getComplexQuery()==null || response.getComplexQuery().getComputationQueries().size()==0){
					validationMessages=new ArrayList();
					StringBuffer validationMessage= new StringBuffer();
					validationMessage.append("[Usage Error] Complex query is missing, please check help");
					validationMessages.add(validationMessage);
				}
				
				if(this instanceof DataSummaryOverTimeWidgetDataHandler && (validationMessages==null)){//validate complex interval against time range
					DateFilter timeFilter=widgetDataHandlerRequest.getTimeFilter();
					if(timeFilter!=null && timeFilter.getMinDate()!=null){
						if(!SearchUtil.isComplexIntervalValid(response, timeFilter)){
							validationMessages=new ArrayList();
							StringBuffer validationMessage= new StringBuffer();
							validationMessage.append("[Usage Error] Specified interval is too small for the specified time range, please increase the interval or decrease the time range");
							validationMessages.add(validationMessage);
						}
					}
				}
			}
			
			if(validationMessages==null){//validate result type
				// resultType and allowedResultType are bit masks, and a zero in either skips the
				// check. A type passes when it shares a bit with the allowed mask: 4 & 6 = 4
				// passes, while 4 & 3 = 0 fails.
				int resultType = response.getComplexQuery()==null?0:response.getComplexQuery().getResultType();
				if(resultType!=0 && allowedResultType!=0){
					int resultTypeMaskResult=resultType&allowedResultType;
					boolean validResultType=resultTypeMaskResult>0;
					if(!validResultType){
						validationMessages=new ArrayList();
						StringBuffer validationMessage= new StringBuffer();
						// An allowed mask of exactly 4 gets a hint about the interval operation.
						// Other masks report the type's name from RESULT_TYPE_NAMES when one is
						// found.
						if (allowedResultType==4){
							validationMessage.append("[Usage Error] Syntax should use interval operation to show over time result");
						}else{
							validationMessage.append("[Usage Error] Invalid result type");
							String resultTypeName=(String)ComplexSearchQuery.RESULT_TYPE_NAMES.get(new Integer(resultType));
							if(resultTypeName!=null){
								validationMessage.append(" - ");
								validationMessage.append(resultTypeName);
							}
						}
						validationMessages.add(validationMessage);
					}
				}
			}
		}
		

		
		return validationMessages;

	}
	
	/**
	 * Sets the cancel flag and stops the executer when one is running. If none is running yet,
	 * generateWidgetUIData sees the flag after init and skips execution.
	 */
	public void cancel() {
		super.setCancel(true);
		if(executer!=null)
			executer.stop();
		
	}
	
	/**
	 * Options for generateWidgetUIData. forward chooses start-to-end reading, and a maxNumOfEvents
	 * of -1 means the limit comes from the request parameter.
	 */
	class GenerateSearchUIDataQuery{
		String searchQuery;
		boolean forward=true;
		int maxNumOfEvents=-1;
	}
	
	/**
	 * A parse response is stored under SEARCH_QUERY_PARSE_RESPONSE_KEY, so later calls reuse it
	 * instead of parsing again. A null parse is not stored and will be tried again on the next
	 * call. For an optimized cached complex query, the over-time step is also stored under
	 * 'CacheExecutionFrequencyKey'.
	 */
	protected SearchQueryParseResponse addRequestExtData(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery){
		SearchQueryParseResponse response =(SearchQueryParseResponse) widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if(response==null){
			response = SearchUtil.getSearchQueryParseResponse(widgetDataHandlerRequest.getUserContext(),searchQuery);
			if(response!=null){
				widgetDataHandlerRequest.addExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY, response);
				ComplexSearchQuery complexSearchQuery = response.getComplexQuery();
				if(complexSearchQuery!=null && complexSearchQuery.isComplexOptimizedCached()){
					long step = complexSearchQuery.getCacheOverTimeStep();
					widgetDataHandlerRequest.addExtData("CacheExecutionFrequencyKey", new Long(step));
				}
			}
		}
		return response;
	}
	
	/**
	 * Chooses the query text for one log: the per-source query when the map holds one for logId,
	 * otherwise the all-sources query. A null response gives an empty string.
	 */
	protected String getSearchQuery(SearchQueryParseResponse response, String logId){
		if(response==null){
			return "";
		}
		
		String allQuery=response.getAllQuery();
		HashMap sourcesToQueries=response.getSourcesToQueries();
		if(sourcesToQueries==null){
			return allQuery;
		}
		
		String searchString=(String)sourcesToQueries.get(logId);
		if(searchString==null){
			return allQuery;
		}
		
		return searchString;
		
	}	
	/**
	 * A missing filter, or a missing bound, leaves -1 for that time.
	 */
	protected GridValueWrapper createGeneralLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest){
		long startTime=-1;
		long endTime=-1;
		DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
		if(dateFilter!=null){
			Date minDate = dateFilter.getMinDate();
			if(minDate!=null){
				startTime=minDate.getTime();
			}
			Date maxDate = dateFilter.getMaxDate();
			if(maxDate!=null){
				endTime=maxDate.getTime();
			}
		}
		
		return createLinkWrapper(widgetDataHandlerRequest, startTime, endTime);
	}
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, long startTime, long endTime){
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime);
	}
	
	/**
	 * Builds a single text link to the search view with the query URL-encoded as UTF-8 and the
	 * start and end times as parameters. If encoding fails, the error is logged and the query is
	 * put in the link as given.
	 */
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, long startTime, long endTime){
		int numberOfLinks=1;
		String[] links=new String[numberOfLinks];
		if(searchQuery!=null){
			try{
				searchQuery=URLEncoder.encode(searchQuery, "UTF-8");
			}catch(Exception e){
				log.error("Failed to encode url for query "+searchQuery,e);
			}
		}
		
		links[0]="[BASE_DIRECTORY]search/view/loadSearchModel.jsp?searchQuery="+searchQuery+"&startTime="+startTime+"&endTime="+endTime;
		
		GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("View in XpoSearch", links, null);
		linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
		return linkWrapper;		
	}
	
	/**
	 * Read through isValidateComplexQuery to turn on the complex-query checks in
	 * validateComplexQuery; false by default.
	 */
	protected boolean validateComplexQuery=false;

	/**
	 * Marks a getSearchQuery result as error text rather than a query. The text after the prefix
	 * has the form 'title:message'.
	 */
	public static final String SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX="XPLG_ERROR:";
	
	public static final String PARAM_XPLG_SEARCH_QUERY="xplg_searchQuery";
	
	public static final String PARAM_XPLG_MAX_NUM_OF_RECORDS="xplg_maxNumOfRecords";
	
	public static final String SEARCH_QUERY_PARSE_RESPONSE_KEY="SearchQueryParseResponse";
	
	public static final int DEFAULT_MAX_NUM_OF_RECORDS=100;

	public boolean isValidateComplexQuery() {
		return validateComplexQuery;
	}

	public void setValidateComplexQuery(boolean validateComplexQuery) {
		this.validateComplexQuery = validateComplexQuery;
	}

}
