package zalmerio.logic.alert.types;

public abstract class LifeCycleAlert extends zalmerio.logic.alert.LogicAlert {
}
