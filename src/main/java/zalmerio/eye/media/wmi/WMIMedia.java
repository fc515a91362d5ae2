/*
 * Base for WMI media. It answers most transfer and status operations of AbstractMedia with fixed
 * false or null results, and leaves query execution and the real connect(Account) to subclasses.
 * The overload taking an authentication account builds a WMIAccount from it, splitting
 * "user@domain" into user and domain. It then hands that account to connect(Account), so
 * subclasses always receive credentials in one form. getWMITempDirectory returns a scratch
 * directory under the root path and creates it on demand.
 */
package zalmerio.eye.media.wmi;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationAccount;

/**
 * Defines API for any WMI media
 * 
 * 
 */
public abstract class WMIMedia extends AbstractMedia
{
	/** class logger */
    protected Logger log = Logger.getLogger(this.getClass());

    /** WMI Media type name*/
    public static final String WMI_MEDIA_TYPE = "WMIMedia";

    /** Wmi media account */
    protected WMIAccount account = null;

    // -------------------------------------------------------------------------
    // Abstract methods

    /**
     * Not supported by WMI media
     * @inheritDoc
     */
	@Override
	public boolean putFileAtLocation(String accountName, String source, File targetDir, FilterCollection collection, long dataSize)
	{
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public boolean close()
	{
		return false;
	}

	// -------------------------------------------------------------------------
    // Overloaded methods

	public boolean connect(Account account)
	{
		// The base version always fails, so the authentication-account overload also returns false
		// unless a subclass overrides this.
		return false;
	}

	public boolean connect(AuthenticationAccount authAccount, String host)
	{
		WMIAccount wmiAcc = new WMIAccount();
		wmiAcc.setAccountName("WMIWinEventInputSourceAcc");
		String domain = "";
		String user = "";
		String password = "";
		if (authAccount != null)
		{
			// user@domain is split into user and domain
			user = authAccount.getUser();
			// A null user, or one starting with "@", leaves the whole value as the user and the
			// domain empty.
			int index = user == null ? -1 : user.indexOf("@");
			if (index > 0)
			{
				// Splits at the first "@": "admin@CORP" gives user "admin" and domain "CORP", and
				// "a@b@c" gives user "a" and domain "b@c".
				domain = user.substring(index + 1);
				user = user.substring(0, index);
			}
			password = authAccount.getPassword();
		}
		wmiAcc.setHost(host);
		// Nulls from the authentication account are stored as empty strings, so later command
		// building sees empty values rather than null.
		wmiAcc.setUserName(user == null ? "" : user);
		wmiAcc.setPassword(password == null ? "" : password);
		wmiAcc.setDomain(domain);
		return connect(wmiAcc);
	}

	public XFileInfo[] getFileList(String source)
	{
		return null;
	}

	public String getId()
	{
		return null;
	}

	public JobStatus getJobStatus()
	{
		return null;
	}

	public String getType()
	{
		return WMI_MEDIA_TYPE;
	}

	public void setId(String id)
	{
	}

	// -------------------------------------------------------------------------
    // Getters / Setters

	/**
	 * Return stored wmi account
	 * @return the account
	 */
	public WMIAccount getAccount()
	{
		return account;
	}

	/**
	 * Set wmi account
	 * @param account the account to set
	 */
	public void setAccount(WMIAccount account)
	{
		this.account = account;
	}

	/**
	 * Implement this method to exec wmi query
	 * @param query
	 * @param targetFile
	 * @return
	 */
	public abstract String executeWMIQuery(WMIQuery query, File targetFile) throws Exception;

	/**
	 * Return WMI script temp directory
	 * @return
	 */
	public File getWMITempDirectory()
	{
		// Built by plain string concatenation, so the root path must end with a separator to yield
		// the intended temp/wmi directory.
		File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/wmi/").getAbsoluteFile();
		if(!dir.exists()) {
			// A failed mkdirs is only logged, and the directory is returned either way.
			if (!dir.mkdirs()) {
				log.error("Failed to create WMI temp directory " + dir);
			}
		}
		return dir;
	}
}
