/*
 * Base for media reached through an authentication account. connect(Account) stores the account
 * and records the result of the subclass's connect() in isConnected, which close clears. Listing
 * files, job status and file transfer return null or false at this level.
 */
package zalmerio.eye.media.auth;

import java.io.File;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.XFileInfo;

public abstract class AuthenticationMedia extends AbstractMedia {

	protected AuthenticationAccount account;

	protected String path;

	protected String id = null;

	protected JobStatus authStatus;

	protected boolean isConnected = false;

	public AuthenticationMedia()
	{
		authStatus = new JobStatus();
	}

	public boolean close()
	{
		isConnected = false;
		return true;
	}

	/**
	 * A null account is ignored, so the previous account stays in place.
	 */
	public void setAccount(AuthenticationAccount account)
	{
		if (account == null)
		{
			return;
		}
		this.account = account;
	}

	public boolean connect(Account account)
	{
		// An account that is not an AuthenticationAccount makes this cast throw
		// ClassCastException; a null passes and leaves the earlier account in use.
		setAccount((AuthenticationAccount) account);
		isConnected = connect();
		return isConnected;
	}

	public abstract boolean connect();

	public XFileInfo[] getFileList(String source) {
		return null;
		}

	public JobStatus getJobStatus()
	{
		return null;
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol,
			long dataToFetch)
	{
		return false;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
	
    /**
     * Returns the status object created in the constructor, unlike getJobStatus, which returns
     * null.
     */
    public JobStatus getStatus()
    {
        return authStatus;
    }


}
