/*
 * Models a timestamp field of a log pattern with a format string, an optional locale id and a
 * product value, and writes them into one brace token; an empty format falls back to a fixed
 * default.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternTimestampValue extends PatternValue
{
	protected String value;
	protected String localeId = null;
	/**
	 * Starts at -1, which keeps the product part out of the rendered token.
	 */
	protected long product = -1;
	
	public PatternTimestampValue()
	{
	    super();   
	}
	
	public PatternTimestampValue(String value)
	{
	    super();
	    setValue(value);
	}

	public String getType()
    {
        return "timestamp";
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
	
	public String getZalmerioPattern()
	{
        StringBuffer buffer = new StringBuffer();
        buffer.append("{").append(getType());
        if(name!=null && name.length()>0)
            buffer.append(":").append(name);
        // After a locale part the product is joined with a semicolon instead of a comma, so locale
        // "en" and product 1000 give ,locale=en;product=1000 and no locale gives ,product=1000.
        boolean addSep = true;
        if(localeId!=null && localeId.length()>0)
        {
            buffer.append(",locale=").append(localeId);
            addSep = false;
        }
        
        // Only products above 1 are written; -1, 0 and 1 are left out.
        if(product>0 && product!=1)
        {
            if(addSep)
                buffer.append(",");
            else
                buffer.append(";");
            buffer.append("product=").append(product);
        }
            
        String val = value;
        if(value==null || value.length()==0)
            val = "MM/dd/yyyy HH:mm:ss.SSS";
        buffer.append(",").append(val);
        buffer.append("}");
        return buffer.toString();
	}
	
	public boolean isLimitValue()
	{
	    return true;
	}
	public long getProduct()
	{
        return product;
    }
    public void setProduct(long product)
    {
        this.product = product;
    }
}
