/*
 * Builds the grid model that lists the current user's saved searches, one row per search, with
 * name, search term, description and time range columns plus optional severity and visibility
 * columns. The constructor reads the configuration and security flags once. init then checks
 * permissions, lays out columns, sets their filters, loads the searches and builds the rows, in
 * that order, because both the filters and the cells index into a column array whose layout
 * depends on those flags. Deleting a row removes the search through the search history manager and
 * keeps the local array aligned with the grid rows.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.DateUtil;

public class SavedSearchesGridTableModel extends GridTableModel
{
	/**
	 * Holds the searches behind the grid, with index i backing row i; deleteAction keeps that
	 * alignment. If this is set before init, initSavedSearches leaves it as it is.
	 */
	protected SavedSearch[] savedSearches;
	/**
	 * Starts null and is created by addMonitorId on first use.
	 */
	protected HashSet includeSet = null;
	protected String format;
	protected SimpleDateFormat dateFormat;
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isVerify = true;
	boolean showHealth;
	boolean displaySystemHealth;
	boolean displayVisibility;
	
	public SavedSearchesGridTableModel()
	{
		this.format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		this.dateFormat = new SimpleDateFormat(format);		
		
		 // Turns on only when the property is exactly the string "true"; any other value,
		 // including "TRUE", leaves it off.
		 this.showHealth = Configuration.getInstance().getPropertiesManager().getProperty("log.filter.showHealthSettings","false").equals("true");
		 // Severity is shown only when the health setting is on and the dashboard check passes.
		 // This flag and displayVisibility together fix the column layout that initColumns,
		 // initFilters and initData must all follow.
		 this.displaySystemHealth = showHealth && SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
		 this.displayVisibility = WebSecurityManager.getInstance().isSecurityEnabled();
	}

	public SavedSearch[] getSavedSearches()
	{
		return savedSearches;
	}

	public void setSavedSearches(SavedSearch[] savedSearches)
	{
		this.savedSearches = savedSearches;
	}
	
	/**
	 * Order matters: initFilters and initData index into columns, so initColumns must run first,
	 * and initData reads savedSearches, so loading comes before it.
	 */
	public void init()
	{
		initSecurity();
		initColumns();
		initFilters();
		initSavedSearches();
		initData();
	}
	
	protected void initSecurity()
	{
		WebSecurityManager securityManager = WebSecurityManager.getInstance();
		// Add, edit and delete all follow the single "SearchEngineSettings" permission; isVerify
		// is not touched here and keeps its default of true.
		setAdd( securityManager.isHavePermission(userContext, "SearchEngineSettings") );
		setEdit( securityManager.isHavePermission(userContext, "SearchEngineSettings") );
		setDelete( securityManager.isHavePermission(userContext, "SearchEngineSettings") );
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		list.add( GridTableHelper.createGridColumn( 1, "Name" , 200) );
		list.add( GridTableHelper.createGridColumn( 1, "Search Term" , 400) );
		list.add( GridTableHelper.createGridColumn( 1, "Description" , -1) );
		list.add( GridTableHelper.createGridColumn( 1, "Time Range" , 220) );
		// Four fixed columns come first, then Severity at index 4 when health is shown, then
		// Visible To after it. For example, health off and security on gives five columns with
		// Visible To at index 4, and both off gives four.
		if(displaySystemHealth)
		{
			list.add( GridTableHelper.createGridColumn( 1, "Severity" , 80) );
			if(displayVisibility) list.add( GridTableHelper.createGridColumn( 1, "Visible To" , 120) );
		}
		else
		{
			if(displayVisibility) list.add( GridTableHelper.createGridColumn( 1, "Visible To" , 120) );
		}
		
		GridColumn[] cols = (GridColumn[])list.toArray(new GridColumn[list.size()]);
        setColumns(cols);
	}
	
	protected void initFilters()
	{
		// Time Range at index 3 gets no client filter. The indices here must follow the same
		// branches as initColumns, or a filter lands on the wrong column.
		if( columns != null )
		{
			columns[0].setClientColumnFilter( "text" );
			columns[1].setClientColumnFilter( "text" );
			columns[2].setClientColumnFilter( "text" );
			if(displaySystemHealth)
			{
				columns[4].setClientColumnFilter( "select" );
				if(displayVisibility) columns[5].setClientColumnFilter( "select" );
			}
			else
			{
				if(displayVisibility) columns[4].setClientColumnFilter( "select" );
			}
		}
	}	
	
	protected void initSavedSearches()
	{
		// Searches are fetched only when none were supplied. If the manager returns null, the
		// field stays null and initData builds an empty grid.
		if( savedSearches == null )
		{
			SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
			List list = searchHistoryManager.getSavedSearchesList( getUserContext() );
	        if(list != null)
	        {
	        	setSavedSearches((SavedSearch[])list.toArray(new SavedSearch[list.size()]));
	        }
		}
	}
	
	protected void initData()
	{
		SavedSearch[] searches = (savedSearches != null) ? savedSearches : new SavedSearch[0];
		// Each row gets columns.length cells, so a disabled optional column has no cell slot at
		// all.
		GridValue[][] data = new GridValue[searches.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(searches, data, rows, "rowmodel_");
		
		setData(data);
		setRows(rows);
	}
	
	/**
	 * Fills rows and cells in place, one entry per search at the same index; data and rows must be
	 * at least savedSearches.length long and each search must be non-null.
	 */
	protected void initData(
			SavedSearch[] savedSearches, 
			GridValue[][] data, 
			GridRow[] rows, 
			String prefix
			)
	{
		for(int i=0; i<savedSearches.length; i++)
		{
			SavedSearch savedSearch = savedSearches[i];
			String id = savedSearch.getId();
			String name = savedSearch.getName();
			String origName = savedSearch.getOrigName();
			// Falls back to the current name when no original name is recorded, so the row data
			// always carries an origName.
			if(origName == null || origName.length() == 0) origName = name;
			String searchTerm = savedSearch.getSearchTerm();
			String description = savedSearch.getDescription();
			
			String fixedInterval = savedSearch.getFixedInterval();
			if(fixedInterval == null) fixedInterval = "";
			String fixedIntervalStr = "";
			// A "custom" interval shows the search's own date filter range, or stays blank without
			// one. Any other non-empty interval shows its name from DateUtil, or blank if none is
			// found. An empty interval leaves the cell blank.
			if(fixedInterval.length() > 0)
			{
				if(fixedInterval.equals("custom"))
				{
					DateFilter timeFilter = savedSearch.getTimeFilter();
					if(timeFilter != null)
					{
						fixedIntervalStr = DateFilterHelper.getFromToDisplayString(timeFilter);
					}
				}
				else
				{
					fixedIntervalStr = DateUtil.getFixedIntervalName(fixedInterval);
					if(fixedIntervalStr == null) fixedIntervalStr = "";
				}
			}
			// Severity stays -1, with empty name and type, when the search has no definition
			// units, so such a search stores "-1.0" under savedSearchSeverity. Only the first unit
			// is read.
			double savedSearchSeverity = -1;
			String savedSearchSeverityStr = "";
			String savedSearchSeverityType = "";
			FilterComputationDefUnit[] defUnits = savedSearch.getDefUnits();
			if(defUnits != null && defUnits.length > 0)
			{
				HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
				savedSearchSeverity = defUnits[0].getWeight();
				savedSearchSeverityStr = riskModel.getRiskName(savedSearchSeverity);
				savedSearchSeverityType = defUnits[0].getType();
			}
			
			String visibility = savedSearch.getVisibility();
			String visibilityStr = "";
			// A null or empty visibility is shown as "Everyone".
			if(visibility != null && visibility.length() != 0)
			{
				visibilityStr = SavedSearch.getVisibilityDisplay(visibility);
			}
			else
			{
				visibilityStr = "Everyone";
			}
			
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
	        // Properties rejects null values with NullPointerException, so name, search term and
	        // description must be non-null here.
	        prop.setProperty("name",name);
	        prop.setProperty("origName",origName);
	        prop.setProperty("searchTerm",searchTerm);
	        prop.setProperty("description",description);
	        prop.setProperty("fixedInterval",fixedInterval);
	        prop.setProperty("fixedIntervalStr",fixedIntervalStr);
	        prop.setProperty("savedSearchSeverity",String.valueOf(savedSearchSeverity));
	        prop.setProperty("savedSearchSeverityType",savedSearchSeverityType);
	        // The key is written only for a non-null visibility: an empty string still stores
	        // "Everyone", while null leaves the key out.
	        if( visibility != null )
	        {
	        	prop.setProperty("savedSearchVisibility",visibilityStr);
	        }
	        
			rows[i].setUserData(prop);
			
			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(searchTerm);
			data[i][2] = new GridValue(description);
			data[i][3] = new GridValue(fixedIntervalStr);
			// Cell indices mirror the branches in initColumns, so Severity and Visible To fill
			// whichever of indices 4 and 5 exist.
			if(displaySystemHealth)
			{
				data[i][4] = new GridValue(savedSearchSeverityStr);
				if(displayVisibility) data[i][5] = new GridValue(visibilityStr);
			}
			else
			{
				if(displayVisibility) data[i][4] = new GridValue(visibilityStr);
			}
		}
	}
	
	/**
	 * Deletes the search in the history manager first, then removes the grid row through the
	 * superclass, and only then drops the entry from savedSearches. Any failure in the first step,
	 * including a row index outside the array, is rethrown as IllegalArgumentException, naming the
	 * search when it was found.
	 */
	public boolean deleteAction( int row ) throws Exception
	{
		if( savedSearches == null )
		{
			throw new IllegalArgumentException("No saved searches");
		}
		
		boolean result = false;
		SavedSearch savedSearch = null;

		try
		{
			savedSearch = savedSearches[row];
			result = removeSavedSearch(savedSearch);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete saved search "+(savedSearch==null?"N/A":savedSearch.getName()+" , "));
		}
		
		// The method returns the superclass's row-removal result, which replaces the value from
		// removeSavedSearch.
		result = super.deleteAction(row);
		if( result )
		{
			// Shrinks the array by one by copying the entries before and after the removed index.
			// For example, length 5 and row 2 copies indices 0–1 to 0–1 and 3–4 to 2–3, giving
			// length 4.
			SavedSearch[] remaining = new SavedSearch[savedSearches.length - 1];
			System.arraycopy(savedSearches, 0, remaining, 0, row);
			System.arraycopy(savedSearches, row + 1, remaining, row, savedSearches.length - row - 1);
			savedSearches = remaining;
		}
		
		return result;
	}			
	
	/**
	 * A null search counts as removed, and no call is made. Throws when no history manager is
	 * available; otherwise deletes by id for the current user and returns true.
	 */
	protected boolean removeSavedSearch( SavedSearch savedSearch ) throws Exception
	{
		if( savedSearch == null )
		{
			return true;
		}

		SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
		if(searchHistoryManager == null)
		{
			throw new Exception("No search history manager");
		}
		String id = "";
		if(savedSearch != null)
			id = savedSearch.getId();
		searchHistoryManager.deleteSavedSearch(getUserContext(), id);
		
		return true;
	}

	public boolean isAdd()
	{
		return isAdd;
	}

	public void setAdd(boolean isAdd)
	{
		this.isAdd = isAdd;
	}

	public boolean isEdit()
	{
		return isEdit;
	}

	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	public boolean isVerify()
	{
		return isVerify;
	}

	public void setVerify(boolean isVerify)
	{
		this.isVerify = isVerify;
	}
	
	public void addMonitorId( String monitorId )
	{
		if(includeSet == null)
		{
			// Created lazily on the first add; adding an id that is already present stores it only
			// once.
			includeSet = new HashSet();
		}
		includeSet.add(monitorId);
	}

	public HashSet getIncludeSet()
	{
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet)
	{
		this.includeSet = includeSet;
	}

}
