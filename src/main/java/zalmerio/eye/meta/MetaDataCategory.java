/*
 * One node of a category tree: each category has an id, a name, a parent link and an ordered list
 * of member categories. setConfiguration builds the subtree recursively from nested Category
 * elements and registers every node in the caller's id map; getConfiguration writes the subtree
 * back in the same nested form.
 */
package zalmerio.eye.meta;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * MetaData categories.
 * The class hold a tree of category elements which are unbounded.
 * 
 */
public class MetaDataCategory {

	public static final String CATEGORY_TAG = "Category";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String ROOT_CATEGORY_ID = "root";
	
	protected String id = null;
	protected String name = null;
	private MetaDataCategory parent;
	private List members = new LinkedList();
	private int level = 0;
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CATEGORY_TAG);
		
		elem.setAttribute(ID_ATT,id);
		elem.setAttribute(NAME_ATT,name);
		
		for(int i=0; i<members.size(); i++){
			MetaDataCategory member = (MetaDataCategory)members.get(i);
			Element e = member.getConfiguration(doc);
			elem.appendChild(e);
		}
		
		return elem;
	}
	
	/**
	 * Clears members first, then recurses into direct Category children only and sets each child's
	 * parent to this node. This node is put in the map after its whole subtree, so with duplicate
	 * ids the node registered last in this post-order is the one kept.
	 */
	public void setConfiguration(Element elem,int level,HashMap map){
		members = new LinkedList();
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		
		List list = XMLUtil.getChildsElementsByTagName(elem,CATEGORY_TAG);
		for(int i=0; i<list.size(); i++){
			Element e = (Element)list.get(i);
			
			MetaDataCategory cat = new MetaDataCategory();
			cat.setConfiguration(e,level+1,map);
			cat.setLevel(level);
			
			cat.parent = this;
			
			members.add(cat);
		}
		
		map.put(id,this);
	}
	
	/**
	 * Only appends the category; its parent link and level are left as they are.
	 */
	public void addMember(MetaDataCategory cat){
		members.add(cat);
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List getMembers() {
		return getMembers(false);
	}
	
	/**
	 * if recurse = true members will include members of members etc.
	 */
	public List getMembers(boolean recurse){
		if(recurse == false)
			return members;
		List result = new LinkedList(members);
		int i = 0;
		for(Iterator it = members.iterator(); it.hasNext();){
			MetaDataCategory child = (MetaDataCategory)it.next();
			List list = child.getMembers(recurse);
			if(list!= null && !list.isEmpty()){
				// i tracks the child's position in result; the child's descendants are inserted
				// right after it, and i then skips past them.
				result.addAll(i+1, list);
				i+=list.size();
			}
			++i;
		}
		return result;
	}
	
	public void setMembers(List members) {
		this.members = members;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
    	return level;
    }

	public void setLevel(int level) {
    	this.level = level;
    }

	public MetaDataCategory getParent() {
    	return parent;
    }

	public void setParent(MetaDataCategory parent) {
    	this.parent = parent;
    }
}
