/*
 * Java regex capabilities that also report a literal prefix taken from the start of the compiled
 * pattern.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.search.regex.JavaUtilRegexCapabilities;

@SuppressWarnings("serial")
public class ZalmerioJavaUtilRegexCapabilities extends JavaUtilRegexCapabilities {

	String prefix = ""; 

	public ZalmerioJavaUtilRegexCapabilities() {
		super();
	}

	public ZalmerioJavaUtilRegexCapabilities(int flags) {
		super(flags);
	}

	public void compile(String pattern) {
		super.compile(pattern);		
		// Extract prefix
		Pattern p = Pattern.compile("\\w+");
		Matcher m = p.matcher(pattern);
		if( m.find() ) {
			if( m.start() == 0 ) {
				String g = m.group();
				if( pattern.indexOf('|') >= 0 )
					g = "";
				else if( m.end() < pattern.length() && "*?+{".indexOf(pattern.charAt(m.end())) >= 0 )
					g = g.substring(0, g.length()-1);
				if( g!=null && g.length()>0 )
					prefix = g; 
			}
		}
	}

	@Override 
	public String prefix() {
		return prefix;
	}

}
