/*
 * Base of the pattern field types: each subclass supplies a type word, and toString delegates to
 * getZalmerioPattern, which subclasses override to add their own parts.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public abstract class PatternValue 
{
	protected String name;
	
	abstract public String getType();
	
	public String toString()	  
	{
	    return getZalmerioPattern();
	}
	
	/**
	 * Renders {type}, or {type:name} when the name is non-empty.
	 */
	public String getZalmerioPattern()
	{
        StringBuffer buffer = new StringBuffer();
        buffer.append("{").append(getType());	       
        if(name!=null && name.length()>0)
        	buffer.append(":").append(name);
        buffer.append("}");	        
        return buffer.toString();
	}
	
	public String getName()
	{
	    return name;
	}
	
	public void setName(String name)
	{
	    this.name = name;
	}
	
	public boolean isLimitValue()
	{
	    return false;
	}
}
