/*
 * Holds how a collected log file is rotated: by date, by file size, both, or not at all, and
 * round-trips that setting through a FileRotationPolicy XML element. setConfiguration reads the
 * attributes into the fields, and getConfiguration writes back only the attributes that the
 * current rotation type uses. isDateRotation and isSizeRotation let callers test the type, and the
 * combined type counts as both.
 */
package com.zalmerio.logcollection.locations.files;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class FileRotationPolicy implements Serializable{

    private static final long serialVersionUID = -3186839629598785003L;
	public final static String NONE					= "NONE";
	public final static String BY_DATE				= "byDate";
	public final static String BY_FILE_SIZE			= "byFileSize";
	public final static String BY_DATE_AND_FILE_SIZE		= "byDateAndFileSize";
	
	public final static String HOURLY				= "hourly"; 
	public final static String DAILY				= "daily"; 
	
	public final static String FILE_ROTATION_POLICY_TAG		= "FileRotationPolicy";
	public final static String ROTATION_POLICY_TYPE_ATT		= "rotationPolicyType";
	public final static String DATE_ROTATION_TYPE_ATT		= "dateRotationType";
	public final static String FILE_ROTATION_SIZE_ATT		= "fileRotationSize";
	public final static String FILE_ROTATION_SIZE_UNIT_ATT	= "fileRotationSizeUnit";
	
	/**
	 * Read once, when the class loads, from the collection properties; falls back to 10 when the
	 * property is absent.
	 */
	public final static long AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES = 
		Configuration.getInstance().
		getPropertiesManager().getPropertyAsLong("collection.autoRotationSizeForCompressedFiles", 10L);
	
	/**
	 * Also read once at class load; defaults to 3 when the property is absent.
	 */
	public final static int AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES = 
		Configuration.getInstance().
		getPropertiesManager().getPropertyAsInt("collection.autoRotationSizeUnitForCompressedFiles", 3);
	
	protected String rotationType = NONE;
	protected String dateRotationType;
	protected long fileSize = 0;
	protected int fileSizeUnit = 0;
	
	public FileRotationPolicy(String rotationType){
		super();
		this.rotationType = rotationType;
	}
	
	public FileRotationPolicy(){
		super();
	}
	
	public String getRotationType(){
		return this.rotationType;
	}
	
	/**
	 * Each missing attribute falls back to a default: NONE for the type, null for the date type,
	 * and 0 for size and unit. All four setters run on every call, so earlier values are always
	 * replaced, never merged.
	 */
	public void setConfiguration(Element elem){
		setRotationType(XMLUtil.getAttribute(elem, ROTATION_POLICY_TYPE_ATT, NONE));
		setDateRotationType(XMLUtil.getAttribute(elem, DATE_ROTATION_TYPE_ATT, null));
		setFileSize(XMLUtil.getAttribute(elem, FILE_ROTATION_SIZE_ATT, 0L));
		setFileSizeUnit(XMLUtil.getAttribute(elem, FILE_ROTATION_SIZE_UNIT_ATT, 0));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = null;
		
		// When rotationType holds the NONE constant itself, no element is built and null is
		// returned, so callers must handle a null result.
		if (rotationType != NONE){
			elem = doc.createElement(FILE_ROTATION_POLICY_TAG);
			elem.setAttribute(ROTATION_POLICY_TYPE_ATT, String.valueOf(rotationType));
			// The date granularity is written only for the date-based types and only when one is
			// set. For example, byDate with daily yields rotationPolicyType=byDate and
			// dateRotationType=daily, with no size attributes.
			if ((rotationType.equals(BY_DATE_AND_FILE_SIZE) || rotationType.equals(BY_DATE)) && dateRotationType != null){
				elem.setAttribute(DATE_ROTATION_TYPE_ATT, dateRotationType);
			}
			
			// Size and unit are written for both size-based types, even when they are still 0.
			if ((rotationType.equals(BY_DATE_AND_FILE_SIZE) || rotationType.equals(BY_FILE_SIZE))){
				elem.setAttribute(FILE_ROTATION_SIZE_ATT, String.valueOf(fileSize));
				elem.setAttribute(FILE_ROTATION_SIZE_UNIT_ATT, String.valueOf(fileSizeUnit));
			}
		}
	
		return elem;
	}

	public boolean isDateRotation(){
		// A null type counts as no date rotation.
		if (rotationType != null && (rotationType.equals(BY_DATE_AND_FILE_SIZE) || rotationType.equals(BY_DATE))){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isSizeRotation(){
		// A null type counts as no size rotation.
		if (rotationType != null && (rotationType.equals(BY_DATE_AND_FILE_SIZE) || rotationType.equals(BY_FILE_SIZE))){
			return true;
		}else{
			return false;
		}
	}
	
	public void setRotationType(String rotationType){
		this.rotationType = rotationType;
	}
	
	public String getDateRotationType() {
		return dateRotationType;
	}

	public void setDateRotationType(String dateRotationType) {
		this.dateRotationType = dateRotationType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileSizeUnit() {
		return fileSizeUnit;
	}

	public void setFileSizeUnit(int fileSizeUnit) {
		this.fileSizeUnit = fileSizeUnit;
	}

}
