package zalmerio.eye.admin.wizards.common;

/**
 * The media (the connection through the wizard's account) a wizard reads its host with.
 */
public class WizardMedia {
}
