package zalmerio.logic.brain.admin;

public abstract class BrainConfigurationBuilder {
}
