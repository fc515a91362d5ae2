/*
 * A grid row identified by its client id string, with an optional user object attached. toString
 * returns the id, so a row prints as its id, or as null when none was given.
 */
package zalmerio.eye.site.ui.grid;

/**
 * 
 * GridRow
 *
 * A row of the grid: the id the client grid gives the row, and optional user data kept with it
 * 
 * 
 */
public class GridRow
{
	protected String id = null;
	protected Object userData = null;
	
	/**
	 * Construct with the row id
	 * 
	 * @param id
	 */
	public GridRow(String id)
	{
		this.id = id;
	}

	/**
	 * @return the row id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @param id the row id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @return the user data kept with the row
	 */
	public Object getUserData()
	{
		return userData;
	}

	/**
	 * @param userData the user data to keep with the row
	 */
	public void setUserData(Object userData)
	{
		this.userData = userData;
	}
	
	/**
	 * Returns the id field itself, which may be null.
	 */
	public String toString()
	{
		return id;
	}
}
