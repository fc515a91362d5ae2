/*
 * Keeps variables in a Properties map loaded from environment.properties. The map is reloaded on
 * reads and adds whenever FileWatcher reports a change, and saving writes the whole map back.
 * Lookups accept a bare name or ${name} and fall back to system properties.
 * replaceEnvParamInString substitutes one key and then recursively expands any remaining bracketed
 * tokens.
 */
package zalmerio.config.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A memory environment class defined in a special file 
 */
public class ZalmerioMemoryEnvironment implements ZalmerioEnvironment {

	public static final String ENV_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/environment.properties";
	public static final String ENV_VAR_ELE = "EnvVar";
	public static final String ENV_VAR_KEY_ATT = "key";
	public static final String ENV_VAR_VALUE_ATT = "value";
	
	// the global logger
    private static Logger log = Logger.getLogger(ZalmerioMemoryEnvironment.class);
	
    /**
     * Matches one bracketed token such as "[root]"; [^\]]+ stops at the first closing bracket, so
     * "[a][b]" yields two matches.
     */
    public static Pattern envVarPattern = Pattern.compile("\\[[^\\]]+\\]");
    
	protected Properties envVariables; // environment properties keeping here
	protected FileWatcher fileChange = new FileWatcher(ENV_FILE);
	
	public ZalmerioMemoryEnvironment()
	{
		// loadEnvironmentVars is overridable, so a subclass override runs here before the
		// subclass's own fields are initialised.
		loadEnvironmentVars();
	}
	
	public String getEnvParam(String key)
	{
		checkForChanged();
		
		Matcher m = ZalmerioEnvironmentManager.p.matcher(key);
		
		try {
			// matches() needs the whole key to be ${name}: "${dir}" becomes "dir", while "x${dir}"
			// is looked up as written.
			if(m.matches())
			{
				key = m.group(1);
			}
		}catch(Exception e) {
			//ignore
		}
		
		String result = envVariables.getProperty(key);
		if(result == null)
			result = System.getProperty(key); //search also in system properties
		
		return result;
	}
	
	public String replaceEnvParamInString(String message, String key)
    {
    	String value = this.getEnvParam(key);
    	
		if(value == null)
			value = System.getProperty(key); //search also in system properties
		
		// A key set nowhere becomes an empty string, so its text is deleted, e.g. "log=[x]"
		// becomes "log=" when "[x]" is unset.
		if(value == null)
			value = "";
		
		if(value != null)
    		message = ZalmerioUtil.replaceAll(message, key, value);
		
		if(message == null) return message;
		
		// Remaining tokens, including ones inside substituted values, are expanded by recursing
		// with the bracketed token itself as key. A variable must therefore be stored under a name
		// like "[root]"; "[root]/logs" with [root]=/opt becomes "/opt/logs".
		Matcher m = envVarPattern.matcher(message);
		
		while(m.find())
		{
			String g = m.group();
			// Each call replaces every occurrence of g; m keeps scanning the string it was created
			// on.
			message = replaceEnvParamInString(message, g);
		}
		
    	return message;
    }  
	

	public void clearEnvParams()
	{
		this.envVariables.clear();
	}

	public void addEnvParam(String key, String value) 
	{
		addEnvParam(key,value,null);
	}
	
	
	public void addEnvParam(String key, String value, UserContext userContext) 
	{
		if(key == null || key.length()==0) return;
		
		checkForChanged();
		
		// Tested before put, so metadata is registered only when the key is first added, not on
		// updates.
		boolean isNew = !envVariables.containsKey(key);
		
		envVariables.put(key, value);
		
		if(isNew && userContext != null) {
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData ("envVariable", key,
					  			  	  userContext, true, true);
		}
	}

	public void removeEnvParam(String key)
	{
		removeEnvParam(key,null);
	}
	
	public void removeEnvParam(String key, UserContext userContext)
	{	
		if(key == null) return;
		
		this.envVariables.remove(key);
		
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Metadata removal runs even if the key was absent or no UserContext was given.
		mdMgr.removeXplgObjectMetaData ("envVariable", key,
	  			  						userContext, true);
	}
	
	public void loadEnvironmentVars()
	{
		File file = new File(ENV_FILE);
		
		loadEnvironmentVars(file);
	}
	
	public void loadEnvironmentVars(File file)
	{   
		// A fresh map replaces the old one first, so a missing file leaves the environment empty
		// rather than stale.
		envVariables = new Properties();
		
		if(file==null || !file.exists())
    		return; //no points to try to load the file, since it is missing

		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(file);
			envVariables.load(fis);
		} catch (Exception e) {
			log.error("failed to load meta data mapping from file "+file.getName());
		} finally {
			
			if(fis != null) {
				try { 
					fis.close(); 
				} catch(Exception e) {
					log.error("failed to close file "+file.getName());
				}
			}
			
		}
    }
	
	public void saveEnvironmentVars()
	{
		File file = new File(ENV_FILE);
		
		saveEnvironmentVars(file);
	}
	
	public void saveEnvironmentVars(File file)
	{
		FileOutputStream fos = null;
		
        try {
        	fos = new FileOutputStream(file);
        	
        	this.envVariables.store(fos,"Zalmerio environment variables");
        
        } catch (Exception e) {
			log.error("failed to save environments to file "+file.getName(),e);
        } finally {
        	if(fos != null) {
        		try { 
        			fos.close();
        		}catch(Exception e) {
        			log.error("failed to save environments to file "+file.getName(),e);
        		} 
        	}
        }
	}
	
	public Properties getAllEnvParams() {
		return getAllEnvParams(null);
	}
	
	public Properties getAllEnvParams(UserContext userContext) {
		
		checkForChanged();
		
		try{
			// Without a context a clone is returned, so the caller's changes do not reach
			// envVariables. With one, only keys that isEnvVariableVisible accepts are copied. Any
			// exception yields null.
			if(userContext == null)
                return (Properties)this.envVariables.clone();
            else
            {
                if(envVariables != null)
                {
                    Iterator it = envVariables.keySet().iterator();
                    Properties result = new Properties();
                    String key = null;
                    String value = null;

                    while(it.hasNext())
                    {
                        key = (String)it.next();
                        if(userContext.isEnvVariableVisible(key))
                        {
                            value = envVariables.getProperty(key);
                            result.put(key, value);
                        }
                    }
                    return result;
                }
                else
                {
                    return null;
                }
            }
		} catch (Exception e) { //something went wrong
			return null;
		}
	}


	public void init() {
	}


	public void setConfiguration(Element elem) {
		
	}


	public Element getConfiguration(Document doc) {
		return null;
	}



	protected synchronized void checkForChanged()
	{
		// A reload discards the whole in-memory map, so values added but not saved are lost once
		// the file changes on disk.
		if(fileChange.isFileChanged(true)) {			
			loadEnvironmentVars();
		}
	}

}
