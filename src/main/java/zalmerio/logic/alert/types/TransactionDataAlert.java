package zalmerio.logic.alert.types;

public class TransactionDataAlert extends zalmerio.logic.alert.LogicAlert {
}
