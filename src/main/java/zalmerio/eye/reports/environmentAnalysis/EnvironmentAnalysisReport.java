/*
 * Holds the settings of an environment analysis report: a list of location infos and a list of
 * properties, on top of what LogAggReportGroup already configures. Both lists are filled from an
 * XML configuration element, from an optional separate properties file, or from flat Properties
 * entries, and are written back to XML by getConfiguration. Each entry parses and serialises
 * itself through its own setConfiguration, getConfiguration and updateFromProperties. The
 * properties list is re-sorted with EnvironmentAnalysisPropertyComparator whenever an entry is
 * added or the list is replaced, while location infos keep insertion order.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.agg.admin.LogAggReportGroup;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class EnvironmentAnalysisReport extends LogAggReportGroup
{
	public static final String ENVIRONMENT_ANALYSIS_LOCATION_INFOS_TAG = "EnvironmentAnalysisLocationInfos";
	public static final String ENVIRONMENT_ANALYSIS_PROPERTIES_TAG = "EnvironmentAnalysisProperties";
	
	public static final String LOCATION_ATT = "location";
	public static final String LOCATION_SEPARATOR = ";";
	
	public static final String PROPERTY_ATT = "property";
	public static final String PROPERTY_SEPARATOR = ";";
	public static final String PROPERTY_OPTIONS_ATT = "propertyOptions";
	public static final String PROPERTY_OPTION_SEPARATOR = "~";
	
	public static final String PROPERTIES_ATT = "properties";
	public static final String PROPERTIES_SEPARATOR = ";";

	/**
	 * Getters return these same list objects and setters store the caller's list as given, so
	 * outside changes to either list show up here.
	 */
	protected List environmentAnalysisLocationInfos = new ArrayList();
	protected List environmentAnalysisProperties = new ArrayList();
	protected EnvironmentAnalysisPropertyComparator environmentAnalysisPropertiesComparator = new EnvironmentAnalysisPropertyComparator();
	
	public EnvironmentAnalysisReport()
	{
		super();
	}

	//cree le ReportRuntime
	public ReportRuntime createReportRuntime()
	{
		return new EnvironmentAnalysisAggReportRuntime();
	}
	
	//initialise ce Report a partir d'un Element de configuration
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
	}
	
	public void setBasicConfiguration(Element elem)
	{
		// A null element also skips the superclass configuration, leaving the report unchanged.
		if(elem == null) return;
		super.setBasicConfiguration(elem);
		
		// Location infos always come from elem and are appended to any already held, not replacing
		// them.
		setEnvironmentAnalysisLocationInfosConfiguration(elem);

		// When this file exists, property definitions come only from its root element and any in
		// elem are ignored; otherwise they are read from elem.
		File environmentAnalysisPropertiesFile = getEnvironmentAnalysisPropertiesFile();
		if(environmentAnalysisPropertiesFile.exists()){
			FileInputStream fis = null;
			try{
				// Any read or parse error is swallowed, so a broken file leaves the properties
				// list as it was; the stream is closed in finally either way.
				fis = new FileInputStream(environmentAnalysisPropertiesFile);
				Document doc = XMLUtil.parseXML(fis);
				if(doc != null) setEnvironmentAnalysisPropertiesConfiguration(doc.getDocumentElement());
			}catch(Exception e){
			}finally{
				if(fis != null) {try{fis.close();}catch(Exception e){}}
			}
		}else{
			setEnvironmentAnalysisPropertiesConfiguration(elem);
		}
	}
	
	public File getEnvironmentAnalysisPropertiesFile()
	{
		// The path is resolved against the baseFile field, not the working directory.
		return new File(baseFile, "conf/environmentAnalysisProperties.xml");
	}
	
	protected void setEnvironmentAnalysisLocationInfosConfiguration(Element elem)
	{
		List locationInfosElems = XMLUtil.getChildsElementsByTagName(elem, ENVIRONMENT_ANALYSIS_LOCATION_INFOS_TAG);
		// A missing container or one with no children leaves the list untouched; only the first
		// container is read and any later ones are ignored.
		if(locationInfosElems == null || locationInfosElems.size() <= 0) return;
		Element environmentAnalysisLocationInfosElem = (Element)locationInfosElems.get(0);
		
		List list = XMLUtil.getChildsElementsByTagName(environmentAnalysisLocationInfosElem, "EnvironmentAnalysisLocationInfo");
		if(list == null || list.size() <= 0) return;
		
		Element environmentAnalysisLocationInfoElem = null;
		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
		for(int i = 0; i < list.size(); i++)
		{
			environmentAnalysisLocationInfoElem = (Element)list.get(i);
			environmentAnalysisLocationInfo = new EnvironmentAnalysisLocationInfo();
			environmentAnalysisLocationInfo.setConfiguration(environmentAnalysisLocationInfoElem);
			// No duplicate check is made, so loading the same configuration twice doubles the
			// entries.
			addEnvironmentAnalysisLocationInfo(environmentAnalysisLocationInfo);
		}
	}
	
	protected void setEnvironmentAnalysisPropertiesConfiguration(Element elem)
	{
		List propertiesElems = XMLUtil.getChildsElementsByTagName(elem, ENVIRONMENT_ANALYSIS_PROPERTIES_TAG);
		// Same rules as for location infos: only the first container is read, and nothing changes
		// when it is missing or empty.
		if(propertiesElems == null || propertiesElems.size() <= 0) return;
		Element environmentAnalysisPropertiesElem = (Element)propertiesElems.get(0);
		
		List list = XMLUtil.getChildsElementsByTagName(environmentAnalysisPropertiesElem, "EnvironmentAnalysisProperty");
		if(list == null || list.size() <= 0) return;
		
		Element environmentAnalysisPropertyElem = null;
		EnvironmentAnalysisProperty environmentAnalysisProperty = null;
		for(int i = 0; i < list.size(); i++)
		{
			environmentAnalysisPropertyElem = (Element)list.get(i);
			environmentAnalysisProperty = new EnvironmentAnalysisProperty();
			environmentAnalysisProperty.setConfiguration(environmentAnalysisPropertyElem);
			// Each add re-sorts the list, so it stays ordered after every entry.
			addEnvironmentAnalysisProperty(environmentAnalysisProperty);
		}
	}
	
	//retourne l'Element de configuration de ce report
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// The two containers are appended to the superclass element in this order, location infos
		// first.
		getEnvironmentAnalysisLocationInfosConfiguration(doc, elem);
		getEnvironmentAnalysisPropertiesConfiguration(doc, elem);
		
		return elem;
	}
	
	public void getEnvironmentAnalysisLocationInfosConfiguration(Document doc, Element elem)
	{
		// A null list writes no container; an empty list still writes an empty container element.
		if(environmentAnalysisLocationInfos == null) return;
		
		Element environmentAnalysisLocationInfosElem = doc.createElement(ENVIRONMENT_ANALYSIS_LOCATION_INFOS_TAG);
		
		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
		Element environmentAnalysisLocationInfoElem = null;
		for(int i = 0; i < environmentAnalysisLocationInfos.size(); i++)
		{
			environmentAnalysisLocationInfo = (EnvironmentAnalysisLocationInfo)environmentAnalysisLocationInfos.get(i);
			environmentAnalysisLocationInfoElem = environmentAnalysisLocationInfo.getConfiguration(doc);
			// Entries whose getConfiguration returns null are left out of the output.
			if(environmentAnalysisLocationInfoElem != null) environmentAnalysisLocationInfosElem.appendChild(environmentAnalysisLocationInfoElem);
		}
		elem.appendChild(environmentAnalysisLocationInfosElem);
	}
	
	public void getEnvironmentAnalysisPropertiesConfiguration(Document doc, Element elem)
	{
		if(environmentAnalysisProperties == null) return;
		
		Element environmentAnalysisPropertiesElem = doc.createElement(ENVIRONMENT_ANALYSIS_PROPERTIES_TAG);
		
		EnvironmentAnalysisProperty environmentAnalysisProperty = null;
		Element environmentAnalysisPropertyElem = null;
		for(int i = 0; i < environmentAnalysisProperties.size(); i++)
		{
			environmentAnalysisProperty = (EnvironmentAnalysisProperty)environmentAnalysisProperties.get(i);
			environmentAnalysisPropertyElem = environmentAnalysisProperty.getConfiguration(doc);
			if(environmentAnalysisPropertyElem != null) environmentAnalysisPropertiesElem.appendChild(environmentAnalysisPropertyElem);
		}
		elem.appendChild(environmentAnalysisPropertiesElem);
	}
	
	public void addEnvironmentAnalysisLocationInfo(EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo)
	{
		this.environmentAnalysisLocationInfos.add(environmentAnalysisLocationInfo);
	}
	
	public void setEnvironmentAnalysisLocationInfos(List environmentAnalysisLocationInfos)
	{
		this.environmentAnalysisLocationInfos = environmentAnalysisLocationInfos;
	}
	
	public List getEnvironmentAnalysisLocationInfos()
	{
		return environmentAnalysisLocationInfos;
	}
	
	public void addEnvironmentAnalysisProperty(EnvironmentAnalysisProperty environmentAnalysisProperty)
	{
		this.environmentAnalysisProperties.add(environmentAnalysisProperty);
		// The whole list is sorted on every add, so loading n entries sorts n times.
		java.util.Collections.sort(environmentAnalysisProperties, environmentAnalysisPropertiesComparator);
	}
	
	public void setEnvironmentAnalysisProperties(List environmentAnalysisProperties)
	{
		this.environmentAnalysisProperties = environmentAnalysisProperties;
		// The sort reorders the caller's list in place, because that same list object is stored.
		java.util.Collections.sort(environmentAnalysisProperties, environmentAnalysisPropertiesComparator);
	}
	
	public List getEnvironmentAnalysisProperties()
	{
		return environmentAnalysisProperties;
	}
	
	public void updateFromProperties(Properties prop)
	{
		super.updateFromProperties(prop);
		// Runs after the superclass update, location infos before properties.
		updateEnvironmentAnalysisLocationInfosFromProperties(prop);
		updateEnvironmentAnalysisPropertiesFromProperties(prop);
	}
	
	protected void updateEnvironmentAnalysisLocationInfosFromProperties(Properties prop)
	{
		long count = 0;
		String locationStr = prop.getProperty(LOCATION_ATT);
		Properties locationProp;
		EnvironmentAnalysisLocationInfo info;
		// Keys are read as "location", then "location.1", "location.2" and so on; reading stops at
		// the first missing or empty key, so a gap ends the sequence. If "location" itself is
		// absent, the existing infos are kept.
		while(locationStr != null && locationStr.length() > 0)
		{
			// The list is cleared only once, when the first entry is found, so a present sequence
			// replaces the old infos rather than adding to them.
			if(count == 0) this.environmentAnalysisLocationInfos.clear();
			locationProp = ZalmerioUtil.getPropertiesFromString(locationStr, LOCATION_SEPARATOR, "=", false);
			info = new EnvironmentAnalysisLocationInfo();
			info.updateFromProperties(locationProp);
			// An entry without an id gets the current millis plus its index, e.g. the third entry
			// becomes "<millis>_2", so ids stay distinct within one call.
			if(info.getId() == null || info.getId().length() == 0) info.setId(System.currentTimeMillis() + "_" + count);
			addEnvironmentAnalysisLocationInfo(info);
			count++;
			
			locationStr = prop.getProperty(LOCATION_ATT+"."+count);
		}
	}
	
	protected void updateEnvironmentAnalysisPropertiesFromProperties(Properties prop)
	{
		long count = 0;
		String propertyStr = prop.getProperty(PROPERTY_ATT);
		Properties propertiesProp;
		EnvironmentAnalysisProperty property;
		boolean foundPropertyAttribute = false;
		while(propertyStr != null && propertyStr.length() > 0)
		{
			foundPropertyAttribute = true;
			// The post-increment leaves count at 1 after the first pass, so the next key read is
			// "property.1", the same numbering as for locations.
			if(count++ == 0) this.environmentAnalysisProperties.clear();
			propertiesProp = ZalmerioUtil.getPropertiesFromString(propertyStr, PROPERTY_SEPARATOR, "=", false);
			property = new EnvironmentAnalysisProperty();
			property.updateFromProperties(propertiesProp);
			// Only properties of type "select" read options; other types ignore any
			// propertyOptions value.
			if(property.getType() != null && property.getType().equals("select")){
				String propertyOptionsStr = propertiesProp.getProperty(PROPERTY_OPTIONS_ATT);
				Properties propertiesOptionsProp;
				EnvironmentAnalysisPropertyOption propertyOption;
				// Options are read from this property's own parsed values: "propertyOptions", then
				// "propertyOptions.1", "propertyOptions.2", stopping at the first missing or empty
				// one.
				long optionsCount = 1;
				while(propertyOptionsStr != null && propertyOptionsStr.length() > 0){
					// Each option string is parsed with "~" between pairs and "_*_" between key
					// and value.
					propertiesOptionsProp = ZalmerioUtil.getPropertiesFromString(propertyOptionsStr, PROPERTY_OPTION_SEPARATOR, "_*_", false);
					propertyOption = new EnvironmentAnalysisPropertyOption();
					propertyOption.updateFromProperties(propertiesOptionsProp);
					property.addEnvironmentAnalysisPropertyOption(propertyOption);
					propertyOptionsStr = propertiesProp.getProperty(PROPERTY_OPTIONS_ATT+"."+(optionsCount++));
				}
			}
			// Adding re-sorts, so options are attached before the property enters the list.
			addEnvironmentAnalysisProperty(property);
			
			propertyStr = prop.getProperty(PROPERTY_ATT+"."+count);
		}
		// no full property definitions given: only update values of the existing properties
		if(!foundPropertyAttribute){
			// This branch also runs when "property" is present but empty. Each key in the
			// "properties" string sets the value of the first existing property with that key;
			// unknown keys are ignored and no properties are created or removed.
			String propertiesStr = prop.getProperty(PROPERTIES_ATT);
			if(propertiesStr != null && propertiesStr.length() > 0){
				propertiesProp = ZalmerioUtil.getPropertiesFromString(propertiesStr, PROPERTIES_SEPARATOR, "=", false);
				java.util.Iterator it = propertiesProp.entrySet().iterator();
				Map.Entry entry = null;
				String key = null;
				String value = null;
				while(it.hasNext()){
					entry = (Map.Entry)it.next();
					key = (String)entry.getKey();
					value = (String)entry.getValue();
					for(int i = 0; i < environmentAnalysisProperties.size(); i++){
						property = (EnvironmentAnalysisProperty)environmentAnalysisProperties.get(i);
						if(key.equals(property.getKey())){
							// The list is not re-sorted after a value changes.
							property.setValue(value);
							break;
						}
					}
				}
			}
		}
	}
}
