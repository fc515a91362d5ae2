/*
 * A Swing DefaultMutableTreeNode that keeps all its display properties (name, link, type, id,
 * images, popup key, flags and extra data) in a private MData object stored as the node's user
 * object. Every getter and setter casts the user object to MData and reads or writes one field, so
 * calling setUserObject with anything else makes them throw ClassCastException. equals and
 * hashCode rest only on the id, so two distinct nodes with the same id are equal and share a hash.
 * toString returns the name.
 */
package omega.ui.models.tree;

import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

public class ODefaultMutableTreeNode extends DefaultMutableTreeNode implements
        OMutableTreeNode {
        
    static final long serialVersionUID = -8528473643534093488L;

    public ODefaultMutableTreeNode(String _name,
										String _link,
										String _type,
										String _id,
										String _imgOpen,
										String _imgClose,
										String popupKey) {
        // Defaults for the short form: empty slide URL, closed, visible and header shown.
        this(_name, _link, _type, _id, _imgOpen, _imgClose, popupKey, "", false, true, true);
    }

    public ODefaultMutableTreeNode(String _name,
                                        String _link,
                                        String _type,
                                        String _id,
                                        String _imgOpen,
                                        String _imgClose,
                                        String popupKey,
                                        String _slideURL,
                                        boolean _isOpen,
                                        boolean _isVisible,
                                        boolean _showHeader) {
        MData _ud = new MData();

        _ud.link = _link;
        _ud.name = _name;
        _ud.type = _type;
        _ud.id = _id;
        _ud.imageClose = _imgClose;
        _ud.imageOpen = _imgOpen;
        // slideid always starts as "" here; only setSlideMenuId changes it.
        _ud.slideid = "";
        _ud.popupKey = popupKey;
        _ud.slideURL = _slideURL;
        _ud.isOpen = _isOpen;
        _ud.isVisible = _isVisible;
        _ud.showHeader = _showHeader;

        // description, extData, storageData and the child flags keep their MData defaults until
        // their setters are called.
        super.setUserObject(_ud);
    }
	
    public ODefaultMutableTreeNode() {
        // Every string is "", so the id is non-null and equals and hashCode work on a default
        // node.
        this("", "", "", "", "", "", "");
    }
	
    public String getId() {
        return ((MData) super.getUserObject()).id;
    }
	
    public void setId(String _id) {
        ((MData) super.getUserObject()).id = _id;
    }
	
    public String getName() {
        return ((MData) super.getUserObject()).name;
    }
	
    public String getLink() {
        return ((MData) super.getUserObject()).link;
    }
    
    public void setName(String _name) {
        ((MData) super.getUserObject()).name = _name;
    }

    public void setLink(String _link) {
        ((MData) super.getUserObject()).link = _link;
    }
    
    public void setDescription(String _description) {
        ((MData) super.getUserObject()).description = _description;
    }

    public String getDescription() {
        return ((MData) super.getUserObject()).description;
    }
    
	public String toString() {
        return getName();
    }

    public void setStorageData(Object obj) {
            ((MData)super.getUserObject()).storageData = obj;
    }

    public Object getStorageData() {
            return ((MData)super.getUserObject()).storageData;
    }

    public void setType(String _type) {
            ((MData)super.getUserObject()).type = _type;
    }

    public String getType() {
            return ((MData)super.getUserObject()).type;
    }

    public void setSlideMenuId(String id) {
            ((MData)super.getUserObject()).slideid = id;
    }

    public String getSlideMenuId() {
            return ((MData)super.getUserObject()).slideid;
    }

    public void setOpenImage(String opImg) {
            ((MData)super.getUserObject()).imageOpen = opImg;
    }
    
    public String getOpenImage() {
        return ((MData)super.getUserObject()).imageOpen;
    }
    
    public void setCloseImage(String closeImg) {
        ((MData)super.getUserObject()).imageClose = closeImg;
}

public String getCloseImage() {
    return ((MData)super.getUserObject()).imageClose;
}

    public String getPopupKey() {
        return ((MData) super.getUserObject()).popupKey;
    }
    
    public void setPopupKey(String popupKey) {
        ((MData) super.getUserObject()).popupKey = popupKey;
    }
    
    /**
     * Only ids are compared, not names or tree positions; a null id on this node throws
     * NullPointerException.
     */
    public boolean equals(Object obj) {
        if( this == obj ) {
            return true;
        }
        if( obj != null && (obj instanceof ODefaultMutableTreeNode) ) {
            ODefaultMutableTreeNode node = (ODefaultMutableTreeNode)obj;
            return getId().equals(node.getId());
        }
        return false;
    }
    
    /**
     * Hashes the id, as equals compares it. A null id throws.
     */
    public int hashCode()
    {
        return getId().hashCode();
    }
    
    public boolean isCheckedForChildren() {
        return ((MData) super.getUserObject()).checkedForChildren;
    }
    
    public void setCheckedForChildren(boolean checkedForChildren) {
        ((MData) super.getUserObject()).checkedForChildren = checkedForChildren;
    }
    
    /**
     * The renderer reads this together with isRoot to decide whether an item is drawn open.
     */
    public boolean isOpen() {
        return ((MData) super.getUserObject()).isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        ((MData) super.getUserObject()).isOpen = isOpen;
    }
    
    public boolean isVisible() {
        return ((MData) super.getUserObject()).isVisible;
    }

    public void setIsVisible(boolean isVisible) {
        ((MData) super.getUserObject()).isVisible = isVisible;
    }
    
    public boolean showHeader() {
        return ((MData) super.getUserObject()).showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        ((MData) super.getUserObject()).showHeader = showHeader;
    }
    
    /**
     * A stored flag that defaults to false, not derived from the actual child count.
     */
    public boolean hasChildren() {
        
        return ((MData) super.getUserObject()).hasChildren;
    }
    
    public void setHasChildren(boolean hasChildren) {
        ((MData) super.getUserObject()).hasChildren = hasChildren;
    }
    
    public String getSlideURL() {
        return ((MData) super.getUserObject()).slideURL;
    }

    public void setSlideURL(String slideURL) {
        ((MData) super.getUserObject()).slideURL = slideURL;
    }
    
    public void setExtData(String extData) {
        ((MData) super.getUserObject()).extData = extData;
    }

    public String getExtData() {
        return ((MData) super.getUserObject()).extData;
    }

    /**
     * A non-static inner class, so each MData holds a reference to its enclosing node, and
     * serializing it also serializes that node.
     */
    private class MData implements Serializable
    {
        static final long serialVersionUID = 4816334297995461059L;
        
        String name;
        String link;
        String type;
        String slideid;
        String id;
        /**
         * These fields default to "" while name, link, type and id default to null, though the
         * constructors always assign the latter.
         */
        String imageOpen = "";
        String imageClose = "";
        String popupKey = "";
        String slideURL = "";
        boolean checkedForChildren = false;
        boolean isOpen = false;
        boolean isVisible = true;
        boolean showHeader = true;
        boolean hasChildren = false;
        String extData = ""; // Extra data
		String description = ""; // value for tooltip
        
        /**
         * An arbitrary caller-owned object with no default, so it stays null until setStorageData
         * is called.
         */
        Object storageData;
    }
}
