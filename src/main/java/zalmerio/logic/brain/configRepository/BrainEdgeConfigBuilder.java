package zalmerio.logic.brain.configRepository;

public interface BrainEdgeConfigBuilder {
}
