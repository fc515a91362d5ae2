package zalmerio.logic.ui.site;

public class LogicEnvironment {
}
