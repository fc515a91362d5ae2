/*
 * Copies the account, log flag and id of the wrapped media into a new DB media, and turns close
 * into a no-op that reports success. closeAll is the only path to the real close, so the owner
 * must call it once when done.
 */
package zalmerio.eye.media.db;

/**
 * A DB media whose connection stays open across the operations that would close it (close does
 * not close it), for a writer that works with one connection until closeAll. It takes the
 * account and settings of the media it wraps.
 */
public class DBMediaWrapper extends DBMedia
{
	private static final long serialVersionUID = -8870052466983356215L;

	public DBMediaWrapper(DBMedia media)
	{
		super();
		// A null media leaves the defaults of a new DBMedia.
		if (media != null)
		{
			setAccount(media.getAccount());
			setLogEnabled(media.isLogEnabled());
			setId(media.getId());
		}
	}

	/**
	 * Keeps the connection open; closeAll closes it
	 */
	public boolean close()
	{
		return true;
	}

	public boolean closeAll()
	{
		return super.close();
	}
}
