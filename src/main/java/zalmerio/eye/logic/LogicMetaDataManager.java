package zalmerio.eye.logic;

public class LogicMetaDataManager {
}
