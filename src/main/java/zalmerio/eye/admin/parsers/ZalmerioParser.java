/*
 * Holds the converter chain that a parser builds, and the lookup that turns field keys into
 * converter instances. Subclasses implement parse() and append converters with addToList, which
 * links them through setNext from head to tail. Keys are looked up, lowercased, in a static
 * key-to-class-name table shared by all parsers. A key not in the table is taken as a class name
 * and loaded reflectively. convertPattern runs parse and joins each converter's pattern.
 */
package zalmerio.eye.admin.parsers;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Parses a log pattern into a linked list of converters.
 *
 * <p>
 * Each format field in the pattern has the following form:
 * <dl>
 * <dd><code><b>{</b> <i>format key</i> <b>,</b> pattern <b>}</b></code></dd>
 * </dl>
 * Text outside the braces becomes a literal field. A format key that is not
 * one of the known keys is treated as a converter class name.
 *
 * Examples:
 * <ul>
 * <li><code>{date, dd/MM/yyyy hh:mm:ss}</code>
 * <li><code>{freetext}</code>
 * <li><code>{string}</code>
 * <li><code>{text}</code>
 * <li><code>{block, start}</code>
 * <li><code>{block, end}</code>
 * </ul>
 */
public abstract class ZalmerioParser {
	
	static Logger log = Logger.getLogger(ZalmerioParser.class);
	
	    /** the name of the map with keys:field names, and values:classes that implements this field **/
	    protected static HashMap convertsMap = new HashMap();
	
	    static {
	    	// Keys are lowercase to match the lowercased lookup in getConverterByKey. Values are
	    	// class names, and a class is not loaded until getConverterByClass is called for it.
	    	convertsMap.put("string","zalmerio.eye.admin.converters.StringZalmerioConverter");
	    	convertsMap.put("text","zalmerio.eye.admin.converters.TextZalmerioConverter");
	    	convertsMap.put("literal","zalmerio.eye.admin.converters.LiteralZalmerioConverter");
	    	convertsMap.put("class","zalmerio.eye.admin.converters.ClassZalmerioConverter");
	    	convertsMap.put("date","zalmerio.eye.admin.converters.DateZalmerioConverter");
	    	convertsMap.put("timestamp","zalmerio.eye.admin.converters.TimestampZalmerioConverter");	    	
	    	convertsMap.put("ip","zalmerio.eye.admin.converters.IPZalmerioConverter");
	    	convertsMap.put("number","zalmerio.eye.admin.converters.NumberZalmerioConverter");    	
	    	convertsMap.put("priority","zalmerio.eye.admin.converters.PriorityZalmerioConverter");
	    	convertsMap.put("choice","zalmerio.eye.admin.converters.ChoiceZalmerioConverter");
	    	convertsMap.put("tab","zalmerio.eye.admin.converters.TabZalmerioConverter");
	    	convertsMap.put("eol","zalmerio.eye.admin.converters.EOLZalmerioConverter");
	    	convertsMap.put("eoe","zalmerio.eye.admin.converters.EOEZalmerioConverter");
	    	convertsMap.put("block","zalmerio.eye.admin.converters.BlockZalmerioConverter");
	    	convertsMap.put("map","zalmerio.eye.admin.converters.MapZalmerioConverter");	    	
	    	convertsMap.put("freetext","zalmerio.eye.admin.converters.FreeTextZalmerioConverter");	    	
	    	convertsMap.put("term","zalmerio.eye.admin.converters.TermZalmerioConverter");
	    	convertsMap.put("properties","zalmerio.eye.admin.converters.PropertiesZalmerioConverter");
	    	convertsMap.put("retalix","zalmerio.ext.retalix.RetalixZalmerioConverter");	    
	    	convertsMap.put("sql","zalmerio.eye.admin.converters.SqlZalmerioConverter");
	    	convertsMap.put("regexp","zalmerio.eye.admin.converters.RegExpZalmerioConverter");
	    	convertsMap.put("sourceip","zalmerio.eye.admin.converters.SourceIPZalmeRioConverter");
	    	convertsMap.put("targetip","zalmerio.eye.admin.converters.TargetIPZalmeRioConverter");	    	
	    	convertsMap.put("expression","zalmerio.eye.admin.converters.ExpressionZalmerioConverter");
	    	convertsMap.put("id","zalmerio.eye.admin.converters.IDZalmerioConverter");	    	
	    	convertsMap.put("thread","zalmerio.eye.admin.converters.ThreadZalmerioConverter");
	    	convertsMap.put("method","zalmerio.eye.admin.converters.MethodZalmerioConverter");
	    	convertsMap.put("linenumber","zalmerio.eye.admin.converters.LineNumberZalmerioConverter");
	    }
	   
	    /** the first element in the list */
	    protected ZalmerioConverter head;

	    /** the last element in the list */
	    protected ZalmerioConverter tail;
	    
	    
	    /**
	     * Comma-joins the keys for error messages; the order is HashMap iteration order, which is
	     * unspecified.
	     */
	    protected String getKeysListStr() {
	    	StringBuffer result = new StringBuffer();
	    	for (Iterator iter=convertsMap.keySet().iterator(); iter.hasNext(); ) {
	    		result.append(iter.next().toString());
	    		if (iter.hasNext()) {
	    			result.append(",");
	    		}
	    	}
	    	return result.toString();
	    }
	    
		/**
		 * The first converter becomes both head and tail, and later ones are linked after tail, so
		 * the chain keeps append order; this method never clears it.
		 */
		protected void addToList(ZalmerioConverter converter) {
	    	if (head == null) {
	    		tail = converter;
	    		head = converter;
	    	}
	    	else {
	    		tail.setNext(converter);
	    		tail = converter;
	    	}
	    }
	    
	    /**
	     * Get the first element in the list.
	     * 
	     * @return the first element in the list.
	     */
	    public ZalmerioConverter getHead() {
	        return head;
	    }

	    /**
	     * Get the last element in the list.
	     * 
	     * @return the last element in the list.
	     */
	    public ZalmerioConverter getTail() {
	        return tail;
	    }
	    
	    
	    /**
	     * parse a specific pattern
	     */
	    public abstract void parse() throws ZalmerioParserException;
	
	    /**
	     * Runs parse() first, then walks from head via getNext, appending each pattern followed by
	     * a space, so patterns "a" and "b" give "a b ".
	     */
	    public String convertPattern() throws ZalmerioParserException {
	    	parse();
	    	ZalmerioConverter current = getHead();
	    	StringBuffer result = new StringBuffer();
	    	while (current != null) {
	    		result.append(current.getPattern());
	    		current = current.getNext();
	    		result.append(" ");
	    	}
	    	return result.toString();
	    }
	    
	    /**
	     * Lowercasing means "Date" finds the date converter. An unmatched key is passed on
	     * unchanged as a class name, so a user-defined converter class can be named directly in
	     * the pattern.
	     */
	    public ZalmerioConverter getConverterByKey(String key) {	    	
	    	String className = (String)convertsMap.get(key.toLowerCase());
	    	if (className == null) {	    		
	    		className = key; /* when there is a user defined xplog converter keys */
	    	}
	    	
	    	return getConverterByClass(className);
	    }
	    
	    /**
	     * Loads the class with this parser's class loader and creates it through its no-argument
	     * constructor. A missing class, a non-converter class, or a failed instantiation is logged
	     * and yields null instead of an exception, so callers must check for null.
	     */
	    public ZalmerioConverter getConverterByClass(String className) {
	    	try {
	    		
	    		Class converterClass = this.getClass().getClassLoader().loadClass(className);
	    		// Checked before newInstance so a class that is not a converter is never
	    		// instantiated.
	    		if (!ZalmerioConverter.class.isAssignableFrom(converterClass)) {
	    			log.error("Class "+className+" is not a converter");
	    			return null;
	    		}
	    		Object obj = converterClass.newInstance();
	    		if (obj!=null && obj instanceof ZalmerioConverter) {
	    			return (ZalmerioConverter)obj;
	    		}
	    		else {
	    			return null;
	    		}
	    	}
	    	catch (Exception e) {
	    		log.error("Failed to load class "+className);
	    		return null;
	    	}
	    }

	    
}
