package zalmerio.logic.api;

public class SessionResult extends java.io.Serializable {
}
