/*
 * Runs the sample lines given at construction through KnowledgeLogAdminProcessing, as a
 * LogAdminRequest limited to the "logAdmin" type. detect stores the response and also returns it,
 * so getResponse is null until detect has run and afterwards holds the latest response. The status
 * passed to detect goes straight to processRequest.
 */
package zalmerio.eye.knowledge.admin;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminRequest;

/**
 * Pattern suggestion for the sample lines of a log being defined: runs the "logAdmin" knowledge
 * over them and keeps the response.
 */
public class PatternDetectionTest {

	protected String[] lines;

	protected KnowledgeResponse response;

	public PatternDetectionTest(String[] lines) {
		this.lines = lines;
	}

	public KnowledgeResponse detect(JobStatus status) {
		LogAdminRequest req = new LogAdminRequest();
		req.setKnowledgeTypes(new String[] { "logAdmin" });
		req.setEvents(lines);
		response = new KnowledgeLogAdminProcessing().processRequest(req, status);
		return response;
	}

	public String[] getLines() {
		return lines;
	}

	public KnowledgeResponse getResponse() {
		return response;
	}
}
