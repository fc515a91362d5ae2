package zalmerio.logic.brain;

public class Cortex {
}
