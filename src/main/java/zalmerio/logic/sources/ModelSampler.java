package zalmerio.logic.sources;

public interface ModelSampler extends Cloneable {
}
