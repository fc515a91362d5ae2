/*
 * Base class for configurable HTML form items. Subclasses render the items through representItem.
 * setConfiguration copies the attributes of an XML element into fields and builds the nested
 * Constraints, ScriptItem and CssItem objects. getConfiguration writes those fields back into a
 * new element. At request time, update carries over the value the item had in the last portal
 * request, and shouldDisplay decides from the main selection and the constraints whether the item
 * appears. The shared comparator orders items by seqId and then by display text.
 */
package zalmerio.eye.util.ui.html;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.portal.UserPortalLbmRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * Subclasses supply representItem and may override update, setConfiguration and getConfiguration,
 * calling super to keep the base attributes. Implementing Cloneable lets clone rely on
 * Object.clone.
 */
public abstract class HtmlDisplayItem implements Cloneable{

	
	/**
	 * Tag name of the element that getConfiguration creates. HtmlDisplayItemContainer reads child
	 * elements with this tag as nested items.
	 */
	public static final String HTML_DISPLAY_ITEM_TAG = "HtmlDisplayItem";
	
	/**
	 * XML attribute names shared by setConfiguration and getConfiguration, so renaming one changes
	 * both the form that is read and the form that is written.
	 */
	public static final String TYPE_ATT = "type";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DISPLAY_TEXT_ATT = "displayText";
	public static final String VALUE_ATT = "valueText";
	public static final String MANDATORY_ATT = "mandatory";
	public static final String MANDATORY_GROUP_ATT = "mandatoryGroup";
	public static final String SEQ_ID_ATT = "sequenceId";
	public static final String WIDTH_ATT = "width";
	public static final String HEIGHT_ATT = "height";
	public static final String STYLE_ATT = "style";
	public static final String HTML_CLASS_ATT = "htmlClass";
	public static final String ON_CHANGE_FUNCTION_ATT = "onChange";
	public static final String ZALMERIO_TYPE_ATT = "zalmerioType";
	public static final String ZALMERIO_SUB_TYPE_ATT = "zalmerioSubType";
	public static final String FILTER_ON_COLUMN_ATT = "filterOnColumn";
	public static final String DEPENDENCY_ATT = "dependency";
	public static final String MAIN_SELECTION_ATT = "mainSelection";
	public static final String AUTOMATIC_ATT = "automatic";

	
	//Mandatory param type
	public static final int NON_MANDATORY = 0;
	/**
	 * Values of mandatoryType, stored under the mandatory attribute as their number. isMandatory
	 * tests for 1 and isGroupMandatory tests for 2.
	 */
	public static final int MANDATORY = 1;
	public static final int GROUP_MANDATORY = 2;
	
	
	protected String type;
	protected String id;
	protected String name;
	protected String displayText;
	protected String value;
	/**
	 * Left out of the XML while it is NON_MANDATORY, so 0 is both the field default and the
	 * fallback setConfiguration passes.
	 */
	protected int mandatoryType = NON_MANDATORY;
	protected String mandatoryGroup;
	/**
	 * Primary sort key of the comparator. setConfiguration passes -1 as its fallback, and
	 * getConfiguration writes it on every call, even when it is -1.
	 */
	protected int seqId;
	protected String width;
	protected String height;
	protected String style;
	protected String htmlClass;
	protected String onChangeFunction; 
	protected String zalmerioType;
	protected String zalmerioSubType;
	/**
	 * Starts true, setConfiguration passes true as its fallback, and getConfiguration writes it on
	 * every call.
	 */
	protected boolean filterOnColumn = true;
	/**
	 * When set, shouldDisplay hides the item unless the request's non-empty main selection equals
	 * this string.
	 */
	protected String dependency;
	protected boolean mainSelection;
	protected boolean automatic;
	protected Constraints constraints;
	/**
	 * Both lists start empty so that addScript and addCss work without any configuration. The
	 * setters for the XML sections replace a list only when the matching section is present.
	 */
	protected List scripts = new LinkedList(); //ScriptItem
	protected List css = new LinkedList(); //CssItem


	//type
	public static final String TEXT_TYPE = "text";
	public static final String SELECT_TYPE = "select";
	public static final String OPTION_TYPE = "option";
	public static final String TIME_FRAME_TYPE = "timeFrame";

	
	protected static final Logger log = Logger.getLogger(HtmlDisplayItem.class);
	
	
	/**
	 * The comparator has no state, so this single instance serves every sort.
	 */
	public static final HtmlDisplayItemComparator htmlDisplayItemComp = new HtmlDisplayItemComparator();
	
	public abstract HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest repRequest);
	
	
	/**
	 * The dependency test runs only when the request has a non-empty main selection and this item
	 * has a dependency. For example, main selection "A" hides an item whose dependency is "B" but
	 * shows an item with no dependency. Constraints are checked only when that test passed. A null
	 * request skips the dependency test and is handed to checkConstraints as null.
	 */
	public boolean shouldDisplay(HtmlDisplayItemRepresentationRequest repRequest){
		boolean result = true;
		String dependency = repRequest != null ? repRequest.getMainSelection() : null;
		if(dependency != null && dependency.length() > 0 && getDependency() != null){
			result = dependency.equals(getDependency());
		}
		
		//Check constraints - if those exist and item should still be displayed
		if(result){
			Constraints c = getConstraints();
			if(c != null){
				result = c.checkConstraints(repRequest);
			}
		}
		
		return result;
	}//eof
	
	
	
	
	
	//Updates value + any display items dynamic data (from DB or other external resources)
	public void update(HtmlDisplayItemRepresentationRequest repRequest){
		updateValue(repRequest);
		//overide
	}
	
	
	//Updates value according to last request
	public void updateValue(HtmlDisplayItemRepresentationRequest repRequest){
		// repRequest must not be null. A missing last request or a missing item array leaves the
		// value unchanged.
		UserPortalLbmRequest lastRequest = repRequest.getLastUserPortalLbmRequest();
		if(lastRequest != null){
			HtmlDisplayItem[] lastRequestDisplayItems = lastRequest.getHtmlDisplayItemsArr();
			if(lastRequestDisplayItems != null){
				for(int i = 0; i < lastRequestDisplayItems.length; i++){
					// Items are matched by id and the first match wins. When nothing matches, the
					// current value stays.
					if(lastRequestDisplayItems[i].getId().equals(getId())){
						setValue(lastRequestDisplayItems[i].getValue());
						return;
					}
				}
			}
		}
	}//eof
	
	
	/**
	 * Every basic field is assigned on each call, so a value set earlier is replaced. The third
	 * argument of each getAttribute call is the fallback passed for that field.
	 */
	public void setConfiguration(Element elem){
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDisplayText(XMLUtil.getAttribute(elem, DISPLAY_TEXT_ATT, null));
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, null));
		setMandatoryType(XMLUtil.getAttribute(elem, MANDATORY_ATT, HtmlDisplayItem.NON_MANDATORY));
		setMandatoryGroup(XMLUtil.getAttribute(elem, MANDATORY_GROUP_ATT, null));
		setSeqId(XMLUtil.getAttribute(elem, SEQ_ID_ATT, -1));
		setWidth(XMLUtil.getAttribute(elem, WIDTH_ATT, null));
		setHeight(XMLUtil.getAttribute(elem, HEIGHT_ATT, null));
		setStyle(XMLUtil.getAttribute(elem, STYLE_ATT, null));
		setHtmlClass(XMLUtil.getAttribute(elem, HTML_CLASS_ATT, null));
		setOnChangeFunction(XMLUtil.getAttribute(elem, ON_CHANGE_FUNCTION_ATT, null));
		setZalmerioType(XMLUtil.getAttribute(elem, ZALMERIO_TYPE_ATT, null));
		setZalmerioSubType(XMLUtil.getAttribute(elem, ZALMERIO_SUB_TYPE_ATT, null));
		setFilterOnColumn(XMLUtil.getAttribute(elem, FILTER_ON_COLUMN_ATT, true));
		setDependency(XMLUtil.getAttribute(elem, DEPENDENCY_ATT, null));
		setMainSelection(XMLUtil.getAttribute(elem, MAIN_SELECTION_ATT, false));
		setAutomatic(XMLUtil.getAttribute(elem, AUTOMATIC_ATT, false));
		
		// Constraints are replaced only when a Constraints element is found; otherwise any earlier
		// constraints stay.
		Element constraintsElem = XMLUtil.getFirstElementByTagName(elem, "Constraints");
		if(constraintsElem != null){
			Constraints constraints = new Constraints();
			constraints.setConfiguration(constraintsElem);
			setConstraints(constraints);
		}
		
		// Scripts and styles are read after the basic attributes, through protected methods that
		// subclasses can override.
		this.setScriptsConfiguration(elem);
		this.setCssConfiguration(elem);
	}//eof
	
	
	/**
	 * The scripts list is replaced only when a ScriptItems element with a non-null child list is
	 * found. In that case scripts added earlier through addScript are dropped; otherwise they are
	 * kept. Items keep the order of their elements.
	 */
	protected void setScriptsConfiguration(Element elem){
		Element scriptsElem = XMLUtil.getElementByTagName(elem, "ScriptItems");
		if(scriptsElem != null){
			List scriptElements = XMLUtil.getChildsElementsByTagName(scriptsElem, "ScriptItem");
			if(scriptElements != null){
				scripts = new LinkedList();
				for(int i = 0; i < scriptElements.size(); i++){
					Element e = (Element)scriptElements.get(i);
					ScriptItem script = new ScriptItem();
					script.setConfiguration(e);
					scripts.add(script);
				}
			}
		}
	}//eof
	
	
	/**
	 * The css list is replaced under the same rule as the scripts list, using CssItems and CssItem
	 * elements.
	 */
	protected void setCssConfiguration(Element elem){
		Element cssElem = XMLUtil.getElementByTagName(elem, "CssItems");
		if(cssElem != null){
			List cssElements = XMLUtil.getChildsElementsByTagName(cssElem, "CssItem");
			if(cssElements != null){
				css = new LinkedList();
				for(int i = 0; i < cssElements.size(); i++){
					Element e = (Element)cssElements.get(i);
					CssItem cssItem = new CssItem();
					cssItem.setConfiguration(e);
					css.add(cssItem);
				}
			}
		}
	}//eof
	
	
	
	/**
	 * The classKey attribute records the name of the runtime subclass, so the element shows which
	 * class produced it.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(HTML_DISPLAY_ITEM_TAG);
		String className = this.getClass().getName();
		elem.setAttribute("classKey", className);
		
		// String fields that are null are left out instead of being written as empty attributes.
		String s;
		if((s = getType()) != null){
			elem.setAttribute(TYPE_ATT, s);
		}
		
		if((s = getId()) != null){
			elem.setAttribute(ID_ATT, s);
		}
		
		if((s = getName()) != null){
			elem.setAttribute(NAME_ATT, s);
		}
		
		if((s = getDisplayText()) != null){
			elem.setAttribute(DISPLAY_TEXT_ATT, s);
		}
		
		if((s = getValue()) != null){
			elem.setAttribute(VALUE_ATT, s);
		}
		
		if(getMandatoryType() != NON_MANDATORY){
			elem.setAttribute(MANDATORY_ATT, String.valueOf(getMandatoryType()));
		}
		
		if((s = getMandatoryGroup()) != null){
			elem.setAttribute(MANDATORY_GROUP_ATT, s);
		}
		
		// Written on every call, unlike the optional attributes around it.
		elem.setAttribute(SEQ_ID_ATT, String.valueOf(getSeqId()));
		
		if((s = getWidth()) != null){
			elem.setAttribute(WIDTH_ATT, s);
		}
		
		if((s = getHeight()) != null){
			elem.setAttribute(HEIGHT_ATT, s);
		}
		
		if((s = getStyle()) != null){
			elem.setAttribute(STYLE_ATT, s);
		}
		
		if((s = getHtmlClass()) != null){
			elem.setAttribute(HTML_CLASS_ATT, s);
		}
		
		if((s = getOnChangeFunction()) != null){
			elem.setAttribute(ON_CHANGE_FUNCTION_ATT, s);
		}
		
		if((s = getZalmerioType()) != null){
			elem.setAttribute(ZALMERIO_TYPE_ATT, s);
		}
		
		if((s = getZalmerioSubType()) != null){
			elem.setAttribute(ZALMERIO_SUB_TYPE_ATT, s);
		}
		
		elem.setAttribute(FILTER_ON_COLUMN_ATT, String.valueOf(isFilterOnColumn()));
		
		if((s = getDependency()) != null){
			elem.setAttribute(DEPENDENCY_ATT, s);
		}
		
		// mainSelection and automatic are written only when true, which matches the false fallback
		// setConfiguration passes.
		if(isMainSelection()){
			elem.setAttribute(MAIN_SELECTION_ATT, "true");
		}
		
		if(isAutomatic()){
			elem.setAttribute(AUTOMATIC_ATT, "true");
		}
		
		//Add scripts configuration
		Element scriptsElem = this.getScriptsConfiguration(doc);
		// The ScriptItems and CssItems children follow the attributes, and subclasses append their
		// own children after them.
		if(scriptsElem != null)elem.appendChild(scriptsElem);
		
		//Add css configuration
		Element cssElem = this.getCssConfiguration(doc);
		if(cssElem != null)elem.appendChild(cssElem);
		
		
		return elem;
	}//eof
	
	
	
	/**
	 * Returns null for a null or empty list, so getConfiguration adds no empty ScriptItems
	 * element. For example, one script gives a ScriptItems element with one child. Children whose
	 * getConfiguration returns null are skipped.
	 */
	protected Element getScriptsConfiguration(Document doc){
		Element scriptsElem = null;
		if(scripts != null && scripts.size() > 0){
			scriptsElem = doc.createElement("ScriptItems");
			for(int i = 0; i < scripts.size(); i++){
				ScriptItem script = (ScriptItem)scripts.get(i);
				Element e = script.getConfiguration(doc);
				if(e != null)scriptsElem.appendChild(e);
			}
		}
		
		return scriptsElem;
	}//eof
	
	
	/**
	 * Works like getScriptsConfiguration, with the CssItems and CssItem names.
	 */
	protected Element getCssConfiguration(Document doc){
		Element cssElem = null;
		if(css != null && css.size() > 0){
			cssElem = doc.createElement("CssItems");
			for(int i = 0; i < css.size(); i++){
				CssItem cssItem = (CssItem)css.get(i);
				Element e = cssItem.getConfiguration(doc);
				if(e != null)cssElem.appendChild(e);
			}
		}
		
		return cssElem;
	}//eof
	
	
	/**
	 * Appends to the current list, so scripts added here keep their order when getConfiguration
	 * writes them.
	 */
	public void addScript(ScriptItem script){
		scripts.add(script);
	}//eof
	
	//Return JS code that can be embeded directly in HTML code
	public String getInlineScript(String baseDirectory){
		return null;
	}
	
	public void addCss(CssItem cssItem){
		css.add(cssItem);
	}//eof

	
	/**
	 * Object.clone copies the fields one by one, so the copy shares the scripts and css lists and
	 * the constraints object with the original. If CloneNotSupportedException occurs, it is logged
	 * and null is returned.
	 */
	public Object clone(){
		HtmlDisplayItem displayItem = null;
		try{
			displayItem = (HtmlDisplayItem)super.clone();
		}
		catch(CloneNotSupportedException e){
			log.error("Failed to clone HtmlDisplayItem", e);
		}
		return displayItem;
	}//eof

	
	/**
	 * Adds only this item's name, which may be null. Containers override this to add their
	 * children's names after their own.
	 */
	public void addToList(List list){
		list.add(getName());
	}//eof
	
	
	/**
	 * Group-mandatory items return false here; isGroupMandatory covers them.
	 */
	public boolean isMandatory(){
		if(getMandatoryType() == MANDATORY)return true;
		return false;
	}
	
	
	public boolean isGroupMandatory(){
		if(getMandatoryType() == GROUP_MANDATORY)return true;
		return false;
	}
	
	///////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDisplayText() {
		return displayText;
	}


	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}


	public String getValue() {
		return value;
	}


	public void setValue(String value) {
		this.value = value;
	}


	public int getMandatoryType() {
		return mandatoryType;
	}


	public void setMandatoryType(int mandatoryType) {
		this.mandatoryType = mandatoryType;
	}


	public String getMandatoryGroup() {
		return mandatoryGroup;
	}


	public void setMandatoryGroup(String mandatoryGroup) {
		this.mandatoryGroup = mandatoryGroup;
	}


	public int getSeqId() {
		return seqId;
	}


	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}


	public String getWidth() {
		return width;
	}


	public void setWidth(String widht) {
		this.width = widht;
	}


	public String getHeight() {
		return height;
	}


	public void setHeight(String height) {
		this.height = height;
	}


	public String getStyle() {
		return style;
	}


	public void setStyle(String style) {
		this.style = style;
	}


	public String getHtmlClass() {
		return htmlClass;
	}


	public void setHtmlClass(String htmlClass) {
		this.htmlClass = htmlClass;
	}


	public String getOnChangeFunction() {
		return onChangeFunction;
	}


	public void setOnChangeFunction(String onChangeFunction) {
		this.onChangeFunction = onChangeFunction;
	}


	public String getZalmerioType() {
		return zalmerioType;
	}


	public void setZalmerioType(String zalmerioType) {
		this.zalmerioType = zalmerioType;
	}


	public String getZalmerioSubType() {
		return zalmerioSubType;
	}


	public void setZalmerioSubType(String zalmerioSubType) {
		this.zalmerioSubType = zalmerioSubType;
	}


	public boolean isFilterOnColumn() {
		return filterOnColumn;
	}


	public void setFilterOnColumn(boolean filterOnColumn) {
		this.filterOnColumn = filterOnColumn;
	}


	public String getDependency() {
		return dependency;
	}


	public void setDependency(String dependency) {
		this.dependency = dependency;
	}


	public boolean isMainSelection() {
		return mainSelection;
	}


	public void setMainSelection(boolean mainSelection) {
		this.mainSelection = mainSelection;
	}


	public boolean isAutomatic() {
		return automatic;
	}


	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}


	public List getScripts() {
		return scripts;
	}


	public void setScripts(List scripts) {
		this.scripts = scripts;
	}
	
	
	
	public List getCss() {
		return css;
	}


	public void setCss(List css) {
		this.css = css;
	}





	/**
	 * Null sorts first, then items by ascending seqId, then by display text with null first and
	 * String.compareTo. For example, seqIds 2 and 5 give -1 whatever the text, and equal seqIds
	 * with texts "b" and "a" give a positive result. Arguments that are not HtmlDisplayItem
	 * instances throw ClassCastException.
	 */
	static class HtmlDisplayItemComparator implements Comparator, Serializable{
		private static final long serialVersionUID = 4782579351665417549L;

		public int compare(Object obj0, Object obj1) {
			if(obj0 == obj1)return 0;
			if(obj0 == null)return -1;
			if(obj1 == null)return 1;
			HtmlDisplayItem di0 = (HtmlDisplayItem)obj0;
			HtmlDisplayItem di1 = (HtmlDisplayItem)obj1;
			
			//Compare sequence id
			int seq0 = di0.getSeqId();
			int seq1 = di1.getSeqId();
			if(seq0 < seq1)return -1;
			if(seq0 > seq1)return 1;
			
			//compare displayText
			String dt0 = di0.getDisplayText();
			String dt1 = di1.getDisplayText();
			// Two null texts count as equal, so items with the same seqId and no text tie.
			if(dt0 == null && dt1 == null)return 0;
			if(dt0 == null)return -1;
			if(dt1 == null)return 1;
			return dt0.compareTo(dt1);
		}
	}


	public Constraints getConstraints() {
		return constraints;
	}


	public void setConstraints(Constraints constraints) {
		this.constraints = constraints;
	}

	
	
}//eoc
