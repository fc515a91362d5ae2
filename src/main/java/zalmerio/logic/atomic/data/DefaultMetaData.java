/*
 * Keeps metadata as string key/value pairs in a Properties object and turns it into one flat
 * string and back. Each entry is written as key=value plus the separator, and
 * initMetaDataFromString splits the string apart again.
 */
package zalmerio.logic.atomic.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zalmerio.logic.atomic.model.AtomicMetaDataModel;

public class DefaultMetaData implements AtomicMetaDataModel,Serializable {
	
	/**
	 * StringTokenizer splits on each character of this string alone, so a '*' or ';' inside a key
	 * or value breaks that entry when it is parsed.
	 */
	protected static final String PARAMS_SEPARATOR = "*;*";

	protected Properties prop = new Properties();
	
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicMetaDataModel#getKeys()
	 */
	public Collection getKeys() {
		return (Collection)prop.keySet();
	}


	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicMetaDataModel#getProperty(java.lang.String)
	 */
	public String getProperty(String key) {
		return prop.getProperty(key);
	}


	public void setProperties(Properties prop) {
		this.prop = prop;
	}


	public void setProperty(String key, String value) {
		if(prop==null){
			prop = new Properties();
		}
		prop.setProperty(key, value);
	}


	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicMetaDataModel#getMetaDataAsString()
	 */
	public String getMetaDataAsString() {
		StringBuffer buffer = new StringBuffer();
		// Entries come out in hash table order, and the separator follows the last one too: {a=1}
		// gives "a=1*;*".
		Iterator iter =  prop.keySet().iterator();
		while(iter.hasNext()){
			String key = ((String)iter.next());
			buffer.append(key);
			buffer.append("=");
			String value = prop.getProperty(key);
			
			if(value!=null){
				buffer.append(value);
			}
			buffer.append(PARAMS_SEPARATOR);
		}		
		return buffer.toString();
	}


	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicMetaDataModel#initMetaDataFromString(java.lang.String)
	 */
	public void initMetaDataFromString(String metaData) {
		if(metaData==null){
			return;
		}
		prop = new Properties();
		StringTokenizer tokens = new StringTokenizer(metaData,PARAMS_SEPARATOR);
		
		while(tokens.hasMoreTokens()){
			String property = tokens.nextToken();
			int index = property.indexOf("=");
			// Tokens without '=' or with an empty key are dropped; the value is everything after
			// the first '=', so "a=b=c" gives key a and value "b=c".
			if(index>0){
				String key = property.substring(0,index);
				String value = property.substring(index+1,property.length());
				prop.setProperty(key,value);
			}
		}
	}

}
