/*
 * Image cell whose type is "image" and whose value is empty, the picture coming from imagePath.
 * The three script fields start null and are set afterwards.
 */
package omega.ui.html.table.data;

/**
 * An image cell, with the scripts run on its mouse events.
 */
public class OImageCellData extends OCellData
{
	public final static String IMAGE_CELL_DATA = "image";

	protected String imagePath;
	protected String onClick;
	protected String onMouseOver;
	protected String onMouseOut;

	public OImageCellData(String imagePath, String tooltip)
	{
		// The empty value makes toString print nothing for an image cell.
		super(IMAGE_CELL_DATA, "", tooltip);
		this.imagePath = imagePath;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public String getOnClick()
	{
		return onClick;
	}

	public void setOnClick(String onClick)
	{
		this.onClick = onClick;
	}

	public String getOnMouseOver()
	{
		return onMouseOver;
	}

	public void setOnMouseOver(String onMouseOver)
	{
		this.onMouseOver = onMouseOver;
	}

	public String getOnMouseOut()
	{
		return onMouseOut;
	}

	public void setOnMouseOut(String onMouseOut)
	{
		this.onMouseOut = onMouseOut;
	}
}
