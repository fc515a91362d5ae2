package zalmerio.logic.alert.adapters;

public abstract class TimeAlertAdapter extends zalmerio.logic.alert.AlertAdapter {
}
