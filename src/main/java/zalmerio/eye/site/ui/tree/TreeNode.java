/*
 * Represents one node of a display tree: an id, a name, a type, a set of child nodes and a link to
 * its parent. addChild sets the link in both directions, and the path and count methods recurse
 * through those links. getChildrenIds sorts by name and always puts a node named "other" last.
 * getCountsMap totals the nodes of the subtree by type.
 */
package zalmerio.eye.site.ui.tree;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TreeNode {
	protected static TreeNodeComparator comp = new TreeNodeComparator();
	
	String id;
	String name;
	String type;
	
	/**
	 * TreeNode does not override equals or hashCode, so the set keeps every distinct node object,
	 * even when ids are equal.
	 */
	Set children = new HashSet();
	TreeNode parent;
	
	public TreeNode() {}
	
	/**
	 * A null name only prints a stack trace; the node is still built.
	 */
	public TreeNode(String id, String name, String type) {
		this.id = id;
		this.name = name;		
		this.type = type;
		if (name == null) {
			new Exception().printStackTrace();
		}
	}
	
	public TreeNode(String id, String name, String type, TreeNode parent) {
		this.id = id;
		this.name = name;		
		this.type = type;
		this.parent = parent;
		if (name == null) {
			new Exception().printStackTrace();
		}
	}
	
	/**
	 * The given set is used directly as the children; a null set makes getChildrenIds return null.
	 */
	public TreeNode(String id, String name, String type, TreeNode parent, Set children) {
		this();
		this.id = id;
		this.name = name;		
		this.type = type;
		this.children = children;
		this.parent = parent;
		if (name == null) {
			new Exception().printStackTrace();
		}
	}

	/**
	 * Sets the child's parent but does not remove the child from any earlier parent's set.
	 */
	public void addChild(TreeNode child) {
		if (child != null) {
			children.add(child);
			child.setParent(this);
		}
	}
	
	/**
	 * Builds the path from the root down. For root "r", child "a", grandchild "b" and sep "/",
	 * includeRoot true gives "r/a/b" and false gives "a/b". A lone root with includeRoot false
	 * gives null.
	 */
	public String getIdPathToRoot(String sep, boolean includeRoot) {
		String result = null;
		if (parent != null) {
			result = parent.getIdPathToRoot(sep, includeRoot);
		} else if (!includeRoot) {
			return null;
		}
		
		if (result == null) {
			result = id;
		} else {
			result = result +  sep + id;
		}
		return result; 		
	}	
	public String[] getChildrenIds() {
		if (children == null) return null;
		List list = new LinkedList(children);
		Collections.sort(list, comp);
		List idsList = new LinkedList();
		for (int i = 0; i < list.size(); i++) {
			TreeNode tn = (TreeNode) list.get(i);
			idsList.add(tn.getId());
		
		}
		return (String[]) idsList.toArray(new String[idsList.size()]);
	}

	/**
	 * Null nodes, then null names, sort first. A name equal to "other" sorts after any other name,
	 * and the remaining names are compared case-insensitively.
	 */
	static 	 class TreeNodeComparator implements Comparator{

		public int compare(Object o1, Object o2) {
			
			TreeNode tn1 = (TreeNode) o1;
			TreeNode tn2 = (TreeNode) o2;
			
			if (tn1 == null && tn2 == null) {
				return 0;
			}
			if (tn1 == null) {
				return -1;
			}
			if (tn2 == null) {
				return 1;
			}
			String n1 = tn1.getName();
			String n2 = tn2.getName();
			if (n1 == null && n2 == null) {
				return 0;
			}
			if (n1 == null) {
				return -1;
			}
			if (n2 == null) {
				return 1;
			}
			if (n1.equals("other")) {
				return 1;
			}
			if (n2.equals("other")) {
				return -1;
			}
			
			return n1.toLowerCase().compareTo(n2.toLowerCase());
		}

		
		
	}

	/**
	 * Children are always counted, and every node below is counted because its call passes true.
	 * The node itself is counted when includeRoot is set or when it has a parent. For example, a
	 * root of type "dir" with two "file" children gives {file=2} when includeRoot is false and
	 * {file=2, dir=1} when it is true.
	 */
	public HashMap getCountsMap(boolean includeRoot) {
		HashMap map = new HashMap();
		if (hasChildren()) {
			for (Iterator it = children.iterator(); it.hasNext();) {
				TreeNode treeNode = (TreeNode) it.next();
				HashMap tmpMap = treeNode.getCountsMap(true);
				if (tmpMap != null) {
					addCountMap(map, tmpMap);
				}
			}
		}

		if ((includeRoot || parent != null)) {
			String type = getType();
			if (type != null) {
				addCountToType(map, type, 1);
			}
		}
		return map;
	}

	private void addCountToType(HashMap map, String type, int value) {
		Integer count = (Integer) map.get(type);
		if (count == null) {
			count = new Integer(value);
		} else {
			count = new Integer(count.intValue() + value);
		}

		map.put(type, count);
	}

	private void addCountMap(HashMap map, HashMap mapToAdd) {
		if (map == null || mapToAdd == null)
			return;
		for (Iterator it = mapToAdd.keySet().iterator(); it.hasNext();) {
			String type = (String) it.next();
			Integer count = (Integer) mapToAdd.get(type);
			if (count != null) {
				addCountToType(map, type, count.intValue());
			}
		}
	}

	private boolean hasChildren() {
		if (children != null && children.size() > 0) {
			return true;
		}
		return false;
	}

	public String getNamePathToRoot(String sep, boolean includeRoot) {
		String result = null;
		if (parent != null) {
			result = parent.getNamePathToRoot(sep, includeRoot);
		} else if (!includeRoot) {
			return null;
		}
		
		if (result == null) {
			result = name;
		} else {
			result = result +  sep + name;
		}
		
		return result; 		
	}

	/**
	 * Returned in the set's iteration order, unsorted, unlike getChildrenIds.
	 */
	public TreeNode[] getChildrenArr() {
		return (TreeNode[]) children.toArray(new TreeNode[children.size()]);
	}

	public String toString() {
		return "id: " + id + ", name: " + name;
	}
	
	public Set getChildren() {
		return children;
	}

	public void setChildren(Set children) {
		this.children = children;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name == null) {
			new Exception().printStackTrace();
		}
		this.name = name;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}
	

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	
}
