/*
 * Accepts records whose numeric field at colInd satisfies an operation chosen by name from opa.
 * For the four threshold operations stringValue is parsed into value; for "equals", "between" and
 * "not equals" it is parsed as a comma-separated list of single values and ranges held in
 * descreteRanges. Parsing happens only in the three-argument constructor and in setConfiguration,
 * so the operation and the text must be set before either runs; setOperation and setStringValue
 * alone do not reparse. The same settings round-trip through XML and convert to a SearchTerm.
 */
package zalmerio.eye.data.filters;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.search.SearchTerm;

public class NumberFilter extends AbstractFilter {

	private static final long serialVersionUID = 457671229894741738L;

	/**
	 * The constructor indexes into this array, and the default constructor uses entry 0, "equals";
	 * getSupportedOperations returns the array itself, not a copy.
	 */
	static String[] opa = new String[] { "equals", "smaller than",
			"smaller than or equals", "greater than", "greater than or equals",
			"between", "not equals" };

	public static final String NUMBER_FILTER_TAG = "NumberFilterValue";
	public static final String STR_OPERATION_ATT = "Operation";
	public static final String COL_INDEX_ATT = "ColIndex";
	public static final String VALUE_ATT = "value";

	protected double value;
	protected String operation;
	protected String stringValue;
	/**
	 * Each entry is a double[2] {from, to}. Arrays use identity hashing, so equal ranges are
	 * stored twice, and valuesAsString can only be looked up with these same array instances.
	 */
	protected HashSet descreteRanges = new HashSet();
	protected HashMap valuesAsString = new HashMap();
	protected StringFilter.StringOperation opToRun = null;

	public NumberFilter() {
		operation = NumberFilter.getSupportedOperations()[0];
	}

	/**
	 * An opIndex outside 0 to 6 throws, and text that is not a number throws
	 * NumberFormatException.
	 */
	public NumberFilter(String val, int opIndex, int col) {
		stringValue = val;
		operation = NumberFilter.opa[opIndex];
		colInd = col;
		if (!(NumberFilter.opa[opIndex].equals("between")
				|| NumberFilter.opa[opIndex].equals("not equals")
				|| NumberFilter.opa[opIndex].equals("equals"))) {
			value = Double.parseDouble(stringValue);
		} else
			updateDescreteRanges();
	}

	public String[] forMaskType() {
		return new String[] { "number" };
	}

	public static String[] getSupportedOperations() {
		return opa;
	}

	@Override
	public String getName() {
		return "NumberFilter";
	}

	/**
	 * A leading minus is skipped so a negative start is not read as the separator. Example
	 * "3,5-8,-2--1": "3" gives {3,3}, "5-8" gives {5,8}, and for "-2--1" the search starts at 1,
	 * finds '-' at 2, and gives {-2,-1}. An empty stringValue splits to one empty entry, and
	 * parseDouble throws on it.
	 */
	private void updateDescreteRanges() {
		descreteRanges = new HashSet();
		valuesAsString = new HashMap();
		String r[] = stringValue.split(",");
		for (int i = 0; i < r.length; i++) {
			int index = r[i].startsWith("-") ? 1 : 0;
			index = r[i].indexOf("-", index);
			double rDouble[] = new double[2];
			rDouble[0] = Double.parseDouble((index == -1) ? r[i]
					: r[i].substring(0, index));
			rDouble[1] = (index == -1) ? rDouble[0] : Double.parseDouble(r[i]
					.substring(index + 1));
			descreteRanges.add(rDouble);
			valuesAsString.put(rDouble, r[i]);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement("Filter");
		elem.setAttribute("class", getName());
		Element e = doc.createElement(NumberFilter.NUMBER_FILTER_TAG);
		e.setAttribute(NumberFilter.COL_INDEX_ATT, String.valueOf(getColIndex()));
		e.setAttribute(NumberFilter.STR_OPERATION_ATT, getOperation());
		e.setAttribute(NumberFilter.VALUE_ATT, getStringValue());
		elem.appendChild(e);
		return elem;
	}

	@Override
	public void setConfiguration(Element elem, Indexing indexing,
			FilterManager _fman) {
		setIndexing(indexing);
		NodeList nl = elem.getElementsByTagName(NumberFilter.NUMBER_FILTER_TAG);
		// Only the first matching tag is read; if there is none, e is null and the next line
		// throws.
		Element e = (Element) nl.item(0);
		setColIndex(Integer.parseInt(e
				.getAttribute(NumberFilter.COL_INDEX_ATT)));
		setOperation(e.getAttribute(NumberFilter.STR_OPERATION_ATT));
		setStringValue(e.getAttribute(NumberFilter.VALUE_ATT));
		if (operation.equals("between") || operation.equals("not equals")
				|| operation.equals("equals"))
			updateDescreteRanges();
		else
			value = Double.parseDouble(stringValue);
	}

	@Override
	public boolean isRecordAccepted(Record rec) {
		String s = (String) rec.getFieldAt(colInd);

		// A missing field becomes NaN. Every threshold comparison with NaN is false, but inRange
		// matches NaN against a range starting at NaN, so "equals" with the value "NaN" accepts
		// empty fields.
		if (s == null || s.length() == 0)
			s = "NaN";

		double v = -1;
		// Text that is not a number, or any exception thrown during matching, makes the record
		// fail.
		try {
			v = Double.parseDouble(s);
			return isNumberAccepted(v);
		} catch (Exception e) {
		}
		return false;
	}

	public boolean isNumberAccepted(double number) {
		if (operation.equals("equals")) {
			return inRange(number, true);
		} else if (operation.equals("smaller than")) {
			if (number < value)
				return true;
			return false;
		} else if (operation.equals("smaller than or equals")) {
			if (number <= value)
				return true;
			return false;
		} else if (operation.equals("greater than")) {
			if (number > value)
				return true;
			return false;
		} else if (operation.equals("greater than or equals")) {
			if (number >= value)
				return true;
			return false;
		} else if (operation.equals("between")) {
			return inRange(number, true);
		} else if (operation.equals("not equals")) {
			return inRange(number, false);
		}
		// An operation name not in opa accepts every number.
		return true;
	}

	/**
	 * Ranges are inclusive. find=true returns true when v lies in any range; find=false returns
	 * false in that case. Example: ranges {5,8} and v=6 with find=false gives false. With no
	 * ranges the result is !find.
	 */
	public boolean inRange(double v, boolean find) {
		Iterator it = descreteRanges.iterator();
		while (it.hasNext()) {
			double r[] = (double[]) it.next();
			double from = r[0];
			double to = r[1];
			if (v >= from && v <= to || (Double.isNaN(v) && Double.isNaN(from)))
				return find;
		}
		return !find;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * Truncates toward zero, so 2.9 becomes 2.
	 */
	public int getValue() {
		return (int) value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public double getValueAsDouble() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	@Override
	public String toString() {
		StringBuffer stbf = new StringBuffer();
		stbf.append("super " + super.toString());
		stbf.append(" colInd: " + colInd + ", operation: " + operation
				+ ", value: " + value);
		return stbf.toString();
	}

	/**
	 * Row 0 holds the starts and row 1 the ends, one column per range, in the set's unspecified
	 * iteration order.
	 */
	public double[][] getDescreteRanges() {
		double[][] result = new double[2][descreteRanges.size()];
		int i = 0;
		Iterator it = descreteRanges.iterator();
		while (it.hasNext()) {
			double r[] = (double[]) it.next();
			result[0][i] = r[0];
			result[1][i] = r[1];
			i++;
		}
		return result;
	}

	@Override
	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm searchTerm = new SearchTerm();
		// Uses the same children operator, 2, that MultiFilter uses for OR, so each listed value
		// or range is an alternative.
		searchTerm.setChildrenOperator(2);

		int op = -1;
		if (operation.equals("between") || operation.equals("equals")
				|| operation.equals("not equals")) {
			Iterator it = descreteRanges.iterator();
			while (it.hasNext()) {
				double r[] = (double[]) it.next();
				String str = null;
				// A single value keeps the text as it was typed, for example "3". A range is
				// rebuilt from doubles, so "5-8" becomes "5.0-8.0".
				if (r[0] == r[1]) {
					op = 7;
					if (valuesAsString.get(r) != null)
						str = (String) valuesAsString.get(r);
					else
						str = String.valueOf(r[0]);
				} else {
					op = 12;
					str = String.valueOf(r[0]) + "-" + String.valueOf(r[1]);
				}
				SearchTerm st;
				try {
					// If building or adding the term throws, that entry is silently omitted.
					st = createSearchTerm(str, 1, op, 2);
					if (getColInd() != -1) {
						int[] columns = new int[] { getColInd() };
						st.setColumns(columns);
					}
					searchTerm.addSearchTerm(st);
				} catch (Exception ex) {
				}
			}
			if (getColInd() != -1) {
				int[] columns = new int[] { getColInd() };
				searchTerm.setColumns(columns);
			}
		} else {
			if (operation.equals("smaller than")) {
				op = 10;
			} else if (operation.equals("smaller than or equals")) {
				op = 11;
			} else if (operation.equals("greater than")) {
				op = 8;
			} else if (operation.equals("greater than or equals")) {
				op = 9;
			}
			// A threshold replaces the wrapper with a single term on the raw text.
			searchTerm = createSearchTerm(stringValue, 1, op, 2);

		}
		if (getColInd() != -1) {
			int[] columns = new int[] { getColInd() };
			searchTerm.setColumns(columns);
		}
		// Not equals is the negation of the listed values and ranges.
		searchTerm.setNot(operation.equals("not equals"));
		// A single range is returned unwrapped, keeping that negation.
		if (searchTerm.hasChildren() && searchTerm.getChildren().length == 1) {
			searchTerm.getChildren()[0].setNot(searchTerm.isNot());
			return searchTerm.getChildren()[0];
		} else
			return searchTerm;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof NumberFilter)) {
			return false;
		}
		// Operation and value are compared as text, so "5-8" and "5.0-8.0" are not equal.
		if (super.equals(obj)) {
			NumberFilter nf = (NumberFilter) obj;
			return compareByOperationAndValue(nf);
		} else
			return false;

	}

	@Override
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
		if ( f == null || !(f instanceof NumberFilter)) {
			return false;
		}
		if (super.matchByColumnAttributes(recMask, f, fRecMask)) {
			NumberFilter nf = (NumberFilter) f;
			return compareByOperationAndValue(nf);
		} else
			return false;

	}

	private boolean compareByOperationAndValue(NumberFilter nf) {
		String op = nf.getOperation();

		String sv = nf.stringValue; 
		if (op.equals(operation) && sv.equals(stringValue)) {
			return true;
		} else
			return false;
	}

}
