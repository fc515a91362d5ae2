package zalmerio.logic.detect;

public class DetectionId {
}
