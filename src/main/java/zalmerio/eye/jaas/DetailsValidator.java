/*
 * Extends a validator with the user's name, display name and groups after validation. It may also
 * provide a searcher over the same users.
 */
package zalmerio.eye.jaas;

import zalmerio.eye.jaas.search.PrincipalSearcher;

/**
 * A validator that also tells who the user is once validated.
 */
public interface DetailsValidator extends Validator
{
	public String getUserName();

	public String getDisplayName();

	public String[] getAssociatedGroups();

	/**
	 * @return a searcher over the same directory, or null when there is none
	 */
	public PrincipalSearcher createPrincipalSearcher();
}
