/*
 * Loads the sfc native library and records whether it is usable. Loading runs from the
 * constructor. It first calls System.loadLibrary with a name picked from os.version; if that
 * throws, sfc is given a bin directory under the root path instead. Only a native version query
 * that returns without throwing sets isSFCLoaded, so callers read the flag rather than catching
 * load errors.
 */
package zalmerio.config;

import java.io.File;

import org.apache.log4j.Logger;

import stec.sfc.Win32.sfc;

/**
 * perform specialized load of Zalmerio native library 
 */
public class ZalmeRioLibraryLoader {
	
    protected static Logger log = Logger.getLogger(ZalmeRioLibraryLoader.class);
  
    protected String zalmerioRootPath = null;
    protected boolean isSFCLoaded = false;
    
	
    public ZalmeRioLibraryLoader(String zalmerioRootPath) {
    	this.zalmerioRootPath = zalmerioRootPath;
    	init();
    }
    
	public void init() {
		loadSFC();
	}

	protected void loadSFC() {
		
		isSFCLoaded = false;
		
		// try to load with java path
		try {
			String library = null;
			String version = System.getProperty("os.version");
				
			// Order matters here: "4.0" must be tested before the broader "4." prefix, and any
			// other value, such as "6.1", falls to sfc_w2k. A null os.version throws here and
			// takes the fallback path.
			if(version.equals("4.0") || version.startsWith("3."))
				library = "sfc_wnt";
			else if(version.startsWith("4."))
				library = "sfc_w9x";
			else if(version.startsWith("5."))
				library = "sfc_w2k";
			else  //default
				library = "sfc_w2k";
			
			System.loadLibrary(library);
			
			// check
			try {
				sfc.getLibrary();
			} catch (Throwable e) {
				// it is not important to log
			}
			
		} catch (Throwable e) {
			String dataModel = System.getProperty("sun.arch.data.model");
			
			// The root path is joined without a separator, so it must end with one, e.g. "/opt/z/"
			// gives "/opt/z/bin".
			File sfcDir = new File(zalmerioRootPath + "bin");
			String libraryPath = sfcDir.getAbsolutePath();

			if(dataModel != null && dataModel.equals("64"))
			{
				sfcDir = new File(zalmerioRootPath + "bin/x64");
				libraryPath = sfcDir.getAbsolutePath();
			}
			
			try {
				sfc.setLibraryPath(libraryPath);
				sfc.getLibrary();
			} catch (Throwable e1) {
				log.warn("Failed to load library sfc",e1);
			}


		}
		
		// check if the library is really been loaded
		try {
			stec.sfc.Win32.System.getMajorVersion();
			isSFCLoaded = true;
		} catch (Throwable e) {
			// library not available, leave the flag unset
		}
	}


	public String getZalmerioRootPath() {
		return zalmerioRootPath;
	}


	public void setZalmerioRootPath(String zalmerioRootPath) {
		this.zalmerioRootPath = zalmerioRootPath;
	}


	public boolean isSFCLoaded() {
		return isSFCLoaded;
	}


	public void setSFCLoaded(boolean isSFCLoaded) {
		this.isSFCLoaded = isSFCLoaded;
	}

}
