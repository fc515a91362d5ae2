/*
 * Keeps one LogicEnvironment per user environment, stored under LOGIC_ENVIRONMENT_ATT as a global
 * attribute and made on the first lookup. Callers reach it only through getLogicEnvironment and
 * then read or change the selected session runtime id on it.
 */
package zalmerio.logic.ui.site;

import java.io.Serializable;

import zalmerio.eye.site.UserEnvironment;

/**
 * What a user's logic screens are looking at: the data session runtime selected (null for the
 * online session). It is kept as a global attribute of the user environment.
 */
public class LogicEnvironment implements Serializable {

	private static final long serialVersionUID = 1953880101836412733L;

	public static final String LOGIC_ENVIRONMENT_ATT = "logicEnvironment";

	protected String sessionRuntimeId;

	/**
	 * @return the user's logic environment, made on first use; null for a null user environment
	 */
	public static LogicEnvironment getLogicEnvironment(UserEnvironment env) {
		if (env == null) {
			return null;
		}
		// Locking the user environment makes look-up-or-create one step, so two first calls at
		// once still store and return a single environment.
		synchronized (env) {
			Object obj = env.getGlobalAttribute(LOGIC_ENVIRONMENT_ATT);
			// Also false when nothing is stored or the key holds another type; in both cases a new
			// environment is stored in its place.
			if (obj instanceof LogicEnvironment) {
				return (LogicEnvironment) obj;
			}
			LogicEnvironment result = new LogicEnvironment();
			env.setGlobalAttribute(LOGIC_ENVIRONMENT_ATT, result);
			return result;
		}
	}

	public String getSessionRuntimeId() {
		return sessionRuntimeId;
	}

	public void setSessionRuntimeId(String sessionRuntimeId) {
		this.sessionRuntimeId = sessionRuntimeId;
	}
}
