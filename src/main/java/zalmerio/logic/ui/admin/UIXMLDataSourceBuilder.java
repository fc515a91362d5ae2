/*
 * Holds the editing state for an XML data source behind an atomic paradigm. createNewDataSource
 * starts from blank defaults, while loadFromDataSource and duplicateDataSource fill the builder
 * from an existing paradigm's log browser manager through intiFromDataSource and then call
 * updateBuilder. Pattern infos are created as LogicPatternElementInfo through the factory
 * overrides. initMappingInfo marks the infos matched by the MQ mapping key for the current ID as
 * unique and copies their values. When the log browser manager is initialised, the paradigm
 * receives the builder's name, description, ID and browser, and the data source reads a template
 * XML file named after the ID.
 */
package zalmerio.logic.ui.admin;

import java.util.Properties;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder.AttributeInfo;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder.PatternElementInfo;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;
import zalmerio.logic.ui.conf.XpoLogicInitiator;

public class UIXMLDataSourceBuilder extends XMLLogBrowserBuilder{
	
	protected Element dsElement;
	protected ZalmeRioAtomicParadigm atomicParadigm;
	protected Properties metaDataProp;
	
	
	
	public UIXMLDataSourceBuilder(){
		super();
		setAppendTagNameToAttribute(true);
		metaDataProp=new Properties();
	}
	public void createNewDataSource(){
		atomicParadigm=new ZalmeRioAtomicParadigm();
		atomicParadigm.setName("");
		atomicParadigm.setDescription("");
		setName("");
		setLogDescription("");
		// A new source starts with root tag "ROOT" and the "default" marker for both time zone and
		// charset.
		setTagName("ROOT");
		setTimeZoneId("default");
		setCharset("default");
	}
	public void duplicateDataSource(String atomicId){
		try{
			if(intiFromDataSource(atomicId)){
				// Both the builder ID and the paradigm ID are cleared, so the copy carries neither
				// of the source's IDs.
				setID(null);
				atomicParadigm.setId(null);
				setName("copy of "+logBrowserName);
				updateBuilder();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void loadFromDataSource(String atomicId){
		try{
			if(intiFromDataSource(atomicId)){
				updateBuilder();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Returns false when no paradigm has the ID or when its data source has no log browser
	 * manager; in the second case atomicParadigm still holds the clone.
	 */
	protected boolean intiFromDataSource(String atomicId) throws Exception{
		atomicParadigm=(ZalmeRioAtomicParadigm)XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(atomicId);
		if(atomicParadigm==null) return false;
		else atomicParadigm=(ZalmeRioAtomicParadigm)atomicParadigm.clone();
		LogBrowsingManager lbm=null;
		lbm=SiteManagment.getInstance().getLogBrowserManager( atomicParadigm.getDataSourceId());
		if(lbm!=null){
			setID(lbm.getId());
			setName(lbm.getName());
			setLogDescription(lbm.getDescription());
			setLogsDirectory(XMLLogAdminHelper.getLogDirectory(lbm));
			// Only the first file-name pattern is used; an empty list throws, and the public
			// callers catch and print the exception.
			setLogsFileNamePattern((String)XMLLogAdminHelper.getLogFilesPattern(lbm).get(0));
			setTagName(XMLLogAdminHelper.getTagName(lbm));
			// "default" stands for the manager's default time zone; otherwise the zone ID is
			// stored.
			setTimeZoneId(lbm.isUsingDefaultTimeZone()?"default":lbm.getTimeZone().getID());
			setCharset(lbm.getCharset());
			getLogBrowserManager().setRecordMask(lbm.getRecordMask());
			setElementPatternsParser(XMLLogAdminHelper.getElementPatternsParser(lbm,true));
			// The infos are rebuilt from the parser before the mapping is applied, because
			// initMappingInfo walks these infos.
			buildElementsPatternInfoFromParser();
			setDataSourceElement(XMLLogAdminHelper.getFirstElementRecord(lbm));
			initMappingInfo();
			return true;
		}else return false;
	}
	/**
	 * init copy the mapping infos from the original mapping (if exists)
	 * to the current mapping configuration
	 *
	 */
	public void initMappingInfo(){
		// Uses the current logBrowserID, so it must run after the ID is set, as it does in
		// intiFromDataSource.
		initMappingInfo(logBrowserID);
	}
	protected void initMappingInfo(String id){
		MQXMLLinearDataMapping ds=MQDataSourceAdmin.getMQXMLLinearDataMapping();
		if(ds!=null){
			MQXMLLinearDataMapping.MapKey mapKey=ds.getKeyByReference(id);
			
			// Without a mapping key for this ID, nothing is marked and metaDataProp keeps its
			// previous value.
			if(mapKey!=null){
				initMetadataproperties(mapKey);
				for(int i=0;i<getElementsPatternInfoCount();i++){
					LogicPatternElementInfo info=getLogicElementPatternInfoAt(i);
					for(int j=0;j<mapKey.elementsName.length;j++){
						// An entry matches on tag name and on attribute name, where == also
						// accepts null on both sides. Example: the entry ("ORDER", null, "42")
						// marks the info for tag ORDER that has a null property key and sets its
						// unique value to "42". Only the first matching entry is applied.
						if(		mapKey.elementsName[j].equals(info.getTagName()) && 
								(mapKey.attributesName[j]==info.getPropertyKey() ||(mapKey.attributesName[j]!=null && mapKey.attributesName[j].equals(info.getPropertyKey())))
								)
						{
							info.setUniqueSelected(true);
							info.setUniqueValue(mapKey.values[j]);
							break;
						}
					}
				}
			}else return;
		}
	}
	protected void initMetadataproperties(MQXMLLinearDataMapping.MapKey mapKey){
		// The mapping key's Properties object is assigned by reference, not copied, so edits made
		// through the getter change the key's properties too.
		metaDataProp=mapKey.metaDataProp;
	}
	public Element getDataSourceElement() {
		return dsElement;
	}
	public void setDataSourceElement(Element dsElement) {
		this.dsElement = dsElement;
	}
	public void setDataSourceElement(String elem) {
		setDataSourceElement(XMLUtil.parseString(elem));
	}
	public String getDataSourceElementAsString() {
		// Returns an empty string when no record element is set.
		return(dsElement==null)?"":XMLUtil.getXml(dsElement,true);
	}
	protected LogDataSource createLogDataSource() throws Exception {
		// A cached data source is returned as is. Otherwise the builder is pointed at the template
		// file TEMPLATES_DIR + ID + ".xml", the same path getTemplatePath gives, which replaces
		// any directory and pattern loaded from an existing source.
		if(logDataSource!=null) return logDataSource;
		setLogsDirectory(UIDataSourceHelper.TEMPLATES_DIR);
		setLogsFileNamePattern(logBrowserID+".xml");
		return super.createLogDataSource();
	}
	protected void initLogBrowserManager(){
		super.initLogBrowserManager();
		// atomicParadigm must be non-null here, so createNewDataSource or a successful load has to
		// come first.
		atomicParadigm.setName(logBrowserName);
		atomicParadigm.setDescription(logdescription);
		atomicParadigm.setDataSourceId(logBrowserID);
		atomicParadigm.setLbm(logBrowser);
	}
	public String getTemplatePath() {
		return UIDataSourceHelper.TEMPLATES_DIR+logBrowserID+".xml";
	}
	public void buildElementsPatternInfo(){
		// Skipped when no record element is set, which leaves the infos unchanged.
		if(dsElement!=null)
			super.buildElementsPatternInfo(dsElement);
	}
	public LogicPatternElementInfo getLogicElementPatternInfoAt(int index){
		// The cast relies on the factory overrides below, which create only
		// LogicPatternElementInfo.
		return (LogicPatternElementInfo)elementsInfo[index];
	}
	
	/**
	 *A pattern element info overriding to add the unique value mapping .
	 * This class override the inner class <code>PatternElementInfo</code>.
	 *
	 */
	public class LogicPatternElementInfo extends PatternElementInfo implements Cloneable{
		/**
		 * Set by initMappingInfo when a mapping entry matches this info's tag and attribute.
		 */
		protected boolean isUniqueSelected;
		protected String uniqueValue;
		
		public LogicPatternElementInfo(Element elem,Properties condParams,String zalmerioPattern){
			super(elem,condParams,zalmerioPattern); 
		}
		public LogicPatternElementInfo(Element elem,String propertyKey,Properties condParams,String zalmerioPattern){
			super(elem,propertyKey,condParams,zalmerioPattern);
		}
		public LogicPatternElementInfo(String tagName,AttributeInfo[] attributes,String propertyKey,Properties condParams,String zalmerioPattern){
			super(tagName,attributes,propertyKey,condParams,zalmerioPattern);
		}

		public boolean isUniqueSelected() {
			return isUniqueSelected;
		}

		public void setUniqueSelected(boolean isUniqueSelected) {
			this.isUniqueSelected = isUniqueSelected;
		}

		public String getUniqueValue() {
			// A null value is reported as an empty string.
			return uniqueValue==null?"":uniqueValue;
		}

		public void setUniqueValue(String uniqueValue) {
			this.uniqueValue = uniqueValue;
		}
		
	}
	
	/**
	 * These overrides make infos built through the base builder's factory carry the unique-value
	 * fields.
	 */
	protected PatternElementInfo createPatternElementInfo(Element elem,Properties condParams,String zalmerioPattern){
		return new LogicPatternElementInfo(elem, condParams, zalmerioPattern);
	}
	protected PatternElementInfo createPatternElementInfo(String tagName,AttributeInfo[] attributes,String propertyKey,Properties condParams,String zalmerioPattern){
		return new LogicPatternElementInfo(tagName, attributes, propertyKey,condParams, zalmerioPattern);
	}
	protected PatternElementInfo createPatternElementInfo(Element elem,String propertyKey,Properties condParams,String zalmerioPattern){
		return new LogicPatternElementInfo(elem, propertyKey,condParams, zalmerioPattern);
	}
	public ZalmeRioAtomicParadigm getAtomicParadigm() {
		return atomicParadigm;
	}
	/**
	 * @return Returns the metaDataProp.
	 */
	public Properties getMetaDataProperties() {
		return metaDataProp;
	}
	/**
	 * @param metaDataProp The metaDataProp to set.
	 */
	public void setMetaDataProperties(Properties metaDataProp) {
		this.metaDataProp = metaDataProp;
	}
	
	
}
