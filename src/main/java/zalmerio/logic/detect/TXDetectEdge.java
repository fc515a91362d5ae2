package zalmerio.logic.detect;

public class TXDetectEdge {
}
