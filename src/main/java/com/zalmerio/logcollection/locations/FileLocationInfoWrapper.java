/*
 * Narrows a location-info wrapper to file locations: the getters return stored values only when
 * they are file types, and the setters drop any other type. merge folds another file wrapper's
 * names and files into this one.
 */
package com.zalmerio.logcollection.locations;

import com.zalmerio.logcollection.data.Locations;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocations;

import java.io.File;

/**
 * A file location info wrapper is a simple container that wraps a file location info and 
 * the corresponding location (file(s) descriptor)
 */
public class FileLocationInfoWrapper extends LocationInfoWrapper{
	
	/**
	 * Returns null both when nothing is stored and when the stored value is not a FileLocations.
	 */
	public FileLocations getFileLocations(){
		Locations locs = super.getLocations();
		if (locs != null && locs instanceof FileLocations){
			return (FileLocations)locs;
		}
		return null;
	}
	
	public FileLocationInfo getFileLocationInfo(){
		LocationInfo locInfo = super.getLocationInfo();
		if (locInfo != null && locInfo instanceof FileLocationInfo){
			return (FileLocationInfo)locInfo;
		}
		return null;
	}

	/**
	 * @see com.zalmerio.logcollection.locations.LocationInfoWrapper#getLocationInfo()
	 */
	@Override
	public LocationInfo getLocationInfo() {
		return getFileLocationInfo();
	}

	/**
	 * @see com.zalmerio.logcollection.locations.LocationInfoWrapper#getLocations()
	 */
	@Override
	public Locations getLocations() {
		return getFileLocations();
	}

	/**
	 * @see com.zalmerio.logcollection.locations.LocationInfoWrapper#setLocationInfo(com.zalmerio.logcollection.locations.LocationInfo)
	 */
	@Override
	public void setLocationInfo(LocationInfo locationInfo) {
		// Non-file values, null included, are ignored, so the previous value stays.
		if (locationInfo instanceof FileLocationInfo){
			super.setLocationInfo(locationInfo);
		}
	}

	/**
	 * @see com.zalmerio.logcollection.locations.LocationInfoWrapper#setLocations(com.zalmerio.logcollection.data.Locations)
	 */
	@Override
	public void setLocations(Locations locations) {
		if (locations instanceof FileLocations){
			super.setLocations(locations);
		}
	}

	/**
	 * @see com.zalmerio.logcollection.locations.LocationInfoWrapper#getType()
	 */
	@Override
	public String getType() {
		return "File";
	}

	/**
	 * @see com.zalmerio.logcollection.locations.LocationInfoWrapper#merge(com.zalmerio.logcollection.locations.LocationInfoWrapper)
	 */
	@Override
	public void merge(LocationInfoWrapper wrapper) {
		// A null or non-file wrapper is ignored. If this wrapper has no locations, it takes the
		// other's locations object itself. Otherwise each name and each file of the other is added
		// one by one, whether given as names or as File objects.
		if (wrapper != null && wrapper instanceof FileLocationInfoWrapper){
			FileLocationInfoWrapper w = (FileLocationInfoWrapper)wrapper;
			FileLocations locs = w.getFileLocations();
			if (locs != null){
				if (getFileLocations() == null){
					setLocations(locs);
				} else {
					FileLocations localLocations = getFileLocations();
					String[] fNames = locs.getFileNamesArr();
					if (fNames != null){
						for (int i = 0; i < fNames.length; i++){
							localLocations.addFileName(fNames[i]);
						}
					}
					File[] fs = locs.getFilesArr();
					if (fs != null){
						for (int i = 0; i < fs.length; i++){
							localLocations.addFile(fs[i]);
						}
					}
				}
			}
		}
	}

}
