package zalmerio.logic.atomic.data;

public abstract class AtomicModelParadigm extends zalmerio.logic.common.ModelParadigm {
}
