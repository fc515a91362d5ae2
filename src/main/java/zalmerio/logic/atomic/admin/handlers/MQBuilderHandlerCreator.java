/*
 * Builds MQ builder handlers from two XML files under the configuration root: one describes the MQ
 * data source, the other maps message keys to XML element and attribute names. setConfiguration
 * records the two paths, and createBuilderHandler parses both files into an MQDataSource and an
 * MQXMLLinearDataMapping. The save methods write those objects back to the same paths in the
 * layout the readers expect. Each parse records the file's modification time, and the change
 * checks compare it with the file on disk so that updateBuilderHandler reloads only the part whose
 * file changed.
 */
package zalmerio.logic.atomic.admin.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicBuilderHandler;
import zalmerio.logic.atomic.data.MQAtomicBuilderHandler;
import zalmerio.logic.data.mapping.mq.MQConfiguration;
import zalmerio.logic.data.mapping.mq.MQDataSource;
import zalmerio.logic.data.mapping.mq.MQMessageMetaDataCollection;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;

/**
 * This class is responsible to create MQ builder handler object
 * The objects get configuration from XML files.
 * -one file has the data mapping model.
 * -another has the MQ data source configuration
 */
public class MQBuilderHandlerCreator extends BuilderHandlerCreator {


	public static final String DS_MAPPING_ELE = "DSMappingConfiguration";
	public static final String DS_ELE = "DSConfiguration";
	public static final String MAPPING_FILE_ATT = "mappingFile";
	public static final String DS_FILE_ATT = "dsFile";
	
	public static final String DATA_MAP_ELE = "MQDataMapping";
	public static final String MAP_KEY_ELE = "MapKey";
	public static final String MAP_KEY_PROPERTY_ELE = "MapKeyProperty";
	
	public static final String MAP_KEYS_COLLECTION_ELE = "MapKeysCollection";
	
		
	public static final String MQ_DATA_SOURCE_ELE = "MQDataSource";
	
	public static final String ELEMENT_ATT = "elementName";
	public static final String ATTRIBUTE_ATT = "attributeName";
	public static final String VALUE_ATT = "value";
	public static final String REF_ATT = "referenceKey";
	public static final String KEY_ATT = "key";
	
	
	/**
	 * Every load, save and change check appends these paths to Configuration.ZALMERIO_ROOT_PATH.
	 */
	protected String mappingFilePath;
	protected String dsFilePath;
	
	
	/**
	 * These hold the modification times of the two files at their last parse. They stay zero until
	 * a parse, so a check made before then reports a change for any existing file.
	 */
	protected long dsLastModified;
	protected long mappingLastModified;
	
	public Element getConfiguration(Document doc) {
		Element elem =null;
		elem = super.getConfiguration(doc);
		
		// Attributes are written only for paths that are set, so an unset path is left out instead
		// of being written as an attribute.
		if (mappingFilePath!=null)
		elem.setAttribute(MAPPING_FILE_ATT, mappingFilePath);
		if (dsFilePath!=null)
		elem.setAttribute(DS_FILE_ATT, dsFilePath);
		
		return elem;
	}
	/**
	 * Get file path for configuration of data source and the mapping model. 
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The paths are only recorded here; the files are first read when createBuilderHandler
		// runs.
		mappingFilePath =elem.getAttribute(MAPPING_FILE_ATT) ;
		dsFilePath = elem.getAttribute(DS_FILE_ATT) ;
	}
	
	/**
	 * At run-time, the builder handler is created according to the configuration files
	 */
	
	public AtomicBuilderHandler createBuilderHandler() {
		// Both paths are needed. Without either one no handler is built and null is returned, just
		// as when the base class builds none.
		if (mappingFilePath==null || dsFilePath==null)
			return null;
			// The base creator's handler is cast, so the configured handler class must be
			// MQAtomicBuilderHandler or a subclass; any other type throws ClassCastException.
			MQAtomicBuilderHandler  handler= (MQAtomicBuilderHandler)super.createBuilderHandler();
			if (handler==null)
				return null;
		handler.setMqDataSource(createDataSource());
		handler.setDataMapping(createDataMapping());
		return handler;
	}
	

	 
	/**
	 * Creates data source based on its configuration file
	 */
	protected MQDataSource createDataSource(){
		// The path is appended to ZALMERIO_ROOT_PATH with no separator added, so one of the two must
		// supply it. The timestamp is taken before parsing, so an edit made during parsing shows
		// up as a change on the next check.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH +dsFilePath);
		dsLastModified = f.lastModified();
		Document doc= XMLUtil.parseXML(f.getAbsolutePath());
		Element e = doc.getDocumentElement();
		return createDataSource(e); 
		
		 
	}
	protected MQDataSource createDataSource( Element e){
		MQDataSource ds = new MQDataSource();
		ds.setMQConfiguration(this.createMQConfiguration(e));
		ds.setMetaDataCollection(this.createMQMetaDataCollection(e));
		return ds; 
	}
	
	/**
	 * Creates MQ configuration model
	 */
	protected MQConfiguration createMQConfiguration(Element  elem){
		MQConfiguration config = new MQConfiguration();
		config.setConfiguration(elem);
		return config; 
	}
	
	protected MQMessageMetaDataCollection createMQMetaDataCollection(Element  elem){
		MQMessageMetaDataCollection col = new MQMessageMetaDataCollection();
		col.setConfiguration(elem);
		return col;
	}
	
	/**
	 * Creates data mapping model based on its configuration file
	 */
	protected  synchronized MQXMLLinearDataMapping createDataMapping()
	{
		File f = new File(Configuration.ZALMERIO_ROOT_PATH +mappingFilePath);
		mappingLastModified = f.lastModified();
		Document doc= XMLUtil.parseXML(f.getAbsolutePath());
		Element e = doc.getDocumentElement();
		return createDataMapping(e);
		
	}
	

	/**
	 * Creates an xml file maping model as configured in the xml
	 */
	protected synchronized MQXMLLinearDataMapping createDataMapping(Element elem)
	{
		// Each MapKeysCollection under the MQDataMapping element becomes one key map. Its MapKey
		// children give element names, attribute names and optional values, and its MapKeyProperty
		// children give key/value metadata. Without an MQDataMapping element the mapping is
		// returned empty.
		MQXMLLinearDataMapping mapping = new MQXMLLinearDataMapping();
		Element dataMapElem = XMLUtil.getFirstElementByTagName(elem, DATA_MAP_ELE);
		
		if (dataMapElem!=null)
		{
			List colList = XMLUtil.getChildsElementsByTagName(dataMapElem,MAP_KEYS_COLLECTION_ELE);
					for (int i=0; i<colList.size() ; i++)
					{
							ArrayList elementsNames = new ArrayList();
							ArrayList attributesNames = new ArrayList();
							ArrayList values = new ArrayList();
							Element colElem = (Element)colList.get(i);
							List  list = XMLUtil.getChildsElementsByTagName(colElem, MAP_KEY_ELE);
							
							String value = null;
							// The three lists stay aligned by index, with one entry per MapKey.
							for (int j=0; j<list.size() ; j++)
							{
								
								Element e = (Element)list.get(j);
								// value is reset to null when the attribute is absent, so an
								// earlier MapKey's value does not carry over; that null then
								// stands in that position of the values array.
								if (e.hasAttribute(VALUE_ATT))
								{
									value = e.getAttribute(VALUE_ATT);
								}
								else
									value = null;
								elementsNames.add(e.getAttribute(ELEMENT_ATT));
								attributesNames.add(e.getAttribute(ATTRIBUTE_ATT));
								values.add(value);
								
							}
							
							String key = null;
							Properties metaData= new Properties(); 
							List  propList = XMLUtil.getChildsElementsByTagName(colElem, MAP_KEY_PROPERTY_ELE);
							for (int j=0; j<propList.size() ; j++)
							{
								Element e = (Element)propList.get(j);
								key = e.getAttribute(KEY_ATT);
								value = e.getAttribute(VALUE_ATT);
								metaData.setProperty(key, value);
							}
							
							// A collection with neither MapKey nor MapKeyProperty children is
							// skipped. One with only properties is still added, with empty name
							// arrays.
							if (list.size()!=0 || propList.size()!=0)
							{
								mapping.addKeyMap(
														(String[])elementsNames.toArray(new String[elementsNames.size()])
														,(String[])attributesNames.toArray(new String[attributesNames.size()])
														,(String[])values.toArray(new String[values.size()])
														, colElem.getAttribute(REF_ATT)
														,metaData
													);
							}
							
					}
			return mapping;
		}
		else
			return mapping;
	}
	
	public void save(MQDataSource ds)throws Exception{
		Document doc = XMLUtil.buildXml();
		Element elem =this.getMQDataSourceElement(doc, ds)  ;
		doc.appendChild(elem);
		// The root of the written document is the MQDataSource element itself, which holds the MQ
		// configuration and metadata collection elements when each is present. The file at the
		// data source path is overwritten.
		XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH +dsFilePath))  ;
	}
	public void save(MQXMLLinearDataMapping mapping)throws Exception{
		Document doc = XMLUtil.buildXml();
		// A null mapping still writes the DSMappingConfiguration root element, with no children.
		Element elem = doc.createElement(DS_MAPPING_ELE);
		if (mapping!=null)
		{
			Element mapElem = this.getDataMappingElement(doc, mapping);
			if (mapElem!=null)
			elem.appendChild(mapElem);
		}
		doc.appendChild(elem);
		XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH +mappingFilePath))  ;
	}
	
	protected Element getMQDataSourceElement(Document doc, MQDataSource ds){
	
		Element e = doc.createElement(MQ_DATA_SOURCE_ELE);
		
		MQConfiguration mqc = ds.getMQConfiguration();
		if (mqc!=null)
		{
			Element mqcElem = mqc.getConfiguration(doc);
			if (mqcElem!=null)
				e.appendChild(mqcElem) ;
		}
		
		MQMessageMetaDataCollection col = ds.getMetaDataCollection();
		if (col!=null)
		{
			Element colElem = col.getConfiguration(doc);
			if (colElem!=null)
				e.appendChild(colElem) ;
		}
		
		return  e;
	}
	protected Element getDataMappingElement(Document doc, MQXMLLinearDataMapping mapping)
	{
		Element result = doc.createElement(DATA_MAP_ELE);
		
		Set set = mapping.getKeysSet();
		MQXMLLinearDataMapping.MapKey key;
		
		
		Iterator iter = set.iterator();
		
		// Each key becomes one MapKeysCollection, the reverse of createDataMapping(Element).
		// attributesName and values are read at the same indexes as elementsName, so both must be
		// at least as long as elementsName.
		while(iter.hasNext())
		{
			key = (MQXMLLinearDataMapping.MapKey) iter.next();
			Element keyColElem = doc.createElement(MAP_KEYS_COLLECTION_ELE);
			if(key.ref!=null)
				keyColElem.setAttribute(REF_ATT, key.ref);
			for (int i=0; i<key.elementsName.length; i++)
			{
				Element keyElem = doc.createElement(MAP_KEY_ELE);
				keyElem.setAttribute(ELEMENT_ATT, key.elementsName[i]);
				
				// Null attribute names and null values are left out; when the file is read back, a
				// missing value attribute becomes null again.
				if (key.attributesName[i]!=null)
					keyElem.setAttribute(ATTRIBUTE_ATT, key.attributesName[i]);
				
				if (key.values[i]!=null)
					keyElem.setAttribute(VALUE_ATT, key.values[i]);
				
				keyColElem.appendChild(keyElem);
			}
			
			// Each metadata property becomes a MapKeyProperty child, placed after the MapKey
			// children of the same collection.
			if (key.metaDataProp!=null)
			{
				Iterator iterator = key.metaDataProp.keySet().iterator();
				while(iterator.hasNext())
				{
					String propKey = (String) iterator.next();
					String propValue=  key.metaDataProp.getProperty(propKey);
					Element keyPropElem = doc.createElement(MAP_KEY_PROPERTY_ELE);
					keyPropElem .setAttribute(KEY_ATT, propKey);
					
					if (propValue!=null)
						keyPropElem.setAttribute(VALUE_ATT, propValue);
					keyColElem.appendChild(keyPropElem);
				}
			}
			result.appendChild(keyColElem);
		}
		
		
		return result;
	}
	public boolean isConfigurationChanged() {
		// The configuration counts as changed if either file is newer than it was at its last
		// parse.
		if (!isDataMappingChanged() && !isDataSourceChanged())
		return false;
		else return true;
	}
	
	/**
	 * Checks if data mapping model has been modified
	 */
	protected   boolean isDataMappingChanged()
	{
		File f = new File(Configuration.ZALMERIO_ROOT_PATH +mappingFilePath);
		// The comparison is strict, so equal timestamps count as unchanged. A deleted file reports
		// zero and so is never seen as changed.
		if (mappingLastModified<f.lastModified()) 
			return true;
		else return false;
		
	}
	
	/**
	 * checks if data source configuration has been modified
	 */
	protected   boolean isDataSourceChanged()
	{
		File f = new File(Configuration.ZALMERIO_ROOT_PATH +dsFilePath);
		if (dsLastModified<f.lastModified())
			return true;
		else return false;
		
	}

	protected void updateBuilderHandler(AtomicBuilderHandler handler) {
		// The base update runs first, then each part is rebuilt only if its own file changed.
		// Rebuilding records the new timestamp, so the next check reports no change.
		super.updateBuilderHandler(handler);
		MQAtomicBuilderHandler mqHandler = (MQAtomicBuilderHandler) handler;
		if (isDataMappingChanged())
		{
			// The new mapping is passed to set on the handler's existing mapping object instead of
			// replacing that object on the handler.
			mqHandler.getDataMapping().set(createDataMapping());
		}
		if (isDataSourceChanged())
		{
			// The old data source is closed before the newly parsed one is placed into the
			// existing MQDataSource object.
			mqHandler.getMqDataSource().close();
			mqHandler.getMqDataSource().setDataSource(createDataSource());
		}
		
	}

}
