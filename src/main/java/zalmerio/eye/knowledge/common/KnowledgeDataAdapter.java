/*
 * Abstract adapter whose subclasses must turn one record's request data into a
 * KnowledgeAdapterResponse through processKnowledgeRequest.
 */
package zalmerio.eye.knowledge.common;

import zalmerio.eye.knowledge.KnowledgeAdapter;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;

/**
 * An adapter that annotates record data (KnowledgeDataRequest).
 */
public abstract class KnowledgeDataAdapter extends KnowledgeAdapter {

	public abstract KnowledgeAdapterResponse processKnowledgeRequest(KnowledgeRequestData data);
}
