/*
 * A choice field that differs from its parent only in the type it reports and in the column it
 * makes: a PriorityMask built from the same choices.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.PriorityMask;

/**
 * The record's priority (severity) field: one of the given choices, for example
 * "{priority:Level,DEBUG;INFO;WARN;ERROR}". Its column is a priority column, which colors the
 * records by level.
 */
public class PriorityZalmerioConverter extends ChoiceZalmerioConverter {

	public PriorityZalmerioConverter() {
		super();
	}

	public PriorityZalmerioConverter(String[] choices) {
		super(choices);
	}

	@Override
	public String getType() {
		return "priority";
	}

	/**
	 * Unnamed priority fields are called "Priority".
	 */
	@Override
	public MaskColumn getMaskColumn() {
		// A new mask is built on every call, and an empty column name counts as unnamed.
		PriorityMask mask = new PriorityMask(choices);
		if (columnName != null && columnName.length() > 0) {
			mask.setName(columnName);
		} else {
			mask.setName(PriorityMask.DEF_PRIORITY_COL_NAME);
		}
		return mask;
	}
}
