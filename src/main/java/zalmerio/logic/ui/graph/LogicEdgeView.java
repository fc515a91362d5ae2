/*
 * Draws a graph edge as a filled band between two vertices, either straight or with one
 * right-angle elbow, coloured by the edge's status and labelled with a time span. The view's
 * constructor reads the cell's user object once and keeps the time status, flow status, time label
 * and a target check in fields. The inner renderer reads those fields whenever JGraph installs
 * attributes, then createShape builds the band, paint fills it and paintLabel places the text
 * through getLabelPosition. createShape and getLabelPosition compute the same anchor points, so a
 * change to one must be matched in the other.
 */
package zalmerio.logic.ui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.status.EdgeTimeStatusLogic;
import zalmerio.logic.edge.status.EdgeTopologyStatusLogic;

public class LogicEdgeView extends EdgeView
{
	/**
	 * Read from UI configuration each time a view is built; a non-numeric value makes
	 * Integer.parseInt throw, so the view cannot be constructed.
	 */
	public int LINE_WIDTH = Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.edge.line.width", "3"));
	/**
	 * Horizontal distance from the start anchor to the vertical leg of an elbowed edge, used by
	 * both createShape and getLabelPosition.
	 */
	public int LINE_OFFSET_BREAK_WIDTH = Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.edge.line.offsetBreak", "30"));
	   
	private static final long serialVersionUID = -7007683935340369697L;
	LogicEdgeRenderer renderer = null;
	/**
	 * Status entries of type "3" and "4"; installAttributes compares them against the failed-time
	 * and error-flow values.
	 */
	LogicEdgeStatus tStat = null;
	LogicEdgeStatus fStat = null;
	/**
	 * Null means no label was derived; an empty string, set when either timestamp is unknown,
	 * gives a label that paintLabel skips.
	 */
	String diffTime = null;
	boolean passCon = false;
	
	
	
	public LogicEdgeView(Object cell) 
	{
		super(cell);
		renderer = new LogicEdgeRenderer();
		

		// Only a DefaultEdge's user object is inspected; other cells leave every field at its
		// default, so the edge draws grey with no label.
		if(cell instanceof DefaultEdge)
		{
			Object obj = ((DefaultEdge)cell).getUserObject();
			if(obj instanceof InnerLogicEdge)
			{
				InnerLogicEdge edge = (InnerLogicEdge)obj;
				tStat = edge.getStatusByType("3");
				fStat = edge.getStatusByType("4");
				NodeRuntimeInstance source = edge.getSourceNode();
				NodeRuntimeInstance target = edge.getTargetNode();
				if(source != null && source.getId() != null && target != null && target.getId() != null)
				{
					// -1 marks an unknown creation time; e.g. target 5000 and source 2000 pass a
					// difference of 3000 to formatTime, while either at -1 gives an empty label.
					if(target.getCreatedTimeStamp() != -1 && source.getCreatedTimeStamp() != -1)
					{
						long time = target.getCreatedTimeStamp() - source.getCreatedTimeStamp();
						diffTime = DateUtil.formatTime(time);
					}
					else
						diffTime = "";
				}
				// True only for a target whose id is non-empty and is neither "0" nor "-1"; the
				// source plays no part.
				passCon = target != null && target.getId() != null && 
								target.getId().length() > 0 && !target.getId().equals("0") &&
								!target.getId().equals("-1");
			}
			else if(obj instanceof NodesEdgeParadigm)
			{
				NodesEdgeParadigm edge = (NodesEdgeParadigm)obj;
				// The average is kept as a string; a non-numeric value makes Long.parseLong throw
				// during construction.
				String averageTimeStr = (String)edge.getFromUIData("averageTime");				
				if(averageTimeStr != null)
				{
					long averageTime = Long.parseLong(averageTimeStr);
					diffTime = DateUtil.formatTime(averageTime);
				}
			}
		}
	}

	public CellViewRenderer getRenderer() 
	{
		return renderer;
	}
	
	
	/**
	 * A non-static inner class, so it reads the enclosing view's status and label fields; each
	 * view creates its own renderer.
	 */
	public class LogicEdgeRenderer extends EdgeRenderer
	{
	    private static final long serialVersionUID = -733685688628118346L;
	    
	    boolean timeProblem = false;
	    boolean flowProblem = false;
	    boolean isTopPosition = false;
	    String label = "";
 	    
		protected void installAttributes(CellView view)
		{
			super.installAttributes(view);
			// The renderer keeps these values between calls, so they are reset before each install
			// to stop an earlier state from carrying over.
			label = "";
			timeProblem = false;
			flowProblem = false;
			boolean isSelected = LogicGrapgConstants.isSelected(view.getAllAttributes());
			
			if(tStat != null && tStat.getStatus() == EdgeTimeStatusLogic.FAILED_STATUS.getStatus())
			{
				timeProblem = true;
			}
			 
			
			if(fStat != null && fStat.getStatus() == EdgeTopologyStatusLogic.ERROR_FLOW_STATUS.getStatus())
			{
				flowProblem = true;
			}

			
			if(diffTime != null)
			{
				GraphConstants.setLabelAlongEdge(view.getAllAttributes(), true);
				label = diffTime;
			}
			else
			{
				
				double diffY = Math.abs(getSource().getBounds().getCenterY() - getTarget().getBounds().getCenterY());
				isTopPosition = diffY < 10 && label != null && label.length() > 0;
			}
			
			GraphConstants.setValue(view.getAllAttributes(), label);
			
			// Red for a time or flow problem overrides the green or grey choice, and selection
			// then darkens whatever was chosen, e.g. a selected failed edge is dark red.
			Color clr = passCon ? Color.decode("#4FCD18") : Color.GRAY.brighter();
			if(flowProblem || timeProblem)
				clr = Color.red;

			// Replaces any width the superclass installed, so each edge uses the configured width.
			lineWidth = LINE_WIDTH;
			if(isSelected)
				clr = clr.darker();

			    setForeground(clr);
			    fontColor = clr;
		         
			setFont(getFont().deriveFont(10).deriveFont(Font.PLAIN));
		}
		
		public Point2D getLabelPosition(EdgeView view)
		{
			// Anchors lie 7 pixels right of the source bounds and 6 left of the target bounds,
			// both 10 pixels below the vertex centres, matching createShape.
			Point startP = new Point((int)getSource().getBounds().getMaxX() + 7, 
												(int)getSource().getBounds().getCenterY() + 10);
			Point endP = new Point((int)getTarget().getBounds().getMinX() - 6, 
					(int)getTarget().getBounds().getCenterY()  + 10);

			boolean up = startP.y > endP.y;
			 
			
			FontMetrics metrics = fontGraphics.getFontMetrics();
	        int sw = metrics.stringWidth(label);
	        
	        // A straight edge centres the label over its midpoint 8 pixels above the line; an
	        // elbowed one centres it half the label width plus 2 pixels past the break, 8 pixels
	        // above the end segment, just right of the vertical leg.
	        if(startP.y == endP.y)
				return view.getAttributes()
								.createPoint(startP.x + ((endP.x - startP.x)/2), endP.y - 8);
			else
	        	return view.getAttributes()
				.createPoint(startP.x + LINE_OFFSET_BREAK_WIDTH + (sw/2) + 2, 
						up ? endP.y - 8 : endP.y - 8);
		}
			
		protected Shape createShape()
		{
			super.createShape();
			// With the begin and end shapes cleared no arrowheads exist, and resetting sharedPath
			// stops the previous polygon from being appended to.
			view.endShape = view.lineShape = view.beginShape = null;
			//clear already created shapes
			view.sharedPath.reset();
		
			Point startP = new Point((int)getSource().getBounds().getMaxX() + 7, 
											(int)getSource().getBounds().getCenterY() + 10);
			Point endP = new Point((int)getTarget().getBounds().getMinX() - 6, 
									(int)getTarget().getBounds().getCenterY()  + 10);
			
			Polygon polygon = new Polygon();
			
			// lineWidth is a float, so an odd width splits unevenly: width 3 gives offsetUp 1 and
			// offsetDown 2, a band 3 pixels high.
			int offsetUp = (int)Math.floor(lineWidth/2);
			int offsetDown = (int)Math.ceil(lineWidth/2);
			
			int lineOffsetEnd = LINE_OFFSET_BREAK_WIDTH;
			// The inner corner sits one line width before the outer one, so the vertical leg keeps
			// the band's width; e.g. break 30 and width 3 put the outer side at x+30 and the inner
			// at x+27.
			int lineOffsetStart = lineOffsetEnd - (int)lineWidth;
			
			if(startP.y == endP.y)
			{
				polygon.addPoint(startP.x, startP.y - offsetDown);
				polygon.addPoint(endP.x, endP.y - offsetDown);
				polygon.addPoint(endP.x, endP.y + offsetUp);				
				polygon.addPoint(startP.x, startP.y + offsetUp);
			}
			else
			{
				// Points trace one side of the elbow from source to target and the other side
				// back; up swaps the offsets so the outline does not cross itself when the target
				// lies higher.
				boolean up = startP.y > endP.y;	
				
				polygon.addPoint(startP.x, 
						up ? startP.y + offsetUp: startP.y - offsetDown);
				polygon.addPoint(startP.x + lineOffsetEnd, 
						up ? startP.y + offsetUp : startP.y - offsetDown);
			
				polygon.addPoint(startP.x + lineOffsetEnd, 
						up ? endP.y + offsetUp : endP.y - offsetDown);			
				polygon.addPoint(endP.x, 
						up ? endP.y + offsetUp : endP.y - offsetDown);			
				
				polygon.addPoint(endP.x, 
						up ? endP.y - offsetDown: endP.y + offsetUp);
				polygon.addPoint(startP.x + lineOffsetStart, 
						up ? endP.y - offsetDown : endP.y + offsetUp);				
				polygon.addPoint(startP.x + lineOffsetStart, 
						up ? startP.y - offsetDown : startP.y + offsetUp);				
				polygon.addPoint(startP.x, 
						up ? startP.y - offsetDown : startP.y + offsetUp);
			}
			
			view.sharedPath.append(polygon, false);
			// A copy is kept because sharedPath is reset on the next createShape call.
			view.lineShape = (GeneralPath)view.sharedPath.clone();
			return view.sharedPath;
		}

		public void paint(Graphics g)
		{
			Shape edgeShape = view.getShape();
			
			if (edgeShape != null)
			{
				Graphics2D g2 = (Graphics2D) g;
				
				int cap = BasicStroke.CAP_BUTT;
				int join = BasicStroke.JOIN_MITER;
				
				g2.setStroke(new BasicStroke(lineWidth, cap, join));
				translateGraphics(g);
				g.setColor(getForeground());					
				if(view.lineShape != null)
					g2.fill(view.lineShape);
				
				boolean selected = this.selected;
				
				// The label is not drawn while this cell is being edited in place.
				if (graph.get() != null
					&& ((JGraph) graph.get()).getEditingCell() != view.getCell()) 
				{
					// Paints the label
					if (label != null)
					{
						g2.setStroke(new BasicStroke(1));
						g.setFont(getFont());
						paintLabel(g, label, getForeground());
					}
				}
			}
		}
		
		/**
		 * Paints the label at the given position.
		 */
		protected void paintLabel(Graphics g, String label, Color clr)
		{
			// Nothing is drawn for an empty label, which is what an edge with an unknown timestamp
			// produces.
			Point2D p = getLabelPosition(view);			
			if (p != null && label != null && label.length()>0)
			{
				int sw = metrics.stringWidth(label);
		        int sh = metrics.getHeight();
				
				Graphics2D g2 = (Graphics2D) g;
				boolean applyTransform = isLabelTransform(label);
				double angle = 0;
				
				// Translate to label location
				g2.translate(p.getX(), p.getY());
				
				if (applyTransform)
				{	
					angle = getLabelAngle(label);
					g2.rotate(angle);
				}
				
				
				if (isOpaque())
				{
					g.setColor(clr);
					
					g.fillRect(-(sw/2) - 1,
							-(sh/2) - 1,					
							sw + 2, sh + 2);
				}
				
				if (borderColor != null)
				{
					g.setColor(clr);
					g.drawRect(-(sw/2) - 1,
							-(sh/2) - 1,
							sw + 2, sh + 2);
				}
				
				g.setColor(clr);
				// Centres the text horizontally on the label position, with the baseline a quarter
				// of the text height below it.
				int dx = -(sw/2);
		        int dy = sh/4;
		        if (applyTransform && borderColor == null && !isOpaque())
				{
					dy = -metrics.getDescent();
				}
				
				g.drawString(label, dx, dy);
				
				if (applyTransform)
				{
					// Undoing rotation and then translation in reverse order leaves the Graphics
					// as it was for later painting.
					g2.rotate(-angle);
				}
				// Translate back from label location
				g2.translate(-p.getX(), -p.getY());
			}
		}
		
		/**
		 * Hook that returns whether or not the label should be rotated.
		 */
		private boolean isLabelTransform(String label)
		{
			// Always false, so paintLabel never rotates and getLabelAngle is never called.
			return false;
		}
		
		/**
		 * Hook that returns the angle at which the label should be rotated.
		 */
		private double getLabelAngle(String label)
		{
			return 0;
		}   
	}
}
