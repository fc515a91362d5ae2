/*
 * Lists the portal dashboards as a grid of name and owner, and deletes them by row. init builds
 * the two columns and adds client text filters. It then loads the views from the widgets manager
 * unless setWidgetsViews already supplied them, and creates one data row and one GridRow per view.
 * Each GridRow carries the view id and an editable flag in its user data. The widgetsViews array
 * stays index-aligned with the rows for deleteAction.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;

public class WidgetsViewGridTableModel extends GridTableModel
{
	protected WidgetsView[] widgetsViews;

	protected boolean isAdd = true;

	protected boolean isEdit = true;

	protected boolean isDelete = true;

	/**
	 * Read once when the model is created; when security is off the Owner column is still built,
	 * but its cells stay empty and it gets no filter.
	 */
	boolean displayOwner = WebSecurityManager.getInstance().isSecurityEnabled();

	/**
	 * @return Returns the widgets views.
	 */
	public WidgetsView[] getWidgetsViews()
	{
		return widgetsViews;
	}

	/**
	 * @param widgetsViews The widgets views to set.
	 */
	public void setWidgetsViews(WidgetsView[] widgetsViews)
	{
		this.widgetsViews = widgetsViews;
	}

	public void init()
	{
		initSecurity();
		initColumns();
		initFilters();
		initWidgetsViews();
		initData();
	}

	protected void initSecurity()
	{

	}

	/**
	 * init grid columns
	 */
	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Owner", 160));

		this.setColumns((GridColumn []) list.toArray(new GridColumn[list.size()]));
	}

	/**
	 * init columns client filters
	 */
	protected void initFilters()
	{
		if (this.columns == null)
			return;

		columns[0].setClientColumnFilter("text");//set filter for name column

		if (displayOwner)
			columns[1].setClientColumnFilter("text");//set filter for owner column
	}

	/**
	 * init widgets views
	 */
	protected void initWidgetsViews()
	{
		if (widgetsViews == null)
		{

			// Only the portal list is loaded, which is the same section that removeWidgetsView
			// deletes from.
			WidgetsView[] views = ZalmeRioWidgetsManager.getIntsance().getWidgetsViewList(
				userContext,
				"portal");

			this.setWidgetsViews(views);
		}
	}

	protected void initData()
	{
		// Both arrays are sized from widgetsViews and columns, so initColumns and initWidgetsViews
		// must run first.
		GridValue[][] data = new GridValue[widgetsViews.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		this.initData(widgetsViews, data, rows, "rowmodel_");
		//set the data
		this.setData(data);
		this.setRows(rows);
	}

	protected void initData(WidgetsView[] views, GridValue[][] data, GridRow[] rows, String reportsSection)
	{
		UserContext userContext = this.getUserContext();

		for (int i = 0; i < views.length; i++)
		{
			WidgetsView view = views[i];
			String id = view.getId();
			String name = view.getName();
			String ownerDisplay = "";

			if (displayOwner)
			{
				ownerDisplay = view.getOwnerDisplay();
				// A missing owner shows as N/A, but only while owners are displayed; otherwise the
				// cell holds an empty string.
				if (ownerDisplay == null || ownerDisplay.length() == 0)
					ownerDisplay = "N/A";
			}

			rows[i] = new GridRow(id);
			Properties prop = new Properties();

			// With no user context every view is marked editable; otherwise the view decides for
			// that user, and the flag is stored as the text true or false under the key editable.
			boolean editable = userContext == null || view.isEditable(userContext);
			prop.setProperty("editable", editable ? "true" : "false");

			rows[i].setUserData(prop);

			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(ownerDisplay);

		}

	}

	/**
	 * 
	 * @see zalmerio.eye.site.ui.grid.GridTableModel#deleteAction(int)
	 */
	@Override
	public boolean deleteAction(int row)
		throws Exception
	{
		// The dashboard is removed first, then the grid row, then the array is shrunk so row i
		// keeps matching widgetsViews[i]; any failure is rethrown as IllegalArgumentException
		// naming the dashboard, or N/A if none was fetched.
		if (widgetsViews == null)
		{
			throw new IllegalArgumentException("No dashboards");
		}
		boolean result = false;
		WidgetsView view = null;
		try
		{
			view = widgetsViews[row];
			result = removeWidgetsView(view);

		}
		catch (Exception e)
		{
			result = false;
			throw new IllegalArgumentException("Failed to delete dashboard "
				+ ((view == null) ? "N/A" : view.getName() + " , "));
		}
		// The array is shortened only when the base class removed the row; removing row 0 of two
		// views leaves just the second.
		result = super.deleteAction(row);
		if (result)
		{
			WidgetsView[] remaining = new WidgetsView[widgetsViews.length - 1];
			System.arraycopy(widgetsViews, 0, remaining, 0, row);
			System.arraycopy(widgetsViews, row + 1, remaining, row, widgetsViews.length - row - 1);
			widgetsViews = remaining;
		}
		return result;
	}

	/**
	 * remove selected dashboard
	 * @param view
	 * @throws Exception
	 */
	protected boolean removeWidgetsView(WidgetsView view)
		throws Exception
	{
		// A null view is treated as removed, with no audit entry.
		if (view == null)
		{
			return true;
		}

		String name = "";
		if (view != null)
			name = view.getName();

		// The audit entry is written before the manager removes the view, so it exists even if the
		// removal throws.
		AuditManager.getInstance().write(
			10,
			userContext,
			"CHANGE",
			"remove dashboard",
			"WIDGETS",
			"remove dashboard " + name);

		ZalmeRioWidgetsManager.getIntsance().removeWidgetsView(
			userContext,
			"portal",
			view.getId());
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
}
