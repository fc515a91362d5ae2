/*
 * Holds the system version, build, installation and first-run timestamps and a patch list, and
 * renders them as XML, plain text and HTML. Construction reads the build value from an
 * info.properties file under the configured root path, so a new instance carries the on-disk build
 * unless setBuild overrides it later. getAsXml, toString and toHtml each walk the patches array in
 * order and let each PatchInfo render itself.
 */
package zalmerio.support.basic;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.support.SupportResultData;

public class ZalmerioInfo implements SupportResultData {


    private static Logger log = Logger.getLogger(ZalmerioInfo.class);
    
    private static final long serialVersionUID = 7220452606359130820L;
    
    public static final String ZALMERIO_INFO_TAG = "ZalmerioInfo";
    public static final String VERSION_ATT = "version";
    public static final String BUILD_ATT = "build";
    
    public static final String PACTHES_TAG = "Patches";
    
    
    protected String version;
    /**
     * Default build, kept when the properties file is absent or cannot be opened.
     */
    protected String build = "0";
    protected long installationDate;
    protected long firstRunDate;
    protected PatchInfo[] patches;
    
    
    public ZalmerioInfo() {
        super();
        // Runs on every construction, so each new instance reads the file system.
        initBuildFromProp();
    }
    public String getBuild() {
        return build;
    }
    public void setBuild(String build) {
        this.build = build;
    }
    public long getFirstRunDate() {
        return firstRunDate;
    }
    public void setFirstRunDate(long firstRunDate) {
        this.firstRunDate = firstRunDate;
    }
    public long getInstallationDate() {
        return installationDate;
    }
    public void setInstallationDate(long installationDate) {
        this.installationDate = installationDate;
    }
    public PatchInfo[] getPatches() {
        return patches;
    }
    public void setPatches(PatchInfo[] patches) {
        this.patches = patches;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    
    public Element getAsXml(Document doc) {
        Element elem = doc.createElement(ZALMERIO_INFO_TAG);
        // A missing version or build is written as N/A, so both attributes are always present on
        // the element.
        elem.setAttribute(VERSION_ATT, ((version != null)?version:"N/A"));
        elem.setAttribute(BUILD_ATT, ((build != null)?build:"N/A"));

        // Without a patch array the element carries only the two attributes.
        if (patches == null) return elem;
        for (int i=0; i<patches.length; i++) {
            Element e = patches[i].getAsXml(doc);
            if (e != null) elem.appendChild(e);
        }
    	return elem;
    }

    public String toString() {
        
        StringBuffer sb = new StringBuffer();
        sb.append("version: "+version);
        sb.append(", build: "+((build != null)?build:"NA"));
        
        if (patches == null) return sb.toString();
        for (int i=0; i<patches.length; i++) {
            sb.append("; "+patches[i].toString());
        }
        
        return sb.toString();
    }
    public String toHtml() {
        StringBuffer sb = new StringBuffer();
        sb.append("ZalmeRio System Information:");
        sb.append("Version: "+version);
        sb.append(", Build: "+((build != null)?build:"NA"));
        if (patches == null) return sb.toString();
        // The patch header appears only when a patch array exists; since sb already holds the
        // title, every patch, including the first, gets its own <br> prefix.
        sb.append("<br>patches:");
        for (int i=0; i<patches.length; i++) {
            if (sb.length() > 0) sb.append("<br>");
            sb.append(patches[i].toString());
        }
        
        return sb.toString();
    }
    
    /**
     * Treats the last array entry as the latest patch; returns null for a missing or empty array.
     */
    public PatchInfo getLastPatch() {
        if (patches == null || patches.length <= 0) return null; 
        return patches[patches.length-1];
    }
    
	private void initBuildFromProp() {
		// The path is built by plain string concatenation onto the configured root path.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH+"./conf/ui/strings/info.properties");
		Properties infoInConfProp = readPropertiesFromFile(f);
		// A missing file leaves build at its default, and a file without a build key also yields
		// 0.
		if (infoInConfProp != null){
			setBuild(infoInConfProp.getProperty("build", "0"));
    	}	 		
	}
	
	private Properties readPropertiesFromFile(File file){
		Properties p = null;
		// Returns null rather than an empty Properties when the file does not exist, so the caller
		// keeps the field default.
		if (!file.exists()) return p;
		FileInputStream fis = null;
		try {
    		fis = new FileInputStream(file); 
    		if (fis != null){
    			p = new Properties();
    			p.load(fis);
    		}
		} catch (Exception e) {
			// Load errors are logged and swallowed; p may then be a partly filled Properties
			// object that the caller still reads.
			log.error("failed to load info.properties from conf directory", e);
		} finally {
			// Close failures are ignored so they do not replace the result already built.
			try {
				if(fis != null){
					fis.close();
				}
			} catch (Exception e2){}
		}    	
		return p;	
	}

    
}
