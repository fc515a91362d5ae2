/*
 * Builds an ordered list of syntax handlers from a SyntaxConfig element and writes it back as XML.
 * Each SyntaxHandler element is resolved to a class through a short-key map or a class name,
 * instantiated by ClassResourceManager, given the knowledge package and then configured.
 * SyntaxHandler uses getSyntaxHandler for nested handlers as well. getSyntaxConfiguration loads a
 * configuration from a file and sets the package before parsing, because handlers receive the
 * package as they are created.
 */
package zalmerio.eye.knowledge.syntax;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.util.XMLUtil;

public class SyntaxConfiguration
{
	public final static String SYNTAX_CONFIG_ELE = "SyntaxConfig";
	
	/**
	 * Static and mutable, so it is shared by every configuration in the process; keys are short
	 * classKey values.
	 */
	public static HashMap handlersMap = new HashMap();
	
	static
	{
		handlersMap.put("keyWord", "zalmerio.eye.knowledge.syntax.KeyWordSyntaxHandler" );
		handlersMap.put("pattern", "zalmerio.eye.knowledge.syntax.PatternSyntaxHandler" );
		handlersMap.put("ColumnKey", "zalmerio.eye.knowledge.syntax.ColumnSyntaxHandler" );
		handlersMap.put("language", "zalmerio.eye.knowledge.syntax.language.SyntaxLanguageHandler" );
		handlersMap.put("WinEventKey", "zalmerio.eye.knowledge.syntax.WinEventSyntaxHandler" );
	}
	
	public static SyntaxHandler getSyntaxHandler(Element e, KnowledgePackage knowledgePackage)
	{
		// A missing classKey defaults to empty, which yields no handler.
		String classKey = XMLUtil.getAttribute(e, "classKey", "");
		
		// short keys map to handler class names; anything else is taken as a class name
		if (classKey != null && handlersMap.containsKey(classKey) )
			classKey = (String)handlersMap.get(classKey);
		
		if (classKey != null && classKey.length() > 0)
		{
			// A null result from createObject is skipped silently.
			SyntaxHandler handler = (SyntaxHandler)ClassResourceManager.createObject(classKey);

			if (handler != null)
			{
				// The package must be set before setConfiguration, because the handler's nested
				// handlers are created during configuration and copy it from their parent.
				handler.setKnowledgePackage(knowledgePackage );
				handler.setConfiguration(e);
				return handler;				
			}
		}
		
		return null;			
	}
	
	
	protected ArrayList handlers = new ArrayList();
	protected KnowledgePackage knowledgePackage;
	protected File configFile = null;
	
	public SyntaxConfiguration()
	{
	}
	
	public void setConfiguration(Element elem)
	{
		// Clearing first makes repeated calls replace the handler list instead of appending to it.
		handlers.clear();
		List list = XMLUtil.getChildsElementsByTagName(elem, SyntaxHandler.SYNTAX_HANDLER_ELE);
		
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				Element e = (Element)list.get(i);
				
				SyntaxHandler handler = getSyntaxHandler(e, getKnowledgePackage() );
				
				if (handler != null)
					addHandler(handler);
			}
		}		
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SYNTAX_CONFIG_ELE);
		
		SyntaxHandler[] handlers = getHandlers();
		
		for (int i = 0; i < handlers.length; i++)
		{
			Element e = handlers[i].getConfiguration(doc);
			
			if (e != null)
				elem.appendChild(e);
		}
		
		return elem;
	}	
	
	/**
	 * Returns the live list, so changes made through it affect this configuration.
	 */
	public ArrayList getHandlersList()
	{
		return handlers;
	}
	
	public SyntaxHandler[] getHandlers()
	{
		// A snapshot array; later additions to the list do not show in it.
		return (SyntaxHandler[])handlers.toArray(new SyntaxHandler[handlers.size()]);
	}

	public void addHandler(SyntaxHandler handler)
	{
		handlers.add(handler);
	}
	
	public void setHandlers(ArrayList handlers)
	{
		this.handlers = handlers;
	}
	
	/**
	 * Returns null when the file is null, missing, unparsable or has no root element; exceptions
	 * are printed, not thrown.
	 */
	public static SyntaxConfiguration getSyntaxConfiguration(File file, KnowledgePackage knowledgePackage)
	{
		if (file != null && file.exists() )
		{
			try
			{
				Document doc = XMLUtil.parseXML(file.getAbsolutePath() );
				Element elem = doc == null ? null : doc.getDocumentElement();
				
				if (elem != null)
				{	
					SyntaxConfiguration result = new SyntaxConfiguration();
					result.setConfigFile(file);
					// Set before setConfiguration so the handlers built there receive the package.
					result.setKnowledgePackage(knowledgePackage );
					result.setConfiguration(elem);
					return result;
				}
			}
			catch (Exception e)
			{e.printStackTrace();}
		
			return null;
		}
		
		return null;
	}

	public File getConfigFile()
	{
		return configFile;
	}

	public void setConfigFile(File configFile)
	{
		this.configFile = configFile;
	}
	
	/**
	 * For "rules.v2.xml" the name is "rules". A name starting with a dot, such as ".syntax", stays
	 * whole because the index is 0.
	 */
	public String getConfigName()
	{
		if (configFile == null)
			return null;
		
		String name = configFile.getName();
		int index = name.indexOf("."); 
		
		if (index > 0)
			name = name.substring(0, index);
		
		return name;
	}

	/**
	 * The full file name, extension included, unlike getConfigName.
	 */
	public String getConfigKey()
	{
		if (configFile == null)
			return null;
		
		return configFile.getName();
	}

	public KnowledgePackage getKnowledgePackage()
	{
		return knowledgePackage;
	}

	public void setKnowledgePackage(KnowledgePackage knowledgePackage)
	{
		this.knowledgePackage = knowledgePackage;
	}


}
