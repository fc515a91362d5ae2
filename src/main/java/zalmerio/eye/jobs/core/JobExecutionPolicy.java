/*
 * Holds a job's misfire policy and priority as plain int codes, defaulting to LOGIC_FIRE and
 * NORMAL_PRIORITY, and turns the priority into a display label.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class JobExecutionPolicy implements Serializable {

	private static final long serialVersionUID = 4263704401260645823L;

	public static final int ALWAYS_FIRE = 1;
	public static final int NOT_EXISTS_FIRE = 2;
	public static final int LOGIC_FIRE = 3;

	public static final int LOW_PRIORITY = 1;
	public static final int NORMAL_PRIORITY = 2;
	public static final int HIGH_PRIORITY = 3;
	public static final int VERY_HIGH_PRIORITY = 4;
	public static final int IMMEDIATELY_PRIORITY = 5;
	public static final int USER_PRIORITY = 6;

	/**
	 * The setters do not check their arguments against the constants above, so any int can be
	 * stored here.
	 */
	protected int missFirePolicy = LOGIC_FIRE;
	protected int priority = NORMAL_PRIORITY;

	public JobExecutionPolicy() {

	}

	public int getMissFirePolicy() {
		return missFirePolicy;
	}

	public void setMissFirePolicy(int missFirePolicy) {
		this.missFirePolicy = missFirePolicy;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Maps the priority code to a display label. Values with no matching case fall through to
	 * their decimal text, so a priority of 7 gives "7".
	 */
	public String getPriorityString() {
		switch (priority) {
		case LOW_PRIORITY:
			return "Low";
		case NORMAL_PRIORITY:
			return "Normal";
		case HIGH_PRIORITY:
			return "High";
		case VERY_HIGH_PRIORITY:
			return "Very High";
		case USER_PRIORITY:
			return "User";
		}

		return String.valueOf(priority);
	}

}
