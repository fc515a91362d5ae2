/*
 * Turns a tree of OMutableTreeNode objects into an XML string of nested "tree" and "item"
 * elements, one item per node with text, id, image, tooltip, open and child-flag attributes plus
 * "userdata" children for link, extData and popupKey. The string-returning renderNode methods
 * build a fresh DOM document through XMLUtil, call the recursive Element-returning renderNode and
 * serialize its result. The treeNodeExists flag picks the top element: false wraps the output in a
 * tree element with id "0", true turns the given node itself into a tree element carrying its id.
 * An optional xplgNodeId, set before rendering, prefixes every node id.
 */
package omega.ui.html.tree;

import javax.swing.tree.TreeNode;

import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ODefaultTreeCellRenderer implements OTreeCellRenderer {

	public final static String TREE_NODE_CLASS = "REGULARTEXT";
	
	public final static String XTREE_TAG = "tree";
	public final static String XTREE_ITEM_TAG = "item";
	public final static String USER_DATA_TAG = "userdata";

	public final static String ID_ATT = "id";
	public final static String TEXT_ATT = "text";
	public final static String TOOLTIP_ATT = "tooltip";
	public final static String IMAGE0_ATT = "im0";
	public final static String IMAGE1_ATT = "im1";
	public final static String IMAGE2_ATT = "im2";
	public final static String STYLE_ATT = "style";
	public final static String OPEN_ATT = "open";
	public final static String CALL_ATT = "call";
	public final static String CHILD_ATT = "child";
	public final static String NAME_ATT = "name";
	
	protected String xplgNodeId = null;
	
	public ODefaultTreeCellRenderer() {
		
	}
	
	public String renderNode(TreeNode _node) 
	{
		return this.renderNode(_node, false);
	}

	public String renderNode(TreeNode _node, boolean treeNodeExists) 
	{
		return renderNode(_node, treeNodeExists, true);
	}	
	
	/**
	 * showTop false drops the given node and puts its children straight under the tree element;
	 * the flag is only read when treeNodeExists is false.
	 */
	public String renderNode(TreeNode _node, boolean treeNodeExists, boolean showTop) 
	{		
		 Document doc = null;
		 Element elem = null;
		 try
		  {
			  
			 doc = XMLUtil.buildXml();
			 if(!treeNodeExists) 
			 {
				 // If there is no tree node specification then we create tree element
				 elem = doc.createElement(XTREE_TAG);
				 elem.setAttribute(ID_ATT, "0");
				 if(!showTop) {
					 // Render the children directly under the tree element, without the top node
					 for(int i = 0;i < _node.getChildCount(); i++) {
						 TreeNode child = _node.getChildAt(i);
						 Element childElem = renderNode(child, doc, false);
						 if(childElem != null) {
							 elem.appendChild(childElem);
						 }
					 }
				 }
				 else {
					 // treeNodeExists is false on this path, so the top node is rendered as an
					 // ordinary item.
					 Element e = renderNode(_node, doc, treeNodeExists);
					 if(e != null) {
						 elem.appendChild(e);
					 }
				 }
			 }
			 else 
			 {
				 // The node itself becomes the tree element, so only its descendants appear as
				 // items.
				 elem = renderNode(_node, doc, treeNodeExists);			 
			 }
		 
			 return XMLUtil.getXml(elem, true);
		 }
		 catch(Exception e)
		 {
			 // Any failure, including a ClassCastException from a node that is not an
			 // OMutableTreeNode, yields null instead of a partial XML string.
			 return null;
		 }
	}
	
	public Element renderNode(TreeNode _node, Document doc, boolean treeNodeExists) 
	{
		if( _node ==null )
			return null;
		// Every node reached in the subtree must implement OMutableTreeNode, or this cast throws.
		OMutableTreeNode node = (OMutableTreeNode)_node;
		String name = node.getName();
		String link = node.getLink();
		String extData = node.getExtData();
		String closeImg = node.getCloseImage();
		String openImg = node.getOpenImage();
		String popupKey = node.getPopupKey();
		String widgetId = node.getId();
		String type = node.getType();
		String description = node.getDescription()==null?"":node.getDescription();
		
		// The prefix is applied before the type: with xplgNodeId "p", type "doc" and id "7" the id
		// becomes "p$7" and then "doc-p$7".
		if(xplgNodeId != null) {
			widgetId = this.xplgNodeId + "$" + widgetId;
		}
		
		if( type != null && type.length() > 0 ) 
		{
			widgetId = type + "-" + widgetId;
		}

		if( node.isRoot() )
		{
		}
		
		node.isCheckedForChildren();
		
		// Replace double quotes with single quotes
		name = name==null?"":name.replaceAll("\"", "'");
		// Escape backslashes
		name = name.replaceAll("\\\\", "\\\\\\\\");
        
		Element elem = null; 
		if(!treeNodeExists) 
		{
			elem = doc.createElement(XTREE_ITEM_TAG);
			elem.setAttribute(TEXT_ATT, name);
			elem.setAttribute(ID_ATT, widgetId);
			elem.setAttribute(IMAGE0_ATT, closeImg);
			elem.setAttribute(IMAGE1_ATT, openImg);
			elem.setAttribute(IMAGE2_ATT, closeImg);
            // A null description was turned into "" above, so nodes without one get no tooltip
            // attribute.
            if( description.length() > 0 )
                elem.setAttribute(TOOLTIP_ATT, description);
			// The root is always rendered open, whatever its own open flag says.
			if( node.isRoot() || node.isOpen() ) {
				elem.setAttribute(OPEN_ATT, "true");
			}
			
            // hasChildren is a stored flag, separate from getChildCount, so a node can be marked
            // as expandable before any children are attached.
            if( node.hasChildren() )
            {
                elem.setAttribute(CHILD_ATT, "1");
            }
			
			// Each userdata element is added only when its value is non-null and non-empty.
			if( link != null && link.length() > 0 )
			{
				Element userDataElem = doc.createElement(USER_DATA_TAG);
				userDataElem.setAttribute(NAME_ATT, "link");
				XMLUtil.setElementValue(userDataElem, link);
				elem.appendChild(userDataElem);
			}
			if( extData != null && extData.length() > 0) {
				Element userDataElem = doc.createElement(USER_DATA_TAG);
				userDataElem.setAttribute(NAME_ATT, "extData");
				XMLUtil.setElementValue(userDataElem, extData);
				elem.appendChild(userDataElem);				
			}
			
			if( popupKey != null && popupKey.length() > 0) {
				Element userDataElem = doc.createElement(USER_DATA_TAG);
				userDataElem.setAttribute(NAME_ATT, "popupKey");
				XMLUtil.setElementValue(userDataElem, popupKey);
				elem.appendChild(userDataElem);						
			}
		}
		else 
		{
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, widgetId);
		}
		
		// Children are always rendered as items, whatever flag was passed for this node, and null
		// results are skipped.
		for(int i = 0;i < node.getChildCount(); i++) {
			TreeNode child = node.getChildAt(i);
			Element childElem = renderNode(child, doc, false);
			if(childElem != null) {
				elem.appendChild(childElem);
			}
		}
				
		return elem;
	}
	
	public String getXplgNodeId() {
		return xplgNodeId;
	}

	public void setXplgNodeId(String xplgNodeId) {
		this.xplgNodeId = xplgNodeId;
	}

}
