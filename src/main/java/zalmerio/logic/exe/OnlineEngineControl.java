package zalmerio.logic.exe;

public class OnlineEngineControl {
}
