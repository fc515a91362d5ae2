/*
 * Stands for the "[SEQ]" token of a file-path pattern, which resolves to the sequence number
 * carried by a query.
 */
package com.zalmerio.logcollection.locations.files.patterns;

import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

public class FileSeqIdPattern extends FileLocationInfoPattern {

	private static final long serialVersionUID = -3765887663915873927L;
	public final static String FILE_SEQ_ID_PATTERN_TYPE = "fileSeqId";
	public final static String FILE_SEQ_ID_PATTERN = "\\[SEQ\\]";
	
	public FileSeqIdPattern(){
		super();
	}
	
	public FileSeqIdPattern(String pattern){
		super(pattern);
	}
	
	public FileSeqIdPattern(String pattern, boolean isRegExp, int position){
		super(pattern, isRegExp, position);
	}

	public String getType(){
		return FILE_SEQ_ID_PATTERN_TYPE;
	}
	
	/**
	 * Without a query the raw pattern text is returned; otherwise the sequence is rendered in
	 * decimal, so 7 becomes "7".
	 */
	public String getValue(FileLocationInfoQuery query){
		return (query == null)? getPattern() : String.valueOf(query.getSeq());
	}
	
	public boolean isDynamic(){
		return true;
	}
	
	/**
	 * Emits only the position, e.g. "{3}" for position 3, with no type tag.
	 */
	public String getFormatString(){
		return new StringBuilder().
		append("{").
		append(String.valueOf(getPosition())).
		append("}").
		toString();
	}

}
