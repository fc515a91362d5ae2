/*
 * Stands for the "[FILE_NAME]" token of a file-path pattern, which resolves to the file name
 * carried by a query.
 */
package com.zalmerio.logcollection.locations.files.patterns;

import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

public class FileNamePattern extends FileLocationInfoPattern{

	private static final long serialVersionUID = -652171190714414972L;
	public final static String FILE_NAME_PATTERN_TYPE = "fileName";
	public final static String FILE_NAME_PATTERN = "\\[FILE_NAME\\]";
	
	public FileNamePattern(){
		super();
	}
	
	public FileNamePattern(String pattern){
		super(pattern);
	}
	
	public FileNamePattern(String pattern, boolean isRegExp, int position){
		super(pattern, isRegExp, position);
	}

	public String getType(){
		return FILE_NAME_PATTERN_TYPE;
	}
	
	/**
	 * Without a query the raw pattern text is returned, so the token stays unexpanded.
	 */
	public String getValue(FileLocationInfoQuery query){
		return (query == null)? getPattern() : query.getFileName();
	}
	
	public boolean isDynamic(){
		return true;
	}
	
	/**
	 * Only the position is emitted, e.g. "{0}" for position 0, with no type tag such as the date
	 * pattern writes.
	 */
	public String getFormatString(){
		return new StringBuilder().
		append("{").
		append(String.valueOf(getPosition())).
		append("}").
		toString();
	}

}
