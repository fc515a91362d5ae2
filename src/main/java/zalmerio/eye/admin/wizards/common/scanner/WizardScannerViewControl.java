package zalmerio.eye.admin.wizards.common.scanner;

import zalmerio.eye.admin.wizards.common.WizardViewControl;

public class WizardScannerViewControl extends WizardViewControl {
}
