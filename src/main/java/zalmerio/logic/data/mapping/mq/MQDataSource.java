package zalmerio.logic.data.mapping.mq;

public class MQDataSource {
}
