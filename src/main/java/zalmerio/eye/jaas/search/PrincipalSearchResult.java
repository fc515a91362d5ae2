/*
 * Value object for one search hit: the one-argument constructor uses the name as display name, and
 * getDisplayName and toString fall back to the name whenever the display name is null.
 */
package zalmerio.eye.jaas.search;

/**
 * One principal found by a search: its name (id) and display name.
 */
public class PrincipalSearchResult
{
	protected String name;
	protected String displayName;

	public PrincipalSearchResult(String name)
	{
		this(name, name);
	}

	public PrincipalSearchResult(String name, String displayName)
	{
		this.name = name;
		this.displayName = displayName;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the display name, or the name when none is set
	 */
	public String getDisplayName()
	{
		return displayName != null ? displayName : name;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String toString()
	{
		return getDisplayName();
	}
}
