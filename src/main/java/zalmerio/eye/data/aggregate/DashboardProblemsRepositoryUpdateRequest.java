/*
 * Bundles everything one change to a problems repository needs: the action name, the element it
 * applies to, and the type and id of the object whose repository is changed. Object type and id
 * are left unset to target the root repository. The class only holds these values and does no
 * checking of its own.
 */
package zalmerio.eye.data.aggregate;

/**
 * Changes a problems repository: the action (DashboardProblemsRepository.REPOSITORY_ACTION_*)
 * on an element, in the repository of an object (type and id), or in the root repository when
 * no object is given.
 */
public class DashboardProblemsRepositoryUpdateRequest {
	protected String action;
	protected DashboardProblemsRepositoryElement repositoryElement;
	protected String objectType;
	protected String objectId;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public DashboardProblemsRepositoryElement getRepositoryElement() {
		return repositoryElement;
	}

	public void setRepositoryElement(DashboardProblemsRepositoryElement repositoryElement) {
		this.repositoryElement = repositoryElement;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
}
