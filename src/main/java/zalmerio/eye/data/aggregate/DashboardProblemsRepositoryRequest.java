/*
 * Carries the type and id of the object whose problems repository is requested; for example,
 * AbstractLogAggregator sends the type Log and a log id.
 */
package zalmerio.eye.data.aggregate;

/**
 * Asks for the problems repository of one object (type and id, e.g. a log), merged with the
 * root repository.
 */
public class DashboardProblemsRepositoryRequest {
	protected String type;
	protected String id;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
