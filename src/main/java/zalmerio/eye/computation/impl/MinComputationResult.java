/*
 * Keeps the smallest value seen as a double beside the state held by ComputationResult, and
 * carries it through reset, merge, saving to and loading from an XML attribute, and text output.
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.XMLUtil;

/**
 * A computation result holding the min value of what was counted.
 */
public class MinComputationResult extends ComputationResult {

	static final long serialVersionUID = 1L;

	public static final String VALUE_ATT = "min";

	protected double min = 0;

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public void resetData() {
		super.resetData();
		min = 0;
	}

	/**
	 * Updates result, not this; when both are MinComputationResult the smaller min wins, so 7
	 * merged with 4 gives 4, otherwise only the superclass merge runs.
	 */
	protected void addMergeData(ComputationResult result, ComputationResult mergeResult) {
		if (result instanceof MinComputationResult && mergeResult instanceof MinComputationResult) {
			MinComputationResult target = (MinComputationResult) result;
			MinComputationResult src = (MinComputationResult) mergeResult;
			if (src.min < target.min) target.min = src.min;
		}
		super.addMergeData(result, mergeResult);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(VALUE_ATT, String.valueOf(min));
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		min = XMLUtil.getAttribute(elem, VALUE_ATT, (double) 0);
	}

	/**
	 * Prints the type, then "=", then the value, so a min of 4 prints as the type followed by
	 * =4.0.
	 */
	public String toString() {
		return getType() + "=" + min;
	}
}
