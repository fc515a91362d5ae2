/*
 * Abstract base for forms that edit one database account. It holds the editable fields, copies
 * them to and from a DBAccount, and leaves parsing and building of the connection string to
 * subclasses, using the formats on the driver info. A typical path is setDriverInfo and
 * initDefaults, optionally updateFromAccount for an existing account, then the setters, then
 * verifyAccount or saveAccount. Both of those first push the fields into the account through
 * updateDbAccount. The builder works on a clone of any account it is given, so the caller's object
 * is unchanged until saveAccount hands the copy to the AddressBook.
 */
package zalmerio.eye.media.db.admin;

import org.apache.log4j.Logger;

import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class DBAccountBuilder {
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * Argument positions inside a connection format: in a pattern like //{0}:{1}/{2}, {0} is host,
	 * {1} port and {2} database name, while {3} carries extra info.
	 */
	public static final int FORMAT_HOST_COLUMN = 0;
	public static final int FORMAT_PORT_COLUMN = 1;
	public static final int FORMAT_DBNAME_COLUMN = 2;
	public static final int FORMAT_EXTRA_COLUMN = 3;
	protected XpoDriverInfo driverInfo;
	protected String host;
	protected String port;
	protected String dbName;
	protected String charset;
	protected String extraInfo;
	/**
	 * The builder's own copy of the account, set through setDbAccount or created on the first
	 * updateDbAccount.
	 */
	protected DBAccount dbAccount;
	protected String xpoName = "";
	protected String xpoDesc = "";
	protected String dbDriverName = "";
	protected String dbDriverType = "";
	protected String connectionString = "";
	protected String userName = "";
	protected String password = "";
	protected String id;
	protected String databaseType = null;
	protected String dataSourceName = null;
	protected String dataSourceEnvPath = null;
	protected String driverName = null;
	protected String forwardUrl;
	/**
	 * When false, saveAccount still updates dbAccount but writes nothing to the AddressBook.
	 */
	protected boolean enableSave = true;
	protected boolean isTxExpoAccount = false;
	protected boolean isTxExpoOnlineAccount = false;
	protected boolean defaultAccount = false;

	/**
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset
	 *            the charset to set
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * @return the dbName
	 */
	public String getDbName() {
		return dbName;
	}

	/**
	 * @param dbName
	 *            the dbName to set
	 */
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * @return the driverInfo
	 */
	public XpoDriverInfo getDriverInfo() {
		return driverInfo;
	}

	/**
	 * @param driverInfo
	 *            the driverInfo to set
	 */
	public void setDriverInfo(XpoDriverInfo driverInfo) {
		// Also overwrites dbDriverType with the driver's type; a null argument throws
		// NullPointerException.
		this.driverInfo = driverInfo;
		setDbDriverType(driverInfo.getType());
	}

	/**
	 * @return the extraInfo
	 */
	public String getExtraInfo() {
		return extraInfo;
	}

	/**
	 * @param extraInfo
	 *            the extraInfo to set
	 */
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * @return the xpoDesc
	 */
	public String getXpoDesc() {
		return xpoDesc;
	}

	/**
	 * @param xpoDesc
	 *            the xpoDesc to set
	 */
	public void setXpoDesc(String xpoDesc) {
		this.xpoDesc = xpoDesc;
	}

	/**
	 * @return the xpoName
	 */
	public String getXpoName() {
		return xpoName;
	}

	/**
	 * @param xpoName
	 *            the xpoName to set
	 */
	public void setXpoName(String xpoName) {
		this.xpoName = xpoName;
	}

	/**
	 * @return the dbDriverName
	 */
	public String getDbDriverName() {
		return dbDriverName;
	}

	/**
	 * @param dbDriverName
	 *            the dbDriverName to set
	 */
	public void setDbDriverName(String dbDriverName) {
		this.dbDriverName = dbDriverName;
	}

	/**
	 * @return the dbDriverType
	 */
	public String getDbDriverType() {
		return dbDriverType;
	}

	/**
	 * @param dbDriverType
	 *            the dbDriverType to set
	 */
	public void setDbDriverType(String dbDriverType) {
		this.dbDriverType = dbDriverType;
	}

	/**
	 * @return the connectionString
	 */
	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * @param connectionString
	 *            the connectionString to set
	 */
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the forwardUrl
	 */
	public String getForwardUrl() {
		return forwardUrl;
	}

	/**
	 * @param forwardUrl
	 *            the forwardUrl to set
	 */
	public void setForwardUrl(String forwardUrl) {
		this.forwardUrl = forwardUrl;
	}

	public boolean isEnableSave() {
		return enableSave;
	}

	public void setEnableSave(boolean enableSave) {
		this.enableSave = enableSave;
	}

	/**
	 * Loads the fields from the account, then splits its connection string into host, port,
	 * database name and extra info; without an account nothing changes.
	 */
	public void updateFromAccount() {
		if (dbAccount == null) {
			return;
		}
		updateAccountInfo();
		updateDataFromConnStr(dbAccount.getConnectionString());
	}

	/**
	 * The password is not copied, so the password field keeps whatever it held before.
	 */
	protected void updateAccountInfo() {
		setXpoName(dbAccount.getAccountName());
		setXpoDesc(dbAccount.getDescription());
		setDbDriverName(dbAccount.getDriverName());
		setDbDriverType(dbAccount.getDriverType());
		setConnectionString(dbAccount.getConnectionString());
		setUserName(dbAccount.getUserName());
		setId(dbAccount.getId());
		setDatabaseType(dbAccount.getDatabaseType());
		setDataSourceName(dbAccount.getDataSourceName());
		setDataSourceEnvPath(dbAccount.getDataSourceEnvPath());
	}

	/**
	 * Once created, the same account instance is returned on every call, refreshed from the
	 * current fields.
	 */
	public DBAccount updateDbAccount() {
		if (dbAccount == null) {
			dbAccount = createDBAccount();
		}
		updateDbAccountData(dbAccount);
		return dbAccount;
	}

	/**
	 * Text fields turn null into an empty string. The three data-source fields are written only
	 * when set, so a null here keeps the account's earlier values. The connection string comes
	 * from the subclass's createConnectionString, not straight from the connectionString field.
	 */
	protected void updateDbAccountData(DBAccount acc) {
		acc.setAccountName(getXpoName() == null ? "" : getXpoName());
		acc.setDescription(getXpoDesc() == null ? "" : getXpoDesc());
		acc.setDriverName(getDbDriverName() == null ? "" : getDbDriverName());
		acc.setDriverType(getDbDriverType() == null ? "" : getDbDriverType());
		acc.setUserName(getUserName() == null ? "" : getUserName());
		acc.setPassword(getPassword() == null ? "" : getPassword());
		if (getDatabaseType() != null) {
			acc.setDatabaseType(getDatabaseType());
		}
		if (getDataSourceName() != null) {
			acc.setDataSourceName(getDataSourceName());
		}
		if (getDataSourceEnvPath() != null) {
			acc.setDataSourceEnvPath(getDataSourceEnvPath());
		}

		String conStr = createConnectionString();
		acc.setConnectionString(conStr == null ? "" : conStr);
		if (id != null) {
			acc.setId(id);
		}
	}

	/**
	 * Clones acc first, so the refresh reads the copy; a null acc throws NullPointerException
	 * inside setDbAccount.
	 */
	public void updateFromAccount(DBAccount acc) {
		setDbAccount(acc);
		updateFromAccount();
	}

	/**
	 * Returns null when the driver has no format. A value starting with a bracket holds
	 * alternatives: "[a{0}],[b{0}]" loses its outer brackets to give "a{0}],[b{0}", which splits
	 * on "],[" into "a{0}" and "b{0}". Any other value comes back as a one-element array. Needs
	 * driverInfo to be set.
	 */
	protected String[] getConnFormats() {
		String formatStr = driverInfo.getConnStringFormat();
		if (formatStr == null || formatStr.length() == 0) {
			return null;
		} else {
			String[] result = { formatStr };
			// several alternative formats are written as [f1],[f2],...
			if (formatStr.startsWith("[")) {
				formatStr = formatStr.substring(1, formatStr.length() - 1);
				result = ZalmerioUtil.split(formatStr, "],[");
			}
			return result;
		}
	}

	public void updateDataFromConnStr(String connString) {
		if (driverInfo == null) {
			return;
		}
		updateDataFromConnStr(connString, getConnFormats());
	}

	/**
	 * Subclasses fill host, port, dbName and extraInfo from connString by trying the given
	 * formats, which may be null.
	 */
	public abstract void updateDataFromConnStr(String connString, String[] formats);

	/**
	 * Supplies the empty account that updateDbAccount fills on its first call.
	 */
	public abstract DBAccount createDBAccount();

	/**
	 * Builds the string from the current fields; a null result is stored in the account as an
	 * empty string.
	 */
	public abstract String createConnectionString();

	protected DBAccount createDBaccount() {
		return new DBAccount();
	}

	/**
	 * @return the dbAccount
	 */
	public DBAccount getDbAccount() {
		return dbAccount;
	}

	/**
	 * @param dbAccount
	 *            the dbAccount to set
	 */
	public void setDbAccount(DBAccount dbAccount) {
		// Only CloneNotSupportedException is caught. On that failure the previous dbAccount stays,
		// and a null argument throws NullPointerException.
		try {
			this.dbAccount = (DBAccount) dbAccount.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone account", e);
		}
	}

	/**
	 * Reads driverInfo, so it must run after setDriverInfo; port and extraInfo are left as they
	 * were.
	 */
	public void initDefaults() {
		setXpoName(driverInfo == null ? "" : driverInfo.getXpoDriverName());
		setDbDriverName(driverInfo == null ? "" : driverInfo.getDriverName());
		setHost("localhost");
		setDbName("");
	}

	/**
	 * The fields are pushed into the account first. A null media from MediaManager gives false;
	 * the method returns true without checking only if createDBAccount returned null.
	 */
	public boolean verifyAccount() {
		updateDbAccount();
		if (dbAccount != null) {
			DBMedia media = (DBMedia) MediaManager.newInstace().getMediaByAccount(dbAccount); 
			return media == null ? false : media.verify(dbAccount);
		}
		return true;
	}

	public void saveAccount() {
		saveAccount(null);
	}

	/**
	 * Order matters: the account is added, then its default flag is set or cleared, then the book
	 * is saved once so both changes are written together. The context may be null, as the
	 * no-argument overload passes.
	 */
	public void saveAccount(UserContext userContext) {
		updateDbAccount();
		if (isEnableSave()) {
			AddressBook adbok = AddressBook.getInstance();
			if (dbAccount != null) {
				adbok.addAccount(dbAccount, userContext);
				if (isDefaultAccount()) {
					adbok.setAsDefault(dbAccount);
				} else {
					adbok.removeAsDefault(dbAccount);
				}
				adbok.saveAddressBook();
			}
		}
	}

	/**
	 * Default with no extra-info label; subclasses can override it.
	 */
	public String getExtraInfoDescription() {
		return null;
	}

	public String getDefaultDbName() {
		return "";
	}

	public boolean isTxExpoAccount() {
		return this.isTxExpoAccount;
	}

	public void setTxExpoAccount(boolean isTxExpoAccount) {
		this.isTxExpoAccount = isTxExpoAccount;
	}

	public boolean isTxExpoOnlineAccount() {
		return this.isTxExpoOnlineAccount;
	}

	public void setTxExpoOnlineAccount(boolean isTxExpoOnlineAccount) {
		this.isTxExpoOnlineAccount = isTxExpoOnlineAccount;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public String getDataSourceEnvPath() {
		return dataSourceEnvPath;
	}

	public void setDataSourceEnvPath(String dataSourceEnvPath) {
		this.dataSourceEnvPath = dataSourceEnvPath;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public boolean isDefaultAccount() {
		return this.defaultAccount;
	}

	public void setDefaultAccount(boolean defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
}
