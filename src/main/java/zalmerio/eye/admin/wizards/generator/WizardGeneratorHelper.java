package zalmerio.eye.admin.wizards.generator;

public class WizardGeneratorHelper {
}
