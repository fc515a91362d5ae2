/*
 * Holds one item's series, index, pixel position and type while CustomXYItemRenderer groups and
 * spreads items that overlap. The renderer fills it from the dataset, may move transY, and reads
 * it back later under a "series_item" key.
 */
package zalmerio.eye.site.ui.charts;

/**
 * The place and image type of one plotted item, as worked out when items that overlap are spread
 * apart (see CustomXYItemRenderer.calculateSpaceArea).
 */
public class CustomItemRendererInfo implements Cloneable {
	
	protected int series = -1;
	protected int item = -1;
	/**
	 * Java2D pixel coordinates in the data area, NaN until set. After spreading, transY is the
	 * moved place, not the place of the raw value.
	 */
	protected double transX = Double.NaN;
	protected double transY = Double.NaN;
	/**
	 * The image type of the item, -1 for no image
	 */
	protected long plotImageMask = -1;

	public int getSeries() {
		return series;
	}

	public void setSeries(int series) {
		this.series = series;
	}

	public int getItem() {
		return item;
	}

	public void setItem(int item) {
		this.item = item;
	}

	public double getTransX() {
		return transX;
	}

	public void setTransX(double transX) {
		this.transX = transX;
	}

	public double getTransY() {
		return transY;
	}

	public void setTransY(double transY) {
		this.transY = transY;
	}

	public long getPlotImageMask() {
		return plotImageMask;
	}

	public void setPlotImageMask(long plotImageMask) {
		this.plotImageMask = plotImageMask;
	}

	/**
	 * Copies field by field. Every field is primitive, so the copy shares nothing with the
	 * original, and because the class implements Cloneable the null branch is not reached.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
