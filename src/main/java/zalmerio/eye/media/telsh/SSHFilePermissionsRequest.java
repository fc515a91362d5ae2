/*
 * Plain request holder naming a remote path and which checks to run on it.
 */
package zalmerio.eye.media.telsh;

/**
 * Which permissions of a remote path to check (TelShManager.checkDirectoryPermissions): that it
 * exists, that it can be read, that it can be written.
 */
public class SSHFilePermissionsRequest
{
	protected String path;
	/**
	 * By default, existence and read access are checked and write access is not. The one-argument
	 * constructor keeps these defaults.
	 */
	protected boolean checkExists = true;
	protected boolean checkReadPermissions = true;
	protected boolean checkWritePermissions = false;

	public SSHFilePermissionsRequest(String path)
	{
		this.path = path;
	}

	public SSHFilePermissionsRequest(String path, boolean checkExists, boolean checkReadPermissions, boolean checkWritePermissions)
	{
		this.path = path;
		this.checkExists = checkExists;
		this.checkReadPermissions = checkReadPermissions;
		this.checkWritePermissions = checkWritePermissions;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isCheckExists()
	{
		return checkExists;
	}

	public boolean isCheckReadPermissions()
	{
		return checkReadPermissions;
	}

	public boolean isCheckWritePermissions()
	{
		return checkWritePermissions;
	}

	/**
	 * Only the write check can be changed after construction.
	 */
	public void setCheckWritePermissions(boolean checkWritePermissions)
	{
		this.checkWritePermissions = checkWritePermissions;
	}
}
