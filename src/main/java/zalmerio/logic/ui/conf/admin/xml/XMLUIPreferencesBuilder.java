/*
 * Loads UI preference configuration from three XML files in the repository configuration directory
 * and installs the results into the UIPreferences singleton. loadConfiguration runs the default,
 * global and paradigm-info loads in that order. Each load builds a fresh container and fills it
 * only when its file exists and parses to a document with a root element. It then installs the
 * container regardless, so a missing or unreadable file leaves an empty container in place of any
 * earlier one. Properties come from Property elements under a Properties element, paradigm info
 * from ParadigmInfoProperty elements under a ParadigmInfo element, and absent attributes read as
 * empty strings or false.
 */
package zalmerio.logic.ui.conf.admin.xml;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ui.conf.ParadigmInfo;
import zalmerio.logic.ui.conf.ParadigmInfoProperty;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.conf.admin.UIPreferencesBuilder;

public class XMLUIPreferencesBuilder extends UIPreferencesBuilder{

	
	
	
	/* Paths for UI preferences configuration files */
	
	protected File repositoryConfigDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/repository").getAbsoluteFile();
	/**
	 * All three files resolve against repositoryConfigDir, which is already absolute, so the later
	 * getAbsolutePath calls hand the parser a full path whatever the working directory is.
	 */
	protected File defaultFilePath = new File(repositoryConfigDir , "general/preferencesDefault.xml");
	protected File globalFilePath = new File(repositoryConfigDir , "general/preferencesGlobal.xml");
	protected File paradigmInfoFilePath = new File(repositoryConfigDir , "general/paradigmInfo.xml");
	
	
	
	
	/* Start  - Entity properties XML configuration tags  */

	public static final String PROPERTIES_ELE = "Properties";
	/**
	 * Property elements are searched for under the Properties element, not directly under the
	 * document root.
	 */
	public static final String	PROPERTY_ELE = "Property";

	public static final  String	EDGE_PARADIGM_ID_ATT = "edgeParadigmId";
	public static final  String	GLOBAL_PROPERTY_ID_ATT = "globalPropertyId";
	public static final  String	PROPERTY_TYPE_ATT = "propertyType";
	public static final  String	PROPERTY_NAME_ATT = "propertyName";
	public static final  String	PROPERTY_KEY_ATT = "propertyKey";
	public static final  String	PROPERTY_VALUE_ATT = "propertyValue";
	public static final  String	PROPERTY_ID_ATT = "id";

	public static final String	PROPERTY_GROUP_TYPE_ATT = "groupType";

	/* End  - Entity properties XML configuration tags  */
	
	
	
	
	
	/* ParadigmInfo properties / tags */
	
	public static final String PARADIGM_INFO_ELE = "ParadigmInfo";
	/**
	 * ParadigmInfoProperty elements are read from inside a ParadigmInfo element; isDefault is the
	 * only attribute read as a boolean.
	 */
	public static final String PARADIGM_INFO_PROPERTY_ELE = "ParadigmInfoProperty";
	
	public static final String INFO_DESC_ATT = "desc";
	public static final String INFO_NAME_ATT = "name";
	public static final String INFO_KEY_ATT = "key";
	public static final String INFO_VALUE_ATT = "value";
	public static final String INFO_IS_DEFAULT_ATT = "isDefault";
	
	// Populate the UIPreferences with the properties from the Default file
	protected void loadDefaultProperties() {
		
		
		UIProperties defaultProperties = new UIProperties();
		// The default set is built with default checking turned off, unlike the global set, which
		// uses the constructor taking true.
		defaultProperties.setCheckForDefaults(false);

		if (defaultFilePath.exists()) {
			// A null document or root element skips loading but still falls through to install the
			// empty set below.
			Document doc = XMLUtil.parseXML(defaultFilePath.getAbsolutePath());
			if (doc != null) {
				Element docElem = doc.getDocumentElement();
				if (docElem != null) {
					loadProperties(docElem, defaultProperties);
				}
			}
		}
	
		// Installed even when nothing was read, replacing whatever default set UIPreferences held
		// before.
		UIPreferences.getInstance().setDefaultProperies(defaultProperties);
		
		
	}
	
	
	
	
	protected void loadGlobalProperties() {
		
		UIProperties globalProperties = new UIProperties(true);
		if (globalFilePath.exists()) {
			Document doc = XMLUtil.parseXML(globalFilePath.getAbsolutePath());
			if (doc != null) {
				Element docElem = doc.getDocumentElement();
				if (docElem != null) {
					loadProperties(docElem, globalProperties);
				}
			}
		}
		
		// Same rule as the defaults: the global set is replaced even when the file is absent.
		UIPreferences.getInstance().setGlobalProperties(globalProperties);

	}

	
	/* Generic function to populate a UIProperties */
	
	protected void loadProperties(Element elem, UIProperties properties) {

		List list;
		int i;
		Element e;
		

		// The parameter is reused to hold the nested Properties element; when there is none, the
		// container is left unchanged.
		elem = XMLUtil.getElementByTagName(elem, PROPERTIES_ELE);
		if (elem == null) {
			return;
		}
		
		
		list = XMLUtil.getElementsByTagName(elem, PROPERTY_ELE);
		// Each Property element becomes one UIProperty, added in the order XMLUtil returns them;
		// how repeated keys are handled is left to UIProperties.addProperty.
		for (i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			UIProperty property = createUIProperty(e);
			properties.addProperty(property);
		}// for

	}// loadProperties
	
	/**
	 * Reads six attributes, each defaulting to an empty string when absent. For example, a
	 * Property element carrying only propertyName color and propertyValue red gives name "color",
	 * value "red", and empty type, key, id and group type.
	 */
	public UIProperty createUIProperty(Element elem)  {
		
		UIProperty property;
		
		property = new UIProperty();
		property.setName(XMLUtil.getAttribute(elem, PROPERTY_NAME_ATT, ""));
		property.setType(XMLUtil.getAttribute(elem, PROPERTY_TYPE_ATT, ""));
		property.setKey(XMLUtil.getAttribute(elem, PROPERTY_KEY_ATT, ""));
		property.setValue(XMLUtil.getAttribute(elem, PROPERTY_VALUE_ATT, ""));
		property.setId(XMLUtil.getAttribute(elem, PROPERTY_ID_ATT,""));
		property.setGroupType(XMLUtil.getAttribute(elem, PROPERTY_GROUP_TYPE_ATT,""));

		return property;
		
	}
	
	
	
	
	
	/*
	 * This method will load the paradigm information
	 */
	public void loadParadigmInfo(){		
		
		ParadigmInfo paradigmInfo = new ParadigmInfo();
		
		if (paradigmInfoFilePath.exists()) {
			Document doc = XMLUtil.parseXML(paradigmInfoFilePath.getAbsolutePath());
			if (doc != null) {
				Element docElem = doc.getDocumentElement();
				if (docElem != null) {
					loadParadigmInfo(docElem, paradigmInfo);
				}
			}
		}		
		// Installed unconditionally, like the property sets, so an absent file leaves an empty
		// ParadigmInfo in UIPreferences.
		UIPreferences.getInstance().setParadigmInfo(paradigmInfo);
		
	}
	
	
	
	/**
	 * Each ParadigmInfoProperty is added as read; only isDefault uses a typed default, false, so
	 * an element without that attribute is not marked default.
	 */
	public void loadParadigmInfo(Element elem, ParadigmInfo paradigmInfo) {

		List list;
		int i;
		Element e;
		elem = XMLUtil.getElementByTagName(elem, PARADIGM_INFO_ELE);
		
		if (elem == null) {
			return;
		}
		
		list = XMLUtil.getElementsByTagName(elem, PARADIGM_INFO_PROPERTY_ELE);
		for (i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			
			ParadigmInfoProperty property = new ParadigmInfoProperty();			
			property.setName(XMLUtil.getAttribute(e, INFO_NAME_ATT, ""));			
			property.setDescription(XMLUtil.getAttribute(e, INFO_DESC_ATT, ""));
			property.setKey(XMLUtil.getAttribute(e, INFO_KEY_ATT, ""));
			property.setValue(XMLUtil.getAttribute(e, INFO_VALUE_ATT, ""));
			property.setDefault(XMLUtil.getAttribute(e, INFO_IS_DEFAULT_ATT, false));
			paradigmInfo.addParadigmInfoProperty(property);
		}// for

	}// loadParadigmInfo
	
	
	
	@Override
	public boolean deleteDefaultProperties(String type, String key) {
		return false;
	}

	@Override
	public boolean deleteGlobalProperties(String type, String id) {
		return false;
	}

	@Override
	public boolean deletePropertiesForEntity(String entityPaqradigmId, String queryKey) {
		return false;
	}

	@Override
	public UIProperties getAllPropertiesForEntity(String entityPaqradigmId, String queryKey, boolean includeDefaults, String groupType) {
		return new UIProperties();
	}

	@Override
	public UIProperty getPropertyForEntity(String entityPaqradigmId, String queryKey, String type, String key, String groupType) {
		return null;
	}

	@Override
	public boolean insertDefaultProperties(UIProperty property) {
		return false;
	}

	@Override
	public boolean insertGlobalProperties(UIProperty property) {
		return false;
	}

	@Override
	public boolean insertPropertyForEntity(String entityPaqradigmId, String queryKey, String queryLastId, UIProperty property) {
		return false;
	}

	@Override
	public boolean updateDefaultProperties(UIProperty property) {
		return false;
	}

	@Override
	public boolean updateGlobalProperties(UIProperty property) {
		return false;
	}




	@Override
	public void setConfiguration(Element elem) {
		
	}




	/**
	 * The three loads read separate files and each installs its result through its own
	 * UIPreferences setter.
	 */
	@Override
	public void loadConfiguration() {
		loadDefaultProperties();
		loadGlobalProperties();
		loadParadigmInfo();	
	}


}
