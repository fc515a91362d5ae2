package zalmerio.eye.admin.wizards.common.nodes;

import zalmerio.eye.admin.wizards.common.WizardNode;

public class WizardImportNode extends WizardNode {
}
