/*
 * Pattern value whose type name is "tab", with no fields of its own.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternTabValue extends PatternValue
{
	public PatternTabValue()
	{
	    super();
	}

	public String getType()
	{
	    return "tab";
	}
}
