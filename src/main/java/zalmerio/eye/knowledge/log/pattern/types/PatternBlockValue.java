/*
 * Pattern value for text between two delimiters. getZalmerioPattern renders it as the delimiters
 * placed around a string field.
 */
package zalmerio.eye.knowledge.log.pattern.types;

/**
 * Text enclosed by a pair of delimiters, written as the delimiters around a string field.
 */
public class PatternBlockValue extends PatternValue
{
	protected String first;

	protected String second;

	public PatternBlockValue()
	{
	    super();
	}

	public String getType()
	{
	    return "block";
	}

	public String getFirst()
	{
	    return first;
	}

	public void setFirst(String first)
	{
	    this.first = first;
	}

	public String getSecond()
	{
	    return second;
	}

	public void setSecond(String second)
	{
	    this.second = second;
	}

	public String getZalmerioPattern()
	{
	    // With first "[", second "]" and name "thread" the result is "[{string:thread}]". With
	    // null delimiters and an empty name it is just "{string}".
	    StringBuffer buffer = new StringBuffer();
	    if(first!=null)
	        buffer.append(first);
	    buffer.append("{string");
	    if(name!=null && name.length()>0)
	        buffer.append(":").append(name);
	    buffer.append("}");
	    if(second!=null)
	        buffer.append(second);
	    return buffer.toString();
	}
}
