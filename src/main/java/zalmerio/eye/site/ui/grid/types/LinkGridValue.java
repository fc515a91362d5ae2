/*
 * A grid cell for a link. The link name is the base value, the description is only the tooltip,
 * and the grid text packs the name, link and target joined by '^'.
 */
package zalmerio.eye.site.ui.grid.types;

import zalmerio.eye.site.ui.grid.GridValue;

/**
 * 
 * LinkGridValue
 *
 * A grid value shown as a link ("link" column data type): the grid text is name^link^target
 * 
 * 
 */
public class LinkGridValue extends GridValue
{
	protected String name = null;
	protected String desc = null;
	protected String link = null;
	protected String target = null;
	
	/**
	 * Creates the link value
	 * 
	 * @param name		the text of the link
	 * @param desc		the tooltip of the link
	 * @param link		the url
	 * @param target	the target window
	 */
	public LinkGridValue(String name, String desc, String link, String target)
	{
		super(name);
		this.name = name;
		this.desc = desc;
		this.link = link;
		this.target = target;
		setTooltip(desc);
		// The description is left out of the packed text. For example, name 'Log', link 'view.jsp'
		// and target '_blank' give 'Log^view.jsp^_blank', and a null part is written as 'null'.
		setGridText(name+"^"+link+"^"+target);
	}

	public String getName()
	{
		return name;
	}

	public String getDesc()
	{
		return desc;
	}

	public String getLink()
	{
		return link;
	}

	public String getTarget()
	{
		return target;
	}
}
