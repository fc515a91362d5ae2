/*
 * A grid cell for an action image. The description becomes both the base value and the tooltip,
 * and the grid text packs the image path, description, link and target joined by '^'.
 */
package zalmerio.eye.site.ui.grid.types;

import zalmerio.eye.site.ui.grid.GridValue;

/**
 * 
 * ActionGridValue
 *
 * A grid value shown as an action image ("img" column data type): the grid text is src^desc^link^target
 * 
 * 
 */
public class ActionGridValue extends GridValue
{
	protected String src = null;
	protected String desc = null;
	protected String link = null;
	protected String target = null;
	
	/**
	 * Creates the action value
	 * 
	 * @param src		the image path
	 * @param desc		the description of the action
	 * @param link		the action url
	 * @param target	the target window
	 */
	public ActionGridValue(String src, String desc, String link, String target)
	{
		super(desc);
		this.src = src;
		this.desc = desc;
		this.link = link;
		this.target = target;
		setTooltip(desc);
		// The parts are joined without escaping, so a null part appears as the text 'null'. For
		// example, src 'a.png', desc 'Run', link 'x' and target '_self' give 'a.png^Run^x^_self'.
		setGridText(src+"^"+desc+"^"+link+"^"+target);
	}

	public String getSrc()
	{
		return src;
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
