/*
 * Builds the JGraph view for a vertex: the constructor inspects the cell's user object, picks an
 * image path from user preferences or a built-in fallback, and creates a LogicRenderer holding the
 * scaled icon and a display name. The renderer shows the icon, shows the name only when the cell's
 * show-names attribute is set, and finds where edges meet the vertex by intersecting with the
 * icon's box rather than the whole bounds. createImageIcon resolves each path, preferring a file
 * under the local configuration directory over the site root. The icon is fixed at construction;
 * later attribute changes affect text and font but not the image.
 */
package zalmerio.logic.ui.graph;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

import zalmerio.config.Configuration;
import zalmerio.logic.common.DummyParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.routine.status.RoutineDataStatusLogic;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;

public class LogicVertexView extends VertexView
{
	public static final int VERTEX_Y_ADDITION = 15;
	/**
	 * Style passed to Font.deriveFont(int), e.g. 1 for bold; the default -1 leaves the inherited
	 * font alone. Read from configuration for each view.
	 */
	public int DEFAULT_FONT_STYLE = Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.default.cell.font.style", "-1"));
   
    private static final long serialVersionUID = 1103740260476798893L;
    
   
    public static final String ROUTINE_RUNTIME_IMG_DIR = "logic/images/graph/runtime/routines/";
    public static final String ROUTIN_DUMMY_IMG = ROUTINE_RUNTIME_IMG_DIR + "routineDummy.gif";
    public static final String ROUTIN_DUMMY_ERROR_IMG = ROUTINE_RUNTIME_IMG_DIR + "routineDummyError.gif";
    public static final String ROUTIN_IMG = ROUTINE_RUNTIME_IMG_DIR + "routineRuntime.gif";
    public static final String ROUTIN_RUNTIME_ERROR_IMG = ROUTINE_RUNTIME_IMG_DIR + "routineRuntimeError.gif";
    public static final String ROUTIN_PRDGM_IMG = "logic/images/graph/routineParadigm.gif";
    public static final String TRANSACTION_IMG = "logic/images/graph/transactionRuntime.gif";
	public static final String TRANSACTION_PRDGM_IMG = "logic/images/graph/transactionParadigm.gif";
	   
	public static final String SUB_TRANSACTION_RUNTIME_IMG_DIR = "logic/images/graph/runtime/transactions/";

    public static final String SUB_TRANSACTION_PRDGM_IMG = "logic/images/graph/subTransactionParadigm.gif";
	public static final String SUB_TRANSACTION_IMG = SUB_TRANSACTION_RUNTIME_IMG_DIR +"subTransactionRuntime.gif";
	public static final String SUB_TRANSACTION_RUNTIME_ERROR_IMG = SUB_TRANSACTION_RUNTIME_IMG_DIR +"subTransactionRuntimeError.gif";
	public static final String SUB_TRANSACTION_DUMMY_IMG = SUB_TRANSACTION_RUNTIME_IMG_DIR + "subTransactionDummy.gif";
 
	public static final String DUMMY_PRDGM_IMG = "logic/images/graph/dummyParadigm.gif";
	
	public static final String TRANSACTION_DETECTION_LOGS_IMG = "logic/images/detection/logs.gif";
	public static final String TRANSACTION_DETECTION_HOSTS_IMG = "logic/images/detection/hosts.gif";
	public static final String TRANSACTION_DETECTION_LOG_IMG = "logic/images/detection/log.gif";
	
	public static final String OPEN_SUB_TRANSACTION_PRDGM_IMG = "logic/images/graph/openGroup.gif";
	public static final String CLOSE_SUB_TRANSACTION_PRDGM_IMG = "logic/images/graph/closeGroup.gif";
	

	
	/**
	 * Stays null when the vertex is not a DefaultGraphCell or its user object matches no branch
	 * below; getPerimeterPoint needs it set.
	 */
	VertexRenderer renderer = null;
	

	
	public LogicVertexView(Object vertex) 
	{
		super(vertex);
		if(vertex instanceof DefaultGraphCell)
		{
			DefaultGraphCell cell = (DefaultGraphCell)vertex; 

			// Without an image size in the cell attributes each icon is scaled to 32 by 32.
			Dimension imageSize = LogicGrapgConstants.getImageSize (cell.getAttributes());
			Object userObject = cell.getUserObject();
			if(userObject instanceof DummyParadigm)
			{
				DummyParadigm dummy = (DummyParadigm)userObject;
				String name = dummy.getName();
				String id = dummy.getId();
				String image = DUMMY_PRDGM_IMG;
												
				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);
			}
			else
			if(userObject instanceof DummyRoutine)
			{
				DummyRoutine routine = (DummyRoutine)userObject;
				String name = routine.getRoutineParadigm().getName();
				String id = routine.getRoutineParadigm().getId();
				// Optional dummy routines use the dummyRoutine preference and image; any other
				// uses the error variants, so a non-optional dummy shows as an error.
				boolean isOptional = routine.getRoutineParadigm().isLogicFromType(NodeModelParadigm.OPTIONAL_LOGIC_TYPE);
				
				String image = isOptional ? 
				
				
	UIPreferences.getInstance().
		getPropertyForRoutineAsString(routine.getRoutineParadigm(), 	"Images", "dummyRoutine") 
			:
	UIPreferences.getInstance().
		getPropertyForRoutineAsString(routine.getRoutineParadigm(), 	"Images", "dummyRoutineError");
				
	// A null or blank preference falls back to the built-in image matching the optional flag.
	if(image == null || image.trim().equals(""))
						image = isOptional ? ROUTIN_DUMMY_IMG : ROUTIN_DUMMY_ERROR_IMG;
								
				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);
			}
			else
			if(userObject instanceof Routine)
			{
				Routine routine = (Routine)userObject;
				String name = routine.getRoutineParadigm().getName();
				String image = 

	  UIPreferences.getInstance().
			getPropertyForRoutineAsString(routine.getRoutineParadigm(), "Images", "routineRuntime");
				
				// A type "5" status equal to the error data status replaces even a configured
				// image with the built-in runtime error image; without such a status the
				// preference stands.
				RoutineStatus status = routine.getStatusByType("5");
				if (status != null	&& status.getStatus() == RoutineDataStatusLogic.ERROR_DATA_STATUS.getStatus())
				{
					image = ROUTIN_RUNTIME_ERROR_IMG;
				}				
				if(image == null || image.trim().equals(""))
					image = ROUTIN_IMG;	
				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);
			}
			else
			if(userObject instanceof RoutineParadigm)
			{
				RoutineParadigm routine = (RoutineParadigm)userObject;
								
				 String image = UIPreferences.getInstance().
					getPropertyForRoutineAsString(routine, "Images", "routineParadigm"); 

				
				// A detection nodeType UI property overrides the preference: 0, 1 and 2 select the
				// logs, hosts and log images, any other number keeps the preference, and a
				// non-numeric value makes parseInt throw.
				UIProperties uiProperties = (UIProperties)routine.getUIObject();
				if(uiProperties != null)
				{
					UIProperty uiProperty = uiProperties.getProperty("detection", "nodeType");
					if(uiProperty != null)
					{
						String nodeTypeStr = uiProperty.getValue();
						if(nodeTypeStr != null)
						{
							int nodeType = Integer.parseInt(nodeTypeStr);
							
							if(nodeType == 0)
								image = TRANSACTION_DETECTION_LOGS_IMG;
							else
								if(nodeType == 1)
									image = TRANSACTION_DETECTION_HOSTS_IMG;
								else
									if(nodeType == 2)
										image = TRANSACTION_DETECTION_LOG_IMG;
											
							}
					}
				}
					
				if(image == null || image.trim().equals(""))
					image = ROUTIN_PRDGM_IMG;	 
			 
			renderer = new LogicRenderer(createImageIcon(image, imageSize), routine.getName());
			}
			else
			if(userObject instanceof DummyTransaction)
			{
				Transaction transaction = (Transaction)userObject;
				String name = transaction.getTransactionParadigm().getName();
				String image = 
			UIPreferences.getInstance().
					getPropertyForTransactionAsString(transaction.getTransactionParadigm(), "Images", "dummySubTransaction");
				
				
				if(image == null || image.trim().equals(""))
					image = SUB_TRANSACTION_DUMMY_IMG;								
							
				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);
			}
			else
			if(userObject instanceof Transaction)
			{
				Transaction transaction = (Transaction)userObject;
				String name = transaction.getTransactionParadigm().getName();
				String image = 
			UIPreferences.getInstance().
					getPropertyForTransactionAsString(transaction.getTransactionParadigm(), "Images", "subTransactionRuntime");
				
				
				if(image == null || image.trim().equals(""))
					image = SUB_TRANSACTION_IMG;								
							
				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);
			}
			else
				if(userObject instanceof TransactionParadigm)
				{
					TransactionParadigm transaction = (TransactionParadigm)userObject;
					
					String image = null;
					
					// Type 0 uses the transactionParadigm preference and falls back to the built-in
					// transaction paradigm image; other types fall back to the built-in sub-transaction image.
					if(transaction.getTransactionType() == TransactionParadigm.DEFAULT_TRANSACTION_TYPE)
						image = UIPreferences.getInstance().
								getPropertyForTransactionAsString(transaction, "Images", "transactionParadigm");
					
				
					else
					{
						image =   UIPreferences.getInstance().
								getPropertyForTransactionAsString(transaction, "Images", "subTransactionParadigm");
	
						if(image == null || image.trim().equals(""))
							image = SUB_TRANSACTION_PRDGM_IMG;
					}
					
					
					if(image == null || image.trim().equals(""))
						image = TRANSACTION_PRDGM_IMG;
					
					renderer = new LogicRenderer(createImageIcon(image, imageSize), transaction.getName());
				}
		}
	}
	
	
	/**
	 * A file at the image path under the configured root's conf/ui directory wins over the same
	 * path under the site root; the result is scaled to size, e.g. 32 by 32 whatever the source
	 * image measures.
	 */
	protected ImageIcon createImageIcon(String image, Dimension size) 
	{	
		
		String path = Configuration.ZALMERIO_SITE_ROOT + 	 image;
		
		
	    File file = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/" + image);
	    if(file.exists())
	    	path = file.getAbsolutePath();
	    Image   imgIcon = Toolkit.getDefaultToolkit().getImage( path ) ;    

	    return new ImageIcon(imgIcon.getScaledInstance(size.width, size.height, Image.SCALE_DEFAULT));
	    
	}

	public CellViewRenderer getRenderer() 
	{
		return renderer;
	}

	/**
	 * Delegates so edges attach to the icon's box; requires the constructor to have created a
	 * renderer.
	 */
	public Point2D getPerimeterPoint(Point2D source, Point2D point)
	{
		return renderer.getPerimeterPoint(this, source, point);
	}

	/**
	 * A non-static inner class, so installAttributes can read the enclosing view's
	 * DEFAULT_FONT_STYLE.
	 */
	public class LogicRenderer extends VertexRenderer 
	{
		
		private static final long serialVersionUID = 972737621074279943L;
		String text = null;
		ImageIcon icon;
		
		public LogicRenderer(ImageIcon icon, String txt) 	
		{	
			text = txt;
			this.icon = icon;
		}
		protected void installAttributes(CellView view) 
		{		
			super.installAttributes(view);		
			
			// The icon is set only when one was created, with no gap between icon and text.
			if (icon != null) 		
			{			
				setIcon(icon);			
				setIconTextGap(0);		
			}
			
			// The name is shown only when the show-names attribute is true; otherwise the text is
			// cleared and just the icon is drawn.
			boolean showNames = LogicGrapgConstants.isShowNames (view.getAllAttributes());
			if(showNames)
				setText(text);
			else
				setText(null);
			
			if(DEFAULT_FONT_STYLE >= 0)
				setFont(getFont().deriveFont(DEFAULT_FONT_STYLE));
			// TOP places any text above the icon, which is why getPerimeterPoint aligns the icon
			// box to the bottom of the bounds.
			setVerticalTextPosition(SwingConstants.TOP);			
			setBorder(null);	
	} 	
	
	/** 	 * @see org.jgraph.graph.VertexRenderer#getPerimeterPoint(org.jgraph.graph.VertexView, java.awt.geom.Point2D, java.awt.geom.Point2D)	 */	
		public Point2D getPerimeterPoint(VertexView view, Point2D source, Point2D point) 	
		{		
			// Get the standard bounding rectangle and move it to the center 		
			// of the bound are to have the icon as the perimeter and not the 		
			// text. 		
			Rectangle2D bounds = view.getBounds(); 		
			// We use the text for width 		
			double x = bounds.getX();
			 double y = bounds.getY();
			  double width = bounds.getWidth(); 
			  double height = bounds.getHeight(); 		
			  // Adjust the new bounding rectangle to the icon size 
			  if (icon != null) 		
			  {
				  // Get the image width and height
				  int imgWidth = icon.getIconWidth();
				  int imgHeight = icon.getIconHeight();
				  // Center the icon
				  double wDiff = width - imgWidth; 			
				  double hDiff = height - imgHeight; 			
				  x += wDiff / 2; 			
				  y += hDiff; 			
				  width -= wDiff; 			
				  height -= hDiff; 		
			  }
			  
			  		// Get the center of the vertex 		
			  double xCenter = x + width / 2; 	
			  
			  double yCenter = y + height / 2; 				
			  // Compute angle 		
			  double dx = point.getX() - xCenter; 		
			  double dy = point.getY() - yCenter; 	
			  
			  double alpha = Math.atan2(dy, dx); 		
			  // Find the intersection 		
			  double xout = 0, yout = 0; 		
			  double pi = Math.PI; 		
			  double pi2 = Math.PI / 2.0; 		
			  double beta = pi2 - alpha; 		
			  // angl is the angle from the centre to the bottom-right corner; comparing alpha with
			  // it and its mirrors picks the side the ray from the centre towards point leaves
			  // through. Screen y grows downward, so a negative alpha points up.
			  double angl = Math.atan2(height, width); 	
			  
			  if ((alpha < -pi + angl) || (alpha > pi - angl)) 		
			  {
				  // Left edge
				  xout = x;
				  yout = yCenter - width * Math.tan(alpha) / 2;
			  }
			  else if (alpha < -angl)
			  {
				  // Top edge
				  yout = y;
				  xout = xCenter - height * Math.tan(beta) / 2;
			  }
			  else if (alpha < angl)
			  {
				  // Right edge
				  xout = x + width;
				  // E.g. with the box above, centre (50, 34), and point (200, 34), alpha is 0, so
				  // the right edge gives (66, 34).
				  yout = yCenter + width * Math.tan(alpha) / 2;
			  }
			  else
			  {
				  // Bottom edge
				  yout = y + height;
				  xout = xCenter + height * Math.tan(beta) / 2;
			  }
		return view.getAttributes().createPoint(xout, yout); 	
		} 
	
	
	}
}
