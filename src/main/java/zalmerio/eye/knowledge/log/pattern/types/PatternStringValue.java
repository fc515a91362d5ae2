/*
 * Pattern value whose type name is "string", with no fields of its own.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternStringValue extends PatternValue
{
	public PatternStringValue()
	{
	    super();
	}

	public String getType()
	{
	    return "string";
	}
}
