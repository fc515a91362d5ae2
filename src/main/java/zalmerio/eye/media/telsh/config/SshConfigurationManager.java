/*
 * Builds the ssh configuration for a connection by layering XML files: the default file first,
 * then os files for the short and the full os type, a host file and a user file, each layer
 * overwriting keys set by earlier ones. Every layer is looked up in the cache by a type-and-id key
 * and read from disk only when missing or stale. The cache always hands out clones, so merging
 * never changes the cached instances. Finally the query's less version picks the active less
 * configuration on the merged result.
 */
package zalmerio.eye.media.telsh.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * Singleton Ssh Configuration Manager.
 * 
 * The SshConfigurationManager loads and caches ssh configurations (properties and less configurations)
 * from files per default, os, host and user, and merges them into a single configuration.
 * 
 */
public class SshConfigurationManager 
{
	static Logger log = Logger.getLogger(SshConfigurationManager.class);

	/**
	 * Type codes choose the key prefix in constructSshConfigurationKey and the directory in
	 * constructSshConfigurationPath.
	 */
	private final int DEFAULT_SSH_CONFIGURATION_TYPE = 0;
	private final int OS_SSH_CONFIGURATION_TYPE = 1;
	private final int HOST_SSH_CONFIGURATION_TYPE = 2;
	private final int USER_SSH_CONFIGURATION_TYPE = 3;
	private final String DEFAULT_SSH_CONFIGURATION_ID = "default";
	private final String SSH_CONFIGURATION_FILE_NAME = "ssh.xml";
	public static final String SSH_CONFIGURATION_PATH = new StringBuilder(String.valueOf(Configuration.ZALMERIO_ROOT_PATH)).append("conf/general/ssh/").toString();
	private final String OS_PATH = "os/";
	private final String HOSTS_PATH = "hosts/";
	private final String USERS_PATH = "users/";
	
	/**
	 * Created when the class loads; getInstance only returns this instance.
	 */
	private static SshConfigurationManager current = new SshConfigurationManager();
	
	/**
	 * Parsed configurations under keys "default", "os:<id>", "host:<id>" and "user:<id>".
	 */
	private HashMap sshConfigurations;
	/**
	 * File modification time recorded at load, under the same keys.
	 */
	private HashMap sshConfigurationsTimestamps;
	/**
	 * File path at load time, under the same keys as sshConfigurations.
	 */
	private HashMap sshConfigurationsPaths;
	
	private SshConfigurationManager()
	{
		sshConfigurations = new HashMap();
		sshConfigurationsTimestamps = new HashMap();
		sshConfigurationsPaths = new HashMap();
	}
	
	public static synchronized SshConfigurationManager getInstance()
	{
		
		return current;
	}
	
	/**
	 * A null query still returns the default configuration with no other layers, and without a
	 * default file the result is null and no layer is applied. Layers overwrite in the order
	 * below: if the default file sets key "timeout" to 10 and the host file sets it to 20, the
	 * result is 20 unless the user file sets it again. Os ids are lowercased before lookup, while
	 * host and user ids are used as given.
	 */
	public SshConfiguration getSshConfiguration(SshConfigurationQuery sshConfigurationQuery)
	{
		SshConfiguration sshConfiguration = getDefaultSshConfiguration(sshConfigurationQuery);
		if (sshConfigurationQuery == null || sshConfiguration == null)
		{
			return sshConfiguration;
		}
		
		String id;
		
		// 1. apply os(short) configuration
		id = sshConfigurationQuery.getShortOsType();
		if (id != null && id.length() > 0)
		{
			mergeSshConfigurationsByTypeAndId(sshConfiguration,OS_SSH_CONFIGURATION_TYPE,id.toLowerCase(),sshConfigurationQuery);
		}
		// 2. apply os(full) configuration
		id = sshConfigurationQuery.getFullOsType();
		if (id != null && id.length() > 0)
		{
			mergeSshConfigurationsByTypeAndId(sshConfiguration,OS_SSH_CONFIGURATION_TYPE,id.toLowerCase(),sshConfigurationQuery);
		}
		// 3. apply host configuration 
		id = sshConfigurationQuery.getHost();
		if (id != null && id.length() > 0)
		{
			mergeSshConfigurationsByTypeAndId(sshConfiguration,HOST_SSH_CONFIGURATION_TYPE,id,sshConfigurationQuery);
		}
		// 4. apply user configuration
		id = sshConfigurationQuery.getUsername();
		if (id != null && id.length() > 0)
		{
			mergeSshConfigurationsByTypeAndId(sshConfiguration,USER_SSH_CONFIGURATION_TYPE,id,sshConfigurationQuery);
		}
		
		// set active lessConfig
		String lessVersion = "";
		
		if (sshConfigurationQuery != null)
		{
			lessVersion = sshConfigurationQuery.getLessVersion();
			if (sshConfiguration != null && lessVersion != null && lessVersion.length() != 0)
			{
				sshConfiguration.setActiveLessConfiguration(lessVersion);
			}
		}
		
		return sshConfiguration;
	}
	
	/**
	 * A layer whose file is missing or fails to parse yields null and is skipped; parse failures
	 * are only logged.
	 */
	private void mergeSshConfigurationsByTypeAndId(SshConfiguration destination, int type, String id, SshConfigurationQuery sshConfigurationQuery)
	{
		// check if we can find it in memory
		SshConfiguration tmp = getSshConfigurationById(type, id);
		if (tmp == null || isSshConfigurationNeedsUpdate(type, id, sshConfigurationQuery))
		{
			tmp = loadSshConfigurationByTypeAndId(type,id,sshConfigurationQuery);
		}
		
		if (tmp != null) // successfully loaded
		{
			mergeSshConfigurations(tmp,destination);
		}
	}
	
	/**
	 * Returns null when there is neither a cached entry nor a readable default file.
	 */
	public SshConfiguration getDefaultSshConfiguration(SshConfigurationQuery sshConfigurationQuery)
	{
		// check if we can find it in memory
		SshConfiguration sshConfiguration = getSshConfigurationById(DEFAULT_SSH_CONFIGURATION_TYPE, DEFAULT_SSH_CONFIGURATION_ID);
		if (sshConfiguration == null || isSshConfigurationNeedsUpdate(DEFAULT_SSH_CONFIGURATION_TYPE,DEFAULT_SSH_CONFIGURATION_ID,sshConfigurationQuery))
		{
			sshConfiguration = loadSshConfigurationByTypeAndId(DEFAULT_SSH_CONFIGURATION_TYPE,DEFAULT_SSH_CONFIGURATION_ID,sshConfigurationQuery);
		}
		
		return sshConfiguration;
	}

	/**
	 * Returns a clone so callers can merge into the result without touching the cached instance.
	 */
	private SshConfiguration getSshConfigurationById(int type, String id)
	{
		String key = constructSshConfigurationKey(type,id);
		if (key != null)
		{
			SshConfiguration sshConfiguration = (SshConfiguration)sshConfigurations.get(key);
			if (sshConfiguration != null)
			{
				return (SshConfiguration)sshConfiguration.clone();
			}
		}
		return null;
	}
	
	/**
	 * Returns false when no file is found or nothing was recorded for the key, so a deleted file
	 * keeps serving its cached copy. It returns true when the file found now has a different path
	 * from the cached one, such as a user file found under hosts/srv1/users/bob after users/bob
	 * was loaded, or when its modification time is later than the recorded one.
	 */
	private boolean isSshConfigurationNeedsUpdate(int type, String id, SshConfigurationQuery sshConfigurationQuery)
	{
		boolean isSshConfigurationNeedsUpdate = false;

		String path = getSshConfigurationFilePath(type,id,sshConfigurationQuery);
		if (path != null)
		{
			String key = constructSshConfigurationKey(type,id);
			if (key != null)
			{
				Long lastUpdate = (Long)sshConfigurationsTimestamps.get(key);
				if (lastUpdate != null)
				{
					long sshConfigurationLastUpdate = lastUpdate.longValue();
					File sshConfigurationFile = new File(path);
					isSshConfigurationNeedsUpdate = !path.equals(sshConfigurationsPaths.get(key)) || (sshConfigurationFile.lastModified() > sshConfigurationLastUpdate);
				}
			}
		}
		
		return isSshConfigurationNeedsUpdate;
	}
	
	/**
	 * The document's first child is taken as the root element. Only configurations that end up
	 * with an active less configuration are cached; others are parsed again on every request. Any
	 * exception is logged and yields null.
	 */
	private SshConfiguration loadSshConfigurationByTypeAndId(int type, String id, SshConfigurationQuery sshConfigurationQuery)
	{		
		// construct file path
		String path = getSshConfigurationFilePath(type,id,sshConfigurationQuery);
		if (path == null)
		{
			return null;
		} 
		
		File sshConfigurationFile = new File(path);

		// load new file
		SshConfiguration sshConfiguration = null;
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(path);
			DocumentBuilder db = XMLUtil.createDocumentBuilder();
			Document doc = db.parse(is);
			if (doc != null)
			{
				Element e = (Element)doc.getFirstChild();
				// parse configuration
				sshConfiguration = new SshConfiguration();
				sshConfiguration.setConfiguration(e);
				
				if (sshConfiguration.getLessConfiguration() != null)
				{
					String key = constructSshConfigurationKey(type,id);
					if (key != null)
					{
						sshConfigurations.put(key,sshConfiguration);
						sshConfigurationsTimestamps.put(key,new Long(sshConfigurationFile.lastModified()));
						sshConfigurationsPaths.put(key,path);
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error(new StringBuilder("Failed to load ssh configuration of type ").append(type).append(" with id ").append(id).toString(),e);
		}
		finally
		{
			// When opening the stream failed, is is still null here and the resulting exception is
			// swallowed.
			try
			{
				is.close();
			}
			catch (Exception ee) {}
		}
		
		if (sshConfiguration != null)
		{
			return (SshConfiguration)sshConfiguration.clone();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * User configurations try hosts/<host>/users/<id>/ssh.xml first, then users/<id>/ssh.xml. The
	 * cache key ignores the host, so both files share one cache entry per user id, loaded again
	 * when the file found differs. Returns null when no file exists.
	 */
	private String getSshConfigurationFilePath(int type, String id, SshConfigurationQuery sshConfigurationQuery)
	{
		String path = null;
		String host = null;
		File sshConfigurationFile = null;
		
		if (type == USER_SSH_CONFIGURATION_TYPE)
		{
			host = sshConfigurationQuery.getHost();
			
			// first check for user with specific host
			path = constructSshConfigurationPath(type,id,host);
			sshConfigurationFile = new File(path);
			if (sshConfigurationFile.exists())
			{
				return path;
			}
			
			// if host is not null, check for user without hosts
			if (host != null)
			{
				path = constructSshConfigurationPath(type,id,null);
				sshConfigurationFile = new File(path);
				if (sshConfigurationFile.exists())
				{
					return path;
				}
			}
		}
		else
		{
			// For non-user types host stays null, so only the type's own directory is checked.
			path = constructSshConfigurationPath(type,id,host);
			sshConfigurationFile = new File(path);
			if (sshConfigurationFile.exists())
			{
				return path;
			}		
		}
		
		return null;
	}
	
	/**
	 * The default type matches no case, so its key is the bare id "default".
	 */
	private String constructSshConfigurationKey(int type, String id)
	{
		String key = id;
		switch (type)
		{
			case OS_SSH_CONFIGURATION_TYPE:
				key = new StringBuilder("os:").append(id).toString();
				break;
			case HOST_SSH_CONFIGURATION_TYPE:
				key = new StringBuilder("host:").append(id).toString();
				break;
			case USER_SSH_CONFIGURATION_TYPE:
				key = new StringBuilder("user:").append(id).toString();
				break;
		}

		return key;
	}
	
	/**
	 * Host "srv1" gives "hosts/srv1/ssh.xml" under SSH_CONFIGURATION_PATH, user "bob" with host
	 * "srv1" gives "hosts/srv1/users/bob/ssh.xml", and the default type gives "ssh.xml" at the
	 * root.
	 */
	private String constructSshConfigurationPath(int type, String id, String host)
	{
		StringBuffer path = new StringBuffer(SSH_CONFIGURATION_PATH);
		switch (type)
		{
			case OS_SSH_CONFIGURATION_TYPE:
				path.append(OS_PATH).append(id).append("/");
				break;
			case HOST_SSH_CONFIGURATION_TYPE:
				path.append(HOSTS_PATH).append(id).append("/");
				break;
			case USER_SSH_CONFIGURATION_TYPE:
				if (host != null)
				{
					path.append(HOSTS_PATH).append(host).append("/");
				}
				path.append(USERS_PATH).append(id).append("/");
				break;
		}
		
		path.append(SSH_CONFIGURATION_FILE_NAME);
		
		return path.toString();
	}
	
	private void mergeSshConfigurations(SshConfiguration source, SshConfiguration destination)
	{
		Properties sourceProperties = source.getProperties();
		Properties destinationProperties = destination.getProperties();
		
		// merge properties
		mergeProperties(sourceProperties,destinationProperties);
		// merge lessConfigurations
		mergeLessConfigurations(source,destination);
	}
	
	private void mergeProperties(Properties source, Properties destination)
	{
		Enumeration sourceKeys = source.keys();
		String key = null;
		
		while (sourceKeys.hasMoreElements())
		{
			key = (String)sourceKeys.nextElement();
			destination.put(key,source.getProperty(key));
		}
	}
	
	/**
	 * Only versions the destination already has receive properties; a source version missing from
	 * the destination is dropped, as is a source entry without a version.
	 */
	private void mergeLessConfigurations(SshConfiguration source, SshConfiguration destination)
	{
		LessConfiguration[] sourceLessConfigurations = source.getLessConfigurations();
		LessConfiguration sourceLessConfiguration = null;
		LessConfiguration destinationLessConfiguration = null;
		Properties sourceProperties = null;
		Properties destinationProperties = null;

		if (sourceLessConfigurations != null)
		{
			for (int i=0;i<sourceLessConfigurations.length;i++)
			{
				sourceLessConfiguration = sourceLessConfigurations[i];
				if (sourceLessConfiguration.getVersion() != null)
				{
					destinationLessConfiguration = destination.getLessConfiguration(sourceLessConfiguration.getVersion());
					// destination has no less configuration of this version
					if (destinationLessConfiguration == null)
					{
						continue;
					}

					sourceProperties = sourceLessConfiguration.getProperties();
					destinationProperties = destinationLessConfiguration.getProperties();
					
					mergeProperties(sourceProperties,destinationProperties);
				}
			}			
		}
	}
	
	/**
	 * Sets the short os type, host, username and less version, skipping empty strings so those
	 * layers are not applied; the full os type is left null. A null media gives an empty query,
	 * which leads to the default configuration only.
	 */
	public SshConfigurationQuery buildSshConfigurationQuery(TelShManager media)
	{
		SshConfigurationQuery sshConfigurationQuery = new SshConfigurationQuery();
		
		if (media == null)
		{
			return sshConfigurationQuery;
		}
		
		// get Os Type
		String shortOsType = media.getOsType();
		if (shortOsType != null && shortOsType.length() != 0)
		{
			sshConfigurationQuery.setShortOsType(shortOsType);
		}
		
		TelnetAccount account = media.getAccount();
		if (account != null)
		{
			// get Host
			String host = account.getHost();
			if (host != null && host.length() != 0)
			{
				sshConfigurationQuery.setHost(host);
			}

			// get Username
			String username = account.getUserName();
			if (username != null && username.length() != 0)
			{
				sshConfigurationQuery.setUsername(username);
			}
		}		
		
		// get less version
		String lessVersion = String.valueOf(media.getLessVersion());
		if (lessVersion != null && lessVersion.length() != 0)
		{
			sshConfigurationQuery.setLessVersion(lessVersion);
		}		
		
		return sshConfigurationQuery;
	}
}
