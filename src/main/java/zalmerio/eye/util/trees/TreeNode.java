/*
 * Holds one node's element, parent link, child list, integer label, and count and height fields
 * that only change through their setters. The child list is stored as passed in, so
 * Tree.insertNode adds to it directly. A node built with the no-argument constructor has a null
 * list until setChildren is called.
 */
package zalmerio.eye.util.trees;

import java.util.ArrayList;

/**
 * 
 * This class represents the nodes of the tree. Each instance of TreeNode has a
 * parent TreeNode, an arrayList of children TreeNode and a pointer to the element.
 * 
 */
public class TreeNode {
	protected ArrayList children;
	protected TreeNode parent;
	protected Object element;
	protected int label;
	protected int nChildren;
	protected int height;

	public TreeNode() {

	}

	public TreeNode(Object o, ArrayList c, TreeNode p, int l) {
		setChildren(c);
		setElement(o);
		setParent(p);
		setLabel(l);
	}
	

	@Override
	public String toString(){
		return element.toString();
	}

	public Object getElement() {
		return element;
	}

	protected void setElement(Object o) {
		this.element = o;
	}

	public int getLabel() {
		return label;
	}

	public void setLabel(int l) {
		label = l;
	}

	protected int getNChildren() {
		return nChildren;
	}

	protected void setNChildren(int n) {
		nChildren = n;
	}

	protected int getHeight() {
		return height;
	}

	protected void setHeight(int h) {
		this.height = h;
	}

	public ArrayList getChildren() {
		return children;
	}

	protected void setChildren(ArrayList c) {
		this.children = c;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode p) {
		this.parent = p;
	}

	/**
	 * A null child list and an empty one both count as a leaf.
	 */
	public boolean isLeaf() {
		if ((children == null) || (children.size() == 0))
			return true;
		else
			return false;
	}

}
