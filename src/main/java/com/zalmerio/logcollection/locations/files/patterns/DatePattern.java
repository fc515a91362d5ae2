/*
 * Expands a "[date,FORMAT]" file-path token into the query time, formatted with FORMAT as a
 * SimpleDateFormat pattern. The format is parsed out of the pattern text by updatePattern whenever
 * the pattern is set through the argument constructors or setPattern.
 */
package com.zalmerio.logcollection.locations.files.patterns;

import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatePattern extends FileLocationInfoPattern{

	private static final long serialVersionUID = 2437101357887077113L;
	public final static String DATE_PATTERN_TYPE = "date";
	public final static String DATE_PATTERN = "\\[date,([^\\]]+)\\]";

	protected SimpleDateFormat sdf;
	protected String dateFormat; 
	
	public DatePattern(){
		super();
	}
	
	public DatePattern(String pattern){
		super(pattern);
		updatePattern();
	}
	
	public DatePattern(String pattern, boolean isRegExp, int position){
		super(pattern, isRegExp, position);
		updatePattern();
	}

	/**
	 * The whole pattern must match, so "[date,yyyyMMdd]" yields dateFormat "yyyyMMdd". A pattern
	 * that does not match leaves the earlier format and formatter untouched.
	 */
	protected void updatePattern(){
		if (pattern != null){
			Pattern p = Pattern.compile(DATE_PATTERN);
			Matcher m = p.matcher(getPattern());
			
			if (m.matches()){
				dateFormat = m.group(1);
				sdf = new SimpleDateFormat(dateFormat);
			}
		}
	}
	
	public void setPattern(String pattern){
		super.setPattern(pattern);
		updatePattern();
	}
	
	public String getType(){
		return DATE_PATTERN_TYPE;
	}
	
	public String getValue(FileLocationInfoQuery query){
		if (sdf == null){
			return null;
		}
		
		// Without a query the time is 0, so the epoch instant is formatted in the default time
		// zone.
		long time = (query == null)? 0 : query.getTime();
		return sdf.format(new Date(time));
	}
	
	public boolean isDynamic(){
		return true;
	}
	
	/**
	 * With position 2 and format yyyyMMdd, this gives "{2,date,yyyyMMdd}".
	 */
	public String getFormatString(){
		return new StringBuilder().
		append("{").
		append(String.valueOf(getPosition())).
		append(",date,").
		append(dateFormat).
		append("}").
		toString();
	}

	public String getDateFormat() {
		return dateFormat;
	}	
}
