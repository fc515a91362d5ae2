package zalmerio.logic.ui.ctrl.admin.db;

public class CtrlMgrDbHandler extends zalmerio.logic.ui.ctrl.admin.CtrlMgrPersistencyHandler {
}
