/*
 * Handles transaction table functions by adding the two routine paradigm ids as optional
 * attributes to the table builder's work. Reading leans on the parent's createFunction calling the
 * overridden createTableFunction, which makes the cast in createFunction hold.
 */
package zalmerio.logic.brain.admin.xml.functions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.transform.TableModelTransformFunction;
import zalmerio.logic.functions.transform.TransactionTableModelTransformFunction;

/**
 * A transaction table transform function element also names the routine paradigms whose data the
 * transaction side uses.
 */
public class XMLTransactionTableModelTransformFunctionBuilder extends XMLTableModelTransformFunctionBuilder {

	public static final String SOURCE_ROUTINE_PARADIGM_ID_ATT = "sourceRoutineParadigmId";
	public static final String TARGET_ROUTINE_PARADIGM_ID_ATT = "targetRoutineParadigmId";

	protected TableModelTransformFunction createTableFunction() {
		return new TransactionTableModelTransformFunction();
	}

	public Function createFunction(Element elem) {
		// The cast holds because super.createFunction builds its object through
		// createTableFunction above.
		TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) super.createFunction(elem);
		String source = elem.getAttribute(SOURCE_ROUTINE_PARADIGM_ID_ATT);
		String target = elem.getAttribute(TARGET_ROUTINE_PARADIGM_ID_ATT);
		// An absent attribute reads as an empty string and is stored as null. The writer below
		// skips nulls, so an unset id stays unset across a write and a read.
		func.setSourceRoutineParadigmId(source.length() == 0 ? null : source);
		func.setTargetRoutineParadigmId(target.length() == 0 ? null : target);
		return func;
	}

	public Element getElementForFunction(Document doc, Function function) {
		Element elem = super.getElementForFunction(doc, function);
		if (elem != null && function instanceof TransactionTableModelTransformFunction) {
			TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) function;
			if (func.getSourceRoutineParadigmId() != null) {
				elem.setAttribute(SOURCE_ROUTINE_PARADIGM_ID_ATT, func.getSourceRoutineParadigmId());
			}
			if (func.getTargetRoutineParadigmId() != null) {
				elem.setAttribute(TARGET_ROUTINE_PARADIGM_ID_ATT, func.getTargetRoutineParadigmId());
			}
		}
		return elem;
	}
}
