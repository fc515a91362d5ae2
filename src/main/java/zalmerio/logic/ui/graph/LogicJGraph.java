package zalmerio.logic.ui.graph;

public class LogicJGraph {
}
