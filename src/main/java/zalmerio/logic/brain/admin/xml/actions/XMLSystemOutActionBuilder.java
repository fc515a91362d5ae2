package zalmerio.logic.brain.admin.xml.actions;

public class XMLSystemOutActionBuilder extends zalmerio.logic.brain.admin.xml.actions.XMLActionBuilder {
}
