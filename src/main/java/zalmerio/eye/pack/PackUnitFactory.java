package zalmerio.eye.pack;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Factory class that returns concrete packing unit in accordance to the type
 * argument.
 */
public class PackUnitFactory {

	HashMap map = null;

	static Logger log = Logger.getLogger(PackUnitFactory.class);

	/**
	 * The map is rebuilt for every instance, and newInstance always creates a new instance.
	 */
	protected PackUnitFactory() {
		map = new HashMap();
		// the key is the type and the value is the class name to be loaded via
		// classloader
		map.put("Module", "zalmerio.eye.pack.ModulePackingUnit");
		map.put("Log", "zalmerio.eye.pack.LogPackingUnit");
		map.put("MergeLog", "zalmerio.eye.pack.MergeLogPackingUnit");
		map.put("ConfigurationImage",
				"zalmerio.config.image.ConfigurationImagePackingUnit");
		map.put("LogicConfigurationImage",
				"zalmerio.logic.config.image.LogicConfigurationImagePackingUnit");
		map.put("Wizard", "zalmerio.eye.pack.WizardPackingUnit");
		map.put("Template", "zalmerio.eye.pack.TemplatePackingUnit");
		map.put("Verifier", "zalmerio.eye.pack.VerifierPackingUnit");
		map.put("Report", "zalmerio.eye.pack.ReportPackingUnit");
		map.put("MetaData", "zalmerio.eye.pack.MetaDataPackingUnit");
		map.put("Transaction", "zalmerio.logic.pack.TransactionPakingUnit");
	}

	public static PackUnitFactory newInstance() {
		return new PackUnitFactory();
	}

	/**
	 * Returns PackingUnit by the given type from string
	 * 
	 * @param type
	 * @return
	 */
	public PackingUnit getPackByType(String type) {
		PackingUnit pack = loadPackingUnitByClass((String) map.get(type));
		if (pack != null) {
			pack.setType(type);
		}
		return pack;
	}

	/**
	 * Loading classes using classloader
	 * 
	 * @param className
	 * @return PackingUnit
	 */
	private static PackingUnit loadPackingUnitByClass(String className) {
		// Every failure, including a missing class, a wrong type or no public no-argument
		// constructor, is logged and turned into null.
		try {
			if (className == null || className.trim().equals("")) {
				log.error("No such class for PackingUnit:" + className);
				return null;
			} else {
				Object obj;
				// Classes are resolved through this class's loader, so they must be visible to it.
				obj = PackUnitFactory.class.getClassLoader().loadClass(
						className).newInstance();
				if (obj == null) {
					log.error("Didnt load PackingUnit:" + className);
					return null;
				} else if ((obj instanceof PackingUnit)) {
					return (PackingUnit) obj;
				} else {
					log.error(className + " Is not PackingUnit class.");
					return null;
				}
			}
		} catch (Exception e) {
			log.error("Failed to load PackingUnit:", e);
			return null;
		}
	}
}
