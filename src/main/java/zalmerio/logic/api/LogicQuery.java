package zalmerio.logic.api;

public class LogicQuery extends java.io.Serializable {
}
