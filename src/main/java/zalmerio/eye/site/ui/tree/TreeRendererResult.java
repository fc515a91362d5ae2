/*
 * Bundles a rendered tree's XML, its root node and a map from node id to node. appendResult grafts
 * another result's root under the parent of the node in this map that has the same id. The new
 * root is added next to that node, which is not removed, and the other result's map entries are
 * merged in, overwriting entries with the same id. Nothing changes when the id is unknown or the
 * matching node is a root.
 */
package zalmerio.eye.site.ui.tree;

import java.util.HashMap;

public class TreeRendererResult {
	protected String treeXML;
	protected TreeNode treeNode;
	protected HashMap nodes;
	
	public TreeRendererResult() {}
	
	public TreeRendererResult(String treeXML, TreeNode treeNode, HashMap nodes) {
		this.treeXML = treeXML;
		this.treeNode = treeNode;
		this.nodes = nodes;
	}
	
	public void appendResult(TreeRendererResult result) {
		if (result == null || result.getTreeNode() == null) {
			return;
		}
		TreeNode treeNode = result.getTreeNode(); 
		
		TreeNode tmp = getNode(treeNode.getId());
		
		if (tmp != null) {
			TreeNode parent = tmp.getParent();
			if (parent != null) {
				parent.addChild(treeNode);
				this.nodes.putAll(result.getNodes());
			}
		}
	}
	
	public  TreeNode getNode(String nodeId) {
		return (TreeNode) nodes.get(nodeId);
	}	

	public HashMap getNodes() {
		return nodes;
	}
	
	public void setNodes(HashMap nodes) {
		this.nodes = nodes;
	}
	
	public TreeNode getTreeNode() {
		return treeNode;
	}
	
	public void setTreeNode(TreeNode treeNode) {
		this.treeNode = treeNode;
	}
	
	public String getTreeXML() {
		return treeXML;
	}
	
	public void setTreeXML(String treeXML) {
		this.treeXML = treeXML;
	}
	
	
	

}
