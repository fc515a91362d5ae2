/*
 * Adds a life cycle value to a logic alert. The value is exposed as the [LIFE_CYCLE] placeholder,
 * stored under the lifeCycle data key by addData, and read back by initDataFromProperties.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;

/**
 * An alert raised because an entity outlived its life cycle (milliseconds), which the alert
 * carries.
 */
public abstract class LifeCycleAlert extends LogicAlert {

	public static final String LIFE_CYCLE_DATA = "lifeCycle";

	protected long lifeCycle;

	public LifeCycleAlert(BrainSessionDataRepository _rep) {
		super(_rep);
	}

	public LifeCycleAlert() {
	}

	public long getLifeCycle() {
		return lifeCycle;
	}

	public void setLifeCycle(long lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		if (prop != null) {
			// The value is written as a plain decimal; for example, 30000 becomes "30000".
			prop.setProperty("[LIFE_CYCLE]", String.valueOf(lifeCycle));
		}
		return prop;
	}

	protected void addData(Properties prop) {
		super.addData(prop);
		addData(prop, LIFE_CYCLE_DATA, String.valueOf(lifeCycle));
	}

	protected void initDataFromProperties(Properties prop) {
		super.initDataFromProperties(prop);
		String value = getDataProperty(prop, LIFE_CYCLE_DATA, null);
		// An empty or non-numeric stored value leaves the current life cycle unchanged, which is 0
		// for a new alert.
		if (value != null && value.length() > 0) {
			try {
				lifeCycle = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
		}
	}
}
