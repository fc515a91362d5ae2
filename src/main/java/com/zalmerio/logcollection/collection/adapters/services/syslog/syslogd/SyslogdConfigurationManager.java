/*
 * Eager singleton that reads the syslogd XML properties file once and exposes the parsed
 * properties and the file's modification time. If the file is absent, the properties stay null.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SyslogdConfigurationManager {

	protected static final Logger log;

    static{
        log = Logger.getLogger(SyslogdConfigurationManager.class);
    }

    /**
     * Built by plain concatenation, so ZALMERIO_ROOT_PATH must end with a separator.
     */
    public static final String SYSLOGD_PROPERTIES_FILE_NAME = new StringBuilder().append(Configuration.ZALMERIO_ROOT_PATH).append("collection/conf/general/syslog/syslogd.xml").toString();

    /**
     * Created during class initialisation. Any first use of the class, including
     * SyslogdConfiguration's default path constant, therefore triggers the file read.
     */
    private static SyslogdConfigurationManager current = new SyslogdConfigurationManager();

    protected SyslogConfigurationProperties syslogdProperites;

    protected long lastUpdate;

    private SyslogdConfigurationManager(){
    	loadConfiguration(SYSLOGD_PROPERTIES_FILE_NAME);
    }

	 /**
	  * Returns the instance already built, so nothing is reloaded here.
	  */
	 public static synchronized SyslogdConfigurationManager getInstance() {
		return current;
    }

	/**
	 * A missing file returns silently and leaves the properties unset. Parse errors are logged,
	 * and a failed close is ignored, including when the stream never opened.
	 */
	private void loadConfiguration(String path){
    	File f = new File(path);
    	if( !f.exists() )
    		return;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(path);
            DocumentBuilder builder = XMLUtil.createDocumentBuilder();
            Document doc = builder.parse(fi);
            if(doc !=null ){
            	// The document's first child is taken as the root element.
            	Element e = (Element)doc.getFirstChild();
                SyslogConfigurationProperties conf = new SyslogConfigurationProperties();
                conf.setConfiguration(e);
                setSyslogdProperites(conf);
                // The timestamp is recorded only after the properties are set successfully.
                setLastUpdate( f.lastModified() );
            }
        }catch(Exception e){
            log.error("Failed to load kiwi configuration", e);
        }finally{
        	try{
        		fi.close();
        	}catch( Exception e ){}
        }
    }

	public SyslogConfigurationProperties getSyslogdProperites() {
		return syslogdProperites;
	}

	public void setSyslogdProperites(
			SyslogConfigurationProperties syslogdProperites) {
		this.syslogdProperites = syslogdProperites;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

}
