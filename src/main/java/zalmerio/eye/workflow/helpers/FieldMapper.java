/*
 * Stores keyed values in a chain of mappers, where reads fall through to the parent when a key is
 * absent here. Writes go to the nearest mapper in the chain that already holds the key, otherwise
 * a new entry is created in this mapper. The local map is created on the first new entry.
 */
package zalmerio.eye.workflow.helpers;

import java.util.HashMap;

public class FieldMapper
{
    protected FieldMapper parentMapper;
    
    protected HashMap map;  
    
    public FieldMapper()
    {
        this(null);
    }
    
    public FieldMapper(FieldMapper parentMapper)
    {
        setParentMapper(parentMapper);
    }

    /**
     * Getter for property parentMapper.
     * @return Value of property parentMapper.
     */
    public FieldMapper getParentMapper()
    {
        return parentMapper;
    }

    /**
     * Setter for property parentMapper.
     * @param parentMapper New value of property parentMapper.
     */
    public void setParentMapper(FieldMapper parentMapper)
    {
        this.parentMapper = parentMapper;
    }
    
    public Object get(String key)
    {
        // containsKey is used, so a key stored here with a null value still hides the parent's
        // value.
        if(map!=null && map.containsKey(key))
            return map.get(key);
        else 
            if(parentMapper!=null)
                return parentMapper.get(key);
            else
                return null;
    }
    
    public boolean isContain(String key)
    {
        if((map!=null && map.containsKey(key)) ||
            (parentMapper!=null && parentMapper.isContain(key)))
            return true;
        else
            return false;
    }
    
    public void set(String key,Object value)
    {
        // Example: the parent holds "x" and this mapper does not; set("x",1) changes the parent's
        // entry, while setNew("x",1) adds a local entry that then shadows it.
        if(map!=null && map.containsKey(key))
        {
            map.put(key,value);
        }
        else if(parentMapper!=null && parentMapper.isContain(key))
        {
            parentMapper.set(key, value);
        }
        else
        {
            setNew(key,value);
        }
    }
    
    public void setNew(String key,Object value)
    {
        if(map==null)
            map = new HashMap();
        map.put(key, value);
    }
    
    public void setProperty(String key,String value)
    {
        set(key,value);
    }
    
    public void setNewProperty(String key,String value)
    {
        setNew(key,value);
    }
    
    public String getProperty(String key)
    {
       // Throws ClassCastException when the stored value is not a String.
       return (String)get(key);
    }
    
    /**
     * Child mappers still linked to this one stop seeing its entries after this.
     */
    public void dispose()
    {
        if(map!=null)
            map.clear();
        map = null;
        parentMapper=null; 
    }
}
