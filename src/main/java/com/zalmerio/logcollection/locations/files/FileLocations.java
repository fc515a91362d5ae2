/*
 * Holds file locations in two forms: path strings read from XML File elements, and File objects
 * added at run time, with a HashSet keeping the File list free of duplicates. getFilesArr prefers
 * the File objects and otherwise builds Files from the stored names.
 */
package com.zalmerio.logcollection.locations.files;

import com.zalmerio.logcollection.data.Locations;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class FileLocations extends Locations {

	public static final String FILE_LOCATIONS_TYPE = "FileLocations";
	
	public static final String FILE_NAME_TAG = "File";
	public static final String PATH_ATT = "path";

	protected List fileNames = new LinkedList();
	protected List files = new LinkedList();
	
	/** set of all added files, used to avoid duplicates */
	protected HashSet filesSet = new HashSet();

	public String getType() {
		return FILE_LOCATIONS_TYPE;
	}
	
	public void addFileName(String fileName) {
		fileNames.add(fileName);
	}
	
	public String[] getFileNamesArr() {
		return (String[]) fileNames.toArray(new String[fileNames.size()]);
	}

	/**
	 * Duplicates are detected by File.equals, which compares pathnames, so one file reached
	 * through two different path strings is kept twice.
	 */
	public void addFile(File file) {
		if(!filesSet.contains(file)){
			filesSet.add(file);
			files.add(file);
		}
	}
	
	/**
	 * Once any File has been added, the configured names are ignored here.
	 */
	public File[] getFilesArr() {
		if(files != null && files.size() > 0) {
			return (File[]) files.toArray(new File[files.size()]);
		}
		
		if(fileNames != null) {
			List fileList = new LinkedList();
			
			for(int i = 0; i < fileNames.size(); i++) {
				fileList.add(new File((String)fileNames.get(i)));
			}
			
			return (File[]) fileList.toArray(new File[fileList.size()]);
		}
		
		return null;
	}
	
	public void setConfiguration(Element elem) {
		
		// filesSet is cleared here as well, so a file added earlier is not treated as a duplicate by
		// addFile.
		fileNames.clear();
		files.clear();
		filesSet.clear();
	
		List list = XMLUtil.getChildsElementsByTagName(elem, FILE_NAME_TAG);
		
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String path = XMLUtil.getAttribute(e, PATH_ATT, null);
				if(path != null) {
					addFileName(path);
				}
			}
		}
		
	}
	
	/**
	 * Writes each File's absolute path and then each name. setConfiguration reads all of them back
	 * as names, so after a round trip the Files become entries in fileNames.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if(files != null && files.size() > 0) {
			for(int i = 0; i < files.size(); i++) {
				File f = (File) files.get(i);
				Element e = doc.createElement(FILE_NAME_TAG);
				e.setAttribute(PATH_ATT, f.getAbsolutePath());
				elem.appendChild(e);
			}
		} 
		
		if(fileNames != null && fileNames.size() > 0) {
			for(int i = 0; i < fileNames.size(); i++) {
				String path = (String) fileNames.get(i);
				Element e = doc.createElement(FILE_NAME_TAG);
				e.setAttribute(PATH_ATT, path);
				elem.appendChild(e);
			}
		}
		
		return elem;
	}
}
