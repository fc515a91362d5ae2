/*
 * Pattern value for fixed text, stored as value and written into the pattern unchanged.
 */
package zalmerio.eye.knowledge.log.pattern.types;

/**
 * Text that appears as it is in the pattern.
 */
public class PatternLiteralValue extends PatternValue
{
	protected String value;

	public PatternLiteralValue()
	{
	    super();
	}

	public PatternLiteralValue(String value)
	{
	    super();
	    this.value = value;
	}

	public String getType()
	{
	    return "literal";
	}

	public String getValue()
	{
	    return value;
	}

	public void setValue(String value)
	{
	    this.value = value;
	}

	/**
	 * A literal is written as its own text.
	 */
	public String getZalmerioPattern()
	{
	    // A null value renders as nothing, so an unset literal adds no characters to the pattern.
	    return value == null ? "" : value;
	}
}
