package zalmerio.logic.brain.admin.xml;

public class XMLBrainConfigurationBuilder extends zalmerio.logic.brain.admin.BrainConfigurationBuilder {
}
