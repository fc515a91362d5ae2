/*
 * Builds the grid of system applications from the metadata manager, with an optional ID column
 * ahead of name and description. Because MetaDataManager.SHOW_ID_FIELD decides whether the ID
 * column exists, initFilters and initData use a running index instead of fixed positions. init
 * runs security, columns, filters, application loading and data in that order. deleteAction
 * removes the metadata first, then the grid row, then the array entry, so applications stays
 * aligned with the rows.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashSet;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

/**
 * Builds data for application Grid Table view
 */
public class ApplicationsGridTableModel extends GridTableModel {

	protected MetaData[] applications;
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isExecute = true;
	protected HashSet includeSet = null;

	public MetaData[] getApplications() {
		return applications;
	}

	public void setApplications(MetaData[] applications) {
		this.applications = applications;
	}

	/**
	 * Initializes all required data
	 */
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initApplications();
		initData();
	}

	protected void initSecurity() {
		WebSecurityManager securityManager = WebSecurityManager.getInstance();

		// Add, edit and delete all follow the one metadata permission; isExecute is not touched
		// here.
		setAdd(securityManager.isHavePermission(userContext, "metadata"));
		setEdit(securityManager.isHavePermission(userContext, "metadata"));
		setDelete(securityManager.isHavePermission(userContext, "metadata"));
	}

	/**
	 * Defined column data for Grid table
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();
		// With the flag on, the columns are ID, Name and Description; with it off, they are Name
		// and Description.
		if (MetaDataManager.SHOW_ID_FIELD)
			list.add(GridTableHelper
					.createGridColumn(1, "ID", 200));
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1,
				"Description", -1));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}

	/**
	 * Initializes filters for every column
	 */
	protected void initFilters() {
		if (columns != null) {
			// The text filter goes on ID and Name when the ID column is shown, and on Name alone
			// otherwise; Description never gets one.
			int index = 0;
			if (MetaDataManager.SHOW_ID_FIELD)
				columns[index++]
						.setClientColumnFilter("text");
			columns[index++]
					.setClientColumnFilter("text");
		}
	}

	/**
	 * Initializes applications list
	 */
	protected void initApplications() {
		// Loads from the metadata manager only when no array was set through setApplications.
		if (applications == null) {
			MetaDataManager metaDataMgr = SiteManagment.getInstance()
					.getMetaDataMgr();
			setApplications(metaDataMgr.getAllSystemMetaDatas(this.userContext));
		}
	}

	/**
	 * Initialize Grid Rows data
	 */
	protected void initData() {
		GridValue[][] data = new GridValue[applications.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		for (int i = 0; i < applications.length; i++) {

			MetaData app = applications[i];
			String id = app.getId();
			// Rows are keyed by metadata id whether or not the ID column is displayed.
			rows[i] = new GridRow(id);
			int index = 0;
			if (MetaDataManager.SHOW_ID_FIELD)
				data[i][index++] = new GridValue(id);

			data[i][index++] = new GridValue(app.getName());

			data[i][index++] = new GridValue(app.getDescription());

		}
		setData(data);
		setRows(rows);
	}

	/**
	 * Overrided delete action to remove the application
	 */
	public boolean deleteAction(int row) throws Exception {
		if (applications == null)
			throw new IllegalArgumentException("No data for application");
		boolean result = false;

		MetaData app = null;

		try {
			// An out-of-range row or a failure in removeApplication is rethrown as
			// IllegalArgumentException, naming N/A when app was never read.
			app = applications[row];

			// Passing false keeps removeAllMembers off for deletes made from the grid.
			result = removeApplication(app, false);

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete application "
					+ (app == null ? "N/A" : app.getName() + " , "));
		}
		result = super.deleteAction(row);
		if (result) {
			// Same shrink as for any removed row: with three applications and row 2, indexes 0 and
			// 1 are copied and the second copy has length zero.
			MetaData[] remaining = new MetaData[applications.length - 1];
			System.arraycopy(applications, 0, remaining, 0, row);
			System.arraycopy(applications, row + 1, remaining, row, applications.length - row - 1);
			applications = remaining;
		}
		return result;
	}

	protected boolean removeApplication(MetaData app, boolean removeAllMembers)
			throws Exception {
		if (app == null)
			return true;
		XpoTaskManager taskMgr = XpoTaskManager.getInstance();
		// Without a task manager instance the delete stops here, before anything is audited or
		// removed.
		if (taskMgr == null)
			throw new Exception("No tasks manager");
		String name = app.getName();
		// The audit entry is recorded under TASKS as a task removal, and it is written before the
		// metadata removal so it remains if that call throws.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext,
				"CHANGE", "remove task", "TASKS", "remove task " + name);
		SiteManagment.getInstance().getMetaDataMgr()
				.removeMetaData(app.getId(), true, removeAllMembers);
		return true;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public void addApplicationId(String applicationId) {
		// Created on first use; duplicate ids collapse into one entry.
		if (includeSet == null)
			includeSet = new HashSet();
		includeSet.add(applicationId);
	}

	public HashSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
}
