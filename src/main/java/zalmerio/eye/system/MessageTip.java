/*
 * Adds to a system message a page-exclusion regular expression, stored as text and compiled on
 * first use.
 */
package zalmerio.eye.system;

import java.util.regex.Pattern;

/**
 * A tip shown to the user, except on the pages matching its exclude pattern.
 */
public class MessageTip extends SystemMessage
{
	private static final long serialVersionUID = 1L;

	protected String excludePagePatternStr;
	/**
	 * Being transient, the compiled form is not serialized, so after deserialization it is rebuilt
	 * lazily from the text.
	 */
	protected transient Pattern excludePagePattern;

	public String getExcludePagePatternStr()
	{
		return excludePagePatternStr;
	}

	public void setExcludePagePatternStr(String excludePagePatternStr)
	{
		this.excludePagePatternStr = excludePagePatternStr;
		// The cached pattern is dropped so the next get compiles the new text.
		this.excludePagePattern = null;
	}

	/**
	 * @return the exclude pattern, or null when there is none (or it is not a valid expression)
	 */
	public Pattern getExcludePagePattern()
	{
		// Blank or all-space text means no pattern.
		if (excludePagePattern == null && excludePagePatternStr != null && excludePagePatternStr.trim().length() > 0)
		{
			try
			{
				excludePagePattern = Pattern.compile(excludePagePatternStr.trim());
			}
			catch (Exception e)
			{
				// An invalid expression is not cached, so each later call tries to compile it
				// again and returns null again.
				return null;
			}
		}
		return excludePagePattern;
	}
}
