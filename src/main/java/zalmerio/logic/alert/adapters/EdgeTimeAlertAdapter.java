package zalmerio.logic.alert.adapters;

public class EdgeTimeAlertAdapter extends zalmerio.logic.alert.adapters.TimeAlertAdapter {
}
