/*
 * Acts as the process-wide store of UI properties: one eagerly built instance keeps in-memory
 * global and default property collections and hands entity lookups, inserts and deletes to a
 * builder object whose class is named in the configuration element. Until setConfiguration
 * succeeds there is no builder, so entity lookups return null and persistence calls do nothing,
 * while global and default edits touch only memory. Routine, atomic, transaction and edge lookups
 * share one pattern: use the properties cached on the paradigm, otherwise query the builder by a
 * query name and group, then fall back to defaults. The global and default collections must be set
 * through their setters before the edit methods run, and entity properties can also be rendered as
 * DOM elements.
 */
package zalmerio.logic.ui.conf;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.brain.repository.RepositoryHandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.admin.UIPreferencesBuilder;

public class UIPreferences extends RepositoryHandler {
	
	
	public final static String UI_PREF_CONF_ELE  = "UIPrefrencesConfiguration";
	
	/**
	 * Attribute of the configuration element that holds the fully qualified builder class name
	 * read in setConfiguration.
	 */
	public final static String CLASS_KEY = "class";
	
	public final static String PROPERTIES_ELE   = "Properties";
	public final static String PROPERTY_ELE     = "Property";
	
	
	/**
	 * Receives the entity id for every entity kind, transactions included.
	 */
	public final static String EDGE_PARADIGM_ID_ATT = "edgeParadigmId";
	public final static String GLOBAL_PROPERTY_ID_ATT = "globalPropertyId";
	public final static String PROPERTY_TYPE_ATT = "propertyType";
	public final static String PROPERTY_NAME_ATT = "propertyName";
	public final static String PROPERTY_KEY_ATT  =  "propertyKey";
	public final static String PROPERTY_VALUE_ATT = "propertyValue";


	
	/**
	 * Returned by getInstance; UIProperties.getProperty also reaches the default collection
	 * through this instance.
	 */
	private static final UIPreferences current = new UIPreferences();
	
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Both collections stay null until their setters run, and the global and default edit methods
	 * and getDefaultUIPreference use them without a null check. Global entries are matched by type
	 * and id, default entries by type and key.
	 */
	protected UIProperties globalProperties;
	protected UIProperties defaultProperies;
	
	protected ParadigmInfo paradigmInfo;
	
	/**
	 * Null until setConfiguration succeeds; each method that uses it tests for null and then skips
	 * the store or returns null.
	 */
	protected UIPreferencesBuilder builder = null;
	
	
	/**
	 * Creates the builder by reflection from the class attribute; on any failure the error is
	 * logged and the previous builder, initially null, stays in place. loadConfiguration must be
	 * called afterwards to fill data.
	 */
	public void setConfiguration(Element elem) {
		
		try {
			builder = (UIPreferencesBuilder) ClassResourceManager.createObject(elem.getAttribute(CLASS_KEY));
		} catch (Exception e) {
			log.error("Failed to set ui prefrences configuration ",e);
		}
		
	}
	
	/**
	 * Without a builder nothing is loaded; reset also ends here.
	 */
	public void loadConfiguration() {
		
		if(builder!=null)
			builder.loadConfiguration();
		
	}
	
	
	public static UIPreferences getInstance() {
		return current;
	}
	
	
	/**
	 * Memory is changed before the store, so the in-memory removal happens whatever the builder
	 * does.
	 */
	public void deleteGlobalProperties(String type, String id) {
		
		globalProperties.removeGlobalProperty(type,id);
		
		if(builder!=null)
			builder.deleteGlobalProperties(type, id);
	}
	
	public void insertGlobalProperties(UIProperty property) {
		
		if(property==null) return;
			
		// Store first: the property enters memory only when there is no builder or the builder
		// reports success, so memory does not show a property the store refused.
		if(builder==null || builder.insertGlobalProperties(property)) {
			globalProperties.addProperty(property);
		}
			
	}
	
	public void updateGlobalProperties(UIProperty property) {
			
		if(builder==null || builder.updateGlobalProperties(property)) {
			
			// An existing entry is updated in place through set, so callers already holding that
			// object see the new values; otherwise the new object is added.
			UIProperty oldProperty =  globalProperties.getProperty(property.getType(), property.getId());
			
			if(oldProperty != null)
				oldProperty.set(property);
			else
				globalProperties.addProperty(property);
				
		}
		
	}
	
	/**
	 * Same order as deleteGlobalProperties, memory first and then the store, matched by type and
	 * key.
	 */
	public void deleteDefaultProperties(String type, String key) {
		
		defaultProperies.removeGlobalProperty(type,key);
		
		if(builder!=null)
			builder.deleteDefaultProperties(type, key);
		
	}
	
	public void insertDefaultProperties(UIProperty property) {
		
		if(builder==null || builder.insertDefaultProperties(property)) {
			defaultProperies.addProperty(property);
		}

		
	}
	
	public void updateDefaultProperties(UIProperty property) {
		
		if(builder==null || builder.updateDefaultProperties(property)) {
			// Default entries are matched by type and key rather than by id.
			UIProperty oldProperty =  defaultProperies.getProperty(property.getType(), property.getKey());
			
			if(oldProperty != null) 
				oldProperty.set(property);
			else
				defaultProperies.addProperty(property);
		
			
		}
				
		
	}
	
	public UIProperty getDefaultUIPreference(String type, String key) {
		return defaultProperies.getProperty(type, key);
	}
	
	/**
	 * Prefers the UIProperties cached as the routine's UI object and queries the store only when
	 * none is cached; returns the property's value, or null when nothing matches. The cached
	 * collection can itself fall back to defaults through its checkForDefaults flag.
	 */
	public String getPropertyForRoutineAsString(RoutineParadigm routine, String type, String key) {
	
		UIProperties properties = (UIProperties) routine.getUIObject();
		UIProperty property = null;
		
		if(properties != null) {
			property = properties.getProperty(type, key);
		}else {
			property = getPropertyForRoutine(routine, type, key, true);
		}
		
		if(property != null) {
			return property.getValue();
		}
		else {
			return null;
		}
	}
	
	
	public UIProperty getPropertyForRoutine(RoutineParadigm routine, String type, String key, boolean checkForDefault) {
		
		// The query name and group string tell the builder which query to run and which entity
		// kind the id belongs to.
		UIProperty result = getPropertyForEntity(routine.getId(),"getPropertyByRoutine", type, key,"routine");
		
		// Defaults are consulted only when nothing is stored, and a default result skips the
		// special-value pass below, which runs only for stored properties.
		if( result == null && checkForDefault) {
			result = getDefaultUIPreference(type, key);
		}
		
		else if(result != null) {
			updateIfSpecialRoutineValues(routine, result,  checkForDefault);
		}
		
	
		return result;
		
	}
	
	/**
	 * A stored value of exactly "Atomic" means the setting is taken from the routine's atomic
	 * paradigm: the property with the same type and key is fetched for that atomic and attached as
	 * the reference property. The value must be non-null, and a routine holding "Atomic" must be
	 * an AtomicRoutineParadigm for the cast to succeed.
	 */
	protected void updateIfSpecialRoutineValues(RoutineParadigm routine, UIProperty result, boolean checkForDefault) {
		
		if(result.getValue().equals("Atomic")) {
			result.setReferenceProperty(getPropertyForAtomic(((AtomicRoutineParadigm)routine).getAtomicParadigmID(), result.getType(), result.getKey(), checkForDefault));
		}
		
	}
	
	
	/**
	 * Uses the routine query whatever the node kind and returns null without a builder; only
	 * AtomicRoutineParadigm nodes get their "Atomic" values resolved, with default fallback.
	 */
	public UIProperties getAllPropertiesForNode(NodeModelParadigm node, boolean includeDefaults) {
		UIProperties properties = getAllPropertiesForEntity(node.getId(),"getAllPropertiesByRoutine",includeDefaults,"routine");
		if(properties == null) return null;
		Collection allProperties = properties.getAllProperties();
		Iterator iter = allProperties.iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
			if(node instanceof AtomicRoutineParadigm) { 
				updateIfSpecialRoutineValues((AtomicRoutineParadigm)node, property, true);
			}
			
		}
		
		return properties;
	}
	
	
	
	/**
	 * Same cache-then-store pattern as the routine variant, but with no special-value resolution.
	 */
	public String getPropertyForAtomicAsString(AtomicModelParadigm paradigm, String type, String key) {
		

			UIProperties properties = (UIProperties) paradigm.getUIObject();
			UIProperty property = null;
			
			if(properties != null) {
				property = properties.getProperty(type, key);
			}else {
				property = getPropertyForAtomic(paradigm.getId(), type, key, true);
			}
			
			if(property != null) {
				return property.getValue();
			}
			else {
				return null;
			}
		
	}

	
	/**
	 * Stored value first, then the default when requested; no reference property is attached.
	 */
	public UIProperty getPropertyForAtomic(String atomicPaqradigmId, String type, String key, boolean checkForDefault) {
		
		UIProperty result = getPropertyForEntity(atomicPaqradigmId,"getPropertyByAtomic", type, key,"atomic");
		
		if( result == null && checkForDefault) {
			result = getDefaultUIPreference(type, key);
		}
	
		return result;
		
	}
	
	
	public UIProperties getAllPropertiesForAtomic(String atomicPaqradigmId, boolean includeDefaults) {
		return getAllPropertiesForEntity(atomicPaqradigmId,"getAllPropertiesByAtomic",includeDefaults,"atomic");
	}
	
	

	
	
	
	/**
	 * Transaction counterpart of the cache-then-store lookup.
	 */
	public String getPropertyForTransactionAsString(TransactionParadigm paradigm, String type, String key) {
		

			UIProperties properties = (UIProperties) paradigm.getUIObject();
			UIProperty property = null;
			
			if(properties != null) {
				property = properties.getProperty(type, key);
			}else {
				property = getPropertyForTransaction(paradigm.getId(), type, key, true);
			}
			
			if(property != null) {
				return property.getValue();
			}
			else {
				return null;
			}
		
	}

	
	public UIProperty getPropertyForTransaction(String transactionPaqradigmId, String type, String key, boolean checkForDefault) {
		
		UIProperty result = getPropertyForEntity(transactionPaqradigmId,"getPropertyByTransaction", type, key, "transaction");
		
		if( result == null && checkForDefault) {
			result = getDefaultUIPreference(type, key);
		}
	
		return result;
		
	}
	

	public UIProperties getAllPropertiesForTransaction(String transactionPaqradigmId, boolean includeDefaults) {
		return getAllPropertiesForEntity(transactionPaqradigmId,"getAllPropertiesByTransaction",includeDefaults,"transaction");
	}
	
	
	
	/**
	 * Edge counterpart of the cache-then-store lookup.
	 */
	public String getPropertyForEdgeAsString(EdgeParadigm paradigm, String type, String key, boolean checkForDefault) {
		

			UIProperties properties = (UIProperties) paradigm.getUIObject();
			UIProperty property = null;
			
			if(properties != null) {
				property = properties.getProperty(type, key);
			}else {
				property = getPropertyForEdge(paradigm.getId(), type, key, true);
			}
			
			if(property != null) {
				return property.getValue();
			}
			else {
				return null;
			}
		
	}

	
	public UIProperty getPropertyForEdge(String edgePaqradigmId, String type, String key, boolean checkForDefault) {
		
		UIProperty result = getPropertyForEntity(edgePaqradigmId,"getPropertyByEdge", type, key,"edge");
		
		if( result == null && checkForDefault) {
			result = getDefaultUIPreference(type, key);
		}
	
		return result;
		
	}
	
	
	public UIProperties getAllPropertiesForEdge(String edgePaqradigmId, boolean includeDefaults) {
		return getAllPropertiesForEntity(edgePaqradigmId,"getAllPropertiesByEdge",includeDefaults,"edge");
	}
	
	

	/**
	 * Shared gateway for single-property lookups; yields null when no builder is configured.
	 */
	protected UIProperty getPropertyForEntity(String entityPaqradigmId, String queryKey , String type, String key, String groupType) {
		
		return (builder!=null) ? builder.getPropertyForEntity(entityPaqradigmId,queryKey,type,key, groupType) : null;
		
	}
	
	/**
	 * Shared gateway for whole-collection lookups; includeDefaults is passed to the builder
	 * unchanged.
	 */
	protected UIProperties getAllPropertiesForEntity(String entityPaqradigmId, String queryKey , boolean includeDefaults, String groupType) {
		
		return (builder!=null) ? builder.getAllPropertiesForEntity(entityPaqradigmId,queryKey,includeDefaults, groupType) : null;

	}

	
	
	/**
	 * The synchronized methods all lock this singleton, so one save's delete-then-insert sequence
	 * is not interleaved with another synchronized save; Java monitors are reentrant, so the
	 * nested synchronized calls do not block.
	 */
	public synchronized void  deletePropertiesForRoutine(String routineParadigmId) {
		 
		deletePropertiesForEntity(routineParadigmId, "deletePropertiesForRoutine");
	 
	}
	
	/**
	 * Persists the UIProperties cached on the paradigm, not a fresh store read; a null paradigm is
	 * ignored.
	 */
	public synchronized void  saveProperties(RoutineParadigm paradigm) {
		
		if(paradigm != null) {
			savePropertiesForRoutine(paradigm.getId(), (UIProperties)paradigm.getUIObject());
		}
		
	}
	

	/**
	 * Replace semantics: every stored property of the routine is deleted first, then each given
	 * property is inserted. Passing null or an empty collection therefore leaves the routine with
	 * no stored properties.
	 */
	public synchronized void  savePropertiesForRoutine(String routineParadigmId, UIProperties properties) {
		
		
		deletePropertiesForRoutine(routineParadigmId);
		
		if(properties==null) return;
			
		Iterator iter = properties.getAllProperties().iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
				insertPropertyForRoutine(routineParadigmId,property);
		}
		
	}
	

	
	/**
	 * Besides the insert query name, the builder receives the name of a second query for the last
	 * routine property id.
	 */
	public synchronized void insertPropertyForRoutine(String routineParadigmId, UIProperty property) {
		
		insertPropertyForEntity(routineParadigmId,"insertPropertyForRoutine", "getLastRoutinePropertyId",property);
	 
	}
	
	public synchronized void  deletePropertiesForAtomic(String atomicParadigmId) {
		 
		deletePropertiesForEntity(atomicParadigmId, "deletePropertiesForAtomic");
	 
	}
	
	
	
	public synchronized void  saveProperties(AtomicModelParadigm paradigm) {
		
		if(paradigm!=null) {
			savePropertiesForAtomic(paradigm.getId(), (UIProperties)paradigm.getUIObject());
		}
		
	}
	

	/**
	 * Same delete-then-insert replacement as for routines.
	 */
	public synchronized void  savePropertiesForAtomic(String atomicParadigmId, UIProperties properties) {
		
		
		deletePropertiesForAtomic(atomicParadigmId);
		
		if(properties==null) return;
			
		Iterator iter = properties.getAllProperties().iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
				insertPropertyForAtomic(atomicParadigmId,property);
		}
		
	}
	
	public synchronized void insertPropertyForAtomic(String atomicParadigmId, UIProperty property) {
		
		insertPropertyForEntity(atomicParadigmId,"insertPropertyForAtomic", "getLastAtomicPropertyId",property);
	 
	}
	
	public synchronized void  deletePropertiesForTransaction(String transactionParadigmId) {
		 
		deletePropertiesForEntity(transactionParadigmId, "deletePropertiesForTransaction");
	 
	}
	
	
	
	public synchronized void  saveProperties(TransactionParadigm paradigm) {
		
		if(paradigm!=null) {
			savePropertiesForTransaction(paradigm.getId(), (UIProperties)paradigm.getUIObject());
		}
		
	}
	

	/**
	 * Same delete-then-insert replacement, keyed by transaction id.
	 */
	public synchronized void  savePropertiesForTransaction(String transactionParadigmId, UIProperties properties) {
		
		
		deletePropertiesForTransaction(transactionParadigmId);
		
		if(properties==null) return;
			
		Iterator iter = properties.getAllProperties().iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
				insertPropertyForTransaction(transactionParadigmId,property);
		}
		
	}
	
	public synchronized void insertPropertyForTransaction(String transactionParadigmId, UIProperty property) {
		
		insertPropertyForEntity(transactionParadigmId,"insertPropertyForTransaction", "getLastTransactionPropertyId",property);
	 
	}

	public synchronized void  deletePropertiesForEdge(String edgeParadigmId) {
		 
		deletePropertiesForEntity(edgeParadigmId, "deletePropertiesForEdge");
	 
	}
	
	
	
	public synchronized void  saveProperties(EdgeParadigm paradigm) {
		
		if(paradigm!=null) {
			savePropertiesForEdge(paradigm.getId(), (UIProperties)paradigm.getUIObject());
		}
		
	}
	

	/**
	 * Same delete-then-insert replacement, keyed by edge id.
	 */
	public synchronized void  savePropertiesForEdge(String edgeParadigmId, UIProperties properties) {
		
		
		deletePropertiesForEdge(edgeParadigmId);
		
		if(properties==null) return;
			
		Iterator iter = properties.getAllProperties().iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
				insertPropertyForEdge(edgeParadigmId,property);
		}
		
	}
	
	public synchronized void insertPropertyForEdge(String edgeParadigmId, UIProperty property) {
		
		insertPropertyForEntity(edgeParadigmId,"insertPropertyForEdge", "getLastEdgePropertyId",property);
	 
	}
	
	
	
	
	/**
	 * Both helpers do nothing without a builder, so saves and deletes have no effect before
	 * configuration.
	 */
	protected void deletePropertiesForEntity(String entityPaqradigmId, String queryKey) {
		
		if(builder!=null)
			builder.deletePropertiesForEntity(entityPaqradigmId,queryKey);
		
	}
	
	protected void insertPropertyForEntity(String entityPaqradigmId, String queryKey, String queryLastId, UIProperty property) {
		
		if(builder!=null)
			builder.insertPropertyForEntity(entityPaqradigmId,queryKey,queryLastId,property);
		
	}
	
	public UIProperties getDefaultProperies() {
		return defaultProperies;
	}

	public void setDefaultProperies(UIProperties defaultProperies) {
		this.defaultProperies = defaultProperies;
	}

	public UIProperties getGlobalProperties() {
		return globalProperties;
	}

	public void setGlobalProperties(UIProperties globalProperties) {
		this.globalProperties = globalProperties;
	}
	

	
	public ParadigmInfo getParadigmInfo() {
		return paradigmInfo;
	}

	public void setParadigmInfo(ParadigmInfo paradigmInfo) {
		this.paradigmInfo = paradigmInfo;
	}

	/**
	 * Returns null for a null paradigm; otherwise renders the properties cached on the paradigm.
	 */
	public Element getPropertiesForTransactionXMLElement(Document doc, TransactionParadigm paradigm) {
		
		if(paradigm!=null) {
			return getPropertiesForEntityXMLElement(doc, paradigm.getId(), (UIProperties)paradigm.getUIObject());
		}
		
		return null;

	}
	
	public Element getPropertiesForEdgeXMLElement(Document doc, EdgeParadigm paradigm) {
		
		if(paradigm!=null) {
			return getPropertiesForEntityXMLElement(doc, paradigm.getId(), (UIProperties)paradigm.getUIObject());
		}
		
		return null;

	}

	
	/**
	 * Builds a Properties element with one Property child per property, in the HashSet order of
	 * getAllProperties, so child order is not fixed. Returns null when properties is null; a null
	 * doc makes createElement throw, which is logged and yields null.
	 */
	protected Element getPropertiesForEntityXMLElement(Document doc, String entityParadigmId, UIProperties properties) {
		
		if(properties==null) return null;
		
		Element elem = null;
		
		try {
			
			
		 elem = doc.createElement(PROPERTIES_ELE);
		 
		 Iterator iter = properties.getAllProperties().iterator();
		 while(iter.hasNext()) {
				UIProperty property = (UIProperty) iter.next();
				// Null only when element creation itself failed; an element whose attributes
				// failed part way still comes back partly filled and is appended.
				Element e = getPropertyForEntityXMLElement(doc, entityParadigmId,property);
				if(e!=null)
					elem.appendChild(e);
		}

		 
		}catch (Exception e) {
			log.error("failed to create edge properties element for entity "+ entityParadigmId,e);
		}
		
		return elem;
		
	}

	
	protected Element getPropertyForEntityXMLElement(Document doc, String entityPaqradigmId, UIProperty property) {
		
		Element elem = null;
		UIProperty result = null;
		
		try {
			// Without a document a new one is built, and the returned element belongs to that
			// document, not to any caller document.
			if(doc==null) {
				doc = XMLUtil.buildXml();
			}
		 elem = doc.createElement(PROPERTY_ELE);
		 
		 elem.setAttribute(EDGE_PARADIGM_ID_ATT, entityPaqradigmId);
	 
		 // The global property id attribute gets the reference property's id only when that
		 // reference is global; otherwise a fixed fallback value is written.
		 UIProperty refProperty = property.getReferenceProperty();
		 
		 if(refProperty!=null && refProperty.isGlobal()) {
			 elem.setAttribute(GLOBAL_PROPERTY_ID_ATT, refProperty.getId());
		 } else {
			 elem.setAttribute(GLOBAL_PROPERTY_ID_ATT, String.valueOf(4));
		 }
		 
		 elem.setAttribute(PROPERTY_TYPE_ATT, property.getType());
		 // The original name, key and value are written, not the current ones.
		 elem.setAttribute(PROPERTY_NAME_ATT, property.getOrigName());
		 elem.setAttribute(PROPERTY_KEY_ATT, property.getOrigKey());  
		 elem.setAttribute(PROPERTY_VALUE_ATT, property.getOrigValue());  
			 

					
		 
		}catch (Exception e) {
			// The log names the property's key, name and value, and the element built so far, or
			// null, is still returned.
			log.error("Failed to insertPropertyForEntity for "+entityPaqradigmId+" with property - "+ 
								 ((property==null) ? "null" : property.getKey() + "," + property.getName() + "," + property.getValue()),e);
		}
		
		return elem;
	}
	
	/**
	 * Reloading goes through loadConfiguration, so without a builder it does nothing.
	 */
	public void reset() {
		
		loadConfiguration();
		
	}

}
