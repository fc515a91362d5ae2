/*
 * Sorts EnvironmentAnalysisProperty objects for display, comparing order first and names only on
 * ties.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders environment properties by their order, then by name.
 */
public class EnvironmentAnalysisPropertyComparator implements Comparator, Serializable
{
	public int compare(Object o1, Object o2)
	{
		if (o1 == o2)
			return 0;
		// A null sorts after any property. Two nulls are equal through the identity check above.
		if (o1 == null)
			return 1;
		if (o2 == null)
			return -1;
		EnvironmentAnalysisProperty p1 = (EnvironmentAnalysisProperty)o1;
		EnvironmentAnalysisProperty p2 = (EnvironmentAnalysisProperty)o2;
		if (p1.getOrder() != p2.getOrder())
			return (p1.getOrder() < p2.getOrder()) ? -1 : 1;
		// Null names compare as empty, and case is ignored, so "site" and "Site" with the same
		// order compare as equal.
		String n1 = (p1.getName() == null) ? "" : p1.getName();
		String n2 = (p2.getName() == null) ? "" : p2.getName();
		return n1.compareToIgnoreCase(n2);
	}
}
