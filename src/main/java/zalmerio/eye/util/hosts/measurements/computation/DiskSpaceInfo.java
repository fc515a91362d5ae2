/*
 * Lets the superclass fill in its values, then scans the multi-computation's infos and keeps the
 * largest total among the DiskSpaceComputationInfo entries. For example, totals of 100 and 250
 * give 250.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.util.List;

/**
 * A computed disk space alert, which also carries the total size of the file system (the largest
 * of its measurements).
 */
public class DiskSpaceInfo extends HostMeasurementInfo
{
	protected double totalDiskSpace = 0;

	public void updateValues(HostMeasurementsMultiComputationInfo multiComputationInfo)
	{
		super.updateValues(multiComputationInfo);
		// Starting at 0 means a null or empty list, or a list with no disk space infos, sets the
		// total to 0 and overwrites any earlier value.
		double total = 0;
		List infos = multiComputationInfo.getComputationInfos();
		for (int i = 0; infos != null && i < infos.size(); i++)
		{
			Object info = infos.get(i);
			if (info instanceof DiskSpaceComputationInfo)
				total = Math.max(total, ((DiskSpaceComputationInfo) info).getTotalDiskSpace());
		}
		setTotalDiskSpace(total);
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
