/*
 * Models a date field of a log pattern: it holds a format string and an optional locale id, and
 * getZalmerioPattern writes both into one brace token.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternDateValue extends PatternValue 
{
	protected String value;
	protected String localeId = null;
	
	public PatternDateValue()
	{
	    super();   
	}
	
	public PatternDateValue(String value)
	{
	    super();
	    setValue(value);
	}

	public String getType()
    {
        return "date";
    }
	
	public String getValue()
	{
	    return value;
	}
	
	public void setValue(String value)
	{
	    this.value = value;
	}
	
	public String getLocaleId()
	{
	    return localeId;
	}
	public void setLocaleId(String localeId)
	{
	    this.localeId = localeId;
	}
	
	/**
	 * Builds {date[:name][,locale=id],value}, so name "d", locale "fr" and value "dd/MM" give
	 * {date:d,locale=fr,dd/MM}.
	 */
	public String getZalmerioPattern()
	{
        StringBuffer buffer = new StringBuffer();
        buffer.append("{").append(getType());
        if(name!=null && name.length()>0)
            buffer.append(":").append(name);
        if(localeId!=null && localeId.length()>0)
            buffer.append(",locale=").append(localeId);
        buffer.append(",").append(value);
        buffer.append("}");
        return buffer.toString();
	}
	
	/**
	 * Returns true, where the base class returns false, marking dates as limit values.
	 */
	public boolean isLimitValue()
	{
	    return true;
	}
}
