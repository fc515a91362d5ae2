/*
 * Swing DefaultTreeModel that also carries the OTreeModel type, adding only the constructor taking
 * the root.
 */
package omega.ui.models.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The default tree model.
 */
public class ODefaultTreeModel extends DefaultTreeModel implements OTreeModel
{
	private static final long serialVersionUID = 1L;

	public ODefaultTreeModel(TreeNode root)
	{
		super(root);
	}
}
