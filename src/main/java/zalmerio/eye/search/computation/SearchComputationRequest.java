/*
 * Holds the search data request and job status for one computation. The no-argument constructor
 * creates a new SearchDataRequest, so getDataRequest returns non-null until it is set otherwise.
 * The status stays null until it is set.
 */
package zalmerio.eye.search.computation;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataRequest;

public class SearchComputationRequest {
	protected SearchDataRequest dataRequest = null;
	protected JobStatus status = null;
	
	public SearchComputationRequest() {
		this(new SearchDataRequest());
	}
	
	public SearchComputationRequest(SearchDataRequest dataRequest) {
		this.dataRequest = dataRequest;
	}
	
	public SearchDataRequest getDataRequest() {
		return dataRequest;
	}

	public void setDataRequest(SearchDataRequest dataRequest) {
		this.dataRequest = dataRequest;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

}
