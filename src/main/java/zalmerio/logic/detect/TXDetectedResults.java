package zalmerio.logic.detect;

public class TXDetectedResults {
}
