package zalmerio.logic.data.cleaners;

public class DataCleanerConfiguration extends zalmerio.logic.data.DataService {
}
