package zalmerio.eye.site.ui.grid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * 
 * GridTableModel
 *
 * The model which is used in the grid table
 * 
 * 
 */
public class GridTableModel
{
	protected Logger log = Logger.getLogger(this.getClass());
	protected static final String REPLACE_ROW_ID = "[GRID_ROW_ID]";
	
	protected String baseDirectory = "";
	protected GridValue[][] data = null;
	protected GridRow[] rows = null;
	protected Object [] userData; 
	/**
	 * -1 means neither columns nor data are known. getColumnsCount returns it as is, so getValueAt
	 * rejects every column.
	 */
	protected int numCols = -1;
	/**
	 * Maps visible row positions to indexes in data. Null means no filtering, and every row is
	 * visible in order.
	 */
	protected int[] filterIndexes;
	protected GridColumn[] columns = null;
	protected GridColumnFilter[] filters = null;
	protected String gridName = "";
	protected UserContext userContext = null;
	protected String parentId = null;
	protected boolean showHeader = true;
	protected boolean showCheckboxColumn = false;
	protected int numberOfElements = 0;
	
	/**
	 * No argument
	 */
	public GridTableModel()
	{
	}
	
	/**
	 * The constructor with the grid data
	 * 
	 * @param data
	 */
	public GridTableModel(GridValue[][] data)
	{
		setData(data);		
	}

	/**
	 * Get grid data
	 * 
	 * @return Returns the data.
	 */
	public GridValue[][] getData()
	{
		return data;
	}
	/**
	 * Sets grid data
	 * 
	 * @param data The data to set.
	 */
	public void setData(GridValue[][] data)
	{
		this.data = data;

		// If old style columns used then calculate the number of columns according to the number of grid value columns
		if (columns == null)
		{
			if (data != null && data.length > 0)
			{
				// The column count comes from the first row, so every row must have at least that
				// many cells or getValueAt will index past its end.
				numCols = data[0].length;	
			}
			else
			{
				numCols = -1;
			}
		}
	}
	
	/**
	 * Each list element must be a GridValue[]. numCols is taken from the first element even when
	 * columns are set, and every element should have that same length. An empty or null list
	 * clears data but leaves numCols as it was.
	 */
	public void setData(List list)
	{
		if (list == null || list.size() == 0)
		{
			data = null;
		}
		else
		{
			GridValue [] d = (GridValue [])list.get(0);
			numCols = d.length;
			data = new GridValue[list.size()][numCols];
			for (int i=0; i<list.size(); i++)
			{
				d = (GridValue [])list.get(i);
				for (int j=0; j<d.length; j++)
				{
					data[i][j] = d[j];
				}
			}
		}
	}
	
	/**
	 * Returns the grid rows count
	 * 
	 * @return
	 */
	public int getRowsCount()
	{
		// Once a filter is applied, this is the number of accepted rows, not data.length.
		return (data == null)?0:((filterIndexes == null)?data.length:filterIndexes.length);
	}
	
	/**
	 * Returns the grid columns count
	 * 
	 * @return
	 */
	public int getColumnsCount()
	{
		return numCols;
	}
	
	/**
	 * Returns the grid value on the given coordinates
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public GridValue getValueAt(int row, int col)
	{
		if (
			(row >= 0 && row < getRowsCount()) &&
			(col >= 0 && col < getColumnsCount())
			)
		{
			// row is a visible position; filterIndexes translates it into the index in data.
			return data[(filterIndexes == null)?row:filterIndexes[row]][col];
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Get the GridRow of the given index
	 * 
	 * @param row
	 * @return
	 */
	public GridRow getRowAt(int row)
	{
		// row is a visible position; filterIndexes translates it into the index in rows.
		int index = (filterIndexes == null)?row:((row >= 0 && row < filterIndexes.length)?filterIndexes[row]:-1);
		if (rows == null || rows.length == 0 || index < 0 || index >= rows.length)
		{
			// Never returns null. An out-of-range row gets a placeholder, so row 5 gives id
			// "rowmodel_5".
			return new GridRow("rowmodel_"+row);
		}
		
		return rows[index];
	}
	
	
	/**
	 * Get control data
	 * 
	 * @return Returns the userData.
	 */
	public Object[] getUserData()
	{
	    return userData;
	}
	
	/**
	 * Sets user data
	 * 
	 * @param userData The userData to set.
	 */
	public void setUserData(Object[] userData)
	{
	    this.userData = userData;
	}
	
	
	/**
	 * Return filter index data
	 * 
	 * @return Returns the filterIndexes.
	 */
	public int[] getFilterIndexes()
	{
		return filterIndexes;
	}
	
	/**
	 * Sets filter index
	 * 
	 * @param filterIndexes The filterIndexes to set.
	 */
	public void setFilterIndexes(int[] filterIndexes)
	{
		this.filterIndexes = filterIndexes;
	}
	
	
	/**
	 * Gets columns
	 * 
	 * @return Returns the columns.
	 */
	public GridColumn[] getColumns()
	{
		return columns;
	}

	
	/**
	 * Sets columns
	 * 
	 * @param columns The columns to set.
	 */
	public void setColumns(GridColumn[] columns)
	{
		this.columns = columns;
		if (columns != null)
		{
			// Column definitions take precedence over the data width for numCols.
			numCols = columns.length;
		}
		else
		{
			numCols = -1;
		}
	}
	
	
	/**
	 * Return the grid column of the given column number
	 * 
	 * @param column
	 * @return
	 */
	public GridColumn getColumnAt(int column)
	{
		return (columns == null || column < 0 || column >= columns.length)?null:columns[column];
	}
	
	/**
	 * Return the type of the grid column 
	 * 
	 * @param column
	 * @return
	 */
	public int getColumnType(int column)
	{
		GridColumn col = getColumnAt(column); 
		return (col == null)?(-1):col.getType(); 
	}
	
	/**
	 * Return if the column is html
	 *  
	 * @param column
	 * @return
	 */
	public boolean isColumnHTML(int column)
	{
		GridColumn col = getColumnAt(column);
		return (col == null)?false:col.isHTML();
	}
	
	/**
	 * Get the base directory of the location of the grid images
	 * 
	 * @return
	 */
	public String getBaseDirectory()
	{
		return baseDirectory;
	}
	
	/**
	 * Set the base 'web' directory
	 * 
	 * @param baseDirectory
	 */
	public void setBaseDirectory(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
	}
	
	
	/**
	 * Returns the filters used in the grid model
	 * 
	 * @return
	 */
	public GridColumnFilter[] getFilters()
	{
		return filters;
	}
	
	/**
	 * Sets the array of filters used in the grid
	 * 
	 * @param filters
	 */
	public void setFilters(GridColumnFilter[] filters)
	{
		this.filters = filters;
	}

	/**
	 * Sets the list of filters used in the grid
	 * 
	 * @param filters
	 */
	public void setFilters(List filters)
	{
		// The list must hold only GridColumnFilter instances, or toArray throws
		// ArrayStoreException.
		setFilters(
		(GridColumnFilter[])filters.toArray(new GridColumnFilter[filters.size()])
		);
	}
	
	/**
	 * Applies the filters on the rows using the given filters data
	 */
	public void doFilters(Object [] filtersData)
	{
		// A missing filter set or missing filter data turns filtering off entirely.
		if (this.filters == null || filtersData == null)
		{
			this.filterIndexes = null;
			return;
		}
		
		this.filterIndexes = null;
		ArrayList indexes = new ArrayList();
		for (int i=0; i<getRowsCount(); i++)
		{
			boolean accept = true;			
			for (int j=0; j<this.filters.length; j++)
			{
				// Filter j receives filtersData[j]. Filters beyond the data length receive null,
				// and extra data entries are ignored.
				Object filterData = ((j<filtersData.length)?filtersData[j]:null);
				if ( ! this.filters[j].accept(this, i, filterData))
				{
					accept = false;
					// A row must pass every filter; the first rejecting filter ends the check.
					break;
				}
			}
			
			if (accept)
			{
				indexes.add(new Integer(i));
			}
		}
		
		// When every row passes, filterIndexes is reset to null instead of an identity array, so
		// the unfiltered path is used.
		if (indexes.size() == getRowsCount())
		{
			this.filterIndexes = null;
		}
		else
		{
			filterIndexes = new int[indexes.size()];
			for (int i=0; i<indexes.size(); i++)
			{
				Integer integer = ((Integer)indexes.get(i));
				filterIndexes[i] = integer.intValue();
			}
		}
	}
	
	/**
	 * Returns if filters are used in the grid model
	 * 
	 * @return
	 */
	public boolean useFilters()
	{
		// If columns not used
		if (columns == null)
		{
			return false;
		}
		
		// True when filters are set or any column has a non-empty client column filter. It is
		// always false while columns is null, even if filters are set.
		boolean result = (filters != null);
		
		// Go over all columns and check if any column has filter
		for (int i=0; !result && i<columns.length; i++)
		{
			if (
				(columns[i].getClientColumnFilter() != null) && 
				(columns[i].getClientColumnFilter().length() > 0)
				)
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the grid name
	 * 
	 * @return
	 */
	public String getGridName()
	{
		return gridName;
	}

	/**
	 * Sets the grid name
	 * 
	 * @param gridName
	 */
	public void setGridName(String gridName)
	{
		this.gridName = gridName;
	}

	
	/**
	 * Deletes the given row from the grid table model
	 * 
	 * @param row
	 * @return
	 * @throws Exception
	 */
	public boolean deleteAction(int row) throws Exception
	{
		// Removes one row and shifts the later rows up. With 4 rows, deleting row 1 keeps row 0
		// and moves rows 2-3 into positions 1-2. Rows are moved by reference, not copied cell by
		// cell.
		if (data == null || data.length == 0)
		{
			throw new IllegalArgumentException("No data exists");
		}
		
		// Create temp list
		GridValue [][] tmp = new GridValue[data.length-1][this.getColumnsCount()];
		Object [] tmpUserData = (Object [])null;
		if (userData != null)
		{
			tmpUserData = new Object[userData.length];
		}
		
		if (row > 0)
		{
			System.arraycopy(data, 0, tmp, 0, row);
			if (userData != null)
			{
				System.arraycopy(userData, 0, tmpUserData, 0, row);
			}
		}
		
		if (row < data.length-1)
		{
			System.arraycopy(data, row+1, tmp, row, tmp.length-row);
			if (userData != null)
			{
				System.arraycopy(userData, row+1, tmpUserData, row, tmp.length-row);
			}
		}
		
		// Set the original data
		data = tmp;
		userData = tmpUserData;
				
		return true;
	}

	
 	
 	/**
	 * @return the userContext
	 */
	public UserContext getUserContext()
	{
		return userContext;
	}

	
	/**
	 * @param userContext the userContext to set
	 */
	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}
	
	/**
	 * Is security enabled - check that the current user is not null
	 * 
	 * @return
	 */
	protected boolean isSecurityEnabled()
	{
		// Security counts as enabled only when both the context and its user are present.
		if (userContext != null && userContext.getUser() != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * @return the rows
	 */
	public GridRow[] getRows()
	{
		return rows;
	}
	
	/**
	 * @param rows the rows to set
	 */
	public void setRows(GridRow[] rows)
	{
		this.rows = rows;
	}
	

	/**
	 * @return the parentId
	 */
	public String getParentId()
	{
		return parentId;
	}
	
	/**
	 * @param parentId the parentId to set
	 */
	public void setParentId(String parentId)
	{
		this.parentId = parentId;
	}
	
	
	/**
	 * @return the showHeader
	 */
	public boolean isShowHeader()
	{
		return showHeader;
	}
	
	/**
	 * @param showHeader the showHeader to set
	 */
	public void setShowHeader(boolean showHeader)
	{
		this.showHeader = showHeader;
	}
	
	
	/**
	 * @return the showCheckboxColumn
	 */
	public boolean isShowCheckboxColumn()
	{
		return showCheckboxColumn;
	}
	
	/**
	 * @param showCheckboxColumn the showCheckboxColumn to set
	 */
	public void setShowCheckboxColumn(boolean showCheckboxColumn)
	{
		this.showCheckboxColumn = showCheckboxColumn;
	}

	
	/**
	 * Returns the host for the log
	 * 
	 * @param logId
	 * @return
	 */
	protected String getHostForLog(HostsManager mgr, String logId)
	{
		// A null logId skips the lookup. A host that is not found yields "", never null.
		String host = (logId == null)?null:mgr.getCachedHostForLog(logId);
		return ((host != null)?(host):"");
	}

	
	/**
	 * Returns the applications for the log of the given id
	 * 
	 * @param metaDataMgr
	 * @param logId
	 * @return
	 */
	protected String getApplicationsForLog(MetaDataManager metaDataMgr, String logId)
	{
		return getApplications(metaDataMgr, "Log", logId);
	}

	
	/**
	 * Returns the application names for monitor
	 * 
	 * @param metaDataMgr
	 * @param monitorId
	 * @return
	 */
	protected String getApplicationsForMonitor(MetaDataManager metaDataMgr, String monitorId)
	{
		return getApplications(metaDataMgr, "Verifier", monitorId);
	}

	
	/**
	 * Returns the application names for report
	 * 
	 * @param metaDataMgr
	 * @param reportId
	 * @return
	 */
	protected String getApplicationsForReport(MetaDataManager metaDataMgr, String reportId)
	{
		return getApplications(metaDataMgr, "Report", reportId);
	}
	
	/**
	 * Returns the applications for the object of the given type and id
	 * 
	 * @param metaDataMgr
	 * @param type
	 * @param id
	 * @return Meta data applications separated by ','
	 */
	protected String getApplications(MetaDataManager metaDataMgr, String type, String id)
	{
		// Names are joined with "," and no spaces, in HashSet iteration order, which is
		// unspecified. A null set gives "". An exception while iterating is logged, and the names
		// gathered so far are returned.
		HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType(type, id, true);
		StringBuffer metaBuffer = new StringBuffer();
		
		// Go over meta data names and construct a list
		try
		{
			if (set != null)
			{
				// For each meta data
				for (Iterator iter=set.iterator(); iter.hasNext();)
				{
					MetaData meta = (MetaData)iter.next();
					
					// Append to the meta data
					if (metaBuffer.length() > 0)
					{
						metaBuffer.append(",");
					}
					
					String metaName = meta.getName();
					metaBuffer.append(metaName);
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to build meta data for "+type+" with id "+id, e);
		}
		
		return metaBuffer.toString();
	}
	
	/**
	 * Return the name to display to user
	 * 
	 * @param name
	 * @param id
	 * @return
	 */
	protected String getDisplayLogName(String name, String id)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);

		if (id != null && id.length() > 0)
		{
			// Name "app" with id "42" gives "app (42)". A null or empty id gives the name alone.
			buffer.append(" ("+id+")");
		}
		return buffer.toString();
	}

	
	/**
	 * @return the numberOfElements
	 */
	public int getNumberOfElements()
	{
		return numberOfElements;
	}
	
	/**
	 * @param numberOfElements the numberOfElements to set
	 */
	public void setNumberOfElements(int numberOfElements)
	{
		this.numberOfElements = numberOfElements;
	}
	
	/**
	 * This counter is separate from the data length; callers keep it in step.
	 */
	public void increaseNumberOfElements()
	{
		this.numberOfElements++;
	}
	
	/**
	 * Removes the column filters if the number of records is larger than X
	 */
	protected void removeColumnsFiltersIfNeeded()
	{
		removeColumnsFiltersIfNeeded(numberOfElements);
	}
	
	/**
	 * Removes the column filters if the number of records is larger than X
	 */
	protected void removeColumnsFiltersIfNeeded(int numberOfElements)
	{
		// The limit is read from configuration on every call. The default -1, or any value <= 0,
		// disables removal. With a limit of 500, 501 elements clear every column's client filter,
		// while 500 keeps them.
		int MAX_NUMBER_OF_ELEMENTS_FOR_COLUMN_FILTERS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("ui.tableModel.maxNumberOfElementsForColumnFilters", -1);
		if (MAX_NUMBER_OF_ELEMENTS_FOR_COLUMN_FILTERS <= 0 || numberOfElements <= MAX_NUMBER_OF_ELEMENTS_FOR_COLUMN_FILTERS)
		{
			return;
		}
		if (this.columns != null)
		{
			for (int i=0; i<this.columns.length; i++)
			{
				this.columns[i].setClientColumnFilter(null);
			}			
		}
	}
}
