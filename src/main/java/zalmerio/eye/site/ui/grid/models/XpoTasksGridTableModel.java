/*
 * Lists automation tasks for the current user in a five-column grid of name, type, description,
 * schedule mode and run status, and deletes them by row. init first sets the add, edit, delete and
 * execute flags from the user's permissions. It then builds columns and filters, loads tasks
 * unless setTasks supplied them, and fills one data row and one GridRow per task. The tasks array
 * stays index-aligned with the grid rows, and deleteAction keeps that alignment after each
 * removal.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class XpoTasksGridTableModel extends GridTableModel
{

	protected XpoTask tasks[]; //all possible task to display

	protected HashMap tasksToMeta = new HashMap();

	protected boolean isAdd = true;

	protected boolean isEdit = true;

	protected boolean isDelete = true;

	protected boolean isExecute = true;

	protected boolean selectOnly = false;

	/**
	 * Null or empty shows every task returned for the user; otherwise only tasks whose getType
	 * value is in the set are kept.
	 */
	protected HashSet includeTypes = null; //types of tasks to show

	/**
	 * @return Returns the tasks.
	 */
	public XpoTask[] getTasks()
	{
		return tasks;
	}

	/**
	 * @param tasks The tasks to set.
	 */
	public void setTasks(XpoTask tasks[])
	{
		this.tasks = tasks;
	}

	public void init()
	{
		initSecurity();
		initColumns();
		initFilters();
		initTasks();
		initData();
	}

	/**
	 * Add, edit and delete all follow the editTask permission, while execute follows executeTask,
	 * so a user can hold one without the other.
	 */
	protected void initSecurity()
	{
		WebSecurityManager securityManager = WebSecurityManager.getInstance();

		this.setAdd(securityManager.isHavePermission(this.userContext, "editTask"));
		this.setEdit(securityManager.isHavePermission(this.userContext, "editTask"));
		this.setDelete(securityManager.isHavePermission(this.userContext, "editTask"));
		this.setExecute(securityManager.isHavePermission(this.userContext, "executeTask"));
	}

	/**
	 * init grid columns
	 */
	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Name", 250));
		list.add(GridTableHelper.createGridColumn(1, "Type", 130));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));
		// Cells in this column hold an image path and a label joined by ^, built in initData.
		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		list.add(GridTableHelper.createGridColumn(1, "Status", 80));

		this.setColumns((GridColumn []) list.toArray(new GridColumn[list.size()]));
	}

	/**
	 * init columns client filters
	 */
	protected void initFilters()
	{
		// Indexes 0 to 2 follow the order set in initColumns, so reordering the columns there
		// means changing these indexes too.
		if (this.columns == null)
			return;

		columns[0].setClientColumnFilter("text");//set filter for name column
		columns[1].setClientColumnFilter("select");//set filter for type
		columns[2].setClientColumnFilter("text");//set filter for descr column
		columns[1].setClientColumnFilter("select");
	}

	/**
	 * init tasks 
	 */
	protected void initTasks()
	{
		// Tasks supplied beforehand through setTasks are used as they are, without the type
		// filter.
		if (this.tasks == null)
		{
			XpoTaskManager taskMgr = XpoTaskManager.getInstance();
			// The list is requested for this user context, and the type filter below then narrows
			// it further.
			List list = taskMgr.getAllXpoTasks(this.userContext);

			if (includeTypes != null && !includeTypes.isEmpty())
			{//we have defined what kind of task we can show
				//filter by built in type
				List tmp = new ArrayList();
				for (int i = 0; i < list.size(); i++)
				{
					XpoTask task = (XpoTask) list.get(i);
					if (includeTypes.contains(task.getType()))
					{
						tmp.add(task);
					}
				}
				//convert to arr
				this.setTasks((XpoTask []) tmp.toArray(new XpoTask[tmp.size()]));
			}
			else
			{
				this.setTasks((XpoTask []) list.toArray(new XpoTask[list.size()]));
			}
		}
	}

	/**
	 * convert tasks to internal model
	 */
	protected void initData()
	{
		// Sized from columns, so initColumns must run before initTasks and this method.
		GridValue[][] data = new GridValue[this.tasks.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		this.initData(tasks, data, rows, "rowmodel_");
		this.setData(data);
		this.setRows(rows);
	}

	protected void initData(XpoTask tasks[], GridValue[][] data, GridRow[] rows, String xpoTasksSection)
	{
		for (int i = 0; i < tasks.length; i++)
		{
			XpoTask task = tasks[i];
			String id = task.getId();

			String name = task.getName();
			String description = task.getDescription();
			String type = task.getDisplayType();
			// The row keeps the task id, and its user data keeps the raw type, while the grid cell
			// shows getDisplayType instead.
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("type", task.getType());
			rows[i].setUserData(prop);
			// name
			data[i][0] = new GridValue(name);

			//type
			data[i][1] = new GridValue(type);
			//descr
			data[i][2] = new GridValue(description);

			//mode

			XpoScheduledOperation schedOp = task.getSchedOp();
			// There are three cases: an active schedule gives Scheduled with the enabled clock
			// image, an inactive one gives Suspended with the disabled image, and no schedule
			// gives Undefined.
			boolean schedActive = (schedOp != null && schedOp.isActive());
			String activeImg = "";
			String activeStr = "";

			int activeType = 0;

			if (schedActive)
			{
				activeImg = this.baseDirectory + "images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			}
			else if (schedOp != null)
			{
				activeImg = this.baseDirectory + "images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			}
			else
			{
				activeImg = "";
				activeStr = "Undefined";
			}
			// Only the Scheduled case fills the Mode cell, as base directory +
			// images/grid/schedClockEnable.gif^Scheduled; suspended and unscheduled tasks get an
			// empty cell.
			if (activeType == 1) //active
			{
				data[i][3] = new GridValue(activeImg + "^" + activeStr);
			}
			else
			{
				data[i][3] = new GridValue("");
			}

			String status = "Idle";
			// Status is Running when the task manager singleton has this task id registered, and
			// Idle otherwise; it reflects the moment init ran.
			if (XpoTaskManager.getSingletonInstance().isRegistered(task.getId()))
				status = "Running";
			data[i][4] = new GridValue(status);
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
		// The task is removed through the manager first, then the grid row; a bad row index or a
		// manager failure is printed and rethrown as IllegalArgumentException naming the task, or
		// N/A if none was fetched.
		if (tasks == null)
		{
			throw new IllegalArgumentException("No data for task");
		}
		boolean result = false;
		XpoTask task = null;
		try
		{
			task = tasks[row];
			result = removeTask(task);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete task "
				+ ((task == null) ? "N/A" : task.getName() + " , "));
		}
		// The array is shortened only when the base class removed the row; removing row 2 of
		// [A,B,C] keeps [A,B].
		result = super.deleteAction(row);
		if (result)
		{
			XpoTask[] remaining = new XpoTask[tasks.length - 1];
			System.arraycopy(tasks, 0, remaining, 0, row);
			System.arraycopy(tasks, row + 1, remaining, row, tasks.length - row - 1);
			tasks = remaining;
		}
		return result;
	}

	/**
	 * remove selected task
	 * @param task
	 * @throws Exception
	 */
	protected boolean removeTask(XpoTask task)
		throws Exception
	{
		// A null task is reported as removed, and no audit entry is written.
		if (task == null)
		{
			return true;
		}
		XpoTaskManager taskMgr = XpoTaskManager.getInstance();
		if (taskMgr == null)
		{
			throw new Exception("No tasks manager");
		}
		String name = task.getName();

		// The audit entry is written before the removal call, so it exists even if the removal
		// fails.
		AuditManager.getInstance().write(
			10,
			userContext,
			"CHANGE",
			"remove task",
			"TASKS",
			"remove task " + name);

		taskMgr.removeTask(task.getId(), this.userContext);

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

	public boolean isExecute()
	{
		return isExecute;
	}

	public void setExecute(boolean isExecute)
	{
		this.isExecute = isExecute;
	}

	/**
	 * helper wrapper
	 *
	 */
	public static class VerifierWrapper
	{
		Verifier verifier;

		VerifierResult result;

		public VerifierWrapper(Verifier verifier, VerifierResult result)
		{
			this.verifier = verifier;
			this.result = result;

		}
	}

	public boolean isSelectOnly()
	{
		return selectOnly;
	}

	public void setSelectOnly(boolean selectOnly)
	{
		this.selectOnly = selectOnly;
	}

	/**
	 * Creates the set on first use; it must be called before init to change which tasks initTasks
	 * keeps.
	 */
	public void addIncludeTypes(String type)
	{
		if (this.includeTypes == null)
			includeTypes = new HashSet();
		this.includeTypes.add(type);
	}

	public HashSet getIncludeTypes()
	{
		return includeTypes;
	}

	public void setIncludeTypes(HashSet includeTypes)
	{
		this.includeTypes = includeTypes;
	}

}
