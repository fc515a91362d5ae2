/*
 * Singleton that reads a handler tree from supportManager.xml under the application root and
 * flattens it into a key-to-handler map. Lookups are answered with clones of the registered
 * handlers. Each getInstance call rechecks the file's modification time and rebuilds the tree and
 * map only when it has changed. A query resolves to a single handler, to a group built on the fly,
 * or to the default handlers.
 */
package zalmerio.support;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SupportManager {

	public static final String SUPPORT_CONFIG_FILE = new StringBuilder(String.valueOf(Configuration.ZALMERIO_ROOT_PATH)).append("conf/general/supportManager.xml").toString();
	public static final String SUPPORT_MANAGER_TAG = "SupportManager";
	public static final String DEFAULT_QUERY_NAME = "DefaultQuery";
	protected static final String KEY_SEP =",";
	
	/**
	 * Holds every group and handler of the tree by key, the root included, and is rebuilt whole on
	 * each reload.
	 */
	protected HashMap supportHandlers = new HashMap();
	protected SupportQueryHandlerGroup allHandlers;
	
	protected long lastFileUpdate;
	
	private static SupportManager current = new SupportManager();
	
	private SupportManager() {
		load();
	}
	
	public synchronized static SupportManager getInstance() {
		SupportManager current = SupportManager.current;
		current.load();
		return current;
	}
	
	public SupportQueryHandler getSupportHandlerByQuery(SupportQuery query) {
		if (query != null) {
			// A plain query with a null or empty key falls back to the default handlers, just as a
			// null query does.
			if (query instanceof MultiSupportQuery || 
					(query.queryKey !=null && query.queryKey.length()!=0)) {
				if (query instanceof MultiSupportQuery) {
					MultiSupportQuery multiQuery = (MultiSupportQuery)query;
					SupportQuery[] queryArr = multiQuery.getQueryArray();
					if (queryArr == null || queryArr.length == 0)
						return null;
			
					SupportQueryHandlerGroup multiHandler = new SupportQueryHandlerGroup();
					// A bundle of one query resolves straight to that query's handler, with no
					// wrapping group. With more queries, any sub-query whose handler is not found
					// is skipped.
					if (queryArr.length == 1)
						return getSupportHandlerByQuery(queryArr[0]);
					for (int i =0;i<queryArr.length;i++) {
						SupportQueryHandler h = getSupportHandlerByQuery(queryArr[i]);
						if (h!=null) multiHandler.addChild(h);
					}
					return multiHandler;
				}
				else {
					return getSupportHandlerByKey(query.getQueryKey());
				}
			}
			else  {
				return getDefaultHanlder();
			}
		}		
		else 
			return getDefaultHanlder();
	}

	
	public SupportQueryHandler getSupportHandlerByKeys(String[] keys) {
		SupportQueryHandlerGroup multiHandler = new SupportQueryHandlerGroup();
		// keys must be non-null. Unknown keys are skipped, so the result may be an empty group,
		// and two handlers with the same key collapse into one child.
		for (int i = 0;i < keys.length;i++) {
			SupportQueryHandler h =	getSupportHandlerByKey(keys[i]);
			if (h!= null) multiHandler.addChild(h);
		}
		return multiHandler;
	}
	
	
	public SupportQueryHandler getSupportHandlerByKey(String key) {
		if (key == null) return null;
		// "a,b" splits into two keys and returns a group. "a," splits to just "a", because split
		// drops trailing empty strings, so it is looked up whole as "a,".
		if (key.split(KEY_SEP).length >1)
			return getSupportHandlerByKeys(key.split(KEY_SEP));
		else {
			SupportQueryHandler result =  (SupportQueryHandler)supportHandlers.get(key);
			// Returned handlers are clones, so processing one does not reassign the result or
			// query fields of the registered instance.
			if (result != null)
				result = (SupportQueryHandler)result.clone();
			return result;
		}
	}
	
	protected void load() {
		loadSupportConfiguration(new File(SUPPORT_CONFIG_FILE));
	}

	public void loadSupportConfiguration(File source) {
		if (!source.exists()) return;
		// Unchanged files are skipped. The time is recorded before parsing, so a file that fails
		// to parse is not read again until it is modified.
		if (lastFileUpdate == source.lastModified()) return;
		lastFileUpdate = source.lastModified();
		try {
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			Element elem = XMLUtil.getZalmerioElement(doc);
			if (elem != null) {
				Element mgrElem = 
					XMLUtil.getFirstElementByTagName(elem, SUPPORT_MANAGER_TAG);
				if (mgrElem != null) {
					Element e = 
						XMLUtil.getFirstElementByTagName(mgrElem, SupportQueryHandlerGroup.HANDLER_GROUP_TAG);

					// The root group is replaced only when the SupportManager element exists, but
					// the map below is rebuilt either way from whatever root is current.
					allHandlers = new SupportQueryHandlerGroup();
					allHandlers.setConfiguration(e);
				}
			}
			updateSupportHandlerMap();
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateSupportHandlerMap() {
		supportHandlers = new HashMap();
		if (allHandlers == null) return;
		addHandlersFromGroup(allHandlers);
	}
	
	private void addHandlersFromGroup(SupportQueryHandlerGroup g) {
		if (g == null) return;
		// Groups are registered too, so a group's key returns its whole subtree. When keys repeat,
		// the entry visited last wins, in HashMap order.
		supportHandlers.put(g.getKey(), g);
		HashMap map = g.getChildren();
		if (map == null) return;
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			SupportQueryHandler h = (SupportQueryHandler)map.get(key);
			if (h == null) continue;
			if (h instanceof SupportQueryHandlerGroup) {
				addHandlersFromGroup((SupportQueryHandlerGroup)h);
			}
			else {
				supportHandlers.put(h.getKey(), h);
			}
		}
	}
	
	/**
	 * getAllDefaultHandlers always returns an array, so having no default handlers yields an empty
	 * group. Callers get clones of the registered instances.
	 */
	public SupportQueryHandler getDefaultHanlder() {
		SupportQueryHandler[] defaultHandlers = getAllDefaultHandlers();
		if (defaultHandlers == null) return null;
		if (defaultHandlers.length == 1) return (SupportQueryHandler)defaultHandlers[0].clone();
		
		SupportQueryHandlerGroup multiHandler = new SupportQueryHandlerGroup();
		for (int i =0;i<defaultHandlers.length;i++) {
			multiHandler.addChild((SupportQueryHandler)defaultHandlers[i].clone());
		}
		return multiHandler;
	}
	
	public SupportQueryHandler[] getAllDefaultHandlers() {
		Iterator it = supportHandlers.values().iterator();
		List list = new LinkedList();
		while (it.hasNext()) {
			SupportQueryHandler handler = (SupportQueryHandler)it.next();
			if (handler != null && handler.isUseInDefaultQuery()) {
				list.add(handler);
			}
		}
		return (SupportQueryHandler[])list.toArray(new SupportQueryHandler[list.size()]);
	}

	/**
	 * Returns the registered tree itself rather than a clone, so changes made through it affect
	 * later lookups.
	 */
	public SupportQueryHandlerGroup getRootHandler() {
		return allHandlers;
	}
	


	
	
	

}
