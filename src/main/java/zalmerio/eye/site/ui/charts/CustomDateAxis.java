/*
 * Adds a slot length to a date axis so that a time on the axis can be turned into the end of its
 * slot. The step is only stored here. getEndTimeForSlot combines it with the current axis bounds,
 * so its results follow any change of range.
 */
package zalmerio.eye.site.ui.charts;

import org.jfree.chart.axis.DateAxis;

/**
 * A date axis that knows the time step (slot length) of the chart, so the slot of a time can be
 * found (zoom-in areas, bar widths).
 */
public class CustomDateAxis extends DateAxis {

	private static final long serialVersionUID = -2385240787618329436L;
	
	/**
	 * The slot length in ms, -1 when not set
	 */
	protected long step = -1;

	public CustomDateAxis() {
		super();
	}

	public CustomDateAxis(String label) {
		super(label);
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	/**
	 * Returns the end of the slot holding the given time: slots start at the lower bound of the
	 * axis and are step long, and the last one ends at the upper bound. Without a step, or for a
	 * time outside the axis range, the time is returned as is.
	 */
	public long getEndTimeForSlot(long time) {
		long start = (long)getLowerBound();
		long end = (long)getUpperBound();
		// The range is half-open: a time equal to the upper bound comes back unchanged. So does
		// every time when step is -1 or 0.
		if (step <= 0 || time < start || time >= end) {
			return time;
		}
		// Integer division floors the offset to whole slots. For example, start 0, step 10 and
		// time 25 give 0 + (2 + 1) * 10 = 30; with an upper bound of 28 the min below trims this
		// to 28.
		long slotEnd = start + ((time - start) / step + 1) * step;
		return Math.min(slotEnd, end);
	}
}
