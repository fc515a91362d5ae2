/*
 * Decides by age whether files should be archived or deleted. Each check compares the time elapsed
 * since a given millisecond timestamp against a threshold built from an age and a time unit type.
 * setConfiguration reads both pairs from attributes with defaults, and getConfiguration writes all
 * four values back.
 */
package com.zalmerio.logcollection.storage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StoragePolicy implements Cloneable{
	
	public static final String STORAGE_POLICY_TAG =
		"StoragePolicy";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	
	public static final String ARCHIVE_FILES_AGE_ATT = "archiveFilesAge";
	public static final String ARCHIVE_FILES_TIME_UNIT_ATT = "archiveFilesTimeUnit";

	public static final String DELETE_FILES_AGE_ATT = "deleteFilesAge";
	public static final String DELETE_FILES_TIME_UNIT_ATT = "deleteFilesTimeUnit";
	
	protected static final Logger log =
		Logger.getLogger(StoragePolicy.class);
	
	protected String id;
	protected String name;
	
	/**
	 * An age of -1 turns the matching check off, so a policy built without setConfiguration starts
	 * with both checks off.
	 */
	protected long archiveFilesAge = -1;
	protected int archiveFilesTimeUnitType = 0;
	
	protected long deleteFilesAge = -1;
	protected int deleteFilesTimeUnitType = 0;

	/**
	 * Check if need to archive Files
	 * @param time
	 * @return true - if the file should be archived, otherwise - false 
	 */
	public boolean needToArchive(long time){
		// With age 30 and type 5, the threshold is 30*1000*60*60*24 = 2,592,000,000 ms, so a time
		// that far or farther in the past returns true.
		if (archiveFilesAge != -1 &&
				System.currentTimeMillis() - time >= getArchiveFilesAgeInMs()){
			return true;
		}
		return false;
	}
	
	/**
	 * Check if need to delete Files
	 * @param time
	 * @return true - if the file should be deleted, otherwise - false 
	 */
	public boolean needToDelete(long time){
		if (deleteFilesAge != -1 &&
				System.currentTimeMillis() - time >= getDeleteFilesAgeInMs()){
			return true;
		}
		return false;
	}
	
	protected long getArchiveFilesAgeInMs(){
		return getAgeInMS(archiveFilesTimeUnitType, archiveFilesAge);
	}

	protected long getDeleteFilesAgeInMs(){
		return getAgeInMS(deleteFilesTimeUnitType, deleteFilesAge);
	}
	
	/**
	 * Converts an age given in the time unit type to milliseconds,
	 * multiplying up through each unit below the given type
	 * @param type
	 * @param age
	 * @return
	 */
	protected long getAgeInMS(int type, long age){
		// The multipliers accumulate as type rises: type 0 or 1 returns age unchanged, type 2
		// gives age*1000, types 5 and 6 both give age*86,400,000, and type 8 gives
		// age*31,104,000,000. A negative age stays negative.
		long result = age;
		if (type >= 2){
			result *= 1000;
		}
		if (type >= 3){
			result *= 60;
		}
		if (type >= 4){
			result *= 60;
		}
		if (type >= 5){
			result *= 24;
		}
		if (type >= 7){
			result *= 30;
		}
		if (type >= 8){
			result *= 12;
		}
		return result;
	}
	
	public void setConfiguration(Element elem){
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		
		// Missing attributes fall back to archiving at 30 with type 5 and deleting at 12 with type
		// 7; type 7 with 12 gives 12*2,592,000,000 = 31,104,000,000 ms.
		setArchiveFilesAge(XMLUtil.getAttribute(elem, ARCHIVE_FILES_AGE_ATT, (long)30));
		setArchiveFilesTimeUnitType(XMLUtil.getAttribute(elem, ARCHIVE_FILES_TIME_UNIT_ATT, 5));
		
		setDeleteFilesAge(XMLUtil.getAttribute(elem, DELETE_FILES_AGE_ATT, (long)12));
		setDeleteFilesTimeUnitType(XMLUtil.getAttribute(elem, DELETE_FILES_TIME_UNIT_ATT, 7));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(STORAGE_POLICY_TAG);
		if (id != null){
			elem.setAttribute(ID_ATT, id);
		}

		if (name != null){
			elem.setAttribute(NAME_ATT, name);
		}
		
		elem.setAttribute(ARCHIVE_FILES_AGE_ATT,
				String.valueOf(archiveFilesAge));
		elem.setAttribute(ARCHIVE_FILES_TIME_UNIT_ATT,
				String.valueOf(archiveFilesTimeUnitType));
		
		elem.setAttribute(DELETE_FILES_AGE_ATT,
				String.valueOf(deleteFilesAge));
		elem.setAttribute(DELETE_FILES_TIME_UNIT_ATT,
				String.valueOf(deleteFilesTimeUnitType));
		
		return elem;
	}

	/**
	 * Clone this policy
	 */
	public Object clone(){
		StoragePolicy policy = null;
		try {
			policy = (StoragePolicy)super.clone();
		}catch (CloneNotSupportedException e){
			log.error("Failed to clone policy", e);
		}
		return policy;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getArchiveFilesAge() {
		return archiveFilesAge;
	}

	public void setArchiveFilesAge(long archiveFilesAge) {
		this.archiveFilesAge = archiveFilesAge;
	}

	public int getArchiveFilesTimeUnitType() {
		return archiveFilesTimeUnitType;
	}

	public void setArchiveFilesTimeUnitType(int archiveFilesTimeUnitType) {
		this.archiveFilesTimeUnitType = archiveFilesTimeUnitType;
	}

	public long getDeleteFilesAge() {
		return deleteFilesAge;
	}

	public void setDeleteFilesAge(long deleteFilesAge) {
		this.deleteFilesAge = deleteFilesAge;
	}

	public int getDeleteFilesTimeUnitType() {
		return deleteFilesTimeUnitType;
	}

	public void setDeleteFilesTimeUnitType(int deleteFilesTimeUnitType) {
		this.deleteFilesTimeUnitType = deleteFilesTimeUnitType;
	}
}
