/*
 * Builds the XML for a tree widget that lists applications under one root node, with checkboxes
 * showing which are selected. The constructor sorts the applications by name. getTreeXML builds a
 * DOM holding a "tree" element, whose root item has one child item per application, and serializes
 * it. When input is missing, building throws, or treeNodeExists is true, it returns a fixed
 * one-item error tree whose text is errorMsg. setTreeNodeExists has to be called before getTreeXML
 * to take effect.
 */
package zalmerio.eye.site.ui.tree;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.util.XMLUtil;

public class ApplicationRenderer {
	
	/**
	 * Element and attribute names of the tree widget's XML format.
	 */
	public final static String XTREE_TAG = "tree";
	public final static String XTREE_ITEM_TAG = "item";
	public final static String ID_ATT = "id";
	public final static String TEXT_ATT = "text";
	public final static String IMAGE0_ATT = "im0";
	public final static String IMAGE1_ATT = "im1";
	public final static String IMAGE2_ATT = "im2";
	public final static String STYLE_ATT = "style";
	public final static String OPEN_ATT = "open";
	public final static String CALL_ATT = "call";
	public final static String CHILD_ATT = "child";
	public final static String NAME_ATT = "name";
	public final static String CHECKED_ATT = "checked";
	public final static String NO_CHECKBOX_ATT = "nocheckbox";
	public final static String ENABLE_RADIO_BUTTONS_ATT = "enableradiobuttons";
	public final static String DISABLED_ATT = "disabled";
	public final static String IMAGE_WIDTH_ATT = "imwidth";
	public final static String IMAGE_HEIGHT_ATT = "imheight";
	public final static String SELECTED_ATT = "select";
	
	/**
	 * Folder images shared by the root item and each application item.
	 */
	String closeImg = MenuUtil.imageFolderClose;
	String openImg = MenuUtil.imageFolderOpen;
	
	protected MetaData root = null;
	protected MetaData[] applications = null; 
	/**
	 * Holds application ids; an application is checked when its id is in this set.
	 */
	protected HashSet selectedApplicationsSet = new HashSet();
	/**
	 * When true, getTreeXML renders nothing and returns the error tree.
	 */
	protected boolean treeNodeExists = false;
	protected String selectedRootId = "";
	/**
	 * Once set, the message is kept and reused by later error returns on the same renderer.
	 */
	protected String errorMsg = "";
	
	protected ApplicationNameComparator comp = new ApplicationNameComparator();
	
	public ApplicationRenderer(MetaData root, MetaData[] applications, 
							   HashSet selectedApplicationsSet) {
		this.root = root;
		this.applications = applications;
		// Arrays.sort works in place, so the caller's array is reordered too.
		if (this.applications != null) Arrays.sort(this.applications, comp);
		// Replaces the default empty set and may be null; renderApplication checks for that.
		this.selectedApplicationsSet = selectedApplicationsSet;
	}
	
	public String getTreeXML() {
		
		// Returned before any DOM work, with the message stored in errorMsg.
		if (root == null || applications == null || applications.length == 0) {
			errorMsg = "No applications were found.";
    		return "<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"images/tree/close2.gif\" text=\"" + errorMsg + "\"" + "/></tree>";
		}
		
		Document doc = null;
    	Element elem = null;
    	
    	//generate xml file
        try {
        	doc = XMLUtil.buildXml();
        	if (!treeNodeExists) {
        		elem = renderApplicationsList(doc);
        	}
        } catch (Exception exc) {
        	// Keeps a message set earlier, else uses the default.
        	errorMsg = errorMsg == null || errorMsg.length() == 0 ? "Failed to generate logs." : errorMsg;
        	return "<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"images/tree/close2.gif\" text=\"" + errorMsg + "\"" + "/></tree>";
        }
        
        // convert xml doc to string
        if (elem != null) {
        	// elem is null here only when treeNodeExists skipped rendering.
        	return XMLUtil.getXml(elem, true);
        } else {
        	errorMsg = errorMsg == null || errorMsg.length() == 0 ? "Failed to generate logs" : errorMsg;
        	return "<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"images/tree/close2.gif\" text=\"" + errorMsg + "\"" + "/></tree>";
        }
	}
	
	protected Element renderRootApplications(Document doc) {
		Element elem = null;
		
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(ID_ATT, root.getId());
		elem.setAttribute(TEXT_ATT, root.getName());
		
		// The root is marked as having children, shown open, and given no checkbox.
		elem.setAttribute(CHILD_ATT, "1");
		elem.setAttribute(OPEN_ATT, "true");
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		
		elem.setAttribute(NO_CHECKBOX_ATT, "1");
		return elem;
	}
	
	protected Element renderApplicationsList(Document doc) {
		Element elem = null;
		
		elem = doc.createElement(XTREE_TAG);
		elem.setAttribute(ID_ATT, "0");
		
		Element rootElem = renderRootApplications(doc);
		// Null entries produce no item; the comparator sorts them to the front.
		for (int i = 0; i < applications.length; i++) {
			MetaData app = applications[i];
			
			Element e = renderApplication(app, doc);
			if (e != null) {
				rootElem.appendChild(e);
			}
		}
		
		elem.appendChild(rootElem);
		return elem;
	}
	
	protected Element renderApplication(MetaData app, Document doc) {
		Element elem = null;
		
		if (app == null) return null;
		
		String id = app.getId();
		String name = app.getName();
		
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(ID_ATT, id);
		elem.setAttribute(TEXT_ATT, name);
		
		// A null set means nothing is checked.
		if (selectedApplicationsSet != null && selectedApplicationsSet.contains(id)) {
			elem.setAttribute(CHECKED_ATT, "1");
		}
		
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		
		return elem;
	}

	public void setSelectedRootId(String selectedRootId) {
		this.selectedRootId = selectedRootId;
	}

	public void setTreeNodeExists(boolean treeNodeExists) {
		this.treeNodeExists = treeNodeExists;
	}
	
	
    private class ApplicationNameComparator implements Comparator
    {
        ApplicationNameComparator()
        {
        }

        /**
         * Null sorts first, then names compare in lower case, e.g. "beta" and "Alpha" order as
         * Alpha, beta.
         */
        public int compare(Object o1, Object o2)
        {
            if(o1 == o2)
                return 0;
            if (o1 == null)
            	return -1;
            if (o2 == null)
            	return 1;
            MetaData first = (MetaData)o1;
            MetaData second = (MetaData)o2;
            return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
        }
        
    }
}
