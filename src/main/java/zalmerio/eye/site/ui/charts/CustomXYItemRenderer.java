/*
 * Draws xy lines that carry an image at each item, can fill the area under each series, and can
 * spread apart items of different series that would cover each other. When a dataset is about to
 * be drawn, initialise runs calculateSpaceArea, which fills spaceCalculationMap with moved pixel
 * places. For each item, drawItem first fills the series area (at item 0) and then hands the item
 * to the superclass, shifted by lineOffset and faded by lineBaseAlpha. The superclass asks
 * getImage for the picture and getImageHotspot for its anchor; the hotspot reads the map, so only
 * the images move while the line points stay put. Item types come from plotItemsTypesCol, which
 * must have the same series and item order as the drawn dataset.
 */
package zalmerio.eye.site.ui.charts;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

import zalmerio.config.Configuration;

/**
 * A line renderer that draws at each item the image of the item's type (the types are kept in a
 * parallel series collection, the y value of item i of series s is the type of that item, -1 for
 * none), can fill the area under each line, and can spread apart the items of different series
 * that fall on the same place (space calculation) so their images don't hide each other.
 */
public class CustomXYItemRenderer extends StandardXYItemRenderer {
	
	private static final long serialVersionUID = -1203858447932413925L;
	
	protected static Logger log = Logger.getLogger(CustomXYItemRenderer.class);
	
	/**
	 * Images read so far, by path
	 */
	protected static HashMap imagesCache = new HashMap();
	
	/**
	 * The types of the items: series and items parallel to the rendered dataset
	 */
	protected XYSeriesCollection plotItemsTypesCol = null;
	
	/**
	 * When true, initialise recomputes item places for every dataset drawn, and getImageHotspot
	 * applies them.
	 */
	protected boolean isSpaceCalculation = false;
	/**
	 * "series_item" to CustomItemRendererInfo of the items placed by the space calculation
	 */
	protected HashMap spaceCalculationMap = new HashMap();
	protected Rectangle2D currentCalcDataArea = null;
	/**
	 * The smallest vertical distance in pixels kept between items at the same x
	 */
	protected double spaceYGap = 6.0;
	
	protected boolean areaVisible = false;
	protected boolean areaLinesVisible = false;
	/** paint of the area under each series line, by series; the series paint when none */
	protected HashMap seriesAreaPaint = new HashMap();
	/**
	 * Alpha used for the area fill, from 0 (invisible) to 1 (opaque).
	 */
	protected float areaBaseAlpha = 0.3f;
	/** alpha of the series lines, 1 for opaque */
	protected float lineBaseAlpha = 1.0f;
	/** shift of the lines along the domain axis, in domain units */
	protected double lineOffset = 0;
	/** images drawn at half their size */
	protected boolean smallImages = false;
	
	public CustomXYItemRenderer() {
		// Lines only, the superclass's LINES type.
		this(LINES);
	}

	public CustomXYItemRenderer(int type) {
		super(type);
		init();
	}

	public CustomXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator) {
		super(type, toolTipGenerator);
		init();
	}

	public CustomXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator, XYURLGenerator urlGenerator) {
		super(type, toolTipGenerator, urlGenerator);
		init();
	}
	
	/**
	 * Initializes the renderer after it is constructed
	 */
	protected void init() {
		// Runs from every constructor after the superclass is built. An override therefore runs
		// before the subclass's own field initializers.
		spaceCalculationMap = new HashMap();
	}

	public boolean isSpaceCalculation() {
		return isSpaceCalculation;
	}

	public void setSpaceCalculation(boolean isSpaceCalculation) {
		this.isSpaceCalculation = isSpaceCalculation;
	}

	public XYSeriesCollection getPlotItemsTypesCol() {
		return plotItemsTypesCol;
	}

	public void setPlotItemsTypesCol(XYSeriesCollection plotItemsTypesCol) {
		this.plotItemsTypesCol = plotItemsTypesCol;
	}

	public boolean isAreaVisible() {
		return areaVisible;
	}

	public void setAreaVisible(boolean areaVisible) {
		this.areaVisible = areaVisible;
	}

	public boolean isAreaLinesVisible() {
		return areaLinesVisible;
	}

	public void setAreaLinesVisible(boolean areaLinesVisible) {
		this.areaLinesVisible = areaLinesVisible;
	}

	public void setSeriesAreaPaint(int series, Paint paint) {
		seriesAreaPaint.put(new Integer(series), paint);
	}

	public void setAreaBaseAlpha(float areaBaseAlpha) {
		this.areaBaseAlpha = areaBaseAlpha;
	}

	public void setLineBaseAlpha(float lineBaseAlpha) {
		this.lineBaseAlpha = lineBaseAlpha;
	}

	public void setLineOffset(double lineOffset) {
		this.lineOffset = lineOffset;
	}

	public void setSmallImages(boolean smallImages) {
		this.smallImages = smallImages;
	}

	public double getSpaceYGap() {
		return spaceYGap;
	}

	public void setSpaceYGap(double spaceYGap) {
		this.spaceYGap = spaceYGap;
	}
	
	/**
	 * Returns the type of the given item, -1 when it has none
	 */
	protected int getPlotItemType(int series, int item) {
		// Any series or item outside the type collection counts as "no type", so the collection
		// may be shorter than the dataset.
		if (plotItemsTypesCol == null || series < 0 || series >= plotItemsTypesCol.getSeriesCount()) {
			return -1;
		}
		XYSeries s = plotItemsTypesCol.getSeries(series);
		if (item < 0 || item >= s.getItemCount()) {
			return -1;
		}
		Number y = s.getY(item);
		// The type is the y value truncated to an int, so 2.9 reads as type 2.
		return (y == null) ? -1 : y.intValue();
	}
	
	/**
	 * Returns the image path (relative to the site root) of the given item, null for no image.
	 * The renderer has no images of its own: subclasses map the item types to images.
	 */
	protected String getImagePath(int series, int item) {
		// Always null here, so this class draws no images unless a subclass maps types to paths.
		return null;
	}

	/**
	 * Reads the image of the item
	 */
	protected Image getImage(Plot plot, int series, int item, double x, double y) {
		String path = getImagePath(series, item);
		if (path == null) {
			return null;
		}
		if (smallImages) {
			// The suffix only makes a separate cache key; it is removed again below before the
			// file is opened.
			path = path + "#small";
		}
		synchronized (imagesCache) {
			if (imagesCache.containsKey(path)) {
				return (Image)imagesCache.get(path);
			}
			Image image = null;
			try {
				File file = new File(smallImages ? path.substring(0, path.length() - "#small".length()) : path);
				if (!file.isAbsolute()) {
					// A relative path is resolved against Configuration.ZALMERIO_SITE_ROOT, not
					// against the working directory.
					file = new File(Configuration.ZALMERIO_SITE_ROOT, file.getPath());
				}
				if (file.exists()) {
					image = ImageIO.read(file);
				}
				if (image != null && smallImages) {
					// Halves each side with a floor of 1 pixel: 15x9 becomes 7x4, and 1x1 stays
					// 1x1.
					image = image.getScaledInstance(Math.max(1, image.getWidth(null) / 2), Math.max(1, image.getHeight(null) / 2), Image.SCALE_SMOOTH);
				}
			} catch (Exception e) {
				// A read failure is logged, and the null stored below stops it being retried.
				log.error("Failed to read chart image " + path, e);
			}
			imagesCache.put(path, image);
			return image;
		}
	}

	/**
	 * Places the image of the item where the space calculation moved it
	 */
	protected Point getImageHotspot(Plot plot, int series, int item, double x, double y, Image image) {
		// The superclass draws the image with its top-left at the point minus the hotspot.
		// Lowering hotspot y by (transY - y) therefore moves the image down by that amount. For
		// example, y 100 and transY 106 draw the image 6 pixels lower.
		Point p = super.getImageHotspot(plot, series, item, x, y, image);
		if (isSpaceCalculation && spaceCalculationMap != null) {
			CustomItemRendererInfo info = (CustomItemRendererInfo)spaceCalculationMap.get(series + "_" + item);
			if (info != null && !Double.isNaN(info.getTransY())) {
				p = new Point(p.x, p.y - (int)Math.round(info.getTransY() - y));
			}
		}
		return p;
	}

	/**
	 * Runs the space calculation once a dataset is about to be drawn
	 */
	public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, XYDataset dataset, PlotRenderingInfo info) {
		XYItemRendererState state = super.initialise(g2, dataArea, plot, dataset, info);
		if (isSpaceCalculation && dataset != null) {
			// indexOf gives -1 for a dataset the plot does not hold; the axes of dataset 0 are
			// then used.
			int index = plot.indexOf(dataset);
			ValueAxis domainAxis = plot.getDomainAxisForDataset(index < 0 ? 0 : index);
			ValueAxis rangeAxis = plot.getRangeAxisForDataset(index < 0 ? 0 : index);
			if (domainAxis != null && rangeAxis != null) {
				calculateSpaceArea(dataArea, info, plot, domainAxis, rangeAxis, dataset);
			}
		}
		return state;
	}
	
	/**
	 * Spreads apart the items of different series drawn at the same x: an item less than
	 * spaceYGap below the one above it is moved to spaceYGap below it. The places are kept in
	 * spaceCalculationMap.
	 */
	protected void calculateSpaceArea(Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset) {
		currentCalcDataArea = dataArea;
		spaceCalculationMap = new HashMap();
		// With one series there is nothing to spread. The emptied map leaves every hotspot
		// unchanged.
		if (dataset.getSeriesCount() <= 1) {
			return;
		}
		RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
		RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
		
		// group the items by their x pixel
		HashMap columns = new HashMap();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			for (int i = 0; i < dataset.getItemCount(s); i++) {
				double x = dataset.getXValue(s, i);
				double y = dataset.getYValue(s, i);
				// Items with a NaN x or y are left out, so they are neither moved nor put in the
				// map.
				if (Double.isNaN(x) || Double.isNaN(y)) {
					continue;
				}
				CustomItemRendererInfo itemInfo = new CustomItemRendererInfo();
				itemInfo.setSeries(s);
				itemInfo.setItem(i);
				itemInfo.setTransX(domainAxis.valueToJava2D(x, dataArea, xAxisLocation));
				itemInfo.setTransY(rangeAxis.valueToJava2D(y, dataArea, yAxisLocation));
				itemInfo.setPlotImageMask(getPlotItemType(s, i));
				Double key = new Double(itemInfo.getTransX());
				List list = (List)columns.get(key);
				if (list == null) {
					list = new ArrayList();
					columns.put(key, list);
				}
				list.add(itemInfo);
			}
		}
		
		for (Iterator iter = columns.values().iterator(); iter.hasNext();) {
			List list = (List)iter.next();
			// Ascending transY runs from top to bottom, since Java2D y grows downward.
			Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					double diff = ((CustomItemRendererInfo)o1).getTransY() - ((CustomItemRendererInfo)o2).getTransY();
					return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
				}
			});
			double y = Double.NaN;
			for (int i = 0; i < list.size(); i++) {
				CustomItemRendererInfo itemInfo = (CustomItemRendererInfo)list.get(i);
				// Each item is compared with the already moved item above it, so pushes cascade.
				// With gap 6, places 100, 103 and 104 become 100, 106 and 112.
				if (!Double.isNaN(y) && itemInfo.getTransY() < y + spaceYGap) {
					itemInfo.setTransY(y + spaceYGap);
				}
				y = itemInfo.getTransY();
				// Every item gets an entry, including an item alone in its column, which keeps its
				// own transY.
				spaceCalculationMap.put(itemInfo.getSeries() + "_" + itemInfo.getItem(), itemInfo);
			}
		}
	}

	/**
	 * Fills the area under the line of the series before its first item is drawn
	 */
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
		// The area is filled once per series, when item 0 is drawn in pass 0, so it lies beneath
		// that series' own line. If item 0 is hidden, no area is drawn.
		if (areaVisible && item == 0 && pass == 0 && getItemVisible(series, item)) {
			drawSeriesArea(g2, dataArea, plot, domainAxis, rangeAxis, dataset, series);
		}
		double dx = 0;
		if (lineOffset != 0) {
			// Turns the domain-unit offset into pixels as the difference between the places of
			// lineOffset and 0. On a linear axis this is the same width wherever it is applied.
			dx = domainAxis.valueToJava2D(lineOffset, dataArea, plot.getDomainAxisEdge()) - domainAxis.valueToJava2D(0, dataArea, plot.getDomainAxisEdge());
		}
		Composite old = g2.getComposite();
		if (lineBaseAlpha < 1.0f) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineBaseAlpha));
		}
		// The shift applies to whatever the superclass draws for the item, including its image.
		// The finally block undoes both the shift and the composite even if drawing throws, so
		// later items and renderers are not affected.
		g2.translate(dx, 0);
		try {
			super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
		} finally {
			g2.translate(-dx, 0);
			g2.setComposite(old);
		}
	}
	
	/**
	 * Fills (and outlines when areaLinesVisible) the area between the series line and the bottom of the data area
	 */
	protected void drawSeriesArea(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series) {
		RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
		RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
		GeneralPath area = new GeneralPath();
		double firstX = Double.NaN;
		double lastX = Double.NaN;
		// The area reaches down to the bottom edge of the data area, not to the zero of the range
		// axis.
		double bottom = dataArea.getMaxY();
		for (int i = 0; i < dataset.getItemCount(series); i++) {
			double x = dataset.getXValue(series, i);
			double y = dataset.getYValue(series, i);
			if (Double.isNaN(x) || Double.isNaN(y)) {
				continue;
			}
			double transX = domainAxis.valueToJava2D(x, dataArea, xAxisLocation);
			double transY = rangeAxis.valueToJava2D(y, dataArea, yAxisLocation);
			// The path starts at the bottom under the first valid item. Items with NaN values are
			// skipped, so any gap is bridged by a straight edge.
			if (Double.isNaN(firstX)) {
				firstX = transX;
				area.moveTo((float)transX, (float)bottom);
			}
			area.lineTo((float)transX, (float)transY);
			lastX = transX;
		}
		// A series with no valid item draws nothing.
		if (Double.isNaN(firstX)) {
			return;
		}
		area.lineTo((float)lastX, (float)bottom);
		area.closePath();
		
		// The paint of item 0 stands for the series paint. It is used for the fill when no area
		// paint is set, and always for the outline.
		Paint paint = getItemPaint(series, 0);
		Paint areaPaint = (Paint)seriesAreaPaint.get(new Integer(series));
		Composite old = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, areaBaseAlpha));
		g2.setPaint(areaPaint != null ? areaPaint : paint);
		g2.fill(area);
		// The composite is restored before the outline is drawn, so the outline is not faded by
		// areaBaseAlpha.
		g2.setComposite(old);
		if (areaLinesVisible) {
			g2.setPaint(paint);
			g2.setStroke(getItemOutlineStroke(series, 0));
			g2.draw(area);
		}
	}
}
