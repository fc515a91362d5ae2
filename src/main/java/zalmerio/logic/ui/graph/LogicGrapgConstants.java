/*
 * Static helpers that read and write the image-size, show-names and selected entries of a cell's
 * attribute map, with a default whenever an entry is missing.
 */
package zalmerio.logic.ui.graph;

import java.awt.Dimension;
import java.util.Map;

public class LogicGrapgConstants 
{
	
	/** 
	 *  Key for the Dimension attributes of the cell. Value is a 
	 * java.awt.Dimension.
	 */
	public static final String IMAGE_DIMENSION = "imageDimension";
    public static final String SHOW_NAMES = "showNames";
    public static final String SELECTED = "selected";
    
	/**
	 * Returns the stored Dimension, or a new 32 by 32 one when the key is absent; the default is
	 * not written back.
	 */
	public static final Dimension getImageSize(Map map) 
	{ 	
		Dimension dim = (Dimension) map.get(IMAGE_DIMENSION); 		
		if (dim == null) 
		{ 			
			dim = new Dimension(32,32); 		
		} 		
		
		return dim; 		
	} 

	public static final void setImageSize(Map map, Dimension dim) 
	{ 		map.put(IMAGE_DIMENSION, dim); 	} 	
	


	/**
	 * An absent entry counts as false; a value of another type makes the cast throw.
	 */
	public static final boolean isShowNames(Map map) 
	{ 	
		Boolean bol = (Boolean) map.get(SHOW_NAMES); 		
		if (bol != null) 
		{ 			
			return bol.booleanValue(); 		
			
		} 		
		
		return false; 		
		
	} 	
	
	public static final void setShowNames(Map map, boolean flag) 
	{ 		map.put(SHOW_NAMES, new Boolean(flag)); 	} 	
	
	

	public static final boolean isSelected(Map map) 
	{ 	
		Boolean bol = (Boolean) map.get(SELECTED); 		
		if (bol != null) 
		{ 			
			return bol.booleanValue(); 		
			
		} 		
		
		return false; 		
	} 	
	
	public static final void setSelected(Map map, boolean flag) 
	{ 		map.put(SELECTED, new Boolean(flag)); } 	
}
