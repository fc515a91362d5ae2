/*
 * Pattern value whose type name is "number", with no fields of its own.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternNumberValue extends PatternValue
{
	public PatternNumberValue()
	{
	    super();
	}

	public String getType()
	{
	    return "number";
	}
}
