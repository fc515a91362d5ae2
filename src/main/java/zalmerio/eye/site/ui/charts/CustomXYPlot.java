/*
 * Extends an xy plot over time in three ways. It can add clickable zoom-in areas to the image map,
 * one per time slot plus previous/next strips at the sides, whenever a ZoomInURLGenerator is set.
 * It can draw a light frame around the data area. It can take the positions of its range grid
 * lines from a range axis other than the first. draw keeps the rendering info in currentInfo while
 * the plot draws. drawBackground, which has no info parameter, reads it there to reach the chart's
 * entity collection, then calls addZoomEntities. That method cuts the domain range into slots
 * using the step of a CustomDateAxis.
 */
package zalmerio.eye.site.ui.charts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * An xy plot over time that adds to the image map a zoom-in area for each time slot (and the
 * previous/next areas) when a ZoomInURLGenerator is set, can take its range grid lines from
 * another range axis than the first, and can draw a grid frame around its data area.
 */
public class CustomXYPlot extends XYPlot {

	private static final long serialVersionUID = 3710346542893357640L;
	
	/**
	 * Width in pixels of the previous/next areas at the sides of the data area
	 */
	protected static final double NEXT_PREV_WIDTH = 8.0;
	
	protected ZoomInURLGenerator zoomInUrlGenerator = null;
	/**
	 * 0 keeps the tick list the plot passes in. A higher index takes the ticks from that range
	 * axis.
	 */
	protected int mainRangeAxis = 0;
	protected boolean areaGridVisible = false;
	
	/**
	 * The rendering info of the current draw, read when the background of the data area is drawn
	 */
	protected transient PlotRenderingInfo currentInfo = null;

	public CustomXYPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
		super(dataset, domainAxis, rangeAxis, renderer);
	}

	public ZoomInURLGenerator getZoomInUrlGenerator() {
		return zoomInUrlGenerator;
	}

	public void setZoomInUrlGenerator(ZoomInURLGenerator zoomInUrlGenerator) {
		this.zoomInUrlGenerator = zoomInUrlGenerator;
	}

	public int getMainRangeAxis() {
		return mainRangeAxis;
	}

	/**
	 * Sets the index of the range axis whose ticks give the range grid lines
	 */
	public void setMainRangeAxis(int mainRangeAxis) {
		this.mainRangeAxis = mainRangeAxis;
	}

	public boolean isAreaGridVisible() {
		return areaGridVisible;
	}

	public void setAreaGridVisible(boolean areaGridVisible) {
		this.areaGridVisible = areaGridVisible;
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		// The finally block clears the info even if drawing throws, so a later draw cannot add
		// entities to an old collection.
		currentInfo = info;
		try {
			super.draw(g2, area, anchor, parentState, info);
		} finally {
			currentInfo = null;
		}
	}

	/**
	 * Draws the background of the data area; the zoom areas are added here, before the items are
	 * rendered, so the areas of the items come first in the image map.
	 */
	public void drawBackground(Graphics2D g2, Rectangle2D area) {
		// The frame is drawn over the superclass background, in light grey with a 0.5 width
		// stroke.
		super.drawBackground(g2, area);
		if (areaGridVisible) {
			g2.setPaint(Color.lightGray);
			g2.setStroke(new BasicStroke(0.5f));
			g2.draw(area);
		}
		// No entities are added when no rendering info is passed, when it has no owner, or when
		// the owner collects no entities.
		if (zoomInUrlGenerator != null && currentInfo != null && currentInfo.getOwner() != null) {
			EntityCollection entities = currentInfo.getOwner().getEntityCollection();
			if (entities != null) {
				addZoomEntities(entities, area);
			}
		}
	}

	/**
	 * Adds an area for each time slot of the domain axis, and the previous/next areas
	 */
	protected void addZoomEntities(EntityCollection entities, Rectangle2D area) {
		ValueAxis axis = getDomainAxis();
		long start = (long)axis.getLowerBound();
		long end = (long)axis.getUpperBound();
		// Without a CustomDateAxis, or with its step unset, the step is the whole range, which
		// gives one slot. A range of 0 to 0 gives a step of 0 and no slots at all.
		long step = (axis instanceof CustomDateAxis) ? ((CustomDateAxis)axis).getStep() : -1;
		if (step <= 0) {
			step = end - start;
		}
		if (step > 0) {
			for (long t = start; t < end; t += step) {
				// The last slot is cut at the upper bound. With range 0 to 1000000 and step
				// 300000, the slots end at 300000, 600000, 900000 and 1000000.
				long slotEnd = Math.min(t + step, end);
				double x1 = axis.valueToJava2D(t, area, getDomainAxisEdge());
				double x2 = axis.valueToJava2D(slotEnd, area, getDomainAxisEdge());
				String url = zoomInUrlGenerator.generateURL(t, slotEnd, x1, area.getMinY(), x2, area.getMaxY());
				if (url != null) {
					// min and abs keep the rectangle's width positive even on an inverted axis,
					// where x2 is left of x1.
					Rectangle2D r = new Rectangle2D.Double(Math.min(x1, x2), area.getMinY(), Math.abs(x2 - x1), area.getHeight());
					entities.add(new ChartEntity(r, null, url));
				}
			}
		}
		// The previous and next strips are added whether or not any slots were. Each is
		// NEXT_PREV_WIDTH pixels wide at the left or right edge, on top of the slot areas there.
		String prev = zoomInUrlGenerator.generatePrevURL();
		if (prev != null) {
			entities.add(new ChartEntity(new Rectangle2D.Double(area.getMinX(), area.getMinY(), NEXT_PREV_WIDTH, area.getHeight()), null, prev));
		}
		String next = zoomInUrlGenerator.generateNextURL();
		if (next != null) {
			entities.add(new ChartEntity(new Rectangle2D.Double(area.getMaxX() - NEXT_PREV_WIDTH, area.getMinY(), NEXT_PREV_WIDTH, area.getHeight()), null, next));
		}
	}

	/**
	 * Draws the range grid lines at the ticks of the main range axis
	 */
	protected void drawRangeGridlines(Graphics2D g2, Rectangle2D area, List ticks) {
		// Index 0, or an index with no axis, keeps the given ticks. Otherwise ticks are worked out
		// again with a fresh AxisState at that axis's edge.
		if (mainRangeAxis > 0 && getRangeAxis(mainRangeAxis) != null) {
			ValueAxis axis = getRangeAxis(mainRangeAxis);
			ticks = axis.refreshTicks(g2, new AxisState(), area, getRangeAxisEdge(mainRangeAxis));
		}
		super.drawRangeGridlines(g2, area, ticks);
	}
}
