package zalmerio.logic.brain.admin.xml.functions;

public class XMLTransactionTableModelTransformFunctionBuilder extends zalmerio.logic.brain.admin.xml.functions.XMLTableModelTransformFunctionBuilder {
}
