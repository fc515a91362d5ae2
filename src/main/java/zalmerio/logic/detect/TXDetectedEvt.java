package zalmerio.logic.detect;

public class TXDetectedEvt {
}
