package zalmerio.logic.detect;

public class TxModel {
}
