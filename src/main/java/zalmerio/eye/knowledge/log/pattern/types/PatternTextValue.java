/*
 * Pattern value whose type name is "text", with no fields of its own.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternTextValue extends PatternValue
{
	public PatternTextValue()
	{
	    super();
	}

	public String getType()
	{
	    return "text";
	}
}
