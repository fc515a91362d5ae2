/*
 * Orders host measurement totals by a string key that is "type_id" when the id is non-empty and
 * just the type otherwise. For example, type "cpu" with id "2" gives "cpu_2", which sorts after a
 * plain "cpu".
 */
package zalmerio.eye.computation.impl;

import java.util.Comparator;

import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

public class HostMeasurementTotalsComparator implements Comparator {

	public HostMeasurementTotalsComparator() {
	}

	public int compare(Object value1, Object value2) {
		HostMeasurementTotals t1 = (HostMeasurementTotals) value1;
		HostMeasurementTotals t2 = (HostMeasurementTotals) value2;
		String type1 = t1.getMeasurementType();
		String type2 = t2.getMeasurementType();
		String id1 = t1.getMeasurementId();
		String id2 = t2.getMeasurementId();
		if (id1 != null && id1.length() > 0)  id1 = type1 + "_" + id1;
		else id1 = type1;
		if (id2 != null && id2.length() > 0)  id2 = type2 + "_" + id2;
		else id2 = type2;
		return id1.compareTo(id2);
	}
}
