package zalmerio.eye.site.ui.grid;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.grid.filters.ContainGridColumnFilter;
import zalmerio.eye.site.ui.grid.filters.EqualsGridColumnFilter;
import zalmerio.eye.site.ui.grid.types.ActionGridValue;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

/**
 * 
 * GridTableHelper
 *
 * Helper class to support with managing different table utils like action columns and filters
 * 
 * 
 */
public class GridTableHelper
{
	/**
	 * Action type codes accepted by createActionGridValue; any other value makes it return null.
	 */
	public static final int EDIT_ACTION_TYPE			= 1;
	public static final int DUPLICATE_ACTION_TYPE		= 2;
	public static final int VERIFIER_ACTION_TYPE		= 3;
	public static final int DELETE_ACTION_TYPE			= 4;
	public static final int PERMISSIONS_ACTION_TYPE 	= 5;	// Permissions View
	public static final int EXECUTE_ACTION_TYPE			= 6;
	public static final int VIEW_RESULT_TYPE			= 7;
	public static final int ACTIVATE_ACTION_TYPE  		= 8;
		
	/**
	 * Column name given to every action column after the first in addActionsGridColumn.
	 */
	public static final String COLUMN_SPAN_STR 		= "#cspan";

	/**
	 * Creates an action grid with the given base image directory
	 * 
	 * @param baseDirectory
	 * @param type
	 * @param link
	 * @return
	 */
	public static ActionGridValue createActionGridValue(String baseDirectory, int type, String link)
	{
		// The link target defaults to "_self".
		return createActionGridValue(baseDirectory, type, link, "_self");
	}

	/**
	 * Creates an action grid with the given base image directory
	 * 
	 * @param baseDirectory
	 * @param type
	 * @param link
	 * @return null for an unknown type
	 */
	public static ActionGridValue createActionGridValue(String baseDirectory, int type, String link, String target)
	{		
		String src = "";
		String desc = "";
		
		// An unknown type returns null before any ActionGridValue is built, so callers must check
		// the result.
		switch (type)
		{
			case EDIT_ACTION_TYPE:
				src = "images/grid/edit.gif";
				desc = "edit";
				break;
			case DUPLICATE_ACTION_TYPE:
				src = "images/grid/duplicate.gif";
				desc = "duplicate";
				break;
			case VERIFIER_ACTION_TYPE:
				src = "images/grid/verifier.gif";
				desc = "verifier";
				break;
			case DELETE_ACTION_TYPE:
				src = "images/grid/remove.gif";
				desc = "delete";
				break;
			case PERMISSIONS_ACTION_TYPE:
				src = "images/grid/edit.gif";
				desc = "view result";
				break;
			case EXECUTE_ACTION_TYPE:
				src = "images/grid/edit.gif";
				desc = "execute";
				break;
			case VIEW_RESULT_TYPE:	
				src = "images/grid/edit.gif";
				desc = "view result";
				break;
			case ACTIVATE_ACTION_TYPE:
				src = "images/grid/activate.gif";
				desc = "activate/suspend";
				break;
			default:
				return null;
		}
		
		// The image path is appended to baseDirectory as-is, with no separator added: "site/" +
		// "images/grid/edit.gif" gives "site/images/grid/edit.gif". baseDirectory must therefore
		// end with its own separator or be empty.
		src = baseDirectory + src;
		return new ActionGridValue(src, desc, link, target);
	}
	
	/**
	 * Creates a link grid value
	 * 
	 * @param name
	 * @param desc
	 * @param link
	 * @return
	 */
	public static LinkGridValue createLinkGridValue(String name, String desc, String link)
	{
		// The link target defaults to "_self".
		return createLinkGridValue(name, desc, link, "_self");
	}

	/**
	 * Creates a link grid value of the given target
	 * 
	 * @param name
	 * @param desc
	 * @param link
	 * @param target
	 * @return
	 */
	public static LinkGridValue createLinkGridValue(String name, String desc, String link, String target)
	{
		return new LinkGridValue(name, desc, link, target);
	}

	
	/**
	 * Returns a new grid column of the given name and width
	 * 
	 * @param name
	 * @param width
	 * @return
	 */
	public static GridColumn createGridColumn(int type, String name, int width)
	{
		// These defaults are the same as type 1. A type outside 1-7 keeps them, and the type
		// number is still stored on the column.
		String dataType = "ro";
		String columnType = "str";
		String sortType = "str";
		String align = "left";
		
		switch(type)
		{
			case 1:
				dataType = "ro";
				columnType = "str";
				sortType = "str";
				break;
			case 2:
				dataType = "ro";
				columnType = "number";
				sortType = "int";
				break;
			case 3:
				dataType = "link";
				columnType = "str";
				sortType = "str";
				break;
			// Type 4 is the column type used for action columns by addActionsGridColumn.
			case 4:
				dataType = "img";
				columnType = "str";
				sortType = "na";
				align = "center";				
				break;
			case 5:
				dataType = "ch";
				columnType = "str";
				sortType = "na";
				align = "center";
				break;
			case 6:
				dataType = "img";
				columnType = "str";
				sortType = "na";
				align = "center";
				break;
			case 7:
				dataType = "tree";
				columnType = "str";
				sortType = "str";
				align = "left";
				break;
		}
		
		return createGridColumn(type, name, width, dataType, columnType, sortType, align);
	}

	
	/**
	 * Creates grid column
	 * 
	 * @param type
	 * @param name
	 * @param width
	 * @param dataType
	 * @param columnType
	 * @param sortType
	 * @param align
	 * @return
	 */
	public static GridColumn createGridColumn(int type, String name, int width, String dataType, String columnType, String sortType, String align)
	{
		// Only -1 becomes "*". Any other width, including 0 or other negatives, is stored as its
		// decimal string.
		String w = (width == -1) ?"*":String.valueOf(width);
		GridColumn result = new GridColumn();
		result.setType(type);
		result.setName(name);
		result.setWidth(w);
		
		result.setDataType(dataType);
		result.setColumnType(columnType);
		result.setSortType(sortType);		// The sort type is resultes as ascending and descending alphabetical (str) or numerical (int)
		result.setAlign(align);				// The cell content align in the grid cell can be left, right or center.
															
		return result;
	}

	
	/**
	 * Creates a contain filter on the given column
	 * 
	 * @param column
	 * @param caseSensitive
	 * @return
	 */
	public static GridColumnFilter createContainFilter(int column, boolean caseSensitive)
	{
		// The column is an index into the grid's columns.
		ContainGridColumnFilter filter = new ContainGridColumnFilter();
		filter.setColumn(column);
		filter.setCaseSensitive(caseSensitive);
		
		return filter;
	}
	
	/**
	 * Creates an equals filter on the given column
	 * 
	 * @param column
	 * @param caseSensitive
	 * @return
	 */
	public static GridColumnFilter createEqualsFilter(int column, boolean caseSensitive)
	{
		EqualsGridColumnFilter filter = new EqualsGridColumnFilter();
		filter.setColumn(column);
		filter.setCaseSensitive(caseSensitive);
		
		return filter;
	}
	
	
	/**
	 * Returns new grid action columns of the given width
	 * 
	 * @param numColumns
	 * @param width
	 * @return
	 */
	public static GridColumn[] createActionsGridColumn(int numColumns, int width)
	{
		ArrayList list = new ArrayList();
		addActionsGridColumn(numColumns, width, list);
		
		return (GridColumn[])list.toArray(new GridColumn[list.size()]);
	}
	
	/**
	 * Adds a set of grid action columns to the given list
	 * 
	 * @param numColumns
	 * @param width
	 * @param columnsList
	 */
	public static void addActionsGridColumn(int numColumns, int width, List columnsList )
	{
		// Only the first column gets the "Actions" header; the rest are named COLUMN_SPAN_STR.
		// With numColumns 3 this adds "Actions", "#cspan", "#cspan". Zero or a negative count adds
		// nothing.
		for (int i = 0; i < numColumns; i++)
		{
			if (i == 0)
			{
				columnsList.add(createGridColumn(4, "Actions", width));
			}
			else
			{
				columnsList.add(createGridColumn(4, GridTableHelper.COLUMN_SPAN_STR, width));
			}
		}
	}
	
	/**
	 * Creates a new tree value with the given name
	 * 
	 * @param name
	 * @param isLeaf
	 * @param type
	 * @param image	Image icon relative string path (folder etc.)
	 * 
	 * @return
	 */
	public static TreeGridValue createTreeGridValue(String name, boolean isLeaf, String type, String image)
	{
		TreeGridValue result = new TreeGridValue();
		result.setValue(name);
		result.setLeaf(isLeaf);
		result.setType(type);
		result.setImage(image);
		return result;
	}


}
