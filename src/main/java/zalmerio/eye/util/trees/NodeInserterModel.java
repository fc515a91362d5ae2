/*
 * A strategy interface whose implementations pick a node's place in a tree and insert it there.
 */
package zalmerio.eye.util.trees;

/**
 * Decides where a node goes in a tree, and puts it there.
 */
public interface NodeInserterModel
{
	public void insertNode(Tree tree, TreeNode node);
}
