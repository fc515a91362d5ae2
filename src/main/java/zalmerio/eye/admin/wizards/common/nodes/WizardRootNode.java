/*
 * Root of a wizard's node tree, standing for the folder the wizard's folders and logs are created
 * in. It is fixed to id "ROOT" when constructed.
 */
package zalmerio.eye.admin.wizards.common.nodes;

/**
 * The root of a wizard's node tree: it stands for the folder the wizard's folders and logs are
 * created in (its value is that module). Its id is "ROOT", which marks its direct children as the
 * applications the wizard creates.
 */
public class WizardRootNode extends WizardModuleNode {

	public static final String WIZARD_ROOT_NODE_TYPE = "WizardRoot";

	public static final String ROOT_ID = "ROOT";

	public WizardRootNode() {
		// The id is set in the constructor, so every root node carries "ROOT" from the start.
		super();
		setID(ROOT_ID);
	}

	public String getType() {
		return WIZARD_ROOT_NODE_TYPE;
	}
}
