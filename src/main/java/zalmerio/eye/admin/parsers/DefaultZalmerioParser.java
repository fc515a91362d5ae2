/*
 * Turns a brace-delimited pattern into the inherited converter chain by scanning it one character
 * at a time. Text outside braces collects into a literal buffer. Each braced field is split at its
 * first unquoted comma into a key segment and a data segment. Every finished piece goes through
 * addToList(String, String), which resolves, configures and appends a converter. Any failure is
 * rethrown as a ZalmerioParserException whose message is HTML that underlines where parsing
 * stopped.
 */
package zalmerio.eye.admin.parsers;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class DefaultZalmerioParser extends ZalmerioParser {
	
		/**
		 * LITERAL_STATE scans text outside braces; CONVERTER_STATE scans inside a field up to its
		 * closing brace.
		 */
		private final static int LITERAL_STATE = 0;
		private final static int CONVERTER_STATE = 1;
		
		static Logger log = Logger.getLogger(DefaultZalmerioParser.class);
		 
		/** the pattern */
	    protected String pattern;	      

	    /**
	     * Create a new parser, with a specific pattern.
	     * 
	     * @param pattern
	     *            The pattern to parse
	     */
	    public DefaultZalmerioParser(String pattern) {
	        this.pattern = pattern;
	    }
	       	   
	    /**
	     * Parses the pattern passed to the constructor; each call appends to the converters
	     * already in the list.
	     */
	    public void parse() throws ZalmerioParserException {
	    	applyPattern(pattern);
	    }
	    

	    /**
	     * Apply a specific pattern to format. This could be called multiple times
	     * with different patterns.
	     * 
	     * @param pattern
	     *            the new pattern to use.
	     * @throws ZalmerioParserException if illegal pattern is specified
	     */
	    protected void applyPattern(String pattern) throws ZalmerioParserException {
	        // segments[0] collects the field key and segments[1] the field data, and part says
	        // which one receives characters.
	        StringBuffer[] segments = new StringBuffer[2];
	        for (int i = 0; i < segments.length; i++) {
	            segments[i] = new StringBuffer();
	        }
	        int part = 0;
	        int formatNumber = 0;
	        boolean inQuote = false;
	        int braceStack = 0;	        
	        int state = LITERAL_STATE;
	        StringBuffer currentLiteral = new StringBuffer();
	        // Start of the text underlined in the error message; it moves to the '{' that ends a
	        // literal and to each closing '}'.
	        int lastFinishedPart = 0;
	        int i = 0;
	        try {	        
			for (; i < pattern.length(); ++i) {
			    char ch = pattern.charAt(i);	            
	            	            
	            if (state == LITERAL_STATE) {	            	
	                switch (ch) {
	                // In literal text a doubled quote yields one quote character, while a single
	                // quote only toggles quoting and is dropped, so "it''s" gives "it's" and "'{'"
	                // gives "{".
	                case '\'':	                	
	                    // check for '' inside literal
	                	if (i + 1 < pattern.length()
	                            && pattern.charAt(i + 1) == '\'') {
	                        currentLiteral.append(ch);
	                        ++i;
	                    }
	                	else 
	                	{
	                		inQuote = !inQuote;
	                	}
	                    break;	                
	                // An unquoted brace first emits the pending literal as a "literal" converter;
	                // an empty literal emits nothing.
	                case '{':
	                	if (!inQuote){
		                    state = CONVERTER_STATE;
		                    if (currentLiteral.length() > 0) {
		                    	String pat = currentLiteral.toString();
		                    	addToList("literal",pat);		                       
		                        currentLiteral.setLength(0);
		                        lastFinishedPart = i;
		                    }	                    
	                	}
	                	else {
	                		currentLiteral.append(ch);
	                	}
	                    break;
	                default:	                    
	                    currentLiteral.append(ch);
	                }
	            } else {	            	
	            	// Quoted text inside a field, quotes included, goes to the current segment as
	            	// is, so commas and braces in it neither split nor close the field.
	            	if (inQuote) {		            
		                segments[part].append(ch);
		                if (ch=='\'')
		                	inQuote = false;
		            }
		            else {		            
			            switch (ch) {		          
		                case '\'':		                	
		                	inQuote = true;
		                	segments[part].append(ch);
		                	break;		                 
		                // An unquoted '{' inside a field fails the parse with the
		                // too-many-open-braces error.
		                case '{':
		                    if (braceStack == 0) {
		                        throw new ZalmerioParserException(
		                                "There are too many open braces");
		                    } 		                    
		                    	braceStack++;
		                    	segments[part].append(ch);		                    
		                	break;
		                // Here '}' closes the field, so "{date, dd/MM/yyyy}" gives key "date" and
		                // data "dd/MM/yyyy" after trimming. Both buffers are then cleared for the
		                // next field.
		                case '}':
		                    if (braceStack == 0) {
		                    	part = 0;
		                        state = LITERAL_STATE;		                        
		                        addToList(segments[0].toString(), segments[1].toString().trim());			                        
		                        for (int j = 0; j < segments.length; j++) {
		                            segments[j].setLength(0);
		                        }		                        
		                        formatNumber++;
		                        lastFinishedPart = i;		                        
		                    }
		                    else {
		                    	braceStack--;
			                    segments[part].append(ch);
		                    }
		                    break;		               		                	
		                // Only the first unquoted comma separates key from data, so "{date,
		                // hh:mm:ss, SSS}" keeps "hh:mm:ss, SSS" as data.
		                case ',':
		                    if (part < 1) {
		                        part++;
		                    } else {
		                        segments[part].append(ch);
		                    }
		                    break;
		                default:
		                    segments[part].append(ch);
		                }
		            } //end else inQuote
	            } // end else CONVERTER
			} // end for
	        
	            // Ending inside a field means a '{' was never closed; i is set to the last index
	            // so the message underlines up to the end.
	            if (state == CONVERTER_STATE) {
	            	i = pattern.length() - 1;
	            	throw new ZalmerioParserException("There is an unmatched open brace");
	            }
	            // Text after the last field becomes a final literal converter.
	            if (currentLiteral.length() > 0) {
	            	String pat = currentLiteral.toString();
	            	addToList("literal",pat);
	                lastFinishedPart = pattern.length();
	            }
	        } catch (Exception e ) {	        	
	        	log.error("Failed to parsed pattern"+pattern,e);
	        	String message = e.getMessage()+"<BR>\n";
	        	message+="Please check pattern: <BR>" + pattern.substring(0,lastFinishedPart)+"<B><U>"+pattern.substring(lastFinishedPart,i+1)+"</U></B>"+pattern.substring(i+1,pattern.length());
	        	throw new ZalmerioParserException(message,e);
	        }
	    }
	    
	    /**
	     * A null or blank key means "string". A key like "choice: Level" gives key "choice" and
	     * column name "Level", but a leading colon is not split. An unknown key, or data that the
	     * converter rejects, raises ZalmerioParserException.
	     */
	    protected void addToList(String key, String pattern) throws ZalmerioParserException {
	    	if (key == null || (key = key.trim()).length() == 0) {
	    		key = "string";
	    	}
	    	String colName = null;
	    	int index = key.indexOf(":");
	    	if (index>0) {	
	    		colName = key.substring(index+1).trim();
	    		key = key.substring(0, index);
	    	}
	    	ZalmerioConverter converter = getConverterByKey(key);
	    	if (converter == null) {
	    		throw new ZalmerioParserException("Illegal field type - "+key.toLowerCase()+", Fileds = ["+getKeysListStr()+ "]");
	    	}
	    	try {
	    		if (colName != null && colName.length() > 0) {
	    			converter.setColumnName(colName);
	    		}
	    		converter.setData(pattern);
	    	}
	    	catch (Exception e ) {
	    		throw new ZalmerioParserException("Illegal pattern - "+ pattern+" for field "+key);
	    	}
	    	addToList(converter);
	    }
	    
	    /**
	     * Parses a sample pattern and prints the chain from its head; its "{}" becomes a string
	     * converter because the key is empty.
	     */
	    public static void main(String[] args) {
	    	 try {
		    	DefaultZalmerioParser parser = new DefaultZalmerioParser("{date, dd/MM/yyyy hh:mm:ss, SSS} {} {priority,DEBUG;INFO;WARN;ERROR} {string}");	
		    	parser.parse();
		    	System.out.println(parser.getHead().getPatternToEnd());
		    	System.out.println(parser.getHead().getZalmerioPatternToEnd());
	    	 }
	    	 catch (ZalmerioParserException e) {
	    		 System.out.println(e.getMessage());
	    	 }
	    }
}
