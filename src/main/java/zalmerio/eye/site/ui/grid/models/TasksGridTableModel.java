/*
 * Builds a grid of automation tasks for a web page, either as a management list with edit,
 * generate and delete links, or in select-only mode as a pick list whose names call doSelect. Set
 * the flags and include types before calling init. initColumns sizes the columns from selectOnly,
 * isEdit and isExecute, initTasks loads the tasks, and initData fills one row per task in that
 * same layout. The tasks array stays index-aligned with the grid rows, which deleteAction relies
 * on and keeps.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class TasksGridTableModel extends GridTableModel
{

	/**
	 * Row i of the grid shows tasks[i], and deleteAction keeps that order when it removes a row.
	 */
	protected XpoTask tasks[]; //all possible task to display

	protected HashMap tasksToMeta = new HashMap();

	protected boolean isEdit = true;

	protected boolean isExecute = true;

	protected boolean selectOnly = false;

	/**
	 * Null or empty means every task from the manager is shown; otherwise only tasks whose getType
	 * value is in the set are kept.
	 */
	protected HashSet includeTypes = null; //types of tasks to show

	public XpoTask[] getTasks()
	{
		return tasks;
	}

	public void setTasks(XpoTask tasks[])
	{
		this.tasks = tasks;
	}

	/**
	 * The order matters: initData reads the columns array built by initColumns and the tasks
	 * filled in by initTasks.
	 */
	public void init()
	{
		initColumns();
		initFilters();
		initTasks();
		initData();
	}

	/**
	 * init grid columns
	 */
	protected void initColumns()
	{
		// With both edit and execute on, the columns are Name, Type, Applications, Description,
		// Actions and two #cspan columns, seven in all; select-only mode leaves just Name and
		// Type.
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(3, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 100));

		if (!isSelectOnly())
		{
			list.add(GridTableHelper.createGridColumn(1, "Applications", -1));
			list.add(GridTableHelper.createGridColumn(1, "Description", -1));
		}
		// Actions plus these #cspan columns must match the cells initData writes: edit and execute
		// use three (edit, generate, delete), edit alone uses two (edit, delete), execute alone
		// two (blank, generate), and neither uses one blank cell.
		int actionsCount = 0;
		if (isSelectOnly())
		{// hide the action column in select mode
			actionsCount = 0;
		}
		else
		{
			list.add(GridTableHelper.createGridColumn(4, "Actions", 20));

			if (isEdit())
				actionsCount++;
			if (isExecute())
				actionsCount++;
		}
		// one edit and one exec
		for (int i = 0; i < actionsCount; i++)
			list.add(GridTableHelper.createGridColumn(4, "#cspan", 20));

		this.setColumns((GridColumn []) list.toArray(new GridColumn[list.size()]));
	}

	/**
	 * init columns client filters
	 */
	protected void initFilters()
	{
	}

	/**
	 * init tasks 
	 */
	protected void initTasks()
	{
		// Tasks supplied beforehand through setTasks are kept as given and are not filtered by
		// includeTypes.
		if (this.tasks == null)
		{
			XpoTaskManager taskMgr = XpoTaskManager.getInstance();
			List list = taskMgr.getAllXpoTasks();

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
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Sized from columns, so initColumns must have run before this.
		GridValue[][] data = new GridValue[this.tasks.length][columns.length];
		for (int i = 0; i < this.tasks.length; i++)
		{
			XpoTask task = tasks[i];
			String id = task.getId();

			//find the meta data for this task
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType(
				"Task", id, true);
			StringBuffer metaBuffer = new StringBuffer();
			// A failure while reading metadata names is printed and the row is still built from
			// the names gathered so far; names are joined with commas in the set's iteration
			// order.
			try
			{
				if (set != null)
				{
					Iterator iter = set.iterator();
					while (iter.hasNext())
					{
						MetaData meta = (MetaData) iter.next();
						if (metaBuffer.length() > 0)
							metaBuffer.append(",");
						String metaName = meta.getName();
						metaBuffer.append(metaName);
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// name
			if (this.isSelectOnly())
			{
				String label = "select task";

				// The id goes through toJsStringContent so it can sit inside the double-quoted
				// argument of the javascript: link.
				data[i][0] = GridTableHelper.createLinkGridValue(task.getName(), label, "javascript:doSelect(\"" + toJsStringContent(task.getId()) + "\")");
			}
			else
			{
				data[i][0] = new GridValue(task.getName());
			}

			//type
			data[i][1] = new GridValue(task.getType());
			if (!isSelectOnly())
			{
				//metadata
				data[i][2] = new GridValue(metaBuffer.toString());
				//descr
				data[i][3] = new GridValue(task.getDescription());

			}
			// Action cells start at index 4, right after Description; the select-only value is
			// never used because that branch writes no actions.
			int actionsIndex = this.isSelectOnly() ? 2 : 4; //compute actions column index

			if (!this.isSelectOnly())
			{
				//create action links
				if (isEdit())
				{
					// With edit on, the cells are edit, then generate if execute is on, then
					// delete, filling the Actions column and the one or two #cspan columns added
					// in initColumns.
					data[i][actionsIndex++] = GridTableHelper.createActionGridValue(
						this.getBaseDirectory(),
						1, "javascript:doEdit(\""
							+ toJsStringContent(task.getId()) + "\")");

					if (isExecute())
					{
						String url = "javascript:doGenerate(\"" + toJsStringContent(id) + "\")";
						data[i][actionsIndex++] = GridTableHelper.createActionGridValue(
							this.getBaseDirectory(),
							6, url);
					}
					data[i][actionsIndex++] = GridTableHelper.createActionGridValue(
						this.getBaseDirectory(),
						4,
						"javascript:doDelete(\"[GRID_ROW_ID]\",\"" + toJsStringContent(id) + "\",\""
							+ toJsStringContent(task.getName()) + "\")");
				}
				else
				{
					// Without edit the Actions cell is blank, so generate, when enabled, lands in
					// the single #cspan column; with neither flag only index 4 exists, so
					// actionsIndex 5 fails the columns.length check below and nothing more is
					// written.
					data[i][actionsIndex++] = new GridValue("");

					//create just the generate link
					if (isExecute())
					{
						data[i][actionsIndex++] = GridTableHelper.createActionGridValue(
							this.getBaseDirectory(),
							1,
							"javascript:doGenerate(\"" + toJsStringContent(id) + "\")");

					}
					else if (actionsIndex < columns.length)
					{
						data[i][actionsIndex++] = new GridValue("");
					}

				}

			}//not select only

		}
		this.setData(data);

	}

	/**
	 * 
	 * @see zalmerio.eye.site.ui.grid.GridTableModel#deleteAction(int)
	 */
	@Override
	public boolean deleteAction(int row)
		throws Exception
	{
		// The task is removed from the manager before the base grid drops the row; an out-of-range
		// row throws inside the try, leaves task null and is reported as N/A.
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
		// The array is shortened only when the base class reports the row removed, so later rows
		// still match; removing row 1 of [A,B,C] copies A, then C, giving [A,C].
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
		// A null task counts as removed, and no audit entry is written.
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

		// The audit entry is written before the removal call, so it is recorded even if the
		// manager then throws.
		AuditManager.getInstance().write(
			10,
			userContext,
			"CHANGE",
			"remove task",
			"TASKS",
			"remove task " + name);

		taskMgr.removeTask(task.getId(), userContext);

		return true;
	}

	/**
	 * encode a value as the content of a double quoted javascript string literal
	 * that is embedded in a javascript: link
	 */
	private static String toJsStringContent(String value)
	{
		// String.valueOf turns a null value into the text null instead of failing.
		String str = String.valueOf(value);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == ' ' || c == '_' || c == '-' || c == '.')
			{
				sb.append(c);
			}
			else
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++)
					sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	public boolean isEdit()
	{
		return isEdit;
	}

	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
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
	 * Creates the set on first use, so calling this before init switches initTasks from showing
	 * all tasks to filtering by type.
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
