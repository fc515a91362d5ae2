package zalmerio.logic.brain.repository.writers;

public interface TransactionWriterFactory {
}
