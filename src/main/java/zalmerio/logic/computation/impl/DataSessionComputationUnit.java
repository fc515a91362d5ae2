package zalmerio.logic.computation.impl;

public class DataSessionComputationUnit {
}
