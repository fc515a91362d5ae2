/*
 * Turns a numeric risk into a risk level and that level's display name, color, paint and image.
 * init reads five comma-separated properties, each with a default, into parallel arrays indexed by
 * level; a "-" entry becomes an empty string for names and null for colors and images. getRiskType
 * picks the level from the thresholds in riskValues, and the other lookups index the matching
 * array, returning null when the level is out of its range. getInstance gives one shared lazily
 * built instance, though the public constructor builds independent ones.
 */
package zalmerio.eye.reports.health.ui;

import java.awt.Color;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/** 
 * The HealthViewRiskModel class works like factory that
 * convert risk values to names and colors.
 */
public class HealthViewRiskModel {

	// Logger
	protected Logger log = Logger.getLogger(getClass());

	private static HealthViewRiskModel current = null;

	protected String[] riskGraphNames = null;
	protected String[] riskColors = null;
	protected Color[] riskPaints = null;
	protected String[] riskDisplayNames = null;
	protected int[] riskValues = null;
	protected String[] riskImages = null;

	public HealthViewRiskModel(){
		init();
	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static HealthViewRiskModel getInstance()  {
		if (current == null) {
			synchronized (HealthViewRiskModel.class) {
				if (current == null) {
					current = new HealthViewRiskModel();
				}
			}
		}
		return current;
	}

	public void init() {
		
		// Read risk graph names from the configuration and convert "-" to empty strings
		String riskNamesStr = Configuration.getInstance().getPropertiesManager().
			getProperty("dashboard.UI.riskGraphNames", "-,LOW,MEDIUM,HIGH,CRITICAL");
		// Entries are split on commas without trimming, so spaces in the property stay part of the
		// names; the default gives five names, the first empty.
		riskGraphNames = riskNamesStr.split(",");
		for (int i=0; i<riskGraphNames.length; i++) {
			String str = riskGraphNames[i];
			if (str != null && str.equals("-")) {
				riskGraphNames[i] = "";
			}
		}

		// Read risk colors from the configuration and convert "-" to null
		String riskColorsStr = Configuration.getInstance().getPropertiesManager().
			getProperty("dashboard.UI.riskColors", "-,#aa9e4c,#a07008,#ec7575,#ff0606");
		riskColors = riskColorsStr.split(",");
		for (int i=0; i<riskColors.length; i++) {
			String str = riskColors[i];
			if (str != null && str.equals("-")) {
				riskColors[i] = null;
			}
		}
		// Placeholders must be nulled first, since setRiskColors decodes each entry with
		// Color.decode, which throws on "-"; this call also fills riskPaints in step with
		// riskColors.
		this.setRiskColors(riskColors);

		// Read risk display names from the configuration and convert "-" to empty strings
		String riskDisplayNamesStr = Configuration.getInstance().getPropertiesManager().
			getProperty("dashboard.UI.riskDisplayNames", "-,Low,Medium,High,Critical");
		riskDisplayNames = riskDisplayNamesStr.split(",");
		for (int i=0; i<riskDisplayNames.length; i++) {
			String str = riskDisplayNames[i];
			if (str != null && str.equals("-")) {
				riskDisplayNames[i] = "";
			}
		}
		
		// Read risk values from the configuration
		String riskValuesStr = Configuration.getInstance().getPropertiesManager().
			getProperty("dashboard.UI.riskValues", "-1,0,4,6,8");
		String[] riskValuesArr = riskValuesStr.split(",");
		riskValues = new int[riskValuesArr.length];
		for (int i=0; i<riskValuesArr.length; i++) {
			try {
				// A bad entry is logged and left at 0, keeping its position so the arrays stay
				// aligned by index.
				riskValues[i] = Integer.parseInt(riskValuesArr[i]);
			} catch (Exception e) {
				log.error("Failed to load risk value " + riskValuesArr[i], e);
			}
		}

		// Read the risk images from the configuration
		String riskImagesStr = Configuration.getInstance().getPropertiesManager().
			getProperty("dashboard.UI.riskImages", 
					"-,zalmerio/eye/reports/health/ui/images/lowimg.gif," +
					"zalmerio/eye/reports/health/ui/images/mediumimg.gif," +
					"zalmerio/eye/reports/health/ui/images/highimg.gif," +
					"zalmerio/eye/reports/health/ui/images/criticalimg.gif");
		riskImages = riskImagesStr.split(",");
		for (int i=0; i<riskImages.length; i++) {
			String str = riskImages[i];
			if (str != null && str.equals("-")) {
				riskImages[i] = null;
			}
		}
	}
	
	public String[] getRiskGraphNames() {
		return riskGraphNames;
	}

	public void setRiskGraphNames(String[] riskGraphNames) {
		this.riskGraphNames = riskGraphNames;
	}
	
	public String[] getRiskColors() {
		return riskColors;
	}

	public Color[] getRiskPaints() {
		return riskPaints;
	}

	/**
	 * Sets the risk colors and decodes them into the matching paints.
	 */
	public void setRiskColors(String[] riskColors) {
		this.riskColors = riskColors;
		if (riskColors != null) {
			this.riskPaints = new Color[riskColors.length];
			for (int i=0; i<riskColors.length; i++) {
				riskPaints[i] = riskColors[i] == null ? null : Color.decode(riskColors[i]);
			}
		} else {
			this.riskPaints = null;
		}
	}

	public String[] getRiskDisplayNames() {
		return riskDisplayNames;
	}

	public void setRiskDisplayNames(String[] riskDisplayNames) {
		this.riskDisplayNames = riskDisplayNames;
	}

	public int[] getRiskValues() {
		return riskValues;
	}

	public void setRiskValues(int[] riskValues) {
		this.riskValues = riskValues;
	}
	
	public int getRiskTypesCount() {
		return riskValues != null ? riskValues.length : 0;
	}
	
	/**
	 * @return The index of the last risk value the risk reaches, or -1
	 */
	public int getRiskType(double risk) {
		int index = -1;
		// Each threshold the risk reaches overwrites index, so with ascending values the highest
		// level reached wins. Defaults -1,0,4,6,8: risk 5 gives 2 (Medium), 8 gives 4, -2 gives
		// -1.
		for (int i=0; riskValues != null && i<riskValues.length; i++) {
			if (risk >= riskValues[i]) {
				index = i;
			}
		}
		return index;
	}

	public String getRiskName(double risk) {
		int index = getRiskType(risk);
		// The range check covers the -1 no-level case and a configuration whose names list is
		// shorter than its values list.
		return (index >= 0 && index < riskDisplayNames.length) ? riskDisplayNames[index] : null;

	}
	
	public String getRiskColor(double risk) {
		int index = getRiskType(risk);
		return (index >= 0 && index < riskColors.length) ? riskColors[index] : null;
	}
	
	public int getRiskClassNameSuffix(double risk) {
		int index = getRiskType(risk);
		// The suffix is the level minus one, so the default placeholder level 0 gives -1 and no
		// level gives -2; risk 5 gives 1.
		return index-1;
	}
	
	public String getRiskNameAt(int index) {
		return (index >= 0 && index < riskDisplayNames.length) ? riskDisplayNames[index] : null;
	}

	public String getRiskImage(double risk) {
		int index = getRiskType(risk);
		return (index >= 0 && index < riskImages.length) ? riskImages[index] : null;
	}

	public String getRiskImageAt(int index) {
		return (index >= 0 && index < riskImages.length) ? riskImages[index] : null;
	}

	public String[] getRiskImages() {
		return riskImages;
	}

	public void setRiskImages(String[] riskImages) {
		this.riskImages = riskImages;
	}
}
