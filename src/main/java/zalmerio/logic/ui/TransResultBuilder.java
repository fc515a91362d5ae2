package zalmerio.logic.ui;

public class TransResultBuilder {
}
