/*
 * Loads the pattern configuration file once into a shared instance and maps each field builder id
 * to its XML configuration element. For each FieldBuilder element, a builder is instantiated only
 * to read its id. PatternBuilder fetches elements through getFieldBuilderByType and instantiates
 * its own builders from them. getConfiguration rebuilds XML by re-creating each builder and asking
 * it to serialize itself.
 */
package zalmerio.eye.admin.patterns;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class PatternFieldConfiguration {
	
	
	
	
	static Logger log = Logger.getLogger(XpoTaskManager.class);

	
	
    public final String PATTERN_CONFIGURATION_TAG = "PatternsConfiguration";     
	
    public final String PATTERN_CONFIGURATION_FILE = 	Configuration.ZALMERIO_ROOT_PATH
    									+"conf/patterns/PatternsConfigurations.xml";

	/**
	 * A later element with the same id replaces an earlier one.
	 */
	HashMap typeToPattern = null; // map<type, builder configuration element>
	
	
	public  static PatternFieldConfiguration current;
	
	public PatternFieldConfiguration() {
		
		typeToPattern = new HashMap();			
		loadPatternConfiguration();
	}
	  
	/**
	 * Creates the shared instance, and so reads the file, on the first call only; synchronized so
	 * that concurrent first calls build a single instance.
	 */
	public static synchronized PatternFieldConfiguration getInstance()
	{
		if(null == current)    	
			current = new PatternFieldConfiguration();
		
		return current;				
	}

	public void loadPatternConfiguration() {

		try {
			Document doc = XMLUtil.parseXML(PATTERN_CONFIGURATION_FILE); // parse document
			NodeList nl = doc.getElementsByTagName(PATTERN_CONFIGURATION_TAG);
			
			// Only the first PatternsConfiguration element is used; if there is none, item(0)
			// gives null and setConfiguration returns at once. Any failure is logged, and the map
			// keeps whatever entries were added before it.
			setConfiguration((Element) nl.item(0));

		} catch (Exception e) {
			
			log.error("Failed to load pattern configuration!.", e);
		}
	}

	public void setConfiguration(Element elem) {
		
		if(null == elem)
			return;
		
		NodeList nodes = elem.getElementsByTagName("FieldBuilder");
		Element el = null;
		Object obj = null;
		FieldBuilder fieldBuilder = null;
		
		for (int i=0; i<nodes.getLength(); i++) {
						
			el = (Element) nodes.item(i);
			// Elements that fail to instantiate are skipped; the element, not the builder, is what
			// gets stored.
			obj = Configurator.createInstance(el);
			
			if (obj != null) {
				
				fieldBuilder  = (FieldBuilder) obj;			
				fieldBuilder.setConfiguration(el);
				typeToPattern.put(fieldBuilder.getId(), el);
			}			
		}
	}
	
	public Element getConfiguration(Document doc) {
		
		Iterator it;
		Element e = null;
		FieldBuilder builder;
		Element elem = doc.createElement(PATTERN_CONFIGURATION_TAG);
		
		// Output order follows HashMap iteration, not file order; builders that fail to
		// instantiate or return no element are left out.
		for(it = typeToPattern.values().iterator(); it.hasNext();) {
			
			e = (Element) it.next();
			builder = (FieldBuilder) Configurator.createInstance(e);
			if (builder == null) {
				
				continue;
			}
			
			builder.setConfiguration(e);
			e = builder.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}
	
	public Element getFieldBuilderByType(String type) {
		
		// Returns null for an unknown or null type.
		if (typeToPattern != null && typeToPattern.containsKey(type)) {
			return	 (Element) typeToPattern.get(type);
		}
		return null;
	}
}
