package zalmerio.logic.brain.repository.files;

public class TransactionFileHandler extends zalmerio.logic.brain.repository.TransactionHandler {
}
