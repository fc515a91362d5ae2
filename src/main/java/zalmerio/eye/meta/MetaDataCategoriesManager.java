/*
 * Keeps one tree of categories loaded from categories.xml under the configured root path, and
 * indexes the tree by id. getInstance compares the file's modification time with the time of the
 * last load, and when the file is newer it reloads the tree and rebuilds the id map, so callers
 * should go through getInstance to see edits. Changes made through addMetaDataCategory are written
 * straight back to the same file.
 */
package zalmerio.eye.meta;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

/**
 * Manager of Categories.
 * Responsible for loading and managing Category hierarchies.
 * 
 */
public class MetaDataCategoriesManager{
	public static final String CATEGORIES_TAG = "Categories";
	public static final String META_DATA_CATEGORIES_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/general/"+"categories.xml";
	
	private MetaDataCategory root = null;
	private HashMap idToCategory = new HashMap();
	private static MetaDataCategoriesManager current = new MetaDataCategoriesManager();
	/**
	 * The file's modification time at the last load. It starts at 0, so the first getInstance call
	 * loads any existing file; File.lastModified returns 0 for a missing file, so in that case
	 * nothing is loaded and root stays null.
	 */
	private long fileLastModified;
	
	public static synchronized MetaDataCategoriesManager getInstance(){
		File f=new File(META_DATA_CATEGORIES_FILE);
		if (f.lastModified()>current.fileLastModified) {
			current.loadMetaDataCategories();
			current.updateCategoryMap();
		}
		return current;
	}
	
	private MetaDataCategoriesManager(){

	}
	
	/**
	 * Starts from an empty root, so a file without a Categories element still leaves a non-null
	 * root.
	 */
	public void loadMetaDataCategories(){
		root = new MetaDataCategory();
		File f=new File(META_DATA_CATEGORIES_FILE);
		loadMetaDataCategories(f);
		fileLastModified = f.lastModified();
	}
	
	/**
	 * Errors are printed and swallowed; because the id map was reset first, it is then left empty
	 * or only partly filled.
	 */
	public void loadMetaDataCategories(File source) {
		try {
			idToCategory = new HashMap();
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(CATEGORIES_TAG);
			setConfiguration((Element)nl.item(0));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getElementsByTagName returns matches in document order, so item 0 is the outermost Category;
	 * it becomes the root, and its own setConfiguration walks the rest of the tree.
	 */
	public void setConfiguration(Element elem){
		if(elem == null)
			return;
		
		NodeList nodes = elem.getElementsByTagName(MetaDataCategory.CATEGORY_TAG);
		Element el=null;
		MetaDataCategory cat = null;
		el = (Element)nodes.item(0);
		cat = new MetaDataCategory();
		cat.setConfiguration(el,0,idToCategory);
		if(cat != null)
			root = cat;
	}
	
	public void saveMetaDataCategories() {
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc,new File(META_DATA_CATEGORIES_FILE));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CATEGORIES_TAG);
		
		Element rootElem = root.getConfiguration(doc);
		elem.appendChild(rootElem);
		
		return elem;
	}

	/**
	 * Rebuilds the map from the current tree, so the map also includes members added after
	 * loading.
	 */
	private void updateCategoryMap(){
		idToCategory = new HashMap();
		insertToCategoryMap(root);
	}
	
	private void insertToCategoryMap(MetaDataCategory cat){
		if(cat == null)
			return;
		
		idToCategory.put(cat.getId(),cat);
		List list = cat.getMembers();
		
		for(Iterator it = list.iterator(); it.hasNext();){
			MetaDataCategory mem = (MetaDataCategory)it.next();
			insertToCategoryMap(mem);
		}
	}
	
	public MetaDataCategory[] getPathFromRoot(MetaDataCategory cat){
		List list = new LinkedList();
		getParentsToRoot(list,cat);
		return (MetaDataCategory[])list.toArray(new MetaDataCategory[list.size()]);
	}
	
	/**
	 * Recurses upward before adding, so ancestors are listed root first and the category itself is
	 * left out. For root > A > B, getPathFromRoot(B) gives [root, A]; for the root itself it gives
	 * an empty array.
	 */
	private void getParentsToRoot(List list,MetaDataCategory cat){
		MetaDataCategory p = cat.getParent();
		if(p != null){
			getParentsToRoot(list,p);
			list.add(p);
		}
	}
	
	public MetaDataCategory getMetaDataCategory(String id){
		return (MetaDataCategory)idToCategory.get(id);
	}
	
	/**
	 * If the parent id is unknown, the category is not attached, but the file is still saved. This
	 * method does not add the new category to the id map or set its parent.
	 */
	public void addMetaDataCategory(MetaDataCategory cat, String parentId){
		MetaDataCategory parentCat = getMetaDataCategory(parentId);
		if(parentCat != null){
			parentCat.addMember(cat);
		}
		saveMetaDataCategories();
	}
}
