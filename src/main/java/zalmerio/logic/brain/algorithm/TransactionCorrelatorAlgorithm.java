package zalmerio.logic.brain.algorithm;

public abstract class TransactionCorrelatorAlgorithm {
}
