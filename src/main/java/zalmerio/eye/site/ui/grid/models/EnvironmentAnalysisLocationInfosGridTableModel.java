/*
 * Shows the log locations held by an environment analysis report builder, with columns for
 * location type, account name and directory. init reads the edit permission, builds the columns,
 * takes the location list from the builder when no array was set, and fills one row per location.
 * deleteAction removes a location from the builder first and then lets the base class drop the
 * grid row. On success it shrinks the local array, so row indexes keep matching locations. Either
 * the locations or the builder must be set before init, because initData reads the array's length.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisLocationInfo;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisReportBuilder;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class EnvironmentAnalysisLocationInfosGridTableModel extends GridTableModel
{
	protected EnvironmentAnalysisReportBuilder environmentAnalysisReportBuilder;
	
	protected EnvironmentAnalysisLocationInfo[] environmentAnalysisLocationInfos;

	/**
	 * Starts as true; initSecurity then replaces it with the editReports permission of
	 * userContext.
	 */
	protected boolean isEdit = true;

	public EnvironmentAnalysisLocationInfo[] getEnvironmentAnalysisLocationInfos() {
		return environmentAnalysisLocationInfos;
	}

	public void setEnvironmentAnalysisLocationInfos(EnvironmentAnalysisLocationInfo[] environmentAnalysisLocationInfos) {
		this.environmentAnalysisLocationInfos = environmentAnalysisLocationInfos;
	}

	public void init() {
		
		initSecurity();

		initColumns();

		initFilters();
		
		initEnvironmentAnalysisLocationInfos();

		initData();
	}

	protected void initSecurity()
	{
		WebSecurityManager securityManager = WebSecurityManager.getInstance();

		setEdit(securityManager.isHavePermission(userContext, "editReports"));
	}

	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Logs Location", 150));
		
		list.add(GridTableHelper.createGridColumn(1, "Connection Details", 150));
		
		list.add(GridTableHelper.createGridColumn(1, "Logs Directory", -1));


		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}

	/**
	 * This grid has no column filters.
	 */
	protected void initFilters()
	{

	}
	
	protected void initEnvironmentAnalysisLocationInfos()
	{
		// Loads only when no array was supplied and a builder is present. A null list from the
		// builder leaves the array null.
		if(environmentAnalysisLocationInfos == null && environmentAnalysisReportBuilder != null)
		{
			List environmentAnalysisLocationInfosList = environmentAnalysisReportBuilder.getEnvironmentAnalysisLocationInfos();
			
			if(environmentAnalysisLocationInfosList != null)
			{
				setEnvironmentAnalysisLocationInfos((EnvironmentAnalysisLocationInfo[])environmentAnalysisLocationInfosList.toArray(new EnvironmentAnalysisLocationInfo[environmentAnalysisLocationInfosList.size()]));
			}
		}
	}

	protected void initData()
	{
		// Reading the length here requires the location array to be set by this point.
		GridValue[][] data = new GridValue[environmentAnalysisLocationInfos.length][columns.length];

		GridRow[] rows = new GridRow[data.length];

		initData(environmentAnalysisLocationInfos, data, rows, "rowmodel_");

		setData(data);

		setRows(rows);
	}

	protected void initData(EnvironmentAnalysisLocationInfo[] environmentAnalysisLocationInfos, GridValue[][] data, GridRow[] rows, String prefix)
	{

		for(int i = 0; i < environmentAnalysisLocationInfos.length; i++)
		{
			EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = environmentAnalysisLocationInfos[i];
			
			String id = environmentAnalysisLocationInfo.getId();
			
			String locationType = environmentAnalysisLocationInfo.getLocationType();
			
			String accountId = environmentAnalysisLocationInfo.getAccountId();
			
			// The account name is empty when there is no account id. It is the account's name when
			// the id resolves, and "Not Available" when it does not.
			String accountName = "";
			
			if(accountId != null && accountId.length() > 0)
			{
				Account account = AddressBook.getInstance().getAccountById(accountId);
				
				if(account != null)
				{
					accountName = account.getAccountName();
				}
				else
				{
					accountName = "Not Available";
				}
			}
			
			String dir = environmentAnalysisLocationInfo.getDir();
		
			rows[i] = new GridRow(id);

			data[i][0] = new GridValue(locationType);
			
			data[i][1] = new GridValue(accountName);
			
			data[i][2] = new GridValue(dir);
		}
	}
	
	/**
	 * row must be a valid index into the current array. An out-of-range row is caught below and
	 * rethrown as IllegalArgumentException "Failed to delete location N/A", because no location
	 * was read.
	 */
	@Override
	public boolean deleteAction(int row) throws Exception
	{
		if(environmentAnalysisLocationInfos == null)
		{
			throw new IllegalArgumentException("No location");
		}

		boolean result = false;

		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;

		try
		{
			environmentAnalysisLocationInfo = environmentAnalysisLocationInfos[row];

			// The builder drops the location before the base class removes the grid row.
			result = removeEnvironmentAnalysisLocationInfo(environmentAnalysisLocationInfo);
		}
		catch(Exception e)
		{
			e.printStackTrace();

			result = false;

			throw new IllegalArgumentException("Failed to delete location " + (environmentAnalysisLocationInfo == null ? "N/A" : environmentAnalysisLocationInfo.getDir() + " , "));
		}

		// The local array shrinks only when the base class reports success.
		result = super.deleteAction(row);
		if(result)
		{
			// For example, with 4 locations, deleting row 1 copies element 0, then elements 2 and
			// 3 into positions 1 and 2, leaving 3 locations.
			EnvironmentAnalysisLocationInfo[] remaining = new EnvironmentAnalysisLocationInfo[environmentAnalysisLocationInfos.length - 1];
			System.arraycopy(environmentAnalysisLocationInfos, 0, remaining, 0, row);
			System.arraycopy(environmentAnalysisLocationInfos, row + 1, remaining, row, environmentAnalysisLocationInfos.length - row - 1);
			environmentAnalysisLocationInfos = remaining;
		}

		return result;
	}

	/**
	 * A null location counts as removed. Otherwise the builder removes it by id, which requires
	 * the builder to be set, and the method returns true unless that call throws.
	 */
	protected boolean removeEnvironmentAnalysisLocationInfo(EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo) throws Exception
	{
		if(environmentAnalysisLocationInfo == null)
		{
			return true;
		}

		environmentAnalysisReportBuilder.removeEnvironmentAnalysisLocationInfo(environmentAnalysisLocationInfo.getId());

		return true;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public EnvironmentAnalysisReportBuilder getEnvironmentAnalysisReportBuilder() {
		return environmentAnalysisReportBuilder;
	}

	public void setEnvironmentAnalysisReportBuilder(EnvironmentAnalysisReportBuilder environmentAnalysisReportBuilder) {
		this.environmentAnalysisReportBuilder = environmentAnalysisReportBuilder;
	}
}
