/*
 * Base of the admin-group rules; the request's type and timestamp are fields set on it before it
 * runs.
 */
package zalmerio.logic.rules;

/**
 * A rule run by an administrative request (for example closing all transactions). The type and
 * time of the request are set on the rule before it runs.
 */
public abstract class AdminRule extends AbstractRule {

	public static final String ADMIN_RULE_GROUP = "adminGroup";

	protected int adminType;
	protected long timestamp;

	public AdminRule() {
		// Every subclass lands in the admin group unless it changes ruleGroup itself.
		ruleGroup = ADMIN_RULE_GROUP;
	}

	public int getAdminType() {
		return adminType;
	}

	public void setAdminType(int adminType) {
		this.adminType = adminType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
