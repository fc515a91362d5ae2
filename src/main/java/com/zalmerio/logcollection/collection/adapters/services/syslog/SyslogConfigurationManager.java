/*
 * Loads syslog.xml under the root path once, when the class creates its single instance, and keeps
 * the parsed SyslogConfigurationProperties together with the file's modification time. getInstance
 * always returns that same instance, and nothing here reloads the file.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SyslogConfigurationManager {
	public static final Logger log = Logger.getLogger(SyslogConfigurationManager.class);
	public static final String SYSLOG_PROPERTIES_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH+"collection/conf/general/syslog/syslog.xml";
	
	
	private static SyslogConfigurationManager current = new SyslogConfigurationManager();

	protected SyslogConfigurationProperties syslogProperties;
	
	protected long lastUpdate;	
	
	private SyslogConfigurationManager() {
		loadConfiguration(SYSLOG_PROPERTIES_FILE_NAME);
	}

	public static synchronized SyslogConfigurationManager getInstance() {
		return current;
	}

	private void loadConfiguration(String path) {
		File f = new File (path);
		// When there is no file, the properties stay null and lastUpdate stays 0, so callers must
		// handle a null getSyslogProperties().
		if (!f.exists())
			return;
		
		FileInputStream fi = null;

		try {
			fi = new FileInputStream(path);
			
			DocumentBuilder builder = XMLUtil.createDocumentBuilder();
			
			Document doc = builder.parse(fi); 
			
			if (doc!=null) {
				
				// The document's first child node is taken as the root element of the properties.
				Element e = (Element) doc.getFirstChild();
				
				SyslogConfigurationProperties syslogProperties = new SyslogConfigurationProperties();
				
				syslogProperties.setConfiguration(e);
				setSyslogProperties(syslogProperties);
				
				// This is set only after a successful parse, so lastUpdate tracks the file version
				// that was actually loaded.
				setLastUpdate(f.lastModified());
			}
		}
		catch (Exception e) {
			// Any read or parse failure is logged and leaves the previous state untouched.
			log.error("Failed to load kiwi configuration",e);
		}
		finally {
			try { fi.close(); } catch (Exception e) {}
		}
	}
	
	public SyslogConfigurationProperties getSyslogProperties() {
		return syslogProperties;
	}

	public void setSyslogProperties(SyslogConfigurationProperties syslogProperties) {
		this.syslogProperties = syslogProperties;
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

}
