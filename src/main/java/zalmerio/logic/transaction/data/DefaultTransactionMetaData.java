/*
 * Holds transaction metadata as string key/value pairs in a Properties object and converts it to
 * and from one flat string, writing each pair as key=value followed by the separator.
 */
package zalmerio.logic.transaction.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zalmerio.logic.transaction.model.TransactionMetaData;

public class DefaultTransactionMetaData implements TransactionMetaData,Serializable
{
    protected static final String PARAMS_SEPARATOR = "*;*";
    protected Properties prop = new Properties();

    public Collection getKeys()
    {
        return prop.keySet();
    }

    public String getProperty(String key)
    {
        return prop.getProperty(key);
    }

	public void setProperties(Properties prop)
	{
	    this.prop = prop;
	}
	
	public void setProperty(String key, String value)
	{
		// Recreates the store when setProperties was given null, so setting a value works
		// afterwards.
		if(prop==null)
			prop = new Properties();
		
	    prop.setProperty(key, value);
	}

    public String getMetaDataAsString()
    {
        StringBuffer buffer = new StringBuffer();
        // Pairs follow the key set's iteration order, and the separator follows every pair,
        // including the last; an empty store gives an empty string.
        Iterator iter = prop.keySet().iterator();
        String key = null;
        String value = null;
        
        while(iter.hasNext())
        {
            key = (String)iter.next();
            buffer.append(key);            
            buffer.append("=");
            value = prop.getProperty(key);
            if(value!=null)
                buffer.append(value);
            buffer.append(PARAMS_SEPARATOR);
        }

        return buffer.toString();
    }
    
    public void initMetaDataFromString(String metaData)
    {
        if(metaData==null)
            return;
        // Any non-null string replaces all current properties, even a string that yields no pairs.
        prop = new Properties();
        // StringTokenizer treats each character of the separator as a delimiter, so the text is
        // split at every '*' or ';' and the empty tokens between them are skipped.
        StringTokenizer tokens = new StringTokenizer(metaData, PARAMS_SEPARATOR);
        String property = null;
        String key = null;
        int index;
        String value = null;
        
        while(tokens.hasMoreTokens())
        {
            property = tokens.nextToken();
            index = property.indexOf("=");
            // Tokens with no '=', or starting with '=', are ignored. The value is everything after
            // the first '=', so x=a=b stores a=b under x.
            if(index>0)
            {
            	key = property.substring(0, index);
            	value= property.substring(index+1, property.length());
            	prop.setProperty(key, value);
            }
        }        
    }
}
