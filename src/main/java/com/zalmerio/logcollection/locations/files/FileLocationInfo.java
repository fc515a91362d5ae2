/*
 * Describes one file-based log location: a directory path plus a file name pattern that init()
 * splits into an ordered array of sub-patterns. Those sub-patterns are used in two directions.
 * getFileName joins their values for a query to build a concrete name. accept builds a
 * MessageFormat from their format strings to recognise existing files, which getFilesList and
 * updateSize collect by walking the directory tree. setConfiguration and getConfiguration map the
 * fields to and from an XML element, and init has to be called after the pattern is set, since
 * setFileNamePattern does not fill subPatterns.
 */
package com.zalmerio.logcollection.locations.files;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.patterns.DatePattern;
import com.zalmerio.logcollection.locations.files.patterns.FileNamePattern;
import com.zalmerio.logcollection.locations.files.patterns.FileSeqIdPattern;
import com.zalmerio.logcollection.locations.files.patterns.SimpleFileLocationInfoPattern;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class FileLocationInfo extends LocationInfo {

	private static final long serialVersionUID = -4820639541721201252L;

	public static final String FILE_TYPE = "File";
	
	public static final String PATH_ATT = "path"; 
	public static final String FILE_NAME_PATTERN_ATT = "fileNamePattern";
	public static final String RECURSE_SUB_DIRECTORIES_ATT = "recurseSubDirs";
	public static final String INCLUDE_PATTERN_ATT = "include";
	public static final String EXCLUDE_PATTERN_ATT = "exclude";
	public static final String COMPRESS_ATT = "compress";
	
	/**
	 * Placeholder path; getPath with useDefault true replaces it with the path of the system's
	 * default file packet writer.
	 */
	public static final String DEFAULT_COLLECTION_PATH = "[DEFAULT_COLLECTION_PATH]";

	protected String path;
	
	protected String fileNamePattern;

	protected boolean recurseSubDirs = false;
	
	protected String[] includePatterns;
	protected String[] excludePatterns;
	
	/**
	 * Ordered pieces of fileNamePattern produced by init; null until init runs on a non-empty
	 * pattern, and while null, resolved names are the empty string.
	 */
	protected FileLocationInfoPattern[] subPatterns;
	/**
	 * Built by accept only while this is null, so once set it is not rebuilt from later
	 * sub-patterns.
	 */
	protected MessageFormat messageFormat;
	
	protected boolean compress = false;
	
	protected FileRotationPolicy rotationPolicy;
	
	/** possible patterns type to use to support file naming pattern */
	private static final FileLocationInfoPattern[] patterns = new FileLocationInfoPattern[3];
	
	static {
		// Order matters: updatePatterns splits by [FILE_NAME] first, looks for date tokens only in
		// the text left between those matches, then [SEQ] tokens, and whatever remains becomes
		// literal text.
		patterns[0] = new FileNamePattern("\\[FILE_NAME\\]", true, 0);
		patterns[1] = new DatePattern("\\[date,([^\\]]+)\\]", true, 0);
		patterns[2] = new FileSeqIdPattern("\\[SEQ\\]", true, 0);
	}
	
	public String getType() {
		return FILE_TYPE;
	}

	/**
	 * parses the filename pattern looking for all patterns
	 */
	public void init() {
		if(fileNamePattern == null || fileNamePattern.length() == 0) {
			return;
		}
		
		List list = new LinkedList();
		
		updatePatterns(fileNamePattern, list, 0, 0);
				
		subPatterns = (FileLocationInfoPattern[]) list.toArray(new FileLocationInfoPattern[list.size()]);
	}
	
	/**
	 * Splits text with the placeholder regex at patternIndex and sends the gaps before, between
	 * and after matches to the next placeholder type; text past the last type becomes a simple
	 * literal. pos is the next position number, and the updated value is returned. Example:
	 * "[FILE_NAME]_[date,MMddyyyyHH].log" yields file name (0), simple "_" (1), date
	 * "[date,MMddyyyyHH]" (2) and simple ".log" (3).
	 */
	protected int updatePatterns(String text, List out, int patternIndex, int pos) {
		Pattern regex = null;
		
		if(patternIndex < 0 || patternIndex >= patterns.length) {
			out.add(new SimpleFileLocationInfoPattern(text, false, pos));
			pos++;
			return pos;
		}
		
		FileLocationInfoPattern fileLocationPattern = patterns[patternIndex];
		regex = Pattern.compile(fileLocationPattern.getPattern());
		
		Matcher matcher = regex.matcher(text);
		int index = 0;
		int start = 0;
		int end = 0;
		String part;
		boolean found = false; 
		// find(index) resumes at the end of the previous match, so matches are taken left to right
		// without overlap.
		while(matcher.find(index)) {
			found = true;
			String group = matcher.group();
			start = matcher.start();
			
			// The gap before this match is split by the remaining placeholder types before this
			// match is added, which keeps position numbers in textual order.
			if(start > index) {
				part = text.substring(index, start);
				
				pos = updatePatterns(part, out, patternIndex + 1, pos);
			}

			// A fresh instance of the same type is created for each match and given the matched
			// text, e.g. "[date,MMddyyyyHH]", not the regex.
			FileLocationInfoPattern newPattern = FileLocationInfoPattern.getPatternByType(fileLocationPattern.getType());
			newPattern.setPattern(group);
			newPattern.setPosition(pos++);
			
			out.add(newPattern);
			
			end = matcher.end();
			
			index = end;
		}
		
		// Text after the last match is split further; when nothing matched, the whole text goes to
		// the next type instead.
		if(found && end < text.length()) {
			part = text.substring(end);
			pos = updatePatterns(part, out, patternIndex + 1, pos);
		}

		if(!found) {
			pos = updatePatterns(text, out, patternIndex + 1, pos);
		}
		
		return pos;
	}
	
	public String getFileName() {
		return getFileName(null);
	}
	
	/**
	 * gets the file name corresponding to the file naming pattern
	 */
	public String getFileName(FileLocationInfoQuery query) {
		// Appends each piece's value for the query in position order; with no parsed pieces the
		// result is "".
		StringBuffer sb = new StringBuffer();
		for(int i = 0; subPatterns != null && i < subPatterns.length; i++) {
			sb.append(subPatterns[i].getValue(query));
		}
		return sb.toString();
	}
	
	/**
	 * checks to see if this file uses location pattern of type type
	 */
	public boolean usesFileLocationInfoPattern(String type) {
		if(type == null) {
			return false;
		}
		
		for(int i = 0; subPatterns != null && i < subPatterns.length; i++) {
			if(type.equals(subPatterns[i].getType())) {
				return true;
			}
		}
		return false;
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// An absent path or pattern attribute sets the field to null, overwriting any earlier
		// value.
		setPath(XMLUtil.getAttribute(elem, PATH_ATT, null));

		setFileNamePattern(XMLUtil.getAttribute(elem, FILE_NAME_PATTERN_ATT, null));

		setRecurseSubDirs(XMLUtil.getAttribute(elem, RECURSE_SUB_DIRECTORIES_ATT, false));
		
		// Split on commas without trimming, so "*.log, *.txt" keeps the leading space in the
		// second entry; an absent attribute keeps the previous array.
		String includePatternsStr = XMLUtil.getAttribute(elem, INCLUDE_PATTERN_ATT, null);
		if(includePatternsStr != null) {
			includePatterns = includePatternsStr.split(",");
		}

		String excludePatternsStr = XMLUtil.getAttribute(elem, EXCLUDE_PATTERN_ATT, null);
		if(excludePatternsStr != null) {
			excludePatterns = excludePatternsStr.split(",");
		}
		
		// Runs after setFileNamePattern, so this attribute, false when absent, replaces the
		// compression a .gz or .zip pattern switched on.
		setCompress(XMLUtil.getAttribute(elem, COMPRESS_ATT, false));
		
		Account acc = null;
		
		// An Account child with an id is looked up in the address book first. Without an id, or
		// when the lookup finds nothing, an account is built and configured from the element
		// itself. The result, possibly null, replaces the current account.
		Element accElem = XMLUtil.getElementByTagName(elem, "Account");
		if(accElem != null) {
			if(accElem.hasAttribute("id")) {
				acc = AddressBook.getInstance().getAccountById(accElem.getAttribute("id"));
			}

			if(acc == null) {
				acc = (Account) Configurator.createInstance(accElem);
				if(acc != null) {
					acc.setConfiguration(accElem);
				} 
			}
			
			setAccount(acc);
		}
		// A FileRotationPolicy child replaces the current policy; without one the existing policy
		// is kept.
		Element rotationPolicyElem = XMLUtil.getElementByTagName(elem, "FileRotationPolicy");
		if(rotationPolicyElem != null) {
			FileRotationPolicy rotationPolicy = new FileRotationPolicy();
			rotationPolicy.setConfiguration(rotationPolicyElem);
			setRotationPolicy(rotationPolicy);
		}
		
	}

	public Element getConfiguration(Document doc) {

		Element elem = super.getConfiguration(doc);
		
		if(path != null) {
			elem.setAttribute(PATH_ATT, path);
		}
		
		if(fileNamePattern != null) {
			elem.setAttribute(FILE_NAME_PATTERN_ATT, fileNamePattern);
		}
		
		elem.setAttribute(RECURSE_SUB_DIRECTORIES_ATT, String.valueOf(recurseSubDirs));
		
		if(includePatterns != null && includePatterns.length > 0) {
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < includePatterns.length; i++) {
				if(sb.length() > 0) {
					sb.append(",");
				}
				
				sb.append(includePatterns[i]);
			}
			elem.setAttribute(INCLUDE_PATTERN_ATT, sb.toString());
		}

		if(excludePatterns != null && excludePatterns.length > 0) {
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < excludePatterns.length; i++) {
				if(sb.length() > 0) {
					sb.append(",");
				}
				sb.append(excludePatterns[i]);
			}
			elem.setAttribute(EXCLUDE_PATTERN_ATT, sb.toString());
		}
		
		elem.setAttribute(COMPRESS_ATT, String.valueOf(isCompress()));
		
		if(rotationPolicy != null) {
			Element rotationElem = rotationPolicy.getConfiguration(doc);
			if(rotationElem != null)
				elem.appendChild(rotationElem);
		}
		
		return elem;
	}
	
	/**
	 * checks if this file location info uses dynamic variable as part of its name 
	 */
	public boolean useDynamicPattern() {
		if(subPatterns == null || subPatterns.length == 0) {
			return false;
		}
		
		for(int i = 0; i < subPatterns.length; i++) {
			if(subPatterns[i].isDynamic()) {
				return true;
			}
		}
		
		return false;
	}

	public String getPath() {
		return getPath(true);
	}
	
	public String getPath(boolean useDefault) {
		return getPath(useDefault, true);
	}

	/**
	 * With useDefault, the placeholder path is resolved through the default writer's location;
	 * with dereference, environment variables in the result are expanded.
	 */
	public String getPath(boolean useDefault, boolean dereference) {
		String result = path; 
		
		if(useDefault && path != null && path.equals(DEFAULT_COLLECTION_PATH)) {
			result = getDefaultFileLocationPath(dereference);
		}
	
		if(dereference) {
			return ZalmerioUtil.replaceWithEnvVariables(result);
		}
		
		return result;
		
	}
	public void setPath(String path) {
		this.path = path;
	}

	public String getFileNamePattern() {
		return fileNamePattern;
	}

	public void setFileNamePattern(String fileNamePattern) {
		this.fileNamePattern = fileNamePattern;
		
		if(fileNamePattern != null) {
			// Only ever turns compression on; other extensions leave the current flag as it is.
			if(fileNamePattern.endsWith(".gz") || fileNamePattern.endsWith(".zip")) {
				setCompress(true);
			}
		}
	}

	public String getFullPath() {
		// Joins with a backslash and uses the raw pattern, so placeholders such as [SEQ] appear
		// unresolved.
		return getPath() + "\\" + getFileNamePattern();
	}
	
	public boolean isRecurseSubDirs() {
		return recurseSubDirs;
	}

	public void setRecurseSubDirs(boolean recurseSubDirs) {
		this.recurseSubDirs = recurseSubDirs;
	}

	public String[] getIncludePatterns() {
		return includePatterns;
	}

	public String[] getExcludePatterns() {
		return excludePatterns;
	}

	public static void main(String[] args) {
		FileLocationInfo info = new FileLocationInfo();
		info.setFileNamePattern("[FILE_NAME]_[date,MMddyyyyHH].log");
		info.init();
		FileLocationInfoQuery query = new FileLocationInfoQuery();
		query.setTime(new Date().getTime());
		String fileName = info.getFileName(query);
		
		System.out.println(fileName);
	}

	public void close() {
		
	}

	/**
	 * updates message format object for this pattern
	 */
	protected void updateMessageFormat() {
		// Joins each piece's format string, by default its pattern text, into the MessageFormat
		// that accept uses to match existing file names.
		if(subPatterns == null || subPatterns.length == 0) {
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < subPatterns.length; i++) {
			sb.append(subPatterns[i].getFormatString());
		}
		
		messageFormat = new MessageFormat(sb.toString());
	}
	
	public HashMap getFilesList() {
		return getFilesList(true);
	}

	
	/**
	 * Maps each directory path relative to getPath(), "" for the top directory, to a LinkedList of
	 * the accepted files directly inside it; a missing or non-directory path gives an empty map.
	 */
	public HashMap getFilesList(boolean readSubDirs) {
		HashMap filesMap = new HashMap();
		
		File dir = new File(getPath());
		
		if(dir.exists() && dir.isDirectory()) {
			addFiles("", dir, filesMap);
		}
		
		return filesMap;
	}
	
	/**
	 * Depth-first walk: accept passes every subdirectory, so all levels are visited, and files are
	 * grouped under path, the relative path of dir.
	 */
	protected void addFiles(String path, File dir, HashMap filesMap) {
		if(dir == null || !dir.isDirectory() || filesMap == null) {
			return;
		}

		File[] files = dir.listFiles();
		if(files == null) {
			return;
		}

		String newPath;
		for(int i = 0; i < files.length; i++) {
			newPath = path;

			if(accept(files[i])) {
				if(files[i].isDirectory()) {

					// Child paths start with the bare name at the top level and reuse an existing
					// trailing separator. Otherwise they continue with a backslash when path
					// already contains one, and with a forward slash if not: "" then "logs" gives
					// "logs", then "logs/old".
					if(path == null || path.length() == 0) 
						newPath = files[i].getName();
					else 
						if(path.endsWith("/") || path.endsWith("\\"))
							newPath = path + files[i].getName();
						else {
							if(newPath.indexOf("\\") != -1)
								newPath = path + "\\" + files[i].getName();
							else {
								newPath = path + "/" + files[i].getName();
							}
						}
					// dir
					addFiles(newPath, files[i], filesMap);
				} else {
					LinkedList filesList = (LinkedList) filesMap.get(path);
					if(filesList == null) {
						filesList = new LinkedList();
						filesMap.put(path, filesList);
					}
					filesList.add(files[i]);
				}
			}
		}
	}
	
	/**
	 * Directories are always accepted so addFiles can descend into them. A file is accepted when
	 * the message format parses its name without a ParseException, and any other object is
	 * rejected.
	 */
	public boolean accept(Object candidate) {
		if(messageFormat == null) {
			updateMessageFormat();
		}
		
		if(candidate instanceof File) {
			File f = (File) candidate;
	
			if(f.isDirectory()) {
				return true;
			}
			
			Object formattedObject = null;
			
			try {
				formattedObject = messageFormat.parse(f.getName());
			} catch(ParseException e) {
				return false;
			}

			if(formattedObject != null) {
				return true;
			}
		}
		
		return false;
	}
	
	public String getLocationDescription() {
		return null;
	}
	public String getKey() {
		// The "*;*" separator keeps type, resolved path and raw pattern apart in one key string.
		return getType() + "*;*" + getPath() + "*;*" + getFileNamePattern();
	}

	/**
	 * checks to see if this pattern uses a pattern of type type
	 */
	public boolean hasPatternFromType(String type) {
		if(subPatterns != null) {
			for(int i = 0; i < subPatterns.length; i++) {
				if(subPatterns[i].getType().equals(type)) {
					return true;
				}
			}
		} else {
			return false;
		}
		
		return false;
	}
	
	/**
	 * gets the pattern of type type if exists or null if no sub pattern using that type
	 */
	public String getPatternByType(String type) {
		if(subPatterns != null) {
			for(int i = 0; i < subPatterns.length; i++) {
				if(subPatterns[i].getType().equals(type)) {
					return subPatterns[i].getPattern();
				}
			}
		} else {
			return null;
		}
		
		return null;
	}

	/**
	 * gets the last pattern value of the file if it corresponds to a simple type
	 */
	public String getFilePatternSuffix() {
		// For "[FILE_NAME]_[date,MMddyyyyHH].log" this returns ".log"; when the last piece is a
		// placeholder the result is "".
		if(subPatterns != null && subPatterns.length > 0 && subPatterns[subPatterns.length - 1].getType().equals("simple"))
			return subPatterns[subPatterns.length - 1].getPattern();

		return "";
	}

	/**
	 * Arrays, each sub-pattern and the message format are copied, so the clone can be changed
	 * without touching this instance. Other fields, such as rotationPolicy, stay as super.clone
	 * returned them.
	 */
	public Object clone() {
		FileLocationInfo info = null;
		
		info = (FileLocationInfo) super.clone();
		
		String[] includePs = includePatterns != null ? includePatterns.clone() : null; 
		String[] excludePs = excludePatterns != null ? excludePatterns.clone() : null;
		FileLocationInfoPattern[] subPs = subPatterns != null ? new FileLocationInfoPattern[subPatterns.length] : null;
	
		if(subPs != null) {
			for(int i = 0; i < subPs.length; i++) {
				subPs[i] = (FileLocationInfoPattern) subPatterns[i].clone();
			}
		}
		
		MessageFormat msgFormat = messageFormat != null ? (MessageFormat) messageFormat.clone() : null;

		info.includePatterns = includePs;
		info.excludePatterns = excludePs;
		info.subPatterns = subPs;
		info.messageFormat = msgFormat;
		
		return info;
	}
	
	public static String getDefaultFileLocationPath(boolean dereference) {
		LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
		// Only a FilePacketWriter has a path; any other writer type is treated as no writer.
		Object defaultWriter = sysMgr.getDefaultPacketWriter();
		FilePacketWriter pw = (defaultWriter instanceof FilePacketWriter) ? (FilePacketWriter)defaultWriter : null;
		FileLocationInfo defaultWriterLocationInfo = pw != null ? pw.getFileLocationInfo() : null;

		// The writer's own path is read with useDefault false, so a writer configured with the
		// placeholder does not lead back here.
		if(defaultWriterLocationInfo != null)
			return defaultWriterLocationInfo.getPath(false, dereference);
		
		return null;
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public FileLocationInfoPattern[] getSubPatterns() {
		return subPatterns;
	}

	public String toString() {
		return "path: " + path +  ", fileNamePattern: " + fileNamePattern;
	}

	/**
	 * Walks the directory the same way as getFilesList and passes the summed byte length of every
	 * accepted file to setSize.
	 */
	public void updateSize() {
		long size = 0;
		
		HashMap filesMap = new HashMap();
		
		File dir = new File(getPath());
		
		if(dir.exists() && dir.isDirectory()) {
			addFiles("", dir, filesMap);
		}
		
		if(filesMap != null) {
			Iterator it = filesMap.values().iterator();
			while(it.hasNext()) {
				List list = (List)it.next();
				if(list != null) {
					for(int i = 0; i < list.size(); i++) {
						File f = (File) list.get(i);
						size += f.length();
					}
				}
			}
		}
		
		setSize(size);
	}

	public FileRotationPolicy getRotationPolicy() {
		return rotationPolicy;
	}

	public void setRotationPolicy(FileRotationPolicy rotationPolicy) {
		this.rotationPolicy = rotationPolicy;
	}
}
