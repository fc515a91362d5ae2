package zalmerio.eye.admin.wizards.common.nodes;

public class WizardRootNode extends WizardModuleNode {
}
