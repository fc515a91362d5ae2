package zalmerio.logic.exe;

public class OnlineLogicEngine {
}
