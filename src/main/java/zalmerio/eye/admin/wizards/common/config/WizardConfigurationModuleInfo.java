package zalmerio.eye.admin.wizards.common.config;

public class WizardConfigurationModuleInfo {
}
