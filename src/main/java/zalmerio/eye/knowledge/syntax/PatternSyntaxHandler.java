/*
 * Matches one regular expression against a request's text and turns the captured value into
 * knowledge results. The text is the token key, the full request text or the plain request text,
 * depending on configuration. The captured or rewritten value is lowercased and looked up in this
 * handler's repositories. A hit becomes a KnowledgeResult, which then gets messages and filters
 * from the base class's message and filter patterns. Results from nested handlers are gathered
 * first and lead the returned list. Compiled patterns are cached in the shared data, keyed by
 * their source string.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.util.XMLUtil;

public class PatternSyntaxHandler extends SyntaxHandler
{

	/**
	 * Written as classKey by getConfiguration; SyntaxConfiguration.handlersMap maps the same
	 * "pattern" key back to this class.
	 */
	public final static String PATTERN_KEY = "pattern";
	
	public final static String PATTERN_ATT = "pattern";
	public final static String REPLACE_PATTERN_ATT = "replacePattern";
	public final static String IS_TOKEN_PATTERN_ATT = "isTokenPattern";
	public final static String IS_FULL_TEXT_ATT = "isFullText";
	public final static String ADD_UNKNOWN_RESULT_ATT = "addUnknownResult";
	public final static String USE_PATTERN_IN_FILTER_ATT = "usePatternInFilter";
	
	/**
	 * The empty default is never compiled in processSyntax, so an unset pattern yields only nested
	 * handler results.
	 */
	protected String patternStr = "";
	/**
	 * Compiled eagerly by setPatternStr; used only to decide inventory registration, while
	 * processSyntax compiles its own copy through the shared cache.
	 */
	protected Pattern pattern = null;
	protected String replacePatternStr = null;
	protected boolean isTokenPattern = false;
	protected boolean isFullText = false;
	protected boolean addUnknownResult = false;
	protected boolean usePatternInFilter = false;
	
	public void setConfiguration(Element elem)
	{
		// The base configuration (patterns, nested handlers, repositories) is read before this
		// handler's own attributes.
		super.setConfiguration(elem);
		// setPatternStr compiles immediately, so an invalid expression makes Pattern.compile throw
		// out of setConfiguration.
		setPatternStr( XMLUtil.getAttribute(elem, PATTERN_ATT, "") );
		setTokenPattern( XMLUtil.getAttribute(elem, IS_TOKEN_PATTERN_ATT, false) );
		
		// Null means "use group 1"; getConfiguration writes this attribute only when it is set, so
		// a round trip keeps it absent.
		setReplacePatternStr( XMLUtil.getAttribute(elem, REPLACE_PATTERN_ATT, null) );
		setFullText(XMLUtil.getAttribute(elem, IS_FULL_TEXT_ATT, false) );
		setAddUnknownResult(XMLUtil.getAttribute(elem, ADD_UNKNOWN_RESULT_ATT, false) );
		setUsePatternInFilter(XMLUtil.getAttribute(elem, USE_PATTERN_IN_FILTER_ATT, false) );
	}	
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(PATTERN_ATT, patternStr);
		elem.setAttribute(IS_TOKEN_PATTERN_ATT, String.valueOf(isTokenPattern) );
		elem.setAttribute(IS_FULL_TEXT_ATT, String.valueOf(isFullText()) );
		elem.setAttribute(ADD_UNKNOWN_RESULT_ATT, String.valueOf(isAddUnknownResult()) );
		
		if (getReplacePatternStr() != null)
			elem.setAttribute(REPLACE_PATTERN_ATT, getReplacePatternStr());
		
		elem.setAttribute(USE_PATTERN_IN_FILTER_ATT, String.valueOf(isUsePatternInFilter()) );
		
		return elem;
	}	
		
	protected String getInstanceKey()
	{		
		return PATTERN_KEY;
	}
	
	public void updateInventory(SyntaxInventory inventory)
	{	
		// Token patterns register their regex with the inventory; other patterns register as
		// handlers over the whole text.
		if (pattern != null)
		{			
			if (isTokenPattern() )
				inventory.addPattern(pattern, this);
			else
				inventory.addAllTextField(this);
		}
	}
	
	public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request)
	{
		if (isViewIgnore(request) )
			return null;
		
		KnowledgeResult result = null;
		List list = null;
		// Nested handlers run whether or not this pattern matches, and their results sit ahead of
		// this handler's own.
		list = processInnerHandlers(list, sharedData, inventory, request);
			
		// Token mode takes precedence: a token pattern always matches the token key, even when
		// isFullText is also set.
		String text = isTokenPattern ? request.getTokenKey() : isFullText() ? KnowledgeHelper.getFullText(request.getData(), false) : request.getText();
		Pattern currPattern = null;
		
		if (patternStr != null && patternStr.length() > 0)
		{
			try
			{	
				// compiled patterns are shared through the cache, keyed by their source
				currPattern = (Pattern)sharedData.getCacheData().get(patternStr);
				
				// On a cache miss the pattern is compiled with MULTILINE, the same flag
				// setPatternStr uses. If compilation fails, the error is logged and currPattern
				// stays null, so only nested results are returned.
				if (currPattern == null)
				{
					currPattern = Pattern.compile(patternStr, Pattern.MULTILINE);
					sharedData.getCacheData().put(patternStr, currPattern);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to create pattern for pattern " + patternStr, e);
			}
		}
		
		if (text != null && currPattern != null)
		{
			Matcher matcher = currPattern.matcher(text);
			
			// matches() needs the whole text to match, not just a substring.
			if (matcher.matches() )
			{
				// With pattern "ERR-(\d+)" and text "ERR-42", the value is "42"; with
				// replacePattern "code$1" it is "code42". Without a replacePattern, the pattern
				// needs at least one capturing group, because group(1) throws otherwise.
				String group = getReplacePatternStr() != null ? matcher.replaceAll(getReplacePatternStr()) : matcher.group(1);
				
				if (group != null)
				{
					// The lookup uses an empty repository key, so only this handler's own
					// repositories are searched and the engine-wide fallback is skipped.
					RepositoryResult repResult = getRepositoryResult(group.toLowerCase() );
					
					if (repResult != null)
					{
						result = repResult.createKnowledgeResult();
						
						if (result != null)
						{
							String fullText = null;
							String key = null;
							
							if (messagePatterns != null)
							{
								// Messages are keyed by the matched value in its original case;
								// token patterns use the request's real token instead.
								key = group;
				
								if (isTokenPattern)
									key = request.getRealToken();
								
								// The matched text is reused only for non-token full-text
								// patterns; every other case re-reads the full text from the
								// request data.
								fullText = !isTokenPattern && isFullText() ? text : KnowledgeHelper.getFullText(request.getData(), false);
								updateResultWithMessage(result, fullText, key);
							}
								
							if (filterPatterns != null)
							{
								key = group;
								
								// usePatternInFilter keeps the matched value as the filter key
								// even for token patterns.
								if (isTokenPattern && !isUsePatternInFilter() )
									key = request.getRealToken();														
								
								// Reuses the text already computed for messages, if any.
								fullText = fullText != null ? fullText : !isTokenPattern && isFullText() ? text : KnowledgeHelper.getFullText(request.getData(), false);
								updateResultWithFilter(result, fullText, key);		
							}
							
							if (list == null)
								list = new ArrayList();							
								
							// A result whose type is missing or empty inherits the request's type.
							if (result.getType() == null || result.getType().length() == 0 )
								result.setType(request.getType() );
												
							list.add(result);
						}
					}
					else if (request.getRequest().isAddUnknownInfo() && isAddUnknownResult() )
					{
						if (list == null)
							list = new ArrayList();
						
						if (result != null && (result.getType() == null || result.getType().length() == 0))
							result.setType(request.getType() );
						
						// The unknown result carries the matched value and the request's full
						// text.
						list.add(KnowledgeHelper.createUnknownResult(group, "", KnowledgeHelper.getFullText(request.getData(), false) ) );						
					}
				}
			}
		}
		
		// Null when neither nested handlers nor this pattern produced anything.
		return list;
	}

	public Pattern getPattern()
	{
		return pattern;
	}

	public void setPattern(Pattern pattern)
	{
		this.pattern = pattern;
	}
	
	public String getPatternStr()
	{
		return patternStr;
	}

	public void setPatternStr(String patternStr)
	{
		this.patternStr = patternStr;
		setPattern(Pattern.compile(patternStr, Pattern.MULTILINE));
	}

	public boolean isTokenPattern()
	{
		return isTokenPattern;
	}

	public void setTokenPattern(boolean isTokenPattern)
	{
		this.isTokenPattern = isTokenPattern;
	}

	public String getReplacePatternStr()
	{
		return replacePatternStr;
	}

	public void setReplacePatternStr(String replacePatternStr)
	{
		this.replacePatternStr = replacePatternStr;
	}

	public boolean isFullText()
	{
		return isFullText;
	}

	public void setFullText(boolean isFullText)
	{
		this.isFullText = isFullText;
	}

	public boolean isAddUnknownResult()
	{
		return addUnknownResult;
	}

	public void setAddUnknownResult(boolean addUnknownResult)
	{
		this.addUnknownResult = addUnknownResult;
	}

	public boolean isUsePatternInFilter()
	{
		return usePatternInFilter;
	}

	public void setUsePatternInFilter(boolean usePatternInFilter)
	{
		this.usePatternInFilter = usePatternInFilter;
	}


}
