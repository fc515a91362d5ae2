package zalmerio.logic.brain;

public class BrainSessionConfigurationRepository extends zalmerio.logic.brain.BrainConfigurationRepository {
}
