/*
 * Pattern value for a priority field whose value lists its choices.
 */
package zalmerio.eye.knowledge.log.pattern.types;

/**
 * A priority field with its ";"-separated choices, written "{priority[:name],A;B}".
 */
public class PatternPriorityValue extends PatternValue
{
	protected String value;

	public PatternPriorityValue()
	{
	    super();
	}

	public PatternPriorityValue(String value)
	{
	    super();
	    this.value = value;
	}

	public String getType()
	{
	    return "priority";
	}

	public String getValue()
	{
	    return value;
	}

	public void setValue(String value)
	{
	    this.value = value;
	}

	public String getZalmerioPattern()
	{
	    // Name "level" and value "INFO;WARN" give "{priority:level,INFO;WARN}". A null or empty
	    // name or value drops its part, leaving "{priority}".
	    StringBuffer buffer = new StringBuffer();
	    buffer.append("{").append(getType());
	    if(name!=null && name.length()>0)
	        buffer.append(":").append(name);
	    if(value!=null && value.length()>0)
	        buffer.append(",").append(value);
	    buffer.append("}");
	    return buffer.toString();
	}

	/**
	 * Returns true for every priority value, whatever its choices.
	 */
	public boolean isLimitValue()
	{
	    return true;
	}
}
