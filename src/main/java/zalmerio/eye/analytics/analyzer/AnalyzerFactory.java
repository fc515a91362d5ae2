/*
 * Builds analyzers from configuration through a single static method, logging when the configured
 * class does not yield an analyzer.
 */
package zalmerio.eye.analytics.analyzer;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.analytics.conf.AnalyzerConfiguration;

/**
 * Creates an analyzer from its configuration: an instance of the configured class, with the
 * configuration's key and properties.
 */
public class AnalyzerFactory
{
	protected static Logger log = Logger.getLogger(AnalyzerFactory.class);

	/**
	 * Null when the configuration is null or its class cannot be created as an analyzer.
	 */
	public static AbstractAnalyzer createAnalyzer(AnalyzerConfiguration config)
	{
		if (config == null)
			return null;
		// Any created object that is not an AbstractAnalyzer is rejected and logged here, a null
		// one included.
		Object obj = ClassResourceManager.createObject(config.getAnalyzerClassKey());
		if (!(obj instanceof AbstractAnalyzer))
		{
			log.error("Cannot create analyzer " + config.getAnalyzerKey() + " of class " + config.getAnalyzerClassKey());
			return null;
		}
		AbstractAnalyzer analyzer = (AbstractAnalyzer)obj;
		// The key and properties are set after creation, so whatever runs during construction sees
		// neither of them.
		analyzer.setKey(config.getAnalyzerKey());
		analyzer.setProperties(config.getAnalyzerProperties());
		return analyzer;
	}
}
