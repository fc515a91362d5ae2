package zalmerio.logic.alert.engine;

public abstract class AlertAction extends zalmerio.logic.common.ModelParadigm {
}
