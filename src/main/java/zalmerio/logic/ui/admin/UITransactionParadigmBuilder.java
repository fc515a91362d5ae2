package zalmerio.logic.ui.admin;

public class UITransactionParadigmBuilder {
}
