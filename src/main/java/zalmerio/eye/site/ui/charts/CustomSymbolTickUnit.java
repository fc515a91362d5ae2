package zalmerio.eye.site.ui.charts;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueTick;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;

/**
 * A symbol (named values) axis whose labels can each have their own paint (risk levels), and
 * whose labels can be shifted by a number of symbols.
 */
public class CustomSymbolTickUnit extends SymbolAxis {

	private static final long serialVersionUID = -4916407219786151238L;
	
	/**
	 * The paint of each symbol label, by symbol index; null draws all labels with the tick label paint
	 */
	protected Paint[] symbolsPaint = null;
	/**
	 * The value v is labelled with the symbol v + shiftSymbol
	 */
	protected int shiftSymbol = 0;

	public CustomSymbolTickUnit(String label, String[] symbols) {
		super(label, symbols);
	}

	public Paint[] getSymbolsPaint() {
		return symbolsPaint;
	}

	public void setSymbolsPaint(Paint[] symbolsPaint) {
		this.symbolsPaint = symbolsPaint;
	}

	public int getShiftSymbol() {
		return shiftSymbol;
	}

	public void setShiftSymbol(int shiftSymbol) {
		this.shiftSymbol = shiftSymbol;
	}

	/**
	 * Returns the symbol of the value, shifted by shiftSymbol; a value out of the symbols gives ""
	 */
	public String valueToString(double value) {
		int index = (int)value + shiftSymbol;
		String[] symbols = getSymbols();
		if (index < 0 || index >= symbols.length) {
			return "";
		}
		return symbols[index];
	}

	/**
	 * Draws the tick marks as usual and, when symbol paints are set, each label with the paint of its symbol;
	 * the cursor is then past the labels, as the superclass leaves it
	 */
	protected AxisState drawTickMarksAndLabels(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge) {
		if (symbolsPaint == null || !isTickLabelsVisible()) {
			return super.drawTickMarksAndLabels(g2, cursor, plotArea, dataArea, edge);
		}
		
		setTickLabelsVisible(false);
		AxisState state;
		try {
			state = super.drawTickMarksAndLabels(g2, cursor, plotArea, dataArea, edge);
		} finally {
			setTickLabelsVisible(true);
		}
		
		g2.setFont(getTickLabelFont());
		List ticks = refreshTicks(g2, state, dataArea, edge);
		state.setTicks(ticks);
		for (Iterator iter = ticks.iterator(); iter.hasNext();) {
			ValueTick tick = (ValueTick)iter.next();
			int index = (int)tick.getValue() + shiftSymbol;
			Paint paint = (index >= 0 && index < symbolsPaint.length && symbolsPaint[index] != null) ? symbolsPaint[index] : getTickLabelPaint();
			g2.setPaint(paint);
			float[] anchorPoint = calculateAnchorPoint(tick, cursor, dataArea, edge);
			TextUtilities.drawRotatedString(tick.getText(), g2, anchorPoint[0], anchorPoint[1], tick.getTextAnchor(), tick.getAngle(), tick.getRotationAnchor());
		}
		// with its labels hidden the superclass left the cursor at the tick marks: move it past the labels drawn here
		if (edge == RectangleEdge.LEFT) {
			state.cursorLeft(findMaximumTickLabelWidth(ticks, g2, plotArea, isVerticalTickLabels()));
		} else if (edge == RectangleEdge.RIGHT) {
			state.cursorRight(findMaximumTickLabelWidth(ticks, g2, plotArea, isVerticalTickLabels()));
		} else if (edge == RectangleEdge.TOP) {
			state.cursorUp(findMaximumTickLabelHeight(ticks, g2, plotArea, isVerticalTickLabels()));
		} else if (edge == RectangleEdge.BOTTOM) {
			state.cursorDown(findMaximumTickLabelHeight(ticks, g2, plotArea, isVerticalTickLabels()));
		}
		return state;
	}
}
