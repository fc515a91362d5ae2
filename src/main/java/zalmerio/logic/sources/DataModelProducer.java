package zalmerio.logic.sources;

public class DataModelProducer {
}
