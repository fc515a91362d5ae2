package zalmerio.logic.brain.admin.xml.actions;

public class XMLTaskActionBuilder extends zalmerio.logic.brain.admin.xml.actions.XMLActionBuilder {
}
