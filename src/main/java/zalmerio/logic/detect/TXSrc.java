package zalmerio.logic.detect;

public class TXSrc {
}
