/*
 * Builds the left menu tree by reading one xml file and appending its nodes under the root of a
 * model that setModel must supply before load is called; setNodeIds optionally marks nodes to show
 * opened. load parses the file and hands its root element to loadChildren. loadChildren walks the
 * TreeNode elements depth first and asks isNodeAllowed about each one. An allowed element either
 * becomes a default node whose own children are then loaded, or is handed whole to a
 * MutableCreator. The user and environment pass unchanged to every level and to each creator.
 */
package zalmerio.eye.menu;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;
import omega.ui.models.tree.OTreeModel;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Loads the left menu tree model from the menu xml file named by the "tree.root.file" property.
 * 
 * Each TreeNode element of the file's root becomes a tree node (nested elements become its
 * children). An element with a classKey attribute names a MutableCreator that creates the node
 * itself; a creator that returns null adds nothing. Nodes are filtered by the user permission
 * (secureActionId), the component license (componentVerify) and demo mode (disableInDemo), like
 * the menu items.
 */
public class OMenuLoader {
	
	private static Logger log = Logger.getLogger(OMenuLoader.class);
	
	public static final String TREE_NODE_TAG = "TreeNode";
	public static final String CLASS_ATT = "classKey";
	
	private final String ROOT_KEY = "tree.root.file";
	
	private String rootFilePath = "";
	private OTreeModel model = null;
	
	/**
	 * Ids of the nodes shown opened, null for none
	 */
	private HashSet nodeIds = null;
	
	public OMenuLoader(Properties _prop){
		if (_prop == null)
			throw new IllegalArgumentException("Properties musn't be null");
		// getProperty gives null when the key is missing; load then returns null instead of
		// failing.
		rootFilePath = _prop.getProperty(ROOT_KEY);
	}
	
	public void setModel(OTreeModel _model){
		this.model = _model;
	}
	
	public void setNodeIds(HashSet nodeIds){
		this.nodeIds = nodeIds;
	}
	
	/**
	 * Loads the tree nodes of the file under the model's root
	 * 
	 * @param user	the logged in user, null for none
	 * @param env	the user environment, null for none
	 * @return the model, null when no model or file is set
	 */
	public OTreeModel load(UserSecurity user, UserEnvironment env) {
		if (model == null || rootFilePath == null || rootFilePath.trim().equals(""))
			return null;
		
		Document doc = XMLUtil.parseXML(rootFilePath);
		if (doc == null) {
			log.error("Failed to parse menu tree file "+rootFilePath);
			// A parse failure is logged and the model is returned as it stands, so the caller
			// still gets a tree, just without the file's nodes.
			return model;
		}
		
		// Nodes are appended to whatever the root already holds; nothing is cleared here. The root
		// must be an ODefaultMutableTreeNode or the cast throws.
		ODefaultMutableTreeNode root = (ODefaultMutableTreeNode)model.getRoot();
		loadChildren(doc.getDocumentElement(), root, user, env);
		return model;
	}
	
	/**
	 * Adds the nodes of the child TreeNode elements of elem to the given node
	 */
	protected void loadChildren(Element elem, ODefaultMutableTreeNode node, UserSecurity user, UserEnvironment env) {
		List list = XMLUtil.getChildsElementsByTagName(elem, TREE_NODE_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			if (!isNodeAllowed(e, user)) {
				continue;
			}
			
			OMutableTreeNode child = null;
			String classKey = e.getAttribute(CLASS_ATT);
			// DOM getAttribute gives an empty string for a missing attribute, so the length test
			// is what picks the creator branch. A creator that throws is logged and its node
			// skipped, and the node's siblings still load.
			if (classKey != null && classKey.length() > 0) {
				try {
					MutableCreator creator = (MutableCreator)Configurator.createInstance(classKey);
					if (creator != null) {
						child = creator.creatMutableNodeFromElement(e, user, env);
					}
				} catch (Exception ex) {
					log.error("Failed to create menu node of class "+classKey, ex);
				}
			} else {
				ODefaultMutableTreeNode n = new ODefaultMutableTreeNode(
						e.getAttribute(MenuItem.NAME_ATT),
						e.getAttribute(MenuItem.LINK_ATT),
						e.getAttribute("type"),
						e.getAttribute(MenuItem.ID_ATT),
						e.getAttribute(MenuItem.ICON_OP_ATT),
						e.getAttribute(MenuItem.ICON_CLS_ATT),
						e.getAttribute("popupKey"));
				// Children are loaded into the new node before it is added to its parent; a
				// creator's node gets no such pass, so the creator builds its own subtree.
				loadChildren(e, n, user, env);
				child = n;
			}
			
			if (child != null) {
				// Opening applies to creator nodes too, when they are ODefaultMutableTreeNode
				// instances whose id is in nodeIds.
				if (nodeIds != null && child instanceof ODefaultMutableTreeNode && nodeIds.contains(((ODefaultMutableTreeNode)child).getId())) {
					((ODefaultMutableTreeNode)child).setIsOpen(true);
				}
				node.add(child);
			}
		}
	}
	
	/**
	 * Checks the permission, license and demo attributes of the node element
	 */
	protected boolean isNodeAllowed(Element e, UserSecurity user) {
		String actionId = e.getAttribute(MenuItem.SEC_ACTION_ID_ATT).trim();
		// With no user the permission test is skipped, so a node with a secureActionId is shown
		// when load is given null.
		if (user != null && actionId.length() > 0 && !user.isHavePermission(actionId)) {
			return false;
		}
		String componentVerify = e.getAttribute(MenuItem.COMPONENT_VERIFY_ATT);
		if (componentVerify.length() > 0 && !SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(componentVerify)) {
			return false;
		}
		// Only the exact value true hides a node in demo mode.
		if ("true".equals(e.getAttribute(MenuItem.DISABLE_IN_DEMO)) && ZalmerioLicenseManager.getInstance().isDemo()) {
			return false;
		}
		return true;
	}
}
