/*
 * Holds one process-wide ZalmerioEnvironment, built eagerly when the class loads. The private
 * constructor parses envManager.xml and takes its first EnvManager element. Configurator then
 * instantiates the class named by that element's Environment child, the instance receives that
 * child element, and its init is called. The remaining methods delegate to that instance, and the
 * variants without a UserContext pass null. getEnvParam and replaceEnvParamInString return their
 * input when no environment was configured.
 */
package zalmerio.config.env;

import java.io.File;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * an environment manager that maintain the instance of the current used environment vars
 */
public class ZalmerioEnvironmentManager {
	
	/**
	 * Built by plain concatenation, so the file's location follows
	 * Configuration.ZALMERIO_ROOT_PATH.
	 */
	public static final String ENV_MANAGER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/envManager.xml";
	public static final String ENV_MANAGER_TAG 	= "EnvManager";
	public static final String ENV_TAG 			= "Environment";
	
	// the global logger
    private static Logger log = Logger.getLogger(ZalmerioEnvironmentManager.class);
	
    //the static reference
    private static ZalmerioEnvironmentManager current = new ZalmerioEnvironmentManager();
    
    // the Zalmerio env instance
    protected ZalmerioEnvironment zalmerioEnv;
    
    // matches variable references of the form ${name}
    protected static Pattern p = Pattern.compile("\\$\\{([^\\{\\}]+)\\}");
    
    public static ZalmerioEnvironmentManager getInstance()
    {
    	return current;
    }
    
    
    private ZalmerioEnvironmentManager()
    {
    	init();
    }
    
    private void init()
    {
    	File file = new File(ENV_MANAGER_FILE);
    	
        try {
        	Document doc = XMLUtil.parseXML(file.getAbsolutePath());     
        	NodeList nl = doc.getElementsByTagName(ENV_MANAGER_TAG);
            // item(0) is null when the file has no EnvManager element; the manager then has no
            // environment, and the guarded methods return their input unchanged.
            Element elem = (Element)nl.item(0);
        	
            if(elem!=null)
                setConfiguration(elem);
            
            // init must follow setConfiguration: ZalmerioDbEnvironment, for example, resolves its
            // account in setConfiguration and reads the database in init.
            if(zalmerioEnv!=null)
            	zalmerioEnv.init();
        
		} catch (Exception e) {
			// Any failure ends here with only the file name logged, including a missing file or a
			// configured class that does not implement ZalmerioEnvironment.
			log.error("failed to load environment manager from file "+file.getName());
		}
    }
    
    
    public void setConfiguration(Element elem)
    {
    	if(elem == null)
    		return;
    	
    	Element e = XMLUtil.getFirstElementByTagName(elem, ENV_TAG);
    	if(e!=null)
    	{
    		Object obj = Configurator.createInstance(e);
    		
            this.zalmerioEnv = (ZalmerioEnvironment)obj;
            if(this.zalmerioEnv!=null)
            {
            	zalmerioEnv.setConfiguration(e);
            }
    	}
    }
    
    /**
     * With no environment configured the key itself is returned, e.g. "${dir}" comes back as
     * "${dir}".
     */
    public String getEnvParam(String key)
    {
    	if(zalmerioEnv == null)
    		return key;
    	
    	return zalmerioEnv.getEnvParam(key);
    }
    
    public void clearEnvParams() {
    	zalmerioEnv.clearEnvParams();
    }
    
    public void addEnvParam(String key, String value) 
    {
    	addEnvParam(key,value, null);
    }
    
    public void addEnvParam(String key, String value, UserContext userContext) 
    {
    	zalmerioEnv.addEnvParam(key, value, userContext);
    }
    
    public void removeEnvParam(String key)
    {
    	removeEnvParam(key, null);
    }
    
    public void removeEnvParam(String key, UserContext userContext)
    {
    	zalmerioEnv.removeEnvParam(key, userContext);
    }
    
    public void saveEnvParams()
    {
    	zalmerioEnv.saveEnvironmentVars();
    }
    
    public String replaceEnvParamInString(String message, String key)
    {
    	if(zalmerioEnv == null)
    		return message;
    	
    	return zalmerioEnv.replaceEnvParamInString(message, key);
    }  
    
    public Properties getAllEnvParams() 
    {
    	return getAllEnvParams(null);
    }
    
    public Properties getAllEnvParams(UserContext userContext) { 
    	return zalmerioEnv.getAllEnvParams(userContext);
    }    
    
    public ModuleMemberPermissions getEnvVarPermissions(String envVarName)
    {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Reads the merged metadata recorded under type "envVariable" for this name, the type the
		// memory environment registers when a new key is added; null when none exists.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType
											("envVariable", 
											 envVarName, true, false);

		if(metaData != null)
			return metaData.getPermissions();
    	return null;
    }
    
    public static void main(String args[])
    {
    	System.out.println("start");

    	ZalmerioEnvironmentManager mgr = ZalmerioEnvironmentManager.getInstance();
    	
    	// The memory environment unwraps "${dir}" to "dir" before lookup.
    	String value = mgr.getEnvParam("${dir}");
    	
    	System.out.println(value);
    	
    	System.out.println("end");
    	System.exit(0);
    }


}
