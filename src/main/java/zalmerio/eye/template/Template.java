/*
 * Reads a template's identity and permissions from its XML element and keeps the element itself
 * for the configuration it carries. Until setConfiguration runs, the getters give only the field
 * defaults; the file is set separately by the loader.
 */
package zalmerio.eye.template;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.util.XMLUtil;

/**
 * A template: a ready made configuration (of a log...) kept in a file under the templates
 * folders. The file's Template element holds its id, name, description and type, its permissions
 * and the configuration itself.
 */
public class Template
{
	public static final String TEMPLATE_TAG = "Template";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String TYPE_ATT = "type";

	protected String id;
	protected String name;
	protected String description = "";
	protected String type;
	protected ModuleMemberPermissions permissions = new ModuleMemberPermissions();
	protected File file;
	/**
	 * The whole Template element is kept so the configuration it holds can be read later.
	 */
	protected Element element;

	public void setConfiguration(Element elem)
	{
		element = elem;
		// DOM getAttribute gives an empty string, not null, when the id attribute is missing.
		id = elem.getAttribute(ID_ATT);
		// The name falls back to the id, so a template without a name attribute shows its id
		// instead.
		name = XMLUtil.getAttribute(elem, NAME_ATT, id);
		description = XMLUtil.getAttribute(elem, DESC_ATT, "");
		type = XMLUtil.getAttribute(elem, TYPE_ATT, "");
		Element e = XMLUtil.getFirstElementByTagName(elem, ModuleMemberPermissions.MODULE_MEM_PERMISSIONS_TAG);
		// A new permissions object is made on each call, so settings from an earlier element never
		// linger when the new element has no permissions child.
		permissions = new ModuleMemberPermissions();
		if (e != null)
			permissions.setConfiguration(e);
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getType()
	{
		return type;
	}

	public ModuleMemberPermissions getPermissions()
	{
		return permissions;
	}

	/**
	 * @return the file the template was read from
	 */
	public File getFile()
	{
		return file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public String toString()
	{
		return name;
	}
}
