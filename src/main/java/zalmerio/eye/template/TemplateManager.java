/*
 * Finds template files in the user and system folders, parses each into a Template or LogTemplate,
 * and removes user templates. Lookups by id go through getFileForTemplate, so a user file with an
 * id shadows the system file with the same id. Listings read each folder separately and skip files
 * that do not yield a template. Nothing is cached, so every call reads the disk again.
 */
package zalmerio.eye.template;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.template.log.LogTemplate;
import zalmerio.eye.util.XMLUtil;

/**
 * Keeps the templates: the system ones (conf/templates/system/) and the users' ones
 * (conf/templates/user/), a file each, named after the template id.
 */
public class TemplateManager
{
	protected static Logger log = Logger.getLogger(TemplateManager.class);

	public static final String SYSTEM_TEMPLATE_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/templates/system/";
	public static final String USER_TEMPLATE_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/templates/user/";

	protected static final FileFilter XML_FILTER = new FileFilter()
	{
		public boolean accept(File f)
		{
			// Only regular files whose names end in .xml are accepted.
			return f.isFile() && f.getName().endsWith(".xml");
		}
	};

	/**
	 * @return the template read from the file (a LogTemplate for type Log), null when the file holds
	 *         none
	 */
	public Template getTemplateFromFile(File file)
	{
		if (file == null || !file.exists())
			return null;
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		if (doc == null)
			return null;
		Element elem = doc.getDocumentElement();
		// The Template element is accepted either as the root or as the first nested one, so a
		// file may wrap it in another root element.
		if (!Template.TEMPLATE_TAG.equals(elem.getTagName()))
			elem = XMLUtil.getFirstElementByTagName(elem, Template.TEMPLATE_TAG);
		if (elem == null)
			return null;
		// A missing type counts as the log type, so a file without a type attribute loads as a
		// LogTemplate.
		String type = XMLUtil.getAttribute(elem, Template.TYPE_ATT, LogTemplate.LOG_TYPE);
		// The type is matched ignoring case, so log or LOG both give a LogTemplate, and any other
		// type gives a plain Template.
		Template template = LogTemplate.LOG_TYPE.equalsIgnoreCase(type) ? new LogTemplate() : new Template();
		template.setConfiguration(elem);
		template.setFile(file);
		return template;
	}

	/**
	 * @return the file of the template (user ones first), or null when there is none
	 */
	public File getFileForTemplate(String id)
	{
		if (id == null || id.length() == 0)
			return null;
		// The user folder is checked first, so a user template with id x hides the system file
		// x.xml from lookups by id.
		File f = new File(USER_TEMPLATE_DIR_PATH, id + ".xml");
		if (f.exists())
			return f;
		f = new File(SYSTEM_TEMPLATE_DIR_PATH, id + ".xml");
		return f.exists() ? f : null;
	}

	public Template getTemplateById(String id)
	{
		// An unknown id yields a null file, which getTemplateFromFile turns into a null template.
		return getTemplateFromFile(getFileForTemplate(id));
	}

	public Template[] getAllSystemTemplates()
	{
		return getTemplates(SYSTEM_TEMPLATE_DIR_PATH);
	}

	public Template[] getAllUserTemplates()
	{
		return getTemplates(USER_TEMPLATE_DIR_PATH);
	}

	protected Template[] getTemplates(String dir)
	{
		ArrayList list = new ArrayList();
		// A missing folder makes listFiles return null, and the result is then an empty array.
		File[] files = new File(dir).listFiles(XML_FILTER);
		for (int i = 0; files != null && i < files.length; i++)
		{
			Template t = getTemplateFromFile(files[i]);
			if (t != null)
				list.add(t);
		}
		return (Template[]) list.toArray(new Template[list.size()]);
	}

	/**
	 * Removes a user template; system templates stay.
	 */
	public boolean removeUserTemplate(String id)
	{
		if (id == null || id.length() == 0)
			return false;
		// Only the user folder is touched, so this never deletes a system file even when one has
		// the same id.
		File f = new File(USER_TEMPLATE_DIR_PATH, id + ".xml");
		// A file that does not exist still counts as success; only a failed delete returns false.
		if (f.exists() && !f.delete())
		{
			log.error("Failed to remove template " + id);
			return false;
		}
		return true;
	}
}
