/*
 * Singleton that holds customization sets loaded from an XML file under the configuration root,
 * where each set ties a mask key to a customization manager and an optional record mask. Sets are
 * indexed twice, by mask key and by id, and the put and remove methods update both maps together
 * before writing the file back with save. These mutators first reload if the last load failed. A
 * FileWatcher records the file state after each load and save, so checkForUpdate can detect edits
 * made elsewhere and optionally reload. While an existing file cannot be parsed, save refuses to
 * overwrite it.
 */
package zalmerio.eye.admin.global.custom;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * The manager of the global customization. The global customization is related to specific mask.
 */
public class GlobalCustomization {

	Logger log = Logger.getLogger(GlobalCustomization.class);
	/**
	 * Created eagerly when the class loads, so the file is read at that moment.
	 */
	private static final GlobalCustomization current = new GlobalCustomization();

	public static final String GLOBAL_CUSTOMIZATIN = "GlobalCustomization";
	public static final String DEF_CUSTOMIZATION_SET_TAG = "DefaultCustomization";
	public static final String CUSTOMIZATION_SET_TAG = "CustomizationSet";

	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";

	public static final String KEY_ATT = "maskKey";

	/**
	 * maskToMgr maps mask key to CustomizationSet and idToMgr maps id to CustomizationSet; both
	 * are null before the first load.
	 */
	protected Map maskToMgr=null, idToMgr=null;
	/**
	 * True only when loading threw while the file exists; a missing file does not count as failed,
	 * so save may create the file.
	 */
	private boolean loadFailed;

	public String CONF_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/globalCustom.xml";

	protected FileWatcher watcher = new FileWatcher(CONF_FILE);

	/**
	 * the constructor do loading of the configuration file.
	 *
	 */
	private GlobalCustomization(){
		load();
	}
	public static synchronized GlobalCustomization getInstance(){
		return current;
	}

	/**
	 * Both maps are replaced before parsing, so a reload drops sets no longer in the file. On a
	 * parse failure the error is logged and the previously loaded maps are kept.
	 */
	private void load() {
		Map oldMaskToMgr = maskToMgr, oldIdToMgr = idToMgr;
		try {
			maskToMgr = new HashMap();
			idToMgr = new HashMap();

			Document doc = XMLUtil.parseXML(CONF_FILE);
			NodeList nl = doc.getElementsByTagName(GLOBAL_CUSTOMIZATIN);
			// Only the first GlobalCustomization element is read.
			setConfiguration((Element) nl.item(0));
			watcher.updateLastChanged();
			loadFailed = false;
		}catch (Exception e) {
			log.error("failed to load global customization manager",e);
			// On the very first load there are no old maps, so the new maps stay, holding whatever
			// sets were added before the exception.
			if (oldMaskToMgr != null) {
				maskToMgr = oldMaskToMgr;
				idToMgr = oldIdToMgr;
			}
			loadFailed = new File(CONF_FILE).exists();
		}
	}
	
	/**
	 * The current file is renamed to .bak before writing. The backup is deleted on success and
	 * renamed back on failure. The watcher is updated in both cases, so checkForUpdate compares
	 * against the state this save left. Nothing is written while the existing file cannot be read.
	 */
	public void save(){
		if (loadFailed) {
			log.error("Global customization file could not be read, not overwriting " + CONF_FILE);
			return;
		}
		//safe process saving
		File nf = new File(CONF_FILE);
		File bak = new File(CONF_FILE+".bak");
		// Moves the current file aside so that a failed write can put it back.
		nf.renameTo(bak);
		try{
			Document doc = XMLUtil.buildXml();
			doc.appendChild(getConfiguration(doc));
			XMLUtil.saveXml(doc,new File(CONF_FILE));
			bak.delete();
		}catch(Exception e){
			log.error("Failed to save global customization",e);
			File n = new File(CONF_FILE);
			File b = new File(CONF_FILE+".bak");
			b.renameTo(n);
		}
		watcher.updateLastChanged();
		
		
	}		

	/**
	 * Returns true whenever the watcher reports a change, even when doUpdate is false and nothing
	 * is reloaded.
	 */
	public boolean checkForUpdate(boolean doUpdate){
		if (watcher.isFileChanged(true)){
			if (doUpdate)
				load();
			return true;
		}
		return false;
	}
	
	/**
	 * sets the configuration (all the customization sets)
	 * @param elem
	 */
	public void setConfiguration(Element elem){
		// A later set with the same mask key or id replaces the earlier one in that map only.
		List eList = XMLUtil.getChildsElementsByTagName(elem, CUSTOMIZATION_SET_TAG);
		Element le;
		CustomizationSet set = null;

		for (int i = 0; i < eList.size(); i++) {
			le = (Element) eList.get(i);
			set = createCustomizationSet(le);
			maskToMgr.put(set.maskKey,set); //put the manager to selector map & key map
			idToMgr.put(set.id,set);
		}
	}    
	
	/**
	 * Absent attributes come back from DOM as empty strings. Both child elements are optional, and
	 * a loaded manager always has its global use turned off.
	 */
	public CustomizationSet createCustomizationSet(Element e){
		CustomizationSet cusSet = new CustomizationSet();
		cusSet.id = e.getAttribute(ID_ATT);
		cusSet.name = e.getAttribute(NAME_ATT);
		cusSet.description = e.getAttribute(DESC_ATT);
		cusSet.maskKey = e.getAttribute(KEY_ATT);
		Element ce = XMLUtil.getElementByTagName(e,"CustomizationManager");
		if (ce!=null){
			cusSet.custMgr=new CustomizationManager();
			cusSet.custMgr.setConfiguration(ce);
			cusSet.custMgr.setUseGlobal(false);
		}
		ce = XMLUtil.getElementByTagName(e,"RecordMask");
		if (ce!=null){
			cusSet.recordMask=new RecordMask();
			cusSet.recordMask.setConfiguration(ce);
		}
		return cusSet;
	}
	
	
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(GLOBAL_CUSTOMIZATIN);
		
		Collection col = idToMgr.values();
		// The order follows the hash map's iteration, not the sets' names.
		CustomizationSet[] csa = (CustomizationSet[]) col.toArray(new CustomizationSet[col.size()]);
		for(int i=0;i<csa.length;i++){
			e.appendChild(createElemenet(doc,csa[i]));
		}
		
		return e;
	}
	
	public Element createElemenet(Document doc,CustomizationSet cusSet){
		Element e = doc.createElement(CUSTOMIZATION_SET_TAG);
		e.setAttribute(ID_ATT,cusSet.id);
		e.setAttribute(NAME_ATT,cusSet.name);
		e.setAttribute(DESC_ATT,cusSet.description);
		e.setAttribute(KEY_ATT,cusSet.maskKey);
		Element ce;
		// both child elements are optional when reading, so write them only when present
		if (cusSet.custMgr!=null){
			ce = cusSet.custMgr.getConfiguration(doc);
			e.appendChild(ce);
		}
		if (cusSet.recordMask!=null){
			ce = cusSet.recordMask.getConfiguration(doc);
			e.appendChild(ce);
		}
		return e;
	}
	

	/**
	 * When a set already exists for the mask's key, only its manager is replaced, the name and
	 * description are kept, and the existing id is returned. Otherwise a new set is created with a
	 * millisecond-timestamp id. A null clone or a failed clone returns null without any change.
	 */
	public String putCustomizationMgr(String name,String description,CustomizationManager manager,RecordMask mask){
		if (loadFailed)
			load();
		String key = mask.buildKeyForMask();
		CustomizationManager cm;
		try {
			cm = (CustomizationManager)manager.clone();
			if (cm==null)
				return null;
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone customization manager", e);
			return null;
		}
		
		CustomizationSet cset = (CustomizationSet)maskToMgr.get(key);
		if (cset!=null){
			cset.custMgr=cm;
			cm.setUseGlobal(false);
			save();
			return cset.id;
		}			
		cset= new CustomizationSet();
		cset.id = String.valueOf(System.currentTimeMillis());
		cset.name=name;
		cset.description=description;
		cset.custMgr=cm;
		cset.maskKey=key;
		return putCustomizationSet(cset);
	}
	
	/**
	 * A set without a manager is rejected with null. Any set already stored under the same mask
	 * key is removed from both maps, so its old id disappears. For example, storing id "7" at a
	 * key held by id "3" leaves only "7". An empty id is replaced by the current time in
	 * milliseconds.
	 */
	public String putCustomizationSet(CustomizationSet set){
		if (loadFailed)
			load();
		String id = set.id;

		if (set.custMgr==null)
			return null;
		if (id==null || id.length()==0){
			id = String.valueOf(System.currentTimeMillis());
		}
		set.id=id;
		CustomizationSet cs = (CustomizationSet)maskToMgr.get(set.maskKey);
		if (cs!=null){
			idToMgr.remove(cs.id);
			maskToMgr.remove(cs.maskKey);
		}
		idToMgr.put(set.id,set);
		maskToMgr.put(set.maskKey,set);
		set.custMgr.setUseGlobal(false);
		save();
		return set.id;
	}
	
	
	public CustomizationSet getCustomizationSetById(String id){
		return (CustomizationSet)idToMgr.get(id);
	}
	
	public CustomizationSet getCustomizationSet(RecordMask mask){
        String key = mask.buildKeyForMask();
        return getCustomizationSetByKey(key);
    }	

	public CustomizationSet getCustomizationSetByKey(String maskKey){
		return (CustomizationSet)maskToMgr.get(maskKey);
	}	

	public CustomizationManager getCustomizationManager(RecordMask mask){
		CustomizationSet cset = getCustomizationSet(mask);
		if (cset==null)
			return null;
		return cset.custMgr;
	}

	/**
	 * Returns a fixed-size list backed by a fresh array, sorted by name.
	 */
	public List getSortedCustomizationList(){
		Collection col = idToMgr.values();
		CustomizationSet[] csa = (CustomizationSet[]) col.toArray(new CustomizationSet[col.size()]);
		Arrays.sort(csa,new CompareCustomSet());
	
		return Arrays.asList(csa);
	}

	/**
	 * An unknown id returns without saving.
	 */
	public void removeCustomizationSet(String id){
		if (loadFailed)
			load();
		CustomizationSet set = (CustomizationSet)idToMgr.get(id);
		if (set==null)
			return;
		maskToMgr.remove(set.maskKey);
		idToMgr.remove(id);
		save();
	}

	public class CompareCustomSet implements Comparator {	  
        /**
         * Null names sort after all others, and two null names compare as equal.
         */
        public int compare(Object obj1, Object obj2) {
            CustomizationSet cs1 = (CustomizationSet) obj1;
            CustomizationSet cs2 = (CustomizationSet) obj2;
            if (cs1.name == null)
                return cs2.name == null ? 0 : 1;
            if (cs2.name == null)
                return -1;
            return cs1.name.compareTo(cs2.name);
        }
    }    	
}
