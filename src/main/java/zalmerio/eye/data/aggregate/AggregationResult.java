/*
 * Base for aggregation results: a type key plus the data status of the run, with clone giving a
 * shallow copy.
 */
package zalmerio.eye.data.aggregate;

import java.io.Serializable;

import zalmerio.eye.common.DataStatus;

/**
 * The result of an aggregator: its type (the aggregator key) and the status of the data it ran
 * on.
 */
public class AggregationResult implements Serializable, Cloneable {
	private static final long serialVersionUID = -3357402383658834151L;

	protected String type;
	protected DataStatus execStatus;

	public AggregationResult() {
	}

	public AggregationResult(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public DataStatus getExecStatus() {
		return execStatus;
	}

	public void setExecStatus(DataStatus execStatus) {
		this.execStatus = execStatus;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable because the class implements Cloneable; null is returned rather than a
			// checked exception.
			return null;
		}
	}
}
