/*
 * Holds the parameters of one search: query text, time range and step, user context, matching and
 * encoding options, a CPU limit, a data repository and an execute mode. The parsed form of the
 * query is kept separately and is refreshed only by updateComplexQuery.
 */
package zalmerio.eye.search.common;

import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.site.UserContext;

public class SearchDataRequest {
	/**
	 * Execute modes; a request starts in EXECUTE_MODE_NONE until a caller sets one.
	 */
	public static final int EXECUTE_MODE_NONE = 0;
	public static final int EXECUTE_MODE_SEARCH = 1;
	public static final int EXECUTE_MODE_GADGETS_UI = 2;
	public static final int EXECUTE_MODE_GADGETS_JOB = 3;
	
  protected String query = "";
  /**
   * -1 marks an unset time bound or step; SearchDataResult.generateDescription leaves any value
   * that is not positive out of its text.
   */
  protected long startTime = -1;
  protected long endTime = -1;
  protected long step = -1;
  protected UserContext userContext;
  protected boolean matchWholeWordsOnly = true;
  /**
   * Character encoding name, UTF-8 unless set.
   */
  protected String enc = "UTF-8";
  protected ComplexSearchQuery complexQuery = null;
  /**
   * -1 until set.
   */
  protected double cpuLimit = -1;
  protected SearchDataRepository repository;
  protected int executeMode = EXECUTE_MODE_NONE;
  
  
  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public long getStep() {
    return step;
  }

  public void setStep(long step) {
    this.step = step;
  }

  public UserContext getUserContext() {
    return userContext;
  }

  public void setUserContext(UserContext userContext) {
    this.userContext = userContext;
  }

  public boolean isMatchWholeWordsOnly() {
    return matchWholeWordsOnly;
  }

  public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly) {
    this.matchWholeWordsOnly = matchWholeWordsOnly;
  }

  public String getEnc() {
    return enc;
  }

  public void setEnc(String enc) {
    this.enc = enc;
  }
  
  public ComplexSearchQuery getComplexQuery() {
    return complexQuery;
  }

  public void setComplexQuery(ComplexSearchQuery complexQuery) {
    this.complexQuery = complexQuery;
  }
  
  /**
   * Parses the current query text with the current user context and replaces complexQuery with the
   * parsed result, so query and user context should be set first; setQuery alone does not change
   * complexQuery.
   */
  public void updateComplexQuery() {
    SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(
        getUserContext(), getQuery());
    
    setComplexQuery(response.getComplexQuery());
  }

  public double getCpuLimit() {
    return cpuLimit;
  }

  public void setCpuLimit(double cpuLimit) {
    this.cpuLimit = cpuLimit;
  }

	public SearchDataRepository getRepository() {
		return repository;
	}

	public void setRepository(SearchDataRepository repository) {
		this.repository = repository;
	}

	public int getExecuteMode() {
		return executeMode;
	}

	public void setExecuteMode(int executeMode) {
		this.executeMode = executeMode;
	}
}
