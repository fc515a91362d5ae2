package zalmerio.logic.brain.admin.xml.actions;

public class XMLActionsBuilder extends zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder {
}
