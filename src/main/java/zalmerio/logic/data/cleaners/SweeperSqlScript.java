package zalmerio.logic.data.cleaners;

public class SweeperSqlScript extends zalmerio.logic.data.cleaners.Sweeper {
}
