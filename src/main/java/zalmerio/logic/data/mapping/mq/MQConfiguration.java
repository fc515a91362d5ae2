package zalmerio.logic.data.mapping.mq;

public class MQConfiguration {
}
