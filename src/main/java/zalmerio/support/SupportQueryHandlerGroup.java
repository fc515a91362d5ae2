/*
 * Handler that holds child handlers and groups by key and fans a query out to them, merging their
 * answers into one MultiSupportResult. The tree is built recursively from nested HandlerGroup and
 * Handler elements. A MultiSupportQuery sends each sub-query to the child with the same key, while
 * any other query goes to every child in name order. Cloning copies the whole subtree, and
 * createSupportQuery builds the matching nested MultiSupportQuery.
 */
package zalmerio.support;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 *  produce support Result
 */
public class SupportQueryHandlerGroup extends SupportQueryHandler {
	
	public static final String HANDLER_GROUP_TAG = "HandlerGroup";
	
	protected HashMap children = new HashMap();

	
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// create groups
		List list = XMLUtil.getChildsElementsByTagName(elem, HANDLER_GROUP_TAG);
		if (list != null) {
			for (int i =0;i<list.size();i++) {
				Element e = (Element)list.get(i);
				if (e != null) {
					SupportQueryHandlerGroup g = new SupportQueryHandlerGroup();
					g.setConfiguration(e);
					addChild(g);
				}
			}
		}
		// get handlers
		list = XMLUtil.getChildsElementsByTagName(elem, HANDLER_TAG);
		if (list == null) return;
		for (int i =0;i<list.size();i++) {
			Element e = (Element)list.get(i);
			if (e != null) {
				// Configurator creates each handler from its element before it is configured. A
				// handler whose key matches a group added above replaces that group in children.
				SupportQueryHandler h = (SupportQueryHandler)Configurator.createInstance(e);
				if (h!= null) {
					h.setConfiguration(e);
					addChild(h);
				}
			}
		}
	}
	
	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}
	
	/**
	 * Process support query, should set queryResult
	 * @param query
	 */
	public void processSupportQuery(SupportQuery query) {
		if (query == null) return;
		// This result carries the group's key and name, and it replaces the plain result that
		// initResult made.
		MultiSupportResult multiResult = new MultiSupportResult();
		multiResult.setKey(key);
		multiResult.setQueryName(name);
		
		if (query instanceof MultiSupportQuery) {
			MultiSupportQuery multiQuery = (MultiSupportQuery)query;
			HashMap queries = multiQuery.getQueries();
			Iterator it = queries.keySet().iterator();
			while (it.hasNext()) {
				// This local key hides the field; the group's own key was already set on the
				// result above.
				String key = (String)it.next();
				SupportQueryHandler h = getHandlerByKey(key);
				// Each child receives only its own sub-query, looked up by the child's key.
				SupportQuery q = multiQuery.getQueryByKey(h.getKey());
				h.process(q);
				multiResult.addResult(h.getQueryResult());
			}
			
		}
		else {
			SupportQueryHandler[] handlers = getHandlers();
			for (int i =0;i<handlers.length;i++) {
				handlers[i].process(query);
				// Here results are stored under the child's handler key rather than under the
				// result's own key.
				multiResult.addResult(handlers[i].getKey(), handlers[i].getQueryResult());
			}
		}
		queryResult = multiResult;
	}
	
	public SupportQueryHandler getHandlerByKey(String key) {
		return (SupportQueryHandler)children.get(key);
	}
	
	public void addChild(SupportQueryHandler handler) {
		if (handler != null) {
			children.put(handler.getKey(), handler);
		}
	}
	
	
	public HashMap getChildren() {
		return children;
	}

	public void setChildren(HashMap children) {
		this.children = children;
	}

	public SupportQueryHandler[] getHandlers() {
		if (children == null) return null;
		List list = new LinkedList(children.values());
		Collections.sort(list, new Comparator() {

			public int compare(Object o1, Object o2) {
				if (o1== o2) return 0;
				else if (o1 == null) return -1;
				else if (o2 == null) return 1;
				SupportQueryHandler h1 = (SupportQueryHandler)o1;
				SupportQueryHandler h2 = (SupportQueryHandler)o2;
				// Children are ordered by name with String.compareTo, so each child needs a
				// non-null name.
				return h1.getName().compareTo(h2.getName());
				
			}
		});
		
		return (SupportQueryHandler[])list.toArray(new SupportQueryHandler[list.size()]);
	}
	
	public Object clone() {
		SupportQueryHandlerGroup result = (SupportQueryHandlerGroup)super.clone();
		if (result != null) {
			HashMap map = new HashMap();
			Iterator it = children.keySet().iterator();
			while (it.hasNext()) {
				String id = (String)it.next();
				// Each child is cloned in turn, nested groups recursively, so the copy does not
				// share the original's children map.
				map.put(id, ((SupportQueryHandler)children.get(id)).clone());
			}
			result.setChildren(map);
			return result;
		}
		else {
			return result;
		}
		
	}
	
	public SupportQuery createSupportQuery() {
		MultiSupportQuery query = new MultiSupportQuery();
		query.setQueryKey(getKey());
		SupportQueryHandler[] handlers = getHandlers();
		// Sub-queries are added under their own keys. For children "disk" and "net", the bundle
		// holds two queries that processSupportQuery routes back to those same children.
		for (int i = 0;i<handlers.length;i++) {
			SupportQuery q = handlers[i].createSupportQuery();
			if (q != null)
				query.addQuery(q);
		}
		this.supportQuery = query;
		return this.supportQuery;
	}

	@Override
	protected void updateSupportData() {
	}

	
	
}
