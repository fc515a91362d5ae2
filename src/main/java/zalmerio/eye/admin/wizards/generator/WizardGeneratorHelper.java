/*
 * Finds steps of an existing wizard by walking the linked chain of view controls that its
 * DefaultWizardBuilder's controler holds, starting from the head. Typed lookups for the
 * application and configuration steps sit on top of that walk, and setConfigFilePath uses the
 * configuration lookup to write a path into the step. All methods are static and keep no state.
 * Each of them returns null, or does nothing, whenever any link in the chain is missing.
 */
package zalmerio.eye.admin.wizards.generator;

import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardConfigurationViewControl;
import zalmerio.eye.site.WizardUIControllerPage;

/**
 * Helpers of the wizard generator over an existing wizard: its steps of a given kind, and the
 * pages of the screens that edit a generated wizard's logs.
 */
public class WizardGeneratorHelper {

	/**
	 * The screens that edit the logs of a generated wizard: the configuration image's log paths
	 * page and its action.
	 */
	public static final WizardUIControllerPage[] WIZARD_LOG_NODE_ADMIN_PAGES = new WizardUIControllerPage[] {
			new WizardUIControllerPage("tools/confImage/confImageLogsPaths.jsp"),
			new WizardUIControllerPage("tools/confImage/confImageLogsPathsAction.jsp", true) };

	/**
	 * The first step of the wizard of the given class, or null.
	 */
	protected static WizardViewControl getViewControl(WizardInfo info, Class cls) {
		// A missing wizard gives null instead of a NullPointerException.
		if (info == null) {
			return null;
		}
		WizardBuilder builder = info.getWizardBuilder();
		// Only DefaultWizardBuilder exposes a controler, so any other builder (or a null one)
		// yields null.
		if (!(builder instanceof DefaultWizardBuilder)) {
			return null;
		}
		WizardControler controler = ((DefaultWizardBuilder) builder).getControler();
		// Walks head to next until null; a null controler makes the loop run zero times.
		for (WizardViewControl wvc = controler != null ? controler.getHead() : null; wvc != null; wvc = wvc.getNext()) {
			// Matches subclasses too, and the first match in chain order wins, so a later step of
			// the same class is never returned.
			if (cls.isInstance(wvc)) {
				return wvc;
			}
		}
		return null;
	}

	public static WizardApplicationViewControl getWizardApplicationViewControl(WizardInfo info) {
		// The cast cannot fail, because getViewControl returns only an instance of the class it
		// was given, or null.
		return (WizardApplicationViewControl) getViewControl(info, WizardApplicationViewControl.class);
	}

	public static WizardConfigurationViewControl getWizardConfigurationViewControl(WizardInfo info) {
		return (WizardConfigurationViewControl) getViewControl(info, WizardConfigurationViewControl.class);
	}

	/**
	 * Points the wizard's configuration step at the application configuration file.
	 */
	public static void setConfigFilePath(WizardInfo info, String configFilePath) {
		WizardConfigurationViewControl control = getWizardConfigurationViewControl(info);
		// With no configuration step, or a null path, the call does nothing and reports nothing.
		if (control != null && configFilePath != null) {
			control.setConfigurationFile(configFilePath);
		}
	}
}
