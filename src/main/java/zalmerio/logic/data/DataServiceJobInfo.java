package zalmerio.logic.data;

public class DataServiceJobInfo {
}
