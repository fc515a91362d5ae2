package zalmerio.logic.computation.impl;

public class TransactionComputationUnit {
}
