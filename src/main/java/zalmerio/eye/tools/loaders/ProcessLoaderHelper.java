/*
 * Starts external processes whose command lines are defined in an XML loaders file. runLoader
 * finds the ProcessLoader element whose id matches, ignoring case, and reads its Command text. It
 * swaps bracketed tokens for values from a Properties map (Java launcher, base URL, root path,
 * path separator and optional caller data), then expands environment variables through
 * ZalmerioUtil and passes the result to Runtime.exec. The loaders file goes through
 * XMLUtil.parseXML on every lookup.
 */
package zalmerio.eye.tools.loaders;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ProcessLoaderHelper {

    private static Logger log = Logger.getLogger(ProcessLoaderHelper.class);
    
    public static final String LOADERS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/loaders.xml";
    public static final String PROCESS_LOADER_ELE = "ProcessLoader";
    public static final String ID_ATT = "id";
    public static final String COMMAND_ELE = "Command";
    
    /**
     * Tokens are matched as literal text in the command by runLoader. createKeysMap supplies
     * values for all of them but DATA, which runLoader adds only when the caller passes data.
     */
    public static final String JAVA_PATH_ATT = "[JAVA_PATH]";
    public static final String ZALMERIO_BASE_URL_ATT = "[ZALMERIO_BASE_URL]";
    public static final String ZALMERIO_ROOT_PATH_ATT = "[ZALMERIO_ROOT_PATH]";
    public static final String PATH_SEPARATOR_ATT = "[PATH_SEPARATOR]";
    public static final String DATA_ATT = "[DATA]";
    
    public static Properties createKeysMap () {
    	
    	Properties replacesProp = new Properties();
    	
    	String java_home;
    	// A jre directory under the root path takes precedence over the running JVM's java.home.
    	File jreDir = new File(Configuration.ZALMERIO_ROOT_PATH + "jre");
    	if (jreDir.exists()) {
    		java_home = jreDir.getAbsolutePath();
    	}
    	else {
    		java_home = System.getProperty("java.home");    	
    	}
    	
	    // The separator is added only for a non-empty home, so /opt/jre becomes /opt/jre/bin/java,
	    // while an empty home gives the relative path bin/java.
	    if (java_home != null && java_home.trim().length() > 0)
	        java_home = java_home + File.separator;
	    java_home = java_home + "bin" + File.separator + "java";
	    
	    replacesProp.setProperty(JAVA_PATH_ATT, java_home);
	    replacesProp.setProperty(ZALMERIO_BASE_URL_ATT, WebUtil.getBaseURL());
	    replacesProp.setProperty(PATH_SEPARATOR_ATT, System.getProperty("path.separator"));
	    replacesProp.setProperty(ZALMERIO_ROOT_PATH_ATT, new File(Configuration.ZALMERIO_ROOT_PATH).getAbsolutePath());
	    
	    return replacesProp;
    }
    
    public static Element getProcessLoaderElement (String loaderId) throws Exception {

        // Returns the first ProcessLoader element from XMLUtil's list for the root whose id
        // matches loaderId, ignoring case. Elements with no id attribute are skipped, and null
        // comes back when nothing matches.
        Document doc = XMLUtil.parseXML(LOADERS_FILE);

        List list = XMLUtil.getChildsElementsByTagName(doc.getDocumentElement(), PROCESS_LOADER_ELE);

        Element e;
        for (int i = 0; i < list.size(); i++) {
        	e = (Element) list.get(i);

        	if (e.hasAttribute(ID_ATT) == false)	continue;

        	if (e.getAttribute(ID_ATT).equalsIgnoreCase(loaderId) == true)	{
        		return e;
        	}
        }

        return null;
    }
    
    public static String getCommandFromLoaderElement (Element e) {
    	
    	if (e == null)	return null;
    	
    	// Takes either a loader element or a Command element directly. For any other tag it asks
    	// XMLUtil for a Command element inside e, and returns null if there is none.
    	Element commandElem = e.getTagName().equalsIgnoreCase(COMMAND_ELE) ? e : XMLUtil.getElementByTagName(e, COMMAND_ELE);
    	
    	if (commandElem != null) {
    		return XMLUtil.getElementData(commandElem);
    	}

    	return null;
    }
    
    public static Process runLoader (String loaderId, File dir, String data) throws Exception {
    	
    	Properties prop = createKeysMap();
    	
    	// When data is null, no [DATA] key is set, so that token is left in the command as
    	// written.
    	if (data != null) {
    		prop.setProperty(DATA_ATT, data);
    	}
    	
        return ProcessLoaderHelper.runLoader(loaderId, dir, prop);
    }
 
    public static Process runLoader (String loaderId, File dir, Properties prop) throws Exception {

        // Returns null without starting anything when no loader has this id.
        Element e = getProcessLoaderElement(loaderId);

        if (e != null) {
	        
	        // An empty directory path becomes null, which makes Runtime.exec use the current
	        // working directory.
	        if (dir.getPath().equals("")) {
	        	dir = null;
	        }
	        
	        String command = getCommandFromLoaderElement(e);
	        
            // Each key is replaced in turn, in the keySet's unspecified order. A substituted value
            // that itself contains a token is therefore replaced only if that token's key happens
            // to come later.
            Iterator iter = prop.keySet().iterator();
            String key;
            while (iter.hasNext()) {
            	key = (String) iter.next();
                command = ZalmerioUtil.replaceAll(command, key, prop.getProperty(key));
            }

            // Environment expansion runs after the token pass, so it also sees any text that came
            // from substituted values.
            command = command == null ? null : ZalmerioUtil.replaceWithEnvVariables(command);
	        
	        if (log.isDebugEnabled()) {
	        	log.debug("Run Loader - " + command);
	        }
	        
	        // A missing command becomes an empty string, so Runtime.exec rejects it with
	        // IllegalArgumentException instead of NullPointerException.
	        if (command == null)	command = "";

	        // This exec overload splits the command on whitespace, and a null environment makes
	        // the child inherit this process's environment.
	        return Runtime.getRuntime().exec(command, null, dir);
		}

        return null;
    }
}
