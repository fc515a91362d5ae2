/*
 * Owns one search manager and one indexing manager and loads their settings from an XML file,
 * reading the first SearchAndIndexingManager element and passing each sub-element to the matching
 * manager; getConfiguration writes both back under one element.
 */
package zalmerio.eye.data.index;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SearchAndIndexManager {
	/**
	 * Resolved once, at class load, from the configured root path.
	 */
	public static final String INDEXING_FILE= Configuration.ZALMERIO_ROOT_PATH+"conf/general/indexing.xml";
	public final static String MANAGER_TAG = "SearchAndIndexingManager";
	static Logger log = Logger.getLogger(SearchAndIndexManager.class);
	private  SearchManager searchManager = new SearchManager();
	private  IndexingManager indexManager= new IndexingManager();	
	
	public void load() {
		load(new File(INDEXING_FILE));
	}
	
	public void load(File file) {
		// Any failure, including a missing or unparsable file, is logged and swallowed, so the
		// managers keep whatever settings they had.
		try {
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(MANAGER_TAG);
			setConfiguration((Element)nl.item(0));
		}catch(Exception e) {
			log.error("Error loading indexing adapters",e);
		}
	}
	
	public void setConfiguration(Element elem) {
		Element indexElem = XMLUtil.getFirstElementByTagName(elem,IndexingManager.INDEXING_MANAGER_TAG);
		// A missing section leaves that manager unchanged; the search section is looked up by the
		// literal tag SearchManager.
		if(indexElem!=null) {
			indexManager.setConfiguration(indexElem);
		}
		
		Element searchElem = XMLUtil.getFirstElementByTagName(elem,"SearchManager");
		if(searchElem!=null) {
			searchManager.setConfiguration(searchElem);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(MANAGER_TAG);
		
		if(indexManager!=null) {
			elem.appendChild(indexManager.getConfiguration(doc));
		}
		
		if(searchManager!=null) {
			elem.appendChild(searchManager.getConfiguration(doc));
		}
		
		return elem;
	}
	
	public IndexingManager getIndexManager() {
		return indexManager;
	}

	public SearchManager getSearchManager() {
		return searchManager;
	}
	
	
}
