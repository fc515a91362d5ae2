/*
 * Parses a complex query string into a ComplexSearchQuery and records problems on the query
 * objects instead of throwing for syntax errors. A string with no pipe is parsed whole as a data
 * search through QueryFilterParser, which resolves the sources it targets. A string with a pipe is
 * split into blocks by the base class. The first block becomes the data search; the remaining
 * blocks become computation queries, but only when the search has no error. Each computation is
 * then validated in order against the searched sources' columns. Finally the base class's
 * updateComplexErrors and then updateComplexResultType run on the finished query.
 */
package zalmerio.eye.search.query.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.QueryFilterSourcesRequest;
import zalmerio.eye.data.filters.query.QueryFilterSourcesResponse;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.util.ModuleMembersUtil;

public class SearchComplexQueryParser extends AbstractComplexQueryParser {
	
	/**
	 * Returns null for null or empty input. Any "|" anywhere in the string routes to block
	 * parsing, so "error" goes to parseSearchQuery while "error | x" goes to parseAllQuery.
	 */
	public ComplexSearchQuery parseComplexQuery(String complexQueryString) throws Exception{
		
		if(complexQueryString == null || complexQueryString.length() == 0){
			return null;
		}
		
		ComplexSearchQuery complexQuery = new ComplexSearchQuery();
		complexQuery.setQueryString(complexQueryString);
		
		//check if contain | -> all query
		int firstPipeIndex = complexQueryString.indexOf("|");
		
		if(firstPipeIndex == -1){
			parseSearchQuery(complexQueryString, complexQuery);
		}else{
			parseAllQuery(complexQueryString, complexQuery);
		}
		
		//update errors
		updateComplexErrors(complexQuery);
		
		//update type
		updateComplexResultType(complexQuery);
		
		return complexQuery;
	}
	
	/**
	 * Only QueryFilterParseException is caught here; any other exception propagates before the
	 * search query is attached to complexQuery.
	 */
	protected void parseSearchQuery(String searchQueryString, ComplexSearchQuery complexQuery) throws Exception{
		DataSearchQuery searchQuery = new DataSearchQuery();
		searchQuery.setSearchString(searchQueryString);
		try{
			QueryFilterParser qfp = new QueryFilterParser();
			qfp.setUserContext(userContext);
			AbstractQueryFilter queryAbstractFilter = qfp.parseQuery(searchQueryString);
			
			// A null filter leaves the search query holding only its string, with no sources and
			// no error.
			if(queryAbstractFilter != null){
				QueryFilterSourcesRequest initRequest = new QueryFilterSourcesRequest();
				QueryFilterSourcesResponse resultsResponse = queryAbstractFilter.getSourcesQueries(initRequest);
				
				if(resultsResponse != null){
					
					String errorTitle = null;
					String errorMessage = null;
					String searchErrorQuery = null;
					
					//support case where there can be either ignore sources or empty sources
					if(resultsResponse.getIgnoreSources() != null && resultsResponse.getIgnoreSources().size() > 0){
						// Ignored sources take precedence: empty sources are reported only when no
						// source was ignored. For ignored sources {a, b} the error query starts
						// "a, b" in the set's iteration order.
						errorTitle = "[Sources Error]";
						errorMessage = "Problem searching the following sources";
						searchErrorQuery = "";
						List<String> ignoreSourcesList = new ArrayList();
						ignoreSourcesList.addAll(resultsResponse.getIgnoreSources());
						// A comma separator goes before every name except the first.
						for(int i=0; i<ignoreSourcesList.size(); i++){
							if(i > 0){
								searchErrorQuery += ", ";
							}
							searchErrorQuery += ignoreSourcesList.get(i);
						}
						// The "<br>" markers act as line separators in the error text.
						searchErrorQuery += "<br>Possible reasons:";
						searchErrorQuery += "<br>Source name is misspelled";
						searchErrorQuery += "<br>Source does not exist";
						searchErrorQuery += "<br>Source is not indexed";
						searchErrorQuery += "<br>Permissions problem";
						
						
						searchQuery.setErrorTitle(errorTitle); 
						searchQuery.setErrorMessage(errorMessage);
						searchQuery.setErrorQuery(searchErrorQuery);
					}else if(resultsResponse.getEmptySources() != null && resultsResponse.getEmptySources().size() > 0){
						errorTitle = "[Sources Error]";
						errorMessage = "Problem searching the following sources";
						searchErrorQuery = "";
						List<String> emptySourcesList = new ArrayList();
						emptySourcesList.addAll(resultsResponse.getEmptySources());
						for(int i=0; i<emptySourcesList.size(); i++){
							if(i > 0){
								searchErrorQuery += ", ";
							}
							searchErrorQuery += emptySourcesList.get(i);
						}
						searchErrorQuery += "<br>Possible reasons:";
						searchErrorQuery += "<br>Specified logs are not part of these sources";
						
						searchQuery.setErrorTitle(errorTitle); 
						searchQuery.setErrorMessage(errorMessage);
						searchQuery.setErrorQuery(searchErrorQuery);
					}
					
					// The source maps are copied even when a sources error was set, so callers see
					// both the error and what did resolve.
					searchQuery.setAllQuery(resultsResponse.getAllQuery());
					searchQuery.setSourcesToQueries(resultsResponse.getSourcesToQueries());
					searchQuery.setIgnoreSources(resultsResponse.getIgnoreSources());
					searchQuery.setEmptySources(resultsResponse.getEmptySources());
				}
			}
		}catch(QueryFilterParseException fpe){
			//error is set on search query
			searchQuery.setErrorTitle("[Syntax Error]");
			// The failing fragment comes from the exception rather than the whole search string.
			searchQuery.setErrorMessage(fpe.getMessage());
			searchQuery.setErrorQuery(fpe.getErrorQuery());
		}
		// Reached after both success and a caught syntax error, so the error fields travel on the
		// attached search query.
		complexQuery.setSearchQuery(searchQuery);
	}

	/**
	 * All query is containing data search + computations
	 */
	public void parseAllQuery(String complexQueryString, ComplexSearchQuery complexQuery) throws Exception{
		// Block-splitting errors are stored on the complex query itself, and the method returns
		// before any search query is created.
		List blocks = null;
		
		try{
			blocks = parseComplexQueryToBlocks(complexQueryString);
		}catch(ComplexQueryFilterParseException cqfpe){
			log.error("parseComplexQueryToBlocks syntax error " + complexQueryString, cqfpe);
			
			complexQuery.setErrorTitle("[Syntax Error]");
			if(cqfpe.getMessage() != null){
				complexQuery.setErrorMessage(cqfpe.getMessage());
			}else{
				// A null exception message is stored as an empty string so the message field is
				// never left null on error.
				complexQuery.setErrorMessage("");
			}
			complexQuery.setErrorQuery(complexQueryString);
			return;
		}
		
		// An empty block list leaves the complex query with neither a search query nor
		// computations.
		if(blocks.size() > 0){
			
			//first is search query
			String searchComplexQueryString = (String)blocks.get(0);
			// Block 0 is the data search. If it records any error title, the computation blocks
			// are skipped and no computation list is set.
			parseSearchQuery(searchComplexQueryString, complexQuery);
			
			//if search query is correct create queries for complexes
			//else do not create complexes queries
			if(complexQuery.getSearchQuery() != null && complexQuery.getSearchQuery().getErrorTitle() == null){
				
				// The remaining blocks form a view of the list after the search block; each
				// becomes one computation query.
				blocks = blocks.subList(1, blocks.size());
	
				try{
					//create computation queries 
					List computationsList = createComputationsQueries(blocks);
		
					//validate complexes queries
					validateComputationsQueries(complexQuery, computationsList);
					
					// Set only after every computation passes validation; a failure leaves the
					// computation list unset.
					complexQuery.setComputationQueries(computationsList);
				}catch(ComplexQueryFilterParseException cqfpe){
					log.error("complex syntax error ", cqfpe);
					
					complexQuery.setErrorTitle("[Syntax Error]");
					if(cqfpe.getMessage() != null){
						complexQuery.setErrorMessage(cqfpe.getMessage());
					}else{
						complexQuery.setErrorMessage("");
					}
					// The exception's own fragment is preferred; when it is null or empty, the
					// whole query string is shown instead.
					if(cqfpe.getErrorQuery() != null && cqfpe.getErrorQuery().length() != 0){
						complexQuery.setErrorQuery(cqfpe.getErrorQuery());
					}else{
						complexQuery.setErrorQuery(complexQueryString);
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Validate complexify queries, on the search query results and against sources columns
	 * 
	 * @param complexQuery
	 * @param computationQueries
	 * @throws Exception
	 */
	protected void validateComputationsQueries(ComplexSearchQuery complexQuery, List computationQueries) throws Exception{
		// validate complexes queries
		//get available columns for search
		HashSet sourcesIn = null;
		// sourcesIn stays null when there is no search query or its source map is null or empty.
		if (complexQuery.getSearchQuery() != null) {
			//get sources to validate if column required exists on required sources
			HashMap searchSourcesToQueries = complexQuery
					.getSearchQuery().getSourcesToQueries();
			if (searchSourcesToQueries != null && !searchSourcesToQueries.isEmpty()) {
				sourcesIn = new HashSet();
				sourcesIn.addAll(searchSourcesToQueries.keySet());
			}
		}
		// These columns are the starting input for the first computation.
		Set sourcesColumns = ModuleMembersUtil.getSourcesColumns(getUserContext(),
						sourcesIn, true);
		// create map of available names
		HashMap columnsMap = new HashMap();

		Set inputDataSet = sourcesColumns;
		// Each computation is validated against the previous one's outputs and shares one
		// columnsMap. For example, the first computation is checked against the source columns,
		// and the second against whatever the first wrote into its output set.
		for (int i = 0; i < computationQueries.size(); i++) {
			ComputationComplexQuery complexComplexQuery = 
				(ComputationComplexQuery) computationQueries.get(i);
			
			// groupBy or overTime is rejected unless the computation also has a function
			// operation. The computation term is reported as the failing fragment.
			if(complexComplexQuery.getFunctionOperation() == null && 
					(complexComplexQuery.getOperationByType("groupBy") != null ||
					 complexComplexQuery.getOperationByType("overTime") != null )){
				
				throw new ComplexQueryFilterParseException("Group by and Interval operations cannot be used without a function execution", complexComplexQuery.getComputationTerm());
			}

			Set outputsDataSets = new HashSet();
			complexComplexQuery.validateQuery(columnsMap, inputDataSet, outputsDataSets);
			inputDataSet = outputsDataSets;
		}
	}
}
