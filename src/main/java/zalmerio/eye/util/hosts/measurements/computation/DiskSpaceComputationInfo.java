/*
 * Adds the total disk size to the generic computation info. After the superclass has taken its own
 * values, the total is copied from the measurement whenever that measurement is a HostDiskSpace.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.impl.HostDiskSpace;

/**
 * A disk space measurement taken into a computation, with the total size of its file system.
 */
public class DiskSpaceComputationInfo extends HostMeasurementComputationInfo
{
	protected double totalDiskSpace = 0;

	public void updateFromHostMeasurement(HostMeasurement measurement, long measurementTimeByStep)
	{
		super.updateFromHostMeasurement(measurement, measurementTimeByStep);
		// Other measurement types leave the previous total in place, and that total starts at 0.
		if (measurement instanceof HostDiskSpace)
			totalDiskSpace = ((HostDiskSpace) measurement).getTotal();
	}

	public double getTotalDiskSpace()
	{
		return totalDiskSpace;
	}

	public void setTotalDiskSpace(double totalDiskSpace)
	{
		this.totalDiskSpace = totalDiskSpace;
	}
}
