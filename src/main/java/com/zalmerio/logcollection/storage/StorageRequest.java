/*
 * Carries the location info wrappers for one storage run, keyed by wrapper type, along with the
 * time the request was made.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;

import java.util.HashMap;
import java.util.Iterator;

public class StorageRequest {
	protected HashMap wrappers = new HashMap();
	protected long time;
	
	public void addLocationInfoWrapper(LocationInfoWrapper wrapper){
		addLocationInfoWrapper(wrapper, false);
	}
	
	/**
	 * A wrapper whose type is already present is merged into the existing one, unless override is
	 * set, in which case it replaces it.
	 */
	public void addLocationInfoWrapper(LocationInfoWrapper wrapper,
			boolean override){
		if (wrapper != null){
			LocationInfoWrapper w = (LocationInfoWrapper)wrappers.get(wrapper.getType());
			if (override || w == null){
				wrappers.put(wrapper.getType(), wrapper);
			}else{
				w.merge(wrapper);
			}
		}
	}

	public HashMap getWrappers() {
		return wrappers;
	}

	public void setWrappers(HashMap wrappers) {
		this.wrappers = wrappers;
	}
	
	/**
	 * Matches on the wrapper's own action first, then on its location info's action. When several
	 * wrappers match, HashMap order decides which one is returned.
	 */
	public LocationInfoWrapper getWrapperByAction(String action){
		Iterator iter = wrappers.values().iterator();
		LocationInfoWrapper wrapper = null;
		LocationInfo info = null;
		while (iter.hasNext()){
			wrapper = (LocationInfoWrapper)iter.next();
			if (wrapper.getAction() != null &&
					wrapper.getAction().equals(action)){
				return wrapper;
			}else{
				info = wrapper.getLocationInfo();
				if (info != null && info.getAction() != null &&
						info.getAction().equals(action)){
					return wrapper;
				}
			}
		}
		return null;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
