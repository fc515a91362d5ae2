package zalmerio.logic.ui.ctrl.admin;

public abstract class CtrlMgrPersistencyHandler {
}
