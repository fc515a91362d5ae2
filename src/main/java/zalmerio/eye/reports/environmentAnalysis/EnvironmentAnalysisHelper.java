/*
 * Builds a one-line display summary of environment properties, skipping any property that is null
 * or has no value.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.List;

/**
 * Display helpers of environment analysis reports.
 */
public class EnvironmentAnalysisHelper
{
	/**
	 * The properties with a value as "name: value" joined by ", ", for example
	 * "Version: 4.1, Site: North". Empty for no properties.
	 */
	public static String getEnvironmentPropertiesDisplayString(List environmentAnalysisProperties)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; environmentAnalysisProperties != null && i < environmentAnalysisProperties.size(); i++)
		{
			EnvironmentAnalysisProperty property = (EnvironmentAnalysisProperty)environmentAnalysisProperties.get(i);
			if (property == null || property.getValue() == null || property.getValue().length() == 0)
				continue;
			// The separator goes before every written entry except the first, so skipped
			// properties never leave a leading or doubled ", ".
			if (buf.length() > 0)
				buf.append(", ");
			buf.append(property.getName()).append(": ").append(property.getValue());
		}
		return buf.toString();
	}
}
