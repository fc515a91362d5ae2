/*
 * A ChoiceMask of type "priority" that is always named "Priority", whose choices are the
 * priorities. getPriorities and setPriorities only forward to the ChoiceMask choice accessors.
 */
package zalmerio.eye.data.masks;

/**
 * PriorityMask is a choice column of priorities (severities); the choices are the priorities
 * in their order, and records sort by that order.
 */
public class PriorityMask extends ChoiceMask {
	private static final long serialVersionUID = -1947310846262447512L;
	public static final String PRIORITY_TAG = "Priority";
	public static final String PRIORITY_MASK_TYPE = "priority";
	public static final String DEF_PRIORITY_COL_NAME = "Priority";

	public PriorityMask() {
		// Starts with no priorities until setPriorities supplies them.
		this(new String[0]);
	}

	public PriorityMask(String[] priorities) {
		super(PRIORITY_MASK_TYPE, priorities);
		setName(DEF_PRIORITY_COL_NAME);
	}

	/**
	 * Supplies "Priority" as the tag name ChoiceMask asks for when it handles its choices.
	 */
	protected String getChoiceTagName() {
		return PRIORITY_TAG;
	}

	/**
	 * @return the priorities, in their order
	 */
	public String[] getPriorities() {
		return getChoices();
	}

	public void setPriorities(String[] priorities) {
		setChoices(priorities);
	}
}
