/*
 * Swing MutableTreeNode extended with what the HTML menus and trees show: id, name, link,
 * description, type, slide menu id, and open and close images. Popup key and extra data have
 * getters only, and storage data is any Object. The boolean queries report root, open and children
 * state.
 */
package omega.ui.models.tree;

import javax.swing.tree.MutableTreeNode;

/**
 * A node of the menus and trees rendered to HTML: its id, name, link, type, images and the data
 * it is stored with.
 */
public interface OMutableTreeNode extends MutableTreeNode
{
	public String getId();

	public void setId(String id);

	public String getName();

	public void setName(String name);

	public String getLink();

	public void setLink(String link);

	public String getDescription();

	public void setDescription(String description);

	public String getType();

	public void setType(String type);

	public String getSlideMenuId();

	public void setSlideMenuId(String id);

	public String getOpenImage();

	public void setOpenImage(String openImage);

	public String getCloseImage();

	public void setCloseImage(String closeImage);

	public String getPopupKey();

	public String getExtData();

	/**
	 * @return where the node is stored (its file for instance)
	 */
	public Object getStorageData();

	public void setStorageData(Object obj);

	public boolean isRoot();

	public boolean isOpen();

	public boolean hasChildren();

	public boolean isCheckedForChildren();
}
