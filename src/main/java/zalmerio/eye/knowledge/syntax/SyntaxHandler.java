/*
 * Base handler holding the configuration every syntax handler shares: reference id, view level,
 * message and filter patterns, nested handlers and private repositories. setConfiguration reads
 * all of these from XML; getConfiguration writes them back, tagged with the subclass's
 * getInstanceKey. The base updateInventory and processSyntax do nothing, so subclasses supply the
 * matching. They then call the protected helpers to run nested handlers, look up repository
 * entries and attach messages or filters to a result.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.QueryResultFilter;
import zalmerio.eye.knowledge.common.filters.TextResultFilter;
import zalmerio.eye.knowledge.repository.KnowledgeRepositories;
import zalmerio.eye.knowledge.repository.KnowledgeRepository;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.util.XMLUtil;

public class SyntaxHandler
{	
	/**
	 * Created for the runtime class, so subclasses log under their own class name.
	 */
	protected Logger log = Logger.getLogger(getClass() );
	
	public final static String SYNTAX_HANDLER_ELE = "SyntaxHandler";	
	public final static String MESSAGE_PATTERN_ATT = "messagePattern";
	public final static String INFO_REF_ATT = "infoRefId";
	public final static String VIEW_LEVEL_ATT = "viewLevel";
	
	public final static String MESSAGE_REPLACE_KEY = "CURR_KEY";
	
	protected String infoRefId;
	protected SyntaxHandler[] refHandlers;
	protected KnowledgeRepositories repositories;
	protected SyntaxMessagePattern[] messagePatterns = null;
	protected SyntaxFilterPattern[] filterPatterns = null;
	protected KnowledgePackage knowledgePackage;
	/**
	 * -1 means no view restriction; see isViewIgnore.
	 */
	protected int viewLevel = -1;
	
	public SyntaxHandler()
	{
	}
	
	public void updateInventory(SyntaxInventory inventory)
	{}
	
	public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request)
	{
		return null;
	}
	
	public void setConfiguration(Element elem)
	{
		setInfoRefId(XMLUtil.getAttribute(elem, INFO_REF_ATT, null) );	
		setViewLevel( XMLUtil.getAttribute(elem, VIEW_LEVEL_ATT, -1) );
		// Patterns are replaced only when at least one MessagePattern child exists; otherwise the
		// current array, null by default, is kept.
		List list = XMLUtil.getChildsElementsByTagName(elem, "MessagePattern");
		
		if (list != null && list.size() > 0)
		{	
			SyntaxMessagePattern[] messagePatterns = new SyntaxMessagePattern[list.size()];
			
			for (int i = 0; i < list.size(); i++)
			{
				Element e = (Element)list.get(i);				
				messagePatterns[i] = new SyntaxMessagePattern();
				messagePatterns[i].setConfiguration(e);
			}
			
			setMessagePatterns(messagePatterns);		
		}

		list = XMLUtil.getChildsElementsByTagName(elem, "FilterPattern");
		
		if (list != null && list.size() > 0)
		{	
			SyntaxFilterPattern[] filterPatterns = new SyntaxFilterPattern[list.size()];
			
			for (int i = 0; i < list.size(); i++)
			{
				Element e = (Element)list.get(i);				
				filterPatterns[i] = new SyntaxFilterPattern();
				filterPatterns[i].setConfiguration(e);
			}
			
			setFilterPatterns(filterPatterns);		
		}
		
		// Nested handlers are built through SyntaxConfiguration, using the package already set on
		// this handler.
		setRefHandlersConfiguration(elem);
		setRepositoryConfiguration(elem);
	}
	
	protected void setRefHandlersConfiguration(Element elem)
	{
		List list = XMLUtil.getChildsElementsByTagName(elem, SYNTAX_HANDLER_ELE);
		
		ArrayList handlers = new ArrayList();
		
		for (int i = 0; i < list.size(); i++)
		{
			Element e = (Element)list.get(i);				
		
			SyntaxHandler handler = SyntaxConfiguration.getSyntaxHandler(e, getKnowledgePackage() );
			
			if (handler != null)
				handlers.add(handler);
		}
		
		// Always stores an array, empty when no nested handler resolved.
		setRefHandlers( (SyntaxHandler[])handlers.toArray(new SyntaxHandler[handlers.size()]) );
	}
	
	protected void setRepositoryConfiguration(Element elem)
	{
		List list = XMLUtil.getChildsElementsByTagName(elem, "Repository");
		
		// Without Repository children, repositories keeps its prior value, so lookups may fall
		// back to the engine's repositories.
		if (list.size() > 0)
		{
			repositories = new KnowledgeRepositories();
			
			for (int i = 0; i < list.size(); i++)
			{
				Element e = (Element)list.get(i);
				
				KnowledgeRepository rep = new KnowledgeRepository();
				rep.setConfiguration(e);
				
				repositories.addReporitory(rep);
			}
		}		
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SYNTAX_HANDLER_ELE);
		// The view level is always written, even the default -1.
		elem.setAttribute(VIEW_LEVEL_ATT, String.valueOf(getViewLevel()) );
		
		String key = getInstanceKey();
		
		// The base class returns null here, so its element carries no classKey, and
		// SyntaxConfiguration.getSyntaxHandler creates nothing from it.
		if (key != null && key.length() > 0)
			elem.setAttribute("classKey", key);

		if (infoRefId != null)
			elem.setAttribute(INFO_REF_ATT, getInfoRefId());
		
		if (messagePatterns != null)
		{
			for (int i = 0; i < messagePatterns.length; i++)
			{
				Element e = messagePatterns[i].getConfiguration(doc);
				
				if (e != null)
					elem.appendChild(e);
			}
		}

		if (filterPatterns != null)
		{
			for (int i = 0; i < filterPatterns.length; i++)
			{
				Element e = filterPatterns[i].getConfiguration(doc);
				
				if (e != null)
					elem.appendChild(e);
			}
		}
		
		updateRefHandlersConfiguration(doc, elem);
		updateRepositoriesConfiguration(doc, elem);
		return elem;
	}
	
	protected void updateRefHandlersConfiguration(Document doc, Element elem)
	{
		SyntaxHandler[] handlers = getRefHandlers();
		
		if (handlers != null)
		{
			for (int i = 0; i < handlers.length; i++)
			{
				Element e = handlers[i].getConfiguration(doc);
				
				if (e != null)
					elem.appendChild(e);
			}
		}
	}
	
	protected void updateRepositoriesConfiguration(Document doc, Element elem)
	{
		if (repositories != null)
		{
			Map map = repositories.getRepositories();
			// Repositories are written in the order the map yields its values.
			Iterator iter = map.values().iterator();
			
			while (iter.hasNext() )
			{
				KnowledgeRepository rep = (KnowledgeRepository)iter.next();
				Element e = rep.getConfiguration(doc);
				
				if (e != null)
					elem.appendChild(e);
			}
		}
	}
	
	/**
	 * The empty repository key limits the lookup to this handler's own repositories.
	 */
	protected RepositoryResult getRepositoryResult(String key)
	{
		return getRepositoryResult("", key);
	}
	
	/**
	 * With no local repositories, key "" returns null, while a named key such as "errors" falls
	 * back to the engine's global repositories. A null repKey is normalised to "" only after that
	 * check.
	 */
	protected RepositoryResult getRepositoryResult(String repKey, String key)
	{
		KnowledgeRepositories reps = repositories;
		
		// fall back to the engine's global repositories only for a named repository
		if (reps == null && repKey != null && repKey.length() > 0)
			reps = KnowledgeEngine.getInstance().getRepositories();
		
		if (reps != null)
		{
			if (repKey == null)
				repKey = "";
			
			return reps.getRepositoryResult(repKey, key);
		}
		
		return null;
	}
	
	protected String getInstanceKey()
	{
		return null;
	}

	public String getInfoRefId()
	{
		return infoRefId;
	}

	public void setInfoRefId(String infoRefId)
	{
		this.infoRefId = infoRefId;
	}

	public SyntaxHandler[] getRefHandlers()
	{
		return refHandlers;
	}

	public void setRefHandlers(SyntaxHandler[] refHandlers)
	{
		this.refHandlers = refHandlers;
	}
	
	/**
	 * Appends each nested handler's results in array order; the list is created only when some
	 * handler returns results, so a null input can stay null.
	 */
	protected List processInnerHandlers(List list, KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request)
	{
		if (refHandlers != null)
		{	
			for (int i = 0; i < refHandlers.length; i++)
			{
				List results = refHandlers[i].processSyntax(sharedData, inventory, request);
				
				if (results != null)
				{
					if (list == null)
						list = new ArrayList();
					
					list.addAll(results);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Messages from all tried patterns go into one list, and the loop stops at the first pattern
	 * that reports success. addMessages runs even when the list is empty.
	 */
	protected void updateResultWithMessage(KnowledgeResult result, String fullText, String currKey)
	{
		if (messagePatterns == null || messagePatterns.length == 0 || result == null)
			return;
		
		ArrayList messages = new ArrayList();
		
		// stop at the first message pattern that yields messages
		for (int i = 0; i < messagePatterns.length; i++)
		{
			boolean suc = updateResultWithMessage ( messagePatterns[i], messages, fullText, currKey );
			
			if (suc)
				break;
		}
		
		result.addMessages(messages, true);
	}		
	
	/**
	 * Returns true only when the regex path added a new message. The key path adds the trimmed key
	 * but returns false, so the caller keeps trying later patterns.
	 */
	protected boolean updateResultWithMessage(SyntaxMessagePattern messagePattern, List messages, String fullText, String currKey)
	{
		if (messagePattern != null && messagePattern.verifyKey(currKey) )
		{
			boolean result = false;
			
			if (messagePattern.isUseKey() )
			{
				currKey = currKey == null ? null : currKey.trim();		
				
				if (currKey != null && currKey.length() > 0)
					messages.add(currKey);
			}
			else
			{
				Pattern pat = messagePattern.getPatternForKey(currKey);
		
				if (pat != null && fullText != null)
				{	
					Matcher messageMatcher = pat.matcher(fullText);
		
					// Every match contributes its group 1; for pattern "msg=(\w+)" over "msg=a
					// msg=b msg=a", the list gains "a" and then "b", and the repeat is skipped.
					while( messageMatcher.find() )
					{
						String message = messageMatcher.group(1);
						
						if (message == null)
							continue;
						
						message = message.trim();		
						
						if (message != null && message.length() > 0 && !messages.contains(message)) 
						{
							messages.add( new String(message) );
							result = true;
						}
		        	}
				}
			}
			
			return result;
		}
		
		return false;
	}
	
	protected void updateResultWithFilter(KnowledgeResult result, String fullText, String currKey)
	{
		if (filterPatterns == null || filterPatterns.length == 0 || result == null)
			return;
		
		ArrayList filters = new ArrayList();
		
		// stop at the first filter pattern that yields filters
		for (int i = 0; i < filterPatterns.length; i++)
		{
			boolean suc = updateResultWithFilter ( filterPatterns[i], filters, fullText, currKey );
			
			if (suc)
				break;
		}
		
		result.addFilters(filters, true);
	}
	
	/**
	 * Wraps one literal or regex text filter and adds it to the result.
	 */
	protected void updateResultWithTextFilter(KnowledgeResult result, String text, boolean isRegExp)
	{
		TextResultFilter textFilter = new TextResultFilter();
		textFilter.setFilter(text);
		textFilter.setRegExp(isRegExp);
		ArrayList filters = new ArrayList();
		filters.add(textFilter);	
		result.addFilters(filters, true);
	}
	
	/**
	 * Wraps one query filter and adds it to the result.
	 */
	protected void updateResultWithQueryFilter(KnowledgeResult result, String query)
	{
		QueryResultFilter queryFilter = new QueryResultFilter();
		queryFilter.setFilter(query);
		ArrayList filters = new ArrayList();
		filters.add(queryFilter);	
		result.addFilters(filters, true);
	}
	
	/**
	 * Unlike the message variant, the key path reports success, and regex matches are added
	 * without a duplicate check.
	 */
	protected boolean updateResultWithFilter(SyntaxFilterPattern filterPattern, List filters, String fullText, String currKey)
	{
		if (filterPattern != null && filterPattern.verifyKey(currKey) )
		{
			boolean result = false;
			
			if (filterPattern.isUseKey() )
			{
				TextResultFilter textFilter = new TextResultFilter();
				textFilter.setFilter(currKey);
				textFilter.setRegExp(filterPattern.isRegExpFilter() );
				
				filters.add(textFilter);
				
				result = true;
			}
			else
			{
				Pattern pat = filterPattern.getPatternForKey(currKey);
		
				if (pat != null && fullText != null)
				{	
					Matcher messageMatcher = pat.matcher(fullText);
		
					while( messageMatcher.find() )
					{
						String filter = messageMatcher.group(1);
						
						if (filter == null)
							continue;
						
						filter = filter.trim();										
						if (filter != null && filter.length() > 0) 
						{	
							TextResultFilter textFilter = new TextResultFilter();
							textFilter.setFilter( new String(filter) );
							textFilter.setRegExp(filterPattern.isRegExpFilter() );
							
							filters.add(textFilter);
							
							result = true;
						}
		        	}
				}	
			}
			
			return result;
		}
		
		return false;
	}
	
	public SyntaxMessagePattern[] getMessagePatterns()
	{
		return messagePatterns;
	}

	public void setMessagePatterns(SyntaxMessagePattern[] messagePatterns)
	{
		this.messagePatterns = messagePatterns;
	}

	public SyntaxFilterPattern[] getFilterPatterns()
	{
		return filterPatterns;
	}

	public void setFilterPatterns(SyntaxFilterPattern[] filterPatterns)
	{
		this.filterPatterns = filterPatterns;
	}

	public KnowledgePackage getKnowledgePackage()
	{
		return knowledgePackage;
	}

	public void setKnowledgePackage(KnowledgePackage knowledgePackage)
	{
		this.knowledgePackage = knowledgePackage;
	}

	public int getViewLevel()
	{
		return viewLevel;
	}

	public void setViewLevel(int viewLevel)
	{
		this.viewLevel = viewLevel;
	}
	
	/**
	 * With handler level 2, a request at level 3 is ignored, while levels 2 and 1 are processed. A
	 * -1 on either side, or a request without an inner request, means the handler is never
	 * ignored.
	 */
	public boolean isViewIgnore(SyntaxRequest request)
	{
		if (viewLevel == -1 || request.getRequest() == null)
			return false;
		
		int level = request.getRequest().getViewLevel();		
		
		if (level == -1)
			return false;
		
		if (level > viewLevel)
			return true;
		
		return false;
	}
}
