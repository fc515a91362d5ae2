/*
 * Describes which computation executions to look up. The constructor sets the computation type,
 * object type, object id and aggregation type, and the group can only be set through its setter.
 * getKey joins the identifying fields into one string. clone returns a shallow copy, or null after
 * logging if cloning fails.
 */
package zalmerio.eye.computation;

import org.apache.log4j.Logger;

/**
 * ComputationExecutionQuery represents queries for computation executions.
 */
public class ComputationExecutionQuery implements Cloneable {

	protected int computationType;
	protected String objectType;
	protected String objectId;
	protected String group;
	protected String aggType;

	protected static final Logger log = Logger
			.getLogger(ComputationExecutionQuery.class);

	/* Constructors */

	/** Creates a new ComputationExecutionQuery */
	public ComputationExecutionQuery(int computationType, String objectType,
			String objectId, String aggType) {
		this.computationType = computationType;
		this.objectType = objectType;
		this.objectId = objectId;
		this.aggType = aggType;
	}

	public Object clone() {
		ComputationExecutionQuery query = null;
		try {
			query = (ComputationExecutionQuery) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone ComputationExecutionQuery", e);
		}
		return query;
	}

	/**
	 * Returns the key of the computation execution query.
	 * 
	 * @return the execution query key
	 */
	public String getKey() {
		// The key leaves out the group, so two queries that differ only in group get the same key.
		// For example, type 1, object type "log", object id "a1" and a null aggregation type give
		// "1*;*log*;*a1*;*". A null object type or object id shows up as the text "null".
		String sep = "*;*";
		String agg = getAggType();
		if (agg == null)
			agg = "";
		return computationType + sep + objectType + sep + objectId + sep + agg;
	}

	/* Getters and Setters */
	public int getComputationType() {
		return computationType;
	}

	public void setComputationType(int computationType) {
		this.computationType = computationType;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;

	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getAggType() {
		return aggType;
	}

	public void setAggType(String aggType) {
		this.aggType = aggType;
	}
}
