package zalmerio.logic.brain.admin.xml.functions;

public class XMLTableModelTransformFunctionBuilder extends zalmerio.logic.brain.admin.xml.functions.XMLFunctionBuilder {
}
