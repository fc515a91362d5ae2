/*
 * Per-request adapter. initWithFactory links it to the factory that made it, and init gives it one
 * request and that request's shared data. dispose drops the request and the shared data but keeps
 * the factory, so init can be called again for another request.
 */
package zalmerio.eye.knowledge;

/**
 * An adapter created by a KnowledgeAdapterFactory for one request.
 */
public abstract class KnowledgeAdapter {

	protected KnowledgeAdapterFactory factory;

	protected KnowledgeSharedData sharedData;

	protected KnowledgeRequest request;

	public void initWithFactory(KnowledgeAdapterFactory factory) {
		this.factory = factory;
	}

	public void init(KnowledgeSharedData sharedData, KnowledgeRequest request) {
		this.sharedData = sharedData;
		this.request = request;
	}

	public void dispose() {
		sharedData = null;
		request = null;
	}

	public KnowledgeAdapterFactory getFactory() {
		return factory;
	}

	/**
	 * @return the type of the factory this adapter was created by ("" without factory)
	 */
	public String getFactoryType() {
		return factory == null ? "" : factory.getType();
	}
}
