/*
 * A widget built from its configuration element. setConfiguration reads the id, name and
 * description attributes. When a view element is present, it creates the view, links the view back
 * to this widget and lets it read that element. The widget file must be set before
 * setConfiguration is called, because a missing id is taken from the name of the file's parent
 * folder.
 */
package zalmerio.eye.site.widgets;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.view.ZalmeRioWidgetView;
import zalmerio.eye.util.XMLUtil;

/**
 * A widget read from the widget.xml of its folder (conf/ui/widgets/components/system|user/id):
 * its id and name, and its view (the "WidgetView" element). The folder also holds its gadget.xml
 * and action.xml.
 */
public class ZalmeRioWidget
{
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	
	protected String id = null;
	protected String name = null;
	protected String description = null;
	protected ZalmeRioWidgetView view = null;
	protected File widgetFile = null;
	protected boolean system = false;
	
	public ZalmeRioWidget() {}
	
	/**
	 * Reads the widget element; a widget without an id attribute takes the name of its folder
	 */
	public void setConfiguration(Element elem)
	{
		id = XMLUtil.getAttribute(elem, ID_ATT, null);
		// An absent or empty id falls back to the folder name; with no widget file set, the id
		// stays null or empty.
		if ((id == null || id.length() == 0) && getWidgetDirectory() != null)
		{
			id = getWidgetDirectory().getName();
		}
		// The name defaults to the id, so it is read after the id fallback; the description
		// defaults to an empty string.
		name = XMLUtil.getAttribute(elem, NAME_ATT, id);
		description = XMLUtil.getAttribute(elem, DESCRIPTION_ATT, "");
		
		Element viewElem = XMLUtil.getFirstElementByTagName(elem, ZalmeRioWidgetView.WIDGET_VIEW_ELE);
		if (viewElem != null)
		{
			// The widget is linked to the view before the view reads its element. With no view
			// element, the view field keeps whatever it held before.
			view = new ZalmeRioWidgetView();
			view.setWidget(this);
			view.setConfiguration(viewElem);
		}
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
	
	public String getDescription()
	{
		return description;
	}
	
	public ZalmeRioWidgetView getView()
	{
		return view;
	}
	
	public void setView(ZalmeRioWidgetView view)
	{
		this.view = view;
	}
	
	public File getWidgetFile()
	{
		return widgetFile;
	}
	
	public void setWidgetFile(File widgetFile)
	{
		this.widgetFile = widgetFile;
	}
	
	/**
	 * Returns the folder of the widget (the folder of its widget.xml)
	 */
	public File getWidgetDirectory()
	{
		// The folder is derived from the widget file, so it is null until setWidgetFile is called.
		return (widgetFile == null) ? null : widgetFile.getParentFile();
	}
	
	public boolean isSystem()
	{
		return system;
	}
	
	public void setSystem(boolean system)
	{
		this.system = system;
	}
}
