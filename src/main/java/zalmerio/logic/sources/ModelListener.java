package zalmerio.logic.sources;

public interface ModelListener {
}
