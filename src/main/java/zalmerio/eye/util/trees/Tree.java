/*
 * Keeps a root, a flat list of every node added and a size counter, while the parent and child
 * links live in each TreeNode. insertNode with a parent sets both links and records the node. The
 * NodeInserterModel variant leaves placement to that model. toList walks the links depth-first
 * from any starting node.
 */
package zalmerio.eye.util.trees;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This class represents a tree structure in an abstract way.
 * 
 */
public class Tree {
	private TreeNode root;
	private int height;
	private int size;
	private ArrayList nodes=new ArrayList();

	public Tree() {
		size = 0;
	}

	public Tree(TreeNode root) {
		this();
		if (root != null) {

			this.root = root;
			nodes.add(root);
			height = 1;
			size = 1;

		}
	}

	public void insertNode(TreeNode tn, TreeNode parent) {
		tn.setParent(parent);
		parent.getChildren().add(tn);
		nodes.add(tn);
		size++;
	}

	public void insertNode(TreeNode tn, NodeInserterModel nim) {
		nim.insertNode(this,tn);
	}

	public void toList(TreeNode r, List list) {
		
		list.add(r);
		for(Iterator it=r.getChildren().iterator(); it.hasNext();){
			TreeNode c=(TreeNode)it.next();
			toList(c,list);
		}
	}

	public ArrayList getNodesList() {
		return nodes;
	}

	public void setRoot(TreeNode r) {
		this.root = r;
		nodes.add(r);
		size++;
	}

	public TreeNode getRoot() {
		return root;
	}

	public int getSize() {
		return size;
	}

	public boolean isEmpty() {
		if(root!=null)return false;
		return true;
	}
}
