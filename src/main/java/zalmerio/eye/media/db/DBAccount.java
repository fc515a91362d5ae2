/*
 * Stores database account settings and reads and writes them as XML attributes: driver, user,
 * password, connection string, driver and JDBC types, data source name and path, and database
 * type. setConfiguration reads each setting as a plain attribute and decrypts the password from
 * hex when useEncrypt is "true". getConfiguration writes the settings back, and the inherited mode
 * decides whether the password is encrypted, written plain or left out. It also records whether
 * encryption actually took place.
 */
package zalmerio.eye.media.db;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.crypto.CryptoUtil;

public class DBAccount extends Account
{

	static Logger log = Logger.getLogger(DBAccount.class);

	public final String USE_ENCRYPT_PWD = "useEncrypt";

	// XML Elements and attributes
	public String driverName = null;

	public String userName = null;

	public String password = null;

	public String connectionString = null;

	public String driverType = null;

	/**
	 * Set from the XML in setConfiguration and forced to false in getConfiguration when mode is 2.
	 */
	protected boolean useEncrypt = true;

	protected String jdbcType = null;

	protected String databaseType = null;

	protected String dataSourceName = null;

	protected String dataSourceEnvPath = null;

	protected String jndiContext = null;

	protected String jndiProviderUrl = null;

	//
	// Constants for XML Attributes/Elements
	//
	public static final String TYPE_DB = "db";

	public final String ATT_DRIVER_NAME = "DriverName";

	public final String ATT_USER_NAME = "UserName";

	public final String ATT_PASSWORD = "Password";

	public final String ATT_CONNECTION_STRING = "ConnectionString";

	public final String ATT_DRIVER_TYPE = "DriverType";

	public final String ATT_JDBC_TYPE = "JdbcType";

	public final String ATT_DATABASE_TYPE = "databaseType";

	public final String DATA_SOURCE_NAME = "dsName";

	public final String DATA_SOURCE_ENV_PATH = "dsEnvPath";

	public final String JNDI_CONTEXT = "jndiContext";

	public final String JNDI_PROVIDER_URL = "jndiProviderUrl";

	
	@Override
	public String getType()
	{
		return TYPE_DB;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Database";
	}

	public void setDriverName(String _driverName)
	{
		this.driverName = _driverName;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public void setUserName(String _userName)
	{
		this.userName = _userName;
	}

	public String getUserName()
	{
		return userName;
	}

	@Override
	public void setPassword(String _password)
	{
		this.password = _password;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	public void setDriverType(String _driverType)
	{
		this.driverType = _driverType;
	}

	public String getDriverType()
	{
		return driverType;
	}

	public void setConnectionString(String _connectionString)
	{
		this.connectionString = _connectionString;
	}

	public String getConnectionString()
	{
		return connectionString;
	}

	public void setJdbcType(String _jdbcType)
	{
		this.jdbcType = _jdbcType;
	}

	public String getJdbcType()
	{
		return jdbcType;
	}

	/* XML Methods */
	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);

		setDriverName(elem.getAttribute(ATT_DRIVER_NAME));
		try
		{
			setUserName(elem.getAttribute(ATT_USER_NAME));
		}
		catch (Exception e)
		{
		}

		// Under DOM a missing attribute reads as an empty string, so it disables decryption; only
		// the exact text "true" enables it, so "TRUE" reads as false.
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0)
		{
			useEncrypt = (useEncryptStr.equals("true"));
		}
		else
		{
			useEncrypt = false;
		}
		String passwd = null;
		try
		{
			passwd = elem.getAttribute(ATT_PASSWORD);
		}
		catch (Exception e)
		{
		}
		// If decryption throws, the raw attribute text is stored as the password.
		if (useEncrypt && passwd != null)
		{
			try
			{
				passwd = CryptoUtil.decryptFromHex(passwd);
			}
			catch (Exception e)
			{
				log.error("Failed to decrypt password - ", e);
			}
		}
		setPassword(passwd);
		setConnectionString(elem.getAttribute(ATT_CONNECTION_STRING));
		setDriverType(elem.getAttribute(ATT_DRIVER_TYPE));
		setJdbcType(elem.getAttribute(ATT_JDBC_TYPE));

		setDataSourceName(elem.getAttribute(DATA_SOURCE_NAME));
		setDataSourceEnvPath(elem.getAttribute(DATA_SOURCE_ENV_PATH));

		setDatabaseType(elem.getAttribute(ATT_DATABASE_TYPE));

	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);

		// Records the runtime class name, so a subclass instance is written with its own class.
		elem.setAttribute("classKey", this.getClass().getName());

		elem.setAttribute(ATT_DRIVER_NAME, getDriverName());

		// The user name attribute is written only when set, while driver name, connection string
		// and driver type are always written.
		if (userName != null)
		{
			elem.setAttribute(ATT_USER_NAME, getUserName());
		}

		// mode 2: the password is left out of the configuration
		useEncrypt = (mode != 2);

		// In mode 2, neither the password nor the useEncrypt attribute is written.
		if (mode == 2)
		{
			String passwd = "";
		}
		else
		{
			String passwd = getPassword();
			boolean encrypted = false;
			// mode 1: the password is written as is
			if (passwd != null && mode != 1)
			{
				try
				{
					String result = CryptoUtil.encryptToHex(passwd);
					if (result != null)
					{
						passwd = result;
						encrypted = true;
					}
				}
				catch (Exception e)
				{
					log.error("Failed to encrypt password", e);
				}
			}

			// True only when encryptToHex returned a non-null value, so mode 1, a null password or
			// a failed encryption is recorded as a plain password that setConfiguration will not
			// try to decrypt.
			elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(encrypted));
			elem.setAttribute(ATT_PASSWORD, passwd);

		}
		elem.setAttribute(ATT_CONNECTION_STRING, getConnectionString());
		elem.setAttribute(ATT_DRIVER_TYPE, getDriverType());

		// Optional settings are written only when non-null; an empty value read from a missing
		// attribute is non-null, so it is written back as an empty attribute.
		if (jdbcType != null)
		{
			elem.setAttribute(ATT_JDBC_TYPE, getJdbcType());
		}

		if (dataSourceName != null)
		{
			elem.setAttribute(DATA_SOURCE_NAME, getDataSourceName());
		}
		if (dataSourceEnvPath != null)
		{
			elem.setAttribute(DATA_SOURCE_ENV_PATH, getDataSourceEnvPath());
		}

		if (databaseType != null)
		{
			elem.setAttribute(ATT_DATABASE_TYPE, databaseType);
		}

		return elem;

	}

	public String getDataSourceName()
	{
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName)
	{
		this.dataSourceName = dataSourceName;
	}

	public String getDataSourceEnvPath()
	{
		return dataSourceEnvPath;
	}

	public void setDataSourceEnvPath(String dataSourceEnvPath)
	{
		this.dataSourceEnvPath = dataSourceEnvPath;
	}

	public String getDatabaseType()
	{
		// Falls back to the driver type when no database type is set or it is empty, which is also
		// the case after reading XML with no databaseType attribute; for example, databaseType ""
		// and driverType "X" give "X".
		return (databaseType == null || databaseType.length() == 0) ? getDriverType() : databaseType;
	}

	public void setDatabaseType(String databaseType)
	{
		this.databaseType = databaseType;
	}

	@Override
	public boolean isVerifiable() {
		return true;
	}

}
