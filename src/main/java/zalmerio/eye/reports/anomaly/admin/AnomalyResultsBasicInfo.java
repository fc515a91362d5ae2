/*
 * Names the object that anomaly results belong to by id, name and type; the no-argument
 * constructor leaves all three null until set.
 */
package zalmerio.eye.reports.anomaly.admin;

/**
 * The object anomaly results are about: its id, name and type.
 */
public class AnomalyResultsBasicInfo
{
	protected String id;
	protected String name;
	protected String type;

	public AnomalyResultsBasicInfo()
	{
	}

	public AnomalyResultsBasicInfo(String id, String name, String type)
	{
		this.id = id;
		this.name = name;
		this.type = type;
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

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
