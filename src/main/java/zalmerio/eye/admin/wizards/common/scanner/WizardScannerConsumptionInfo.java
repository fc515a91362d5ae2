package zalmerio.eye.admin.wizards.common.scanner;

public class WizardScannerConsumptionInfo {
}
