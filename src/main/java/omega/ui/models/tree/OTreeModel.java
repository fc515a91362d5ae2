package omega.ui.models.tree;

import javax.swing.tree.TreeModel;

/**
 * The model of a tree rendered to HTML.
 */
public interface OTreeModel extends TreeModel
{
}
