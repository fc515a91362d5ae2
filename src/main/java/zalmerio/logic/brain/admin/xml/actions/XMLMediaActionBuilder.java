package zalmerio.logic.brain.admin.xml.actions;

public class XMLMediaActionBuilder extends zalmerio.logic.brain.admin.xml.actions.XMLActionBuilder {
}
