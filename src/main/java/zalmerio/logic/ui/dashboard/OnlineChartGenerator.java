package zalmerio.logic.ui.dashboard;

public abstract class OnlineChartGenerator {
}
