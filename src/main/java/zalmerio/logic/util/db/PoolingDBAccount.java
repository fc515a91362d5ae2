package zalmerio.logic.util.db;

public class PoolingDBAccount {
}
