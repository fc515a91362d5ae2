package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.XMLUtil;

/**
 * A computation result holding the avg value of what was counted.
 */
public class AverageComputationResult extends ComputationResult {

	static final long serialVersionUID = 1L;

	public static final String VALUE_ATT = "avg";

	public static final String COUNT_ATT = "count";

	protected double avg = 0;

	/** the number of values averaged */
	protected int count = 0;

	public double getAvg() {
		return avg;
	}

	public void setAvg(double avg) {
		this.avg = avg;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void resetData() {
		super.resetData();
		avg = 0;
		count = 0;
	}

	protected void addMergeData(ComputationResult result, ComputationResult mergeResult) {
		if (result instanceof AverageComputationResult && mergeResult instanceof AverageComputationResult) {
			AverageComputationResult target = (AverageComputationResult) result;
			AverageComputationResult src = (AverageComputationResult) mergeResult;
			int total = target.count + src.count;
			target.avg = total > 0 ? (target.avg * target.count + src.avg * src.count) / total : (target.avg + src.avg) / 2;
			target.count = total;
		}
		super.addMergeData(result, mergeResult);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(VALUE_ATT, String.valueOf(avg));
		elem.setAttribute(COUNT_ATT, String.valueOf(count));
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		avg = XMLUtil.getAttribute(elem, VALUE_ATT, (double) 0);
		count = XMLUtil.getAttribute(elem, COUNT_ATT, 0);
	}

	public String toString() {
		return getType() + "=" + avg;
	}
}
