/*
 * Base for storage adapters: it reads an id, a name, an optional StoragePolicy and LocationInfo
 * entries from an XML element, and keeps the entries grouped by action. It writes the same
 * structure back out. Subclasses supply connect, run, close, stop and getType. StorageAdapterTask
 * calls init, connect, run and close in that order, while collection events reach run directly
 * through handleCollectionAdapterEvent.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.collection.CollectionAdapterEvent;
import com.zalmerio.logcollection.collection.CollectionAdapterListener;
import com.zalmerio.logcollection.collection.CollectionAdapterResult;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.locations.LocationInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class StorageAdapter implements CollectionAdapterListener, Cloneable{

	public static final String STORAGE_ADAPTER_TAG = "StorageAdapter";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	
	public static final String SOURCE_TAG = "Source";
	public static final String TARGET_TAG = "Target";
	
	protected static final Logger log =
		Logger.getLogger(StorageAdapter.class);
	
	protected String id;
	protected String name;
	
	protected StoragePolicy policy;
	
	protected StatusInfo statusInfo;
	
	/**
	 * Maps an action string to its LocationInfo entries in insertion order; addLocationInfo
	 * creates each group as a LinkedList and later casts it back as one.
	 */
	protected HashMap locationInfos = new HashMap();
	
	/**
	 * Init connections
	 * @throws Exception
	 */
	public abstract void connect() throws Exception;
	
	/**
	 * Run storage adapter action(s) according to given request
	 * @param request
	 */
	public abstract void run(StorageRequest request);
	
	/**
	 * close connections
	 */
	public abstract void close();
	
	public abstract void stop();
	
	/**
	 * return type
	 */
	public abstract String getType();
	
	
	/**
	 * Calls init on every entry in every action group and returns true whatever the entries do.
	 */
	public boolean init(){
		// init all location infos
		if (locationInfos != null){
			LocationInfo info = null;
			Iterator iter = locationInfos.values().iterator();
			List list = null;
			int i;
			while(iter.hasNext()){
				list = (List)iter.next();
				if (list != null){
					for(i = 0; i < list.size(); i++){
						info = (LocationInfo)list.get(i);
						info.init();
					}
				}
			}
		}else if (log.isDebugEnabled()){
			log.debug("location infos map is null");
		}
		return true;
	}
	
	/**
	 * Adds to, rather than replaces, the entries already held, so calling this twice doubles them
	 * unless clearLocationInfos runs first. The policy is replaced only when a StoragePolicy child
	 * is present, and children whose Configurator instance is null are skipped.
	 */
	public void setConfiguration(Element elem){
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		Element e = XMLUtil.getFirstElementByTagName(elem, StoragePolicy.STORAGE_POLICY_TAG);
		if (e != null){
			policy = new StoragePolicy();
			policy.setConfiguration(e);
		}
		
		// now get location info elements
		List elements = XMLUtil.getChildsElementsByTagName(elem, "LocationInfo");
		if (elements != null){
			Element info = null;
			LocationInfo locInfo = null;
			for(int i = 0; i < elements.size(); i++){
				info = (Element)elements.get(i);
				locInfo = (LocationInfo)Configurator.createInstance(info);
				if (locInfo != null){
					locInfo.setConfiguration(info);
					addLocationInfo(locInfo);
				}
			}
		}
	}
	
	public void addLocationInfo(LocationInfo info){
		if (info != null){
			String action = info.getAction();
			// An entry with a null or empty action is filed under read, so getAllReadSources
			// returns it.
			if (action == null || action.length() == 0){
				action = "read";
			}
			List infos = (LinkedList)locationInfos.get(action);
			if (infos == null){
				infos = new LinkedList();
				locationInfos.put(action, infos);
			}
			infos.add(info);
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(STORAGE_ADAPTER_TAG);
		if (id != null){
			elem.setAttribute(ID_ATT, id);
		}
		
		if (name != null){
			elem.setAttribute(NAME_ATT, name);
		}

		elem.setAttribute("classKey",getClass().getName());
		
		if (policy != null){
			Element policyElem = policy.getConfiguration(doc);
			if (policyElem != null){
				elem.appendChild(policyElem);
			}
		}
		
		// now - get all locations infos
		List list = null;
		LocationInfo info = null;
		
		Element e = null;
		
		// Entries are written group by group in HashMap order, so groups may come out in any
		// order, but the entries within one action keep their list order.
		Iterator iter = locationInfos.values().iterator();
		while(iter.hasNext()){
			list = (List)iter.next();
			if (list != null){
				for(int i = 0; i < list.size(); i++){
					info = (LocationInfo)list.get(i);
					e = info.getConfiguration(doc);
					if (e != null){
						elem.appendChild(e);
					}
				}
			}
		}
		
		return elem;
	}
	
	/**
	 * Check if need to archive files
	 * @param time
	 * @return true - if the files should be archieved, otherwise - false 
	 */
	public boolean needToArchive(long time){
		// False whenever no policy is configured, so an adapter without a StoragePolicy child
		// never archives or deletes.
		if (policy != null
				&& policy.needToArchive(time)){
			return true;
		}
		return false;
	}
	
	/**
	 * Check if need to delete files
	 * @param time
	 * @return true - if the files should be deleted, otherwise - false 
	 */
	public boolean needToDelete(long time){
		if (policy != null
				&& policy.needToDelete(time)){
			return true;
		}
		return false;
	}
	
	/**
	 * Object.clone copies fields shallowly, so the copy shares the locationInfos map and the
	 * policy with this adapter, and adding or clearing entries on one changes both. Null is
	 * returned only if copying fails.
	 */
	public Object clone(){
		StorageAdapter storageAdapter = null;
		try {
			storageAdapter = (StorageAdapter)super.clone();
		}catch (CloneNotSupportedException e){
			log.error("Failed to clone storage adapter", e);
		}
		
		return storageAdapter;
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

	public StoragePolicy getPolicy() {
		return policy;
	}

	public void setPolicy(StoragePolicy policy) {
		this.policy = policy;
	}

	public StatusInfo getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(StatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}

	public LocationInfo[] getAllReadSources(){
		return getInfosByType("read");
	}

	public LocationInfo[] getAllDeleteSources(){
		return getInfosByType("delete");
	}

	public LocationInfo[] getAllWriteSources(){
		return getInfosByType("write");
	}

	/**
	 * Returns null, not an empty array, when no entry was ever added for the action; otherwise it
	 * returns a new array in insertion order.
	 */
	public LocationInfo[] getInfosByType(String action){
		List list = (List)locationInfos.get(action);
		if (list == null){
			return null;
		}else{
			return (LocationInfo[])list.toArray(new LocationInfo[list.size()]);
		}
	}

	/**
	 * The first write entry added is the target; with write entries A then B, A is returned.
	 */
	public LocationInfo getTarget(){
		LocationInfo[] infos = getInfosByType("write");
		if (infos == null || infos.length < 1){
			return null;
		}else{
			return infos[0];
		}
		
	}
	
	/**
	 * handle collection event
	 * @param event
	 */
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event){
		// This path calls run at once on the caller's thread, without init, connect or close, and
		// the request holds the result's wrappers map itself rather than a copy.
		if (event != null){
			CollectionAdapterResult result = event.getResult();
			if (result != null){
				HashMap wrappers = result.getWrappers();
				StorageRequest request = new StorageRequest();
				request.setWrappers(wrappers);
				request.setTime(System.currentTimeMillis());
				run(request);
			}
		}
	}
	
	/**
	 * Clones made earlier share this map, so they lose their entries too.
	 */
	public void clearLocationInfos(){
		locationInfos.clear();
	}
}
