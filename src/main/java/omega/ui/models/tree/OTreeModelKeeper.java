/*
 * Being a TreeModelListener, a keeper can be registered on a model to receive its change events;
 * setModel gives it the model that save stores.
 */
package omega.ui.models.tree;

import javax.swing.event.TreeModelListener;

/**
 * Loads a tree model from where it is stored, and stores it again as it changes.
 */
public interface OTreeModelKeeper extends TreeModelListener
{
	public void setModel(OTreeModel model);

	/**
	 * @return the loaded model, or null when there is nothing to load
	 */
	public OTreeModel load();

	public boolean save();
}
