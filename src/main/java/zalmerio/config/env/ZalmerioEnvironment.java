/*
 * Contract for a store of named environment variables: lookup, bulk read, add and remove with an
 * optional UserContext, whole-store persistence, and XML configuration, where setConfiguration is
 * called before init.
 */
package zalmerio.config.env;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.UserContext;

public interface ZalmerioEnvironment {
	
	/**
	 * The implementation shown returns null when a key is set nowhere.
	 */
	public abstract String getEnvParam(String key);

	/**
	 * allows replacing a variable with a new value and returns the message
	 */
	public String replaceEnvParamInString(String message, String key);
	
	public Properties getAllEnvParams();
	public Properties getAllEnvParams(UserContext userContext);
	
	public void addEnvParam(String key, String value);
	public void addEnvParam(String key, String value, UserContext userContext);
	
	public void removeEnvParam(String key);
	public void removeEnvParam(String key, UserContext userContext);
	
	public void clearEnvParams();
	
	public abstract void saveEnvironmentVars();

	public abstract void setConfiguration(Element elem);
	
	public abstract Element getConfiguration(Document doc);
	
	/**
	 * perform initialization
	 */
	public void init();
	
}
