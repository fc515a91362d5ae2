/*
 * Abstract base for one piece of a file name pattern: it holds the matched text, a regex flag and
 * its position. It also maps type names to implementing classes, so FileLocationInfo can create a
 * fresh piece of the same type for each match. Subclasses supply getType and getValue, and may
 * override the defaults getFormatString and isDynamic.
 */
package com.zalmerio.logcollection.locations.files;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

public abstract class FileLocationInfoPattern implements Cloneable, Serializable {
	protected String pattern;
	
	protected boolean isRegExp;
	
	protected int position;

	/**
	 * Keys are type strings such as "simple", which FileLocationInfo compares with getType; values
	 * are class names instantiated through Configurator.
	 */
	protected static final HashMap patterns = new HashMap();
	
	protected static final Logger log = Logger.getLogger(FileLocationInfoPattern.class);
	
	static {
		patterns.put("date", "com.zalmerio.logcollection.locations.files.patterns.DatePattern");
		patterns.put("fileName", "com.zalmerio.logcollection.locations.files.patterns.FileNamePattern");
		patterns.put("simple", "com.zalmerio.logcollection.locations.files.patterns.SimpleFileLocationInfoPattern");
		patterns.put("fileSeqId", "com.zalmerio.logcollection.locations.files.patterns.FileSeqIdPattern");
	}

	public static FileLocationInfoPattern getPatternByType(String type) {
		String clsName = (String) patterns.get(type);
		
		return (FileLocationInfoPattern) Configurator.createInstance(clsName);
	}
	
	/**
	 * gets the type of this pattern
	 */
	public abstract String getType();
	
	/**
	 * gets the value of this pattern
	 */
	public abstract String getValue(FileLocationInfoQuery query);
	
	/**
	 * FileLocationInfo joins these into one MessageFormat, so by default the pattern text is used
	 * as is.
	 */
	public String getFormatString() {
		return getPattern();
	}
	
	/**
	 * checks if this file location info uses dynamic variable as part of its name 
	 */
	public boolean isDynamic() {
		return false;
	}
	
	public FileLocationInfoPattern() {}
	
	public FileLocationInfoPattern(String pattern) {
		this(pattern, false, 0);
	}
	
	public FileLocationInfoPattern(String pattern, boolean isRegExp, int position) {
		this.pattern = pattern;
		this.isRegExp = isRegExp;
		this.position = position;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public boolean isRegExp() {
		return isRegExp;
	}

	public void setRegExp(boolean isRegExp) {
		this.isRegExp = isRegExp;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Shallow copy; the class implements Cloneable, so the catch branch, which would return null,
	 * is not expected to run.
	 */
	public Object clone() {
		FileLocationInfoPattern pattern = null;
		
		try {
			pattern = (FileLocationInfoPattern) super.clone();
		} catch(CloneNotSupportedException e) {
			log.error("Failed to clone file location info with pattern "+ pattern, e);
		}
		
		return pattern;
	}
}
