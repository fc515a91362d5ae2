/*
 * Extends a computation result with a running total that is reset together with the base data,
 * summed when two results merge, and written to and read from the total attribute of the XML
 * configuration.
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.XMLUtil;

/**
 * A computation result holding the total value of what was counted.
 */
public class TotalComputationResult extends ComputationResult {

	static final long serialVersionUID = 1L;

	public static final String VALUE_ATT = "total";

	protected long total = 0;

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public void resetData() {
		super.resetData();
		total = 0;
	}

	protected void addMergeData(ComputationResult result, ComputationResult mergeResult) {
		if (result instanceof TotalComputationResult && mergeResult instanceof TotalComputationResult) {
			TotalComputationResult target = (TotalComputationResult) result;
			TotalComputationResult src = (TotalComputationResult) mergeResult;
			// The total is only summed when both sides are TotalComputationResult, but the base
			// merge always runs; for example, totals 3 and 4 leave the target at 7.
			target.total += src.total;
		}
		super.addMergeData(result, mergeResult);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(VALUE_ATT, String.valueOf(total));
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing total attribute reads as 0.
		total = XMLUtil.getAttribute(elem, VALUE_ATT, (long) 0);
	}

	public String toString() {
		return getType() + "=" + total;
	}
}
