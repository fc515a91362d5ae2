/*
 * Serializable list of the results from one adapter type. The add methods drop null entries, while
 * setResults can install any list and turns null into an empty one. getResults returns the live
 * list, so changes made by a caller change the response.
 */
package zalmerio.eye.knowledge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.common.BasicKnowledgeResult;
import zalmerio.eye.knowledge.common.KnowledgeResult;

/**
 * The results one adapter gave for one request.
 */
public class KnowledgeAdapterResponse implements Serializable {

	static final long serialVersionUID = 1L;

	protected String type;

	protected ArrayList results = new ArrayList();

	public KnowledgeAdapterResponse(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public List getResults() {
		return results;
	}

	public void setResults(ArrayList results) {
		this.results = results == null ? new ArrayList() : results;
	}

	public void addResult(BasicKnowledgeResult result) {
		if (result != null)
			results.add(result);
	}

	public void addDataResult(KnowledgeResult result) {
		// This compiles only because KnowledgeResult is a BasicKnowledgeResult, so it adds the
		// same way addResult does.
		addResult(result);
	}

	public void addDataResults(List list) {
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++)
			addResult((BasicKnowledgeResult) list.get(i));
	}
}
