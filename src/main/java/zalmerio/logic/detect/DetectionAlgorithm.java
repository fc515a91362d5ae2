package zalmerio.logic.detect;

public abstract class DetectionAlgorithm {
}
