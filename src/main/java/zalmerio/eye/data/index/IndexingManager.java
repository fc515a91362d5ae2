/*
 * Keeps index adapter descriptions keyed by id, reads them from and writes them back to an
 * IndexingManager XML element, and builds an adapter for a requested id.
 */
package zalmerio.eye.data.index;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexAdapterInfo;

public class IndexingManager implements XmlCofingFile{
	public final static String INDEXING_MANAGER_TAG = "IndexingManager";  
	public final static String DEFAULT_INDEXING_ADAPTER = "DefaultIndexAdapter";
	static Logger log = Logger.getLogger(IndexingManager.class);
	/**
	 * Keys are adapter ids and values are IndexAdapterInfo; HashMap order means getConfiguration
	 * may write adapters in a different order than they were read.
	 */
	protected HashMap idToIndexAdapterInfo = new HashMap();
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(INDEXING_MANAGER_TAG);
		for (java.util.Iterator it = idToIndexAdapterInfo.values().iterator(); it.hasNext();) {
			Element adapter = ((IndexAdapterInfo) it.next()).getConfiguration(doc);
			if (adapter != null) elem.appendChild(doc.importNode(adapter, true));
		}
		return elem;
	}

	public void setConfiguration(Element elem) {
		if(elem==null){
			return ;
		}
		
		// getElementsByTagName matches IndexAdapter elements nested at any depth; entries are
		// added to the existing map without clearing it, and a repeated id replaces the earlier
		// entry.
		NodeList nodes=elem.getElementsByTagName("IndexAdapter");
		
		Element el=null;
		IndexAdapterInfo indexAdapterInfo=null;
		for(int i=0;i<nodes.getLength();i++){			
			el=(Element)nodes.item(i);
			indexAdapterInfo = new IndexAdapterInfo();
			indexAdapterInfo.setConfiguration(el);
			idToIndexAdapterInfo.put(indexAdapterInfo.getId(), indexAdapterInfo);
		}		
		
	}

	public IndexAdapter getAdapterById(String id){	
		// A null id or an id with no registered info yields null rather than an exception.
		if(id==null){
			return null;
		}
		
		IndexAdapterInfo adapterInfo=(IndexAdapterInfo)idToIndexAdapterInfo.get(id);
		if(adapterInfo==null){
			return null;
		}
		return adapterInfo.createIndexAdapter();
	}

	
}
