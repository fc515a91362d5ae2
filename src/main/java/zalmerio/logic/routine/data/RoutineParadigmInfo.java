/*
 * Wraps a Properties table of named string settings of a routine paradigm, with typed reads that
 * fall back to a default.
 */
package zalmerio.logic.routine.data;

import java.io.Serializable;
import java.util.Properties;

/**
 * Free properties of a routine paradigm (for example "routineAlgorithm").
 */
public class RoutineParadigmInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 7795340915812566425L;

	protected Properties infoProperties = new Properties();

	public void addProperty(String key, String value) {
		// Null keys or values are ignored, since a Properties table cannot hold them.
		if (key == null || value == null) {
			return;
		}
		infoProperties.setProperty(key, value);
	}

	public void removeProperty(String key) {
		infoProperties.remove(key);
	}

	public String getProperty(String key) {
		return key == null ? null : infoProperties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		String result = getProperty(key);
		return result == null ? defaultValue : result;
	}

	/**
	 * "true"/"false" in any case; any other value or none gives the default.
	 */
	public boolean getProperty(String key, boolean defaultValue) {
		// For example " TRUE " gives true after trimming, while "yes" or no entry gives the
		// default.
		String result = getProperty(key);
		if (result == null) {
			return defaultValue;
		}
		result = result.trim();
		if (result.equalsIgnoreCase("true")) {
			return true;
		}
		if (result.equalsIgnoreCase("false")) {
			return false;
		}
		return defaultValue;
	}

	public Properties getInfoProperties() {
		return infoProperties;
	}

	public void setInfoProperties(Properties infoProperties) {
		// The setter never stores null, so the other methods can use the table without a check.
		this.infoProperties = infoProperties == null ? new Properties() : infoProperties;
	}

	public Object clone() {
		try {
			RoutineParadigmInfo result = (RoutineParadigmInfo) super.clone();
			// The copy gets its own table, so adding or removing a property on one does not change
			// the other.
			result.infoProperties = (Properties) infoProperties.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
}
