package zalmerio.logic.ui.conf.admin;

public abstract class UIPreferencesBuilder {
}
