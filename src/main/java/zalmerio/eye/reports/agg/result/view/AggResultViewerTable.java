/*
 * Holds one table of a result view: its grid model, name, id, description and an optional note.
 */
package zalmerio.eye.reports.agg.result.view;

/**
 * A titled table of a case result view, with an optional note shown under it.
 */
public class AggResultViewerTable
{
	/**
	 * Id, name and description start empty; the two-argument constructor sets only the model and
	 * the name.
	 */
	protected String id = "";
	protected String name = "";
	protected String desc = "";
	/**
	 * Null means the table has no note.
	 */
	protected String message = null;
	protected AggCaseTableModel tableModel;

	public AggResultViewerTable()
	{
	}

	public AggResultViewerTable(AggCaseTableModel tableModel, String name)
	{
		this.tableModel = tableModel;
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public AggCaseTableModel getTableModel()
	{
		return tableModel;
	}

	public void setTableModel(AggCaseTableModel tableModel)
	{
		this.tableModel = tableModel;
	}
}
