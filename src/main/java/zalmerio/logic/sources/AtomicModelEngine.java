package zalmerio.logic.sources;

public class AtomicModelEngine {
}
