/*
 * Parses a pipe-separated complex query into computation steps and derives result details from
 * them. parseComplexQueryToBlocks cuts the text into blocks at pipes that lie outside quotes.
 * createComputationsQueries turns each block into an operation through createOperation and groups
 * the operations into ComputationComplexQuery objects. updateComplexResultType and
 * updateComplexErrors then set the result type and error fields on a ComplexSearchQuery.
 * Subclasses supply the overall driver and may share a UserContext.
 */
package zalmerio.eye.search.query.parser;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;

public abstract class AbstractComplexQueryParser {

	protected final Logger log = Logger.getLogger(this.getClass());

	/**
	 * Order matters: each block is matched by prefix and the first parser that returns an
	 * operation wins. So "show only" must come before "show", and "display only" before "display",
	 * or the shorter prefix would claim the longer keyword. The multi parser comes last and
	 * handles comma lists of function keywords.
	 */
	protected ComplexQueryOperationParser[] operationParsers = new ComplexQueryOperationParser[]{
			new DefaultComplexQueryOperationParser("group by","zalmerio.eye.search.query.operation.GroupBySearchComputationOperation"),
			new DefaultComplexQueryOperationParser("interval","zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation"),
			new DefaultComplexQueryOperationParser("bucket","zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation"),
			new DefaultComplexQueryOperationParser("as","zalmerio.eye.search.query.operation.AsSearchComputationOperation"),
			new DefaultComplexQueryOperationParser("show only","zalmerio.eye.search.query.operation.ShowOnlySearchComputationOperation"),
			new DefaultComplexQueryOperationParser("show","zalmerio.eye.search.query.operation.ShowSearchComputationOperation"),
			new DefaultComplexQueryOperationParser("display only","zalmerio.eye.search.query.operation.ShowOnlySearchComputationOperation"),
			new DefaultComplexQueryOperationParser("display","zalmerio.eye.search.query.operation.ShowSearchComputationOperation"),
			new DefaultComplexQueryOperationParser("format","zalmerio.eye.search.query.operation.FormatSearchComputationOperation"),
			new DefaultComplexQueryOperationParser("order by","zalmerio.eye.search.query.operation.OrderBySearchComputationOperation"),
			new DefaultComplexQueryOperationParser("first","zalmerio.eye.search.query.operation.FirstSearchComputationOperation"),
			new DefaultComplexQueryOperationParser("last","zalmerio.eye.search.query.operation.LastSearchComputationOperation"),
			new DefaultComplexQueryOperationParser("execute","zalmerio.eye.search.query.operation.ExpressionFunctionSearchComputationOperation"),
			new MultiComplexQueryOperationParser(new ComplexQueryOperationParser[]{
					new DefaultComplexQueryOperationParser("sum","zalmerio.eye.search.query.operation.predefined.SumFunctionSearchComputationOperation"),
					new DefaultComplexQueryOperationParser("max","zalmerio.eye.search.query.operation.predefined.MaxFunctionSearchComputationOperation"),
					new DefaultComplexQueryOperationParser("min","zalmerio.eye.search.query.operation.predefined.MinFunctionSearchComputationOperation"),
					new DefaultComplexQueryOperationParser("avg","zalmerio.eye.search.query.operation.predefined.AvgFunctionSearchComputationOperation"),
					new DefaultComplexQueryOperationParser("count","zalmerio.eye.search.query.operation.predefined.CountFunctionSearchComputationOperation"),
					new DefaultComplexQueryOperationParser("time","zalmerio.eye.search.query.operation.predefined.TimeFunctionSearchComputationOperation")
			})
	};

	protected UserContext userContext = null;

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	
	/**
	 * Types: 0 means no search and no computation marker, 1 means a search query is present, 2
	 * means the last computation step has a function operation, and 4 means it has an "overTime"
	 * operation. Only the last computation step is inspected, and 4 takes precedence over 2.
	 */
	protected void updateComplexResultType(ComplexSearchQuery complexQuery) throws Exception{
		int type = 0;
		if (complexQuery.getSearchQuery()!=null){
			type = 1;
		}
		List list = complexQuery.getComputationQueries();
		if (list!=null && list.size()>0){
			ComputationComplexQuery lastComputationQuery = (ComputationComplexQuery)list.get(list.size()-1);
			if (lastComputationQuery.getOperationByType("overTime")!=null){
				//over time query.
				type = 4;
			}
			else if (lastComputationQuery.getFunctionOperation()!=null){
				type = 2;
			}
		}
		complexQuery.setResultType(type);
	}
	
	/**
	 * Errors reported by the inner search query replace the complex query's own errors, but only
	 * when the inner query has a non-null error title. All three fields are then taken from it
	 * together.
	 */
	protected void updateComplexErrors(ComplexSearchQuery complexQuery)
			throws Exception {
		//update errors..
		DataSearchQuery searchQuery = complexQuery.getSearchQuery();
		String errorTitle = complexQuery.getErrorTitle();
		String errorQuery = complexQuery.getErrorQuery();
		String errorMessage = complexQuery.getErrorMessage();
		if (searchQuery!=null && searchQuery.getErrorTitle()!=null){
			errorTitle = searchQuery.getErrorTitle();
			errorMessage = searchQuery.getErrorMessage();
			errorQuery = searchQuery.getErrorQuery();
		}
		complexQuery.setErrorTitle(errorTitle);
		complexQuery.setErrorMessage(errorMessage);
		complexQuery.setErrorQuery(errorQuery);
	}

	protected static final int NO_STATE = 0;
	protected static final int PIPE_STATE = 1;
	protected static final int EQUALS_STATE = 2;
	
	/**
	 * Scans the text character by character, toggling a quoted state on each quote that is not
	 * preceded by a backslash. Pipes inside quotes are kept. For example, a="x|y" | count gives
	 * the two blocks a="x|y" and count. Blocks are trimmed. A leading pipe yields an empty block,
	 * while a trailing pipe adds none. An unclosed quote throws.
	 */
	public List parseComplexQueryToBlocks(String query) throws Exception {
		ArrayList list = new ArrayList();
		int state = NO_STATE;
		int index = 0;
		for (int i=0;i<query.length();i++){
			char c= query.charAt(i);
			if (c=='"' && (i==0 || query.charAt(i-1)!='\\')){
				if (state == EQUALS_STATE){
					state = NO_STATE;
				}
				else{
					state = EQUALS_STATE;
				}
			}
			else if (state!=EQUALS_STATE && c=='|'){
				String blockQuery = query.substring(index,i).trim();
				list.add(blockQuery);
				index = i+1;
			}
		}
		if (state==EQUALS_STATE){
			throw new ComplexQueryFilterParseException("Equals clause was not closed",query);
		}
		// The text after the last pipe is kept only if something follows it; whitespace-only text
		// still becomes an empty block.
		if (index<query.length()){
			String blockQuery = query.substring(index).trim();
			list.add(blockQuery);
		}
		return list;
	}

	/**
	 * A new ComputationComplexQuery starts at the first operation and at each
	 * FunctionSearchComputationOperation; other operations attach to the current one. For example,
	 * operations A, B(function), C give the groups [A] and [B, C]. Empty blocks produce no
	 * operation and are skipped.
	 */
	protected List createComputationsQueries(List strings) throws Exception {
		ArrayList list = new ArrayList();
		if (strings.size()>0){
			ComputationComplexQuery computationQuery = null;
			for (int i=0;i<strings.size();i++){
				String query = (String)strings.get(i);
				SearchComputationOperation operation = createOperation(query,i);
				if (operation!=null){
					if (computationQuery==null || operation instanceof FunctionSearchComputationOperation){
						if (computationQuery!=null){
							list.add(computationQuery);
						}
						computationQuery = new ComputationComplexQuery();
					}
					computationQuery.addSearchComputationOperation(operation);
				}
			}
			// The group still being filled when the loop ends has not been added yet, so it is
			// added here.
			if (computationQuery!=null){
				//last operation closing..
				list.add(computationQuery);
			}
			
			return list;
		}
		else{
			return list;
		}
	}
	
	/**
	 * Only validates: a column whose result name is searchSummary (ignoring case) must first
	 * appear at index 0. So [x, searchSummary] throws, while [searchSummary, x, searchSummary]
	 * passes.
	 */
	public void parseNoFunction(ComputationComplexQuery query) throws Exception{
		boolean createSearchSummaryDelegate = false;
		SearchComputationColumnInfo[] columns = query.getAllQueryColumns();
		if(columns!=null){
			for (int i=0;i<columns.length;i++){
				if ("searchSummary".equalsIgnoreCase(columns[i].getResultName())){
					if (i!=0 && !createSearchSummaryDelegate){
						throw new IllegalArgumentException("All columns should be from the same s");
					}
					createSearchSummaryDelegate = true;
				}
			}
		}
	}
	
	/**
	 * Null or empty text gives null, so the caller skips the block. Parsers receive the trimmed
	 * text and a lower-case copy for matching. A block that no parser claims throws. The block's
	 * index in the pipe list is stored as its position.
	 */
	protected SearchComputationOperation createOperation(String query,int position) throws Exception {
		if (query==null || query.length()==0){
			return null;
		}
		query = query.trim();
		SearchComputationOperation result = null;
		String lowerQuery = query.toLowerCase();
		int i = 0;
		while(result==null && i<operationParsers.length){
			result = operationParsers[i].parseOperation(query,lowerQuery);
			i++;
		}
		if (result==null){
			throw new ComplexQueryFilterParseException("Unknown operation "+query,query);
		}
		result.setPosition(position);
		return result;
	}
	
}
