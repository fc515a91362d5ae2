/*
 * Base for details validators that hold the validated username, display name, associated groups
 * and a validity flag, all of which subclasses fill in. By default it offers no principal
 * searcher.
 */
package zalmerio.eye.jaas.base;

import zalmerio.eye.jaas.DetailsValidator;
import zalmerio.eye.jaas.search.PrincipalSearcher;

public abstract class AbstractZalmerioValidator implements DetailsValidator{

	
	protected String username;
	
	protected String displayName;
	
	protected String[] associatedGroups;
	protected boolean isValidate=false;



	public String getUserName() {
		return this.username;
	}

	public String[] getAssociatedGroups() {
		return this.associatedGroups;
	}

	public boolean isValid() {
		return this.isValidate;
	}
	

	/**
	 * A null result tells combining code such as MultiValdiator that this validator contributes no
	 * searcher.
	 */
	public PrincipalSearcher createPrincipalSearcher() {
		return null;
	}

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	




}
