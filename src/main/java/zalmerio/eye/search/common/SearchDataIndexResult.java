/*
 * Pairs one log's search result with its optional search info as a single item of the batches that
 * IndexSearchResults merges; the info may be null, and the result supplies the log id used as the
 * map key.
 */
package zalmerio.eye.search.common;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.SearchResultLogInfo;

public class SearchDataIndexResult {
	protected LogSearchResult logSearchResult;
	protected SearchResultLogInfo logInfo;
	
	public SearchDataIndexResult() {
	}
	
	public SearchDataIndexResult(LogSearchResult logSearchResult, SearchResultLogInfo logInfo) {
		this.logSearchResult = logSearchResult;
		this.logInfo = logInfo;
	}
	
	public LogSearchResult getLogSearchResult() {
		return logSearchResult;
	}
	public void setLogSearchResult(LogSearchResult logSearchResult) {
		this.logSearchResult = logSearchResult;
	}
	public SearchResultLogInfo getLogInfo() {
		return logInfo;
	}
	public void setLogInfo(SearchResultLogInfo logInfo) {
		this.logInfo = logInfo;
	}		
}
