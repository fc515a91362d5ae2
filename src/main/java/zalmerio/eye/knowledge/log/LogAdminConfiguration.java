/*
 * Loads and saves a set of LogAdminHandler objects described by an XML LogConfig file.
 * getLogAdminConfiguration parses the file and records it and the knowledge package.
 * setConfiguration then creates one handler per LogAdminHandler child element, resolving short
 * classKey values through handlersMap and giving each handler the package and the file's
 * directory. getConfiguration writes the handlers back as children of a new LogConfig element, and
 * the file's name also supplies the configuration's name and key.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.util.XMLUtil;

public class LogAdminConfiguration {

	public static final String LOG_CONFIG_ELE = "LogConfig";
	
	/**
	 * Maps short handler keys to class names; a classKey without an entry is used as a full class
	 * name.
	 */
	public static HashMap handlersMap = new HashMap();
	
	static {
		handlersMap.put("pattern", "zalmerio.eye.knowledge.log.pattern.PatternDetectionHandler");
		handlersMap.put("templates", "zalmerio.eye.knowledge.log.template.TemplateLogAdminHandler");
		handlersMap.put("templatesPattern", "zalmerio.eye.knowledge.log.prepattern.impl.PreTemplatePatternLogAdminHandler");
		handlersMap.put("userLogsPatterns", "zalmerio.eye.knowledge.log.prepattern.impl.UserPatternLogAdminHandler");
		handlersMap.put("multiPatterns", "zalmerio.eye.knowledge.log.prepattern.impl.MultiPatternsLogAdminHandler");
		handlersMap.put("headerPatterns", "zalmerio.eye.knowledge.log.prepattern.impl.app.HeaderPatternLogAdminHandler");
	}
	
	protected ArrayList handlers = new ArrayList ();
	protected  KnowledgePackage knowledgePackage;
	protected File configFile = null;

	/**
	 * Returns null when classKey is absent or empty or the object cannot be created. The package
	 * and base directory are set before setConfiguration so the handler already has them while it
	 * reads its element.
	 */
	public static LogAdminHandler getLogAdminHandler(Element e, KnowledgePackage knowledgePackage, File baseDir){
	  String classKey = XMLUtil.getAttribute(e, "classKey", "");
	  if (classKey != null)
		 if(handlersMap.containsKey(classKey))
		  classKey = (String) handlersMap.get(classKey);

	  if(classKey != null && classKey.length() >0){
	  	LogAdminHandler handler =  (LogAdminHandler) ClassResourceManager.createObject (classKey);
		if(handler != null){
			handler.setKnowledgePackage(knowledgePackage);
			handler.setBaseDir(baseDir);
			handler.setConfiguration(e);
			return handler;
		}
	  }
	  return null;
	}
	
	public void setConfiguration(Element elem){
		// Existing handlers are cleared first, so calling this again replaces the set rather than
		// adding to it.
		handlers.clear();
		List list = XMLUtil.getChildsElementsByTagName(elem, LogAdminHandler.LOG_HANDLER_ELE);
		if(list == null)
			return;
		Element e;
		LogAdminHandler handler;
		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			// The base directory is the config file's parent directory, or null when no config
			// file has been set.
			handler = getLogAdminHandler(e, getKnowledgePackage (), (configFile==null?null:configFile.getParentFile()));
			if(handler != null)
				addHandler(handler);
		}
	}	
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(LOG_CONFIG_ELE);
		// A fresh array snapshot that hides the field of the same name.
		LogAdminHandler[] handlers = getHandlers();
		Element e;
		for (int i = 0; i < handlers.length; i++) {
			e = handlers[i].getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}
		return elem;
	}	

	/**
	 * @return Returns the handlers.
	 */
	public ArrayList getHandlersList() {
		// Returns the live list, so changes to it change this configuration.
		return handlers;
	}

	/**
	 * @return Returns the handlers as an array.
	 */
	public LogAdminHandler[] getHandlers() {
		return (LogAdminHandler[]) handlers.toArray(new LogAdminHandler[handlers.size()]);
	}

	/**
	 * @param handler The handler to add.
	 */
	public void addHandler(LogAdminHandler handler) {
		handlers.add(handler);
	}

	/**
	 * @param handlers The handlers to set.
	 */
	public void setHandlers(ArrayList handlers) {
		this.handlers = handlers;
	}


	public static LogAdminConfiguration getLogAdminConfiguration(File file, KnowledgePackage knowledgePackage){
		// Returns null for a null or missing file, a document without a root element, or any
		// exception, which is printed.
		if(file == null || !file.exists())
			return null;
		try{
			Document doc = XMLUtil.parseXML(file.getAbsolutePath ());
			Element elem = (doc==null?null:doc.getDocumentElement ());
			if(elem != null){
				LogAdminConfiguration result = new LogAdminConfiguration ();
				// The file and package must be set before setConfiguration, which reads both when
				// creating handlers.
				result.setConfigFile (file);
				result.setKnowledgePackage (knowledgePackage);
				result.setConfiguration(elem);
				return result;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return Returns the configFile.
	 */
	public File getConfigFile() {
		return configFile;
	}

	/**
	 * @param configFile The configFile to set.
	 */
	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}
	
	/**
	 * @return Returns the name of configFile.
	 */
	public String getConfigName() {
		if(configFile == null)
			return null;
		String name = configFile.getName ();
		// Example: "rules.log.xml" gives "rules", while ".cfg" stays whole because a dot at index
		// 0 does not count.
		int index = name.indexOf (".");
		if(index >0)
			name = name.substring (0, index);
		return name;
	}

	/**
	 * @return Returns the key of configFile.
	 */
	public String getConfigKey() {
		if(configFile == null)
			return null;
		// The key keeps the full file name with its extension, for example "rules.log.xml".
		return configFile.getName ();
	}
	
	/**
	 * @return Returns the knowledgePackage.
	 */
	public KnowledgePackage getKnowledgePackage() {
		return knowledgePackage;
	}

	/**
	 * @param knowledgePackage The knowledgePackage to set.
	 */
	public void setKnowledgePackage(KnowledgePackage knowledgePackage) {
		this.knowledgePackage = knowledgePackage;
	}
	

}
