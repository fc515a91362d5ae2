/*
 * Contract for turning a tree node into markup text; the second form takes a flag telling whether
 * the node already exists in the tree.
 */
package omega.ui.html.tree;

import javax.swing.tree.TreeNode;

/**
 * Renders a tree (from the given node down) as the XML of the page's tree control.
 */
public interface OTreeCellRenderer
{
	public String renderNode(TreeNode node);

	public String renderNode(TreeNode node, boolean treeNodeExists);
}
