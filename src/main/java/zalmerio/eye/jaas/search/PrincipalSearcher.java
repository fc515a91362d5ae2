package zalmerio.eye.jaas.search;

/**
 * Searches users of a directory.
 */
public interface PrincipalSearcher
{
	/**
	 * @return the principals matching the term, never null
	 */
	public PrincipalSearchResults search(String searchTerm);
}
