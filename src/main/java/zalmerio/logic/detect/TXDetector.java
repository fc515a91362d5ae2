package zalmerio.logic.detect;

public class TXDetector {
}
