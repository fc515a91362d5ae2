/*
 * Category axis that pairs each category label with a slot start time, held in the inherited names
 * list and a parallel times list that addTimeCategory fills together, and maps a time to the end
 * of its slot.
 */
package zalmerio.eye.site.ui.charts.view.axis;

import java.util.ArrayList;

/**
 * The TimeChartAxis represents a categories name chart axis (usually for XY
 * charts)
 */
public class TimeChartAxis extends CategoriesChartAxis
{

	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	protected ArrayList times = new ArrayList();

	public TimeChartAxis()
	{
	}

	public TimeChartAxis(String name)
	{
		super(name);
	}

	public void addTimeCategory(long time, String categoryString)
	{
		categoriesNames.add(categoryString);
		times.add((new Long(time)));
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getStep()
	{
		return step;
	}

	public void setStep(long step)
	{
		this.step = step;
	}

	public ArrayList getTimes()
	{
		return times;
	}

	public void setTimes(ArrayList times)
	{
		this.times = times;
	}

	/**
	 * Slot i runs from times[i] up to times[i+1], and the last slot ends at endTime. For example,
	 * times 0,60,120 with endTime 180 map 70 to 120 and 150 to 180, while a time in no slot comes
	 * back unchanged.
	 */
	public long getEndTimeForSlot(long inTime)
	{
		long endTimeForSlot = inTime;

		// Positive times before startTime are returned as they are, without scanning the slots.
		if (inTime > 0 && inTime < getStartTime())
		{
			endTimeForSlot = inTime;
		} else
		{
			for (int counter = 0; counter < times.size(); counter++)
			{
				long slotStart = ((Long) times.get(counter)).longValue();
				long slotEnd = 0;
				if (counter < (times.size() - 1))
				{
					slotEnd = ((Long) times.get(counter + 1)).longValue();
				} else
				{
					slotEnd = endTime;
				}

				if (inTime >= slotStart && inTime < slotEnd)
				{
					endTimeForSlot = slotEnd;
					break;
				}
			}
		}

		return endTimeForSlot;
	}
}
