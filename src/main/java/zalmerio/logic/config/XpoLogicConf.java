package zalmerio.logic.config;

public class XpoLogicConf {
}
