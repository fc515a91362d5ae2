/*
 * Abstract base for the nodes of a wizard tree: each node holds identity attributes read from and
 * written to an XML element, a list of child nodes with back-pointers to their parent, a selection
 * flag, and run state shared down the tree (WizardInfo, JobStatus, application ids). Configuration
 * comes in through setConfiguration, which stores the WizardInfo before parsing attributes, and
 * getConfiguration writes the node and its children back out recursively. updateNodeData walks the
 * tree depth first, running subclass work only for selected nodes and passing its status and any
 * application ids to each child before recursing into it. Helpers look nodes up by an
 * underscore-separated index path or by id, and merge another tree in by matching ids.
 */
package zalmerio.eye.admin.wizards.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.util.XMLUtil;

public abstract class WizardNode implements Cloneable {
	public static final String WIZARD_NODE_ELE = "WizardNode";

	public static final String WIZARD_NODE_NAME_ATT = "name";

	public static final String WIZARD_NODE_DESC_ATT = "desc";

	public static final String WIZARD_NODE_ID_ATT = "id";

	public static final String WIZARD_NODE_SELECTED_ATT = "selected";

	public static final String WIZARD_NODE_LEVEL_ATT = "level";

	public static final String INTERNAL_ATT = "internal";

	public static final String REPOSITORY_ID_ATT = "repositoryId";

	public static final String GROUP_ID_ATT = "groupId";

	public static final String USE_REPOSITORY_ATT = "useRepository";

	/**
	 * Used both as the field's initial value and as the fallback when the groupId attribute is
	 * absent; getConfiguration writes it back out, so changing this text changes saved XML.
	 */
	public static final String DEFAULT_GROUP_ID = "DEFUALT";

	protected Logger log = Logger.getLogger(getClass());

	protected WizardInfo wizardInfo;

	protected String name;
	protected String suffix;

	protected String desc;

	protected String id;

	protected Object value;

	/**
	 * Raw list of WizardNode, created in the constructor; getChilds hands out this live list.
	 */
	protected List childs;

	protected boolean isSelected;

	/**
	 * Set by addChild; getLevel and getFirstSelectedParent walk upward through it.
	 */
	protected WizardNode parent;

	protected File rootDir;

	protected String rootDirString;

	protected boolean internal = false;

	protected String repositoryId;

	protected String groupId = DEFAULT_GROUP_ID;

	protected boolean useRepository = true;

	protected boolean addToMetaData = true;

	/**
	 * Each node starts with its own JobStatus, but updateAllChildsData replaces every child's with
	 * the parent's, so one update run reports into a single object.
	 */
	protected JobStatus status = new JobStatus();

	protected String newObjectId;

	protected String[] applicationsIds = null;

	protected boolean doAudit = false;

	protected String applicationId = null;

	protected boolean saveByUpdate = true;

	public WizardNode() {
		super();
		wizardInfo = new WizardInfo();
		childs = new ArrayList();
	}

	/**
	 * The WizardInfo is stored before parsing so subclass overrides of setConfiguration can
	 * already use it.
	 */
	public void setConfiguration(Element elem, WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}

	/**
	 * Hook for subclasses; the default reads only this node's own attributes.
	 */
	protected void setConfiguration(Element elem) {
		setCurrentConfiguration(elem);
	}

	protected void setCurrentConfiguration(Element elem) {
		name = elem.getAttribute(WIZARD_NODE_NAME_ATT);
		desc = elem.getAttribute(WIZARD_NODE_DESC_ATT);
		id = elem.getAttribute(WIZARD_NODE_ID_ATT);

		// Any value other than the exact lowercase "false", a missing attribute included, selects
		// the node; "FALSE", for example, leaves it selected.
		String selectStr = elem.getAttribute(WIZARD_NODE_SELECTED_ATT);
		if (selectStr != null && selectStr.equals("false"))
			setSelected(false);
		else
			setSelected(true);

		internal = XMLUtil.getAttribute(elem, INTERNAL_ATT, false);

		useRepository = XMLUtil.getAttribute(elem, USE_REPOSITORY_ATT, true);

		repositoryId = XMLUtil.getAttribute(elem, REPOSITORY_ID_ATT, null);

		groupId = XMLUtil.getAttribute(elem, GROUP_ID_ATT, DEFAULT_GROUP_ID);
	}

	/**
	 * Children are appended recursively in list order, and a child returning null is skipped.
	 * selected and useRepository are always written, internal only when true, the rest only when
	 * non-null.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WizardNode.WIZARD_NODE_ELE);
		elem.setAttribute("class", getClass().getName());
		if (name != null)
			elem.setAttribute(WIZARD_NODE_NAME_ATT, name);

		if (desc != null)
			elem.setAttribute(WIZARD_NODE_DESC_ATT, desc);

		if (id != null)
			elem.setAttribute(WIZARD_NODE_ID_ATT, id);

		elem.setAttribute(WIZARD_NODE_SELECTED_ATT, String.valueOf(isSelected));

		if (childs != null) {
			for (int i = 0; i < childs.size(); i++) {
				Element e = ((WizardNode) childs.get(i)).getConfiguration(doc);

				if (e != null)
					elem.appendChild(e);
			}
		}

		if (internal)
			elem.setAttribute(INTERNAL_ATT, String.valueOf(internal));

		elem.setAttribute(USE_REPOSITORY_ATT, String.valueOf(useRepository));

		if (repositoryId != null)
			elem.setAttribute(REPOSITORY_ID_ATT, repositoryId);

		if (groupId != null)
			elem.setAttribute(GROUP_ID_ATT, groupId);

		return elem;
	}

	/**
	 * Counted by recursion up the parent chain: a root is 0, its child 1, a grandchild 2.
	 */
	public int getLevel() {
		if (getParent() != null)
			return getParent().getLevel() + 1;
		else
			return 0;
	}

	public void setParent(WizardNode parent) {
		this.parent = parent;
	}

	public WizardNode getParent() {
		return parent;
	}

	public void setSelected(boolean state) {
		setSelected(state, false);
	}

	/**
	 * With includeChilds the same state is pushed through the whole subtree, not just the direct
	 * children.
	 */
	public void setSelected(boolean state, boolean includeChilds) {
		this.isSelected = state;

		if (includeChilds) {
			for (int i = 0; i < getChildsCount(); i++) {
				getChildAt(i).setSelected(state, includeChilds);
			}
		}
	}

	/**
	 * True if any descendant at any depth is selected; this node's own flag is not considered.
	 */
	public boolean hasSelectedChilds() {
		for (int i = 0; i < getChildsCount(); i++) {
			if (getChildAt(i).isSelected() || getChildAt(i).hasSelectedChilds()) {
				return true;
			}
		}

		return false;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setInfo(String name, String desc, Object value) {
		setName(name);
		setDescription(desc);
		setValue(value);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String desc) {
		this.desc = desc;
	}

	/**
	 * Duplicates are detected with List.contains and ignored. A node taken from another parent
	 * gets its parent pointer moved here, but the old parent's list still holds it.
	 */
	public void addChild(WizardNode node) {
		if (childs != null && childs.contains(node))
			return;

		node.setParent(this);
		childs.add(node);
	}

	public void addChilds(List list) {
		for (int i = 0; i < list.size(); i++) {
			addChild((WizardNode) list.get(i));
		}
	}

	public void removeChild(WizardNode node) {
		childs.remove(node);
	}

	public void clearChilds() {
		childs.clear();
	}

	/**
	 * Returns the live list, so callers' changes alter the tree directly without addChild's parent
	 * setting.
	 */
	public List getChilds() {
		return childs;
	}

	public int getChildsCount() {
		return childs.size();
	}

	public WizardNode getChildAt(int index) {
		return (WizardNode) childs.get(index);
	}

	/**
	 * Moves all children of this node under the given node and makes it the
	 * only child of this node.
	 * 
	 * @param newParent
	 */
	public void replaceParentOfChilds(WizardNode newParent) {
		if (newParent == null)
			return;

		// This local shares the field's list; it must be walked before clearChilds empties it.
		// Example: A[B, C] with new node X becomes A[X[B, C]], and B and C now report X as parent.
		List childs = this.getChilds();
		WizardNode child = null;
		for (int j = 0; j < childs.size(); j++) {
			child = (WizardNode) childs.get(j);
			newParent.addChild(child);
		}
		clearChilds();

		addChild(newParent);

	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return desc;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object obj) {
		value = obj;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void setRootDirectory(File file) {
		rootDir = file;
	}

	/**
	 * Falls back to the wizard's parent directory when no explicit root was set.
	 */
	public File getRootDirectory() {
		File result = rootDir;

		if (rootDir == null)
			result = wizardInfo.getParentDirectory();

		return result;
	}

	public String getRootDirString() {
		return rootDirString;
	}

	public void setRootDirString(String rootDirString) {
		this.rootDirString = rootDirString;
	}

	/**
	 * Gets the first parent that is selected
	 * 
	 * @return first parent that is selected (null if no parents are selected)
	 */
	public WizardNode getFirstSelectedParent() {
		// Starts at the parent, so this node's own selection is not considered.
		WizardNode n = getParent();

		while (n != null && !n.isSelected()) {
			n = n.getParent();
		}

		return n;
	}

	public void updateNodeData() throws Exception {
		updateNodeData(null);
	}

	/**
	 * Children are processed whether or not this node is selected, so an unselected node still
	 * lets its selected descendants update. Tagging runs after the node's own work and only for
	 * nodes directly under the node whose id is "ROOT".
	 */
	public void updateNodeData(HashMap map) throws Exception {
		if (isSelected) {
			updateCurrentData(map);
			if ((getParent() != null) && (getParent().getID() != null) && (getParent().getID().equals("ROOT"))) {
				updateTaggedApplications();
			}
		}
		updateAllChildsData(map);
	}

	protected void updateCurrentData() throws Exception {
		updateCurrentData(null);
	}

	/**
	 * Does nothing by default; subclasses override it. The map is passed unchanged down the tree
	 * and is null when the no-argument overloads start the run.
	 */
	protected void updateCurrentData(HashMap map) throws Exception {
	}

	protected void updateTaggedApplications() {
		// Acts only with a non-empty id list and a newObjectId already set when this runs; node
		// types other than WizardModuleNode and WizardLogNode map to no type and are skipped.
		if ((getApplicationsIds() != null) && (getApplicationsIds().length > 0) && (getNewObjectId() != null)) {
			String type = null;

			if (this instanceof WizardModuleNode) {
				type = "Module";
			} else if (this instanceof WizardLogNode) {
				type = "Log";
			}
			if (type != null) {
				MetaDataHelper.addMetaData(getApplicationsIds(), type, getNewObjectId(), getWizardInfo().getUserContext());
			}
		}
	}

	protected void updateAllChildsData() throws Exception {
		updateAllChildsData(null);
	}

	/**
	 * Ids are pushed down before the child's updateNodeData so its tagging sees them; when this
	 * node has none, the child keeps its own.
	 */
	protected void updateAllChildsData(HashMap map) throws Exception {
		for (int i = 0; i < childs.size(); i++) {
			WizardNode child = (WizardNode) childs.get(i);
			child.setStatus(status);
			if ((getApplicationsIds() != null) && (getApplicationsIds().length > 0)) {
				child.setApplicationsIds(getApplicationsIds());
			}
			child.updateNodeData(map);
		}
	}

	/**
	 * A key such as "n_0_2" drops the prefix "n", then takes child 0 of this node and child 2 of
	 * that. "n" alone returns this; a key with no tokens returns null. A non-numeric index throws
	 * NumberFormatException, an out-of-range one IndexOutOfBoundsException.
	 */
	public WizardNode findNodeFromKey(String key) {
		StringTokenizer tokens = new StringTokenizer(key, "_");

		WizardNode result = null;

		if (tokens.hasMoreTokens()) {
			// the first token is a prefix, the rest are child indexes
			tokens.nextToken();
			result = this;
			while (tokens.hasMoreTokens()) {
				int index = Integer.parseInt(tokens.nextToken());
				result = result.getChildAt(index);
			}
			return result;
		}
		return result;
	}

	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}

	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	public abstract String getType();

	/**
	 * Object.clone makes a shallow copy, so the clone shares the childs list, parent, wizardInfo
	 * and status with this node. On failure the error is logged and null returned.
	 */
	public Object clone() {

		WizardNode result = null;

		try {
			result = (WizardNode) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone WizardNode " + getName(), e);
		}

		return result;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public boolean isUseRepository() {
		return useRepository;
	}

	public void setUseRepository(boolean useRepository) {
		this.useRepository = useRepository;
	}

	public boolean isAddToMetaData() {
		return addToMetaData;
	}

	public void setAddToMetaData(boolean addToMetaData) {
		this.addToMetaData = addToMetaData;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public void setNewObjectId(String newObjectId) {
		this.newObjectId = newObjectId;
	}

	public String getNewObjectId() {
		return newObjectId;
	}

	public String[] getApplicationsIds() {
		return applicationsIds;
	}

	public void setApplicationsIds(String[] applicationsIds) {
		this.applicationsIds = applicationsIds;
	}

	/**
	 * Searches the given node's subtree depth first, checking a node before its children, and
	 * returns the first match; this node itself plays no part. Backslashes are turned into forward
	 * slashes on both sides, so "a\b" matches "a/b".
	 */
	public WizardNode getChildById(WizardNode node, String id) {

		if ((node == null) || (id == null) || (id.length() == 0)) {
			return null;
		}

		id = id.replaceAll("\\\\", "/");

		// has this node the requested id ?
		if ((node.getID() != null) && (id.equals(node.getID().replaceAll("\\\\", "/")))) {
			return node;
		}

		// has any of this node childs the requested id ?
		List childrens = node.getChilds();
		if (childrens != null) {
			for (int i = 0; i < childrens.size(); i++) {
				WizardNode found = getChildById((WizardNode) childrens.get(i), id);
				if (found != null) {
					return found;
				}
			}
		}

		return null;
	}

	/**
	 * Acts only when both ids are equal. Each own child is merged recursively with the first
	 * same-id child of the other node, which is removed from that node's list; leftovers are
	 * appended here and reparented. Example: R[a, b] merged with R[b, c] gives R[a, b, c], with b
	 * merged. Own children need non-null ids.
	 */
	public void merge(WizardNode node) {
		String id = getID();
		List children = getChilds();

		HashSet matchedNodeChildren = new HashSet();

		if ((node.getID() != null) && (node.getID().equals(id))) {
			List nodeChildren = node.getChilds();
			for (int i = 0; i < children.size(); i++) {
				WizardNode child = (WizardNode) children.get(i);
				for (int j = 0; j < nodeChildren.size(); j++) {
					WizardNode nodeChild = (WizardNode) nodeChildren.get(j);
					if (child.getID().equals(nodeChild.getID())) {
						matchedNodeChildren.add(child.getID());
						child.merge(nodeChild);
						nodeChildren.remove(j);
						break;
					}
				}
			}

			for (int j = 0; j < nodeChildren.size(); j++) {
				WizardNode nodeChild = (WizardNode) nodeChildren.get(j);
				addChild(nodeChild);
			}
		}
	}

	/**
	 * Produces a nested summary such as "R[a, b[c]]"; a null id prints as "null".
	 */
	public String describe() {
		StringBuilder builder = new StringBuilder();

		builder.append(getID());

		if ((childs != null) && (childs.size() > 0)) {
			builder.append("[");
			for (int i = 0; i < childs.size(); i++) {

				if (i > 0) {
					builder.append(", ");
				}
				builder.append(((WizardNode) childs.get(i)).describe());
			}

			builder.append("]");
		}

		return builder.toString();
	}

	public boolean isDoAudit() {
		return doAudit;
	}

	public void setDoAudit(boolean doAudit) {
		this.doAudit = doAudit;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public boolean isSaveByUpdate() {
		return saveByUpdate;
	}

	public void setSaveByUpdate(boolean saveByUpdate) {
		this.saveByUpdate = saveByUpdate;
	}
}
