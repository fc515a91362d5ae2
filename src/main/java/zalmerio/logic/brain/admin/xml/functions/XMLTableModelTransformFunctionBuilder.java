/*
 * createFunction gets its function object from createTableFunction, so a subclass can supply a
 * subtype and still reuse all of the size and cell parsing here. getElementForFunction adds the
 * same attributes to the parent's element and appends one Cell child per computation. A written
 * element therefore reads back to the same sizes, cells and cell order.
 */
package zalmerio.logic.brain.admin.xml.functions;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.op.EqualsOP;
import zalmerio.logic.functions.op.NullOP;
import zalmerio.logic.functions.op.OP;
import zalmerio.logic.functions.transform.TableCellComputation;
import zalmerio.logic.functions.transform.TableModelTransformFunction;

/**
 * A table transform function element: the table sizes, and a Cell element per cell computation
 * (operation "equals" or "null", source and target row and column).
 */
public class XMLTableModelTransformFunctionBuilder extends XMLFunctionBuilder {

	public static final String CELL_ELE = "Cell";
	public static final String OP_ATT = "op";
	public static final String SOURCE_ROWS_ATT = "sourceRows";
	public static final String SOURCE_COLS_ATT = "sourceCols";
	public static final String TARGET_ROWS_ATT = "targetRows";
	public static final String TARGET_COLS_ATT = "targetCols";
	public static final String SOURCE_ROW_ATT = "sourceRow";
	public static final String SOURCE_COL_ATT = "sourceCol";
	public static final String TARGET_ROW_ATT = "targetRow";
	public static final String TARGET_COL_ATT = "targetCol";

	public Function createFunction(Element elem) {
		TableModelTransformFunction func = createTableFunction();
		setFunctionInfo(elem, func);
		// Missing sizes default to one row and zero columns, for both tables.
		func.setSourceRows(XMLUtil.getAttribute(elem, SOURCE_ROWS_ATT, 1));
		func.setSourceCols(XMLUtil.getAttribute(elem, SOURCE_COLS_ATT, 0));
		func.setTargetRows(XMLUtil.getAttribute(elem, TARGET_ROWS_ATT, 1));
		func.setTargetCols(XMLUtil.getAttribute(elem, TARGET_COLS_ATT, 0));
		List list = XMLUtil.getChildsElementsByTagName(elem, CELL_ELE);
		// The array holds one computation per Cell child, in document order. An element without
		// Cell children gives an empty array.
		TableCellComputation[] cells = new TableCellComputation[list.size()];
		for (int i = 0; i < cells.length; i++) {
			Element e = (Element) list.get(i);
			cells[i] = new TableCellComputation();
			cells[i].setOperation(createOP(e.getAttribute(OP_ATT)));
			// A missing index reads as 0, the first row or column.
			cells[i].setSourceRowIndex(XMLUtil.getAttribute(e, SOURCE_ROW_ATT, 0));
			cells[i].setSourceColumnIndex(XMLUtil.getAttribute(e, SOURCE_COL_ATT, 0));
			cells[i].setTargetRowIndex(XMLUtil.getAttribute(e, TARGET_ROW_ATT, 0));
			cells[i].setTargetColumnIndex(XMLUtil.getAttribute(e, TARGET_COL_ATT, 0));
		}
		func.setCellsTransform(cells);
		return func;
	}

	protected TableModelTransformFunction createTableFunction() {
		return new TableModelTransformFunction();
	}

	protected OP createOP(String type) {
		// Only the exact NullOP type string gives a NullOP. Any other value, including an absent
		// op attribute, gives an EqualsOP.
		return NullOP.NULL_OP.equals(type) ? (OP) new NullOP() : (OP) new EqualsOP();
	}

	public Element getElementForFunction(Document doc, Function function) {
		Element elem = super.getElementForFunction(doc, function);
		// A null parent element, or a function of another class, is returned without table
		// attributes.
		if (elem == null || !(function instanceof TableModelTransformFunction)) {
			return elem;
		}
		TableModelTransformFunction func = (TableModelTransformFunction) function;
		elem.setAttribute(SOURCE_ROWS_ATT, String.valueOf(func.getSourceRows()));
		elem.setAttribute(SOURCE_COLS_ATT, String.valueOf(func.getSourceCols()));
		elem.setAttribute(TARGET_ROWS_ATT, String.valueOf(func.getTargetRows()));
		elem.setAttribute(TARGET_COLS_ATT, String.valueOf(func.getTargetCols()));
		TableCellComputation[] cells = func.getCellsTransform();
		for (int i = 0; i < cells.length; i++) {
			// Cells are made by the document that owns elem, because DOM appendChild refuses nodes
			// from another document.
			Element e = elem.getOwnerDocument().createElement(CELL_ELE);
			// The operation's own type is written, and createOP maps it back when the element is
			// read.
			e.setAttribute(OP_ATT, cells[i].getOperation().getType());
			e.setAttribute(SOURCE_ROW_ATT, String.valueOf(cells[i].getSourceRowIndex()));
			e.setAttribute(SOURCE_COL_ATT, String.valueOf(cells[i].getSourceColumnIndex()));
			e.setAttribute(TARGET_ROW_ATT, String.valueOf(cells[i].getTargetRowIndex()));
			e.setAttribute(TARGET_COL_ATT, String.valueOf(cells[i].getTargetColumnIndex()));
			elem.appendChild(e);
		}
		return elem;
	}
}
