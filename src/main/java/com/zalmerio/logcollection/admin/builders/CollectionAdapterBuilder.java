/*
 * Base for builders that keep an adapter's id, name, type, tasks and source policy in fields and
 * push them into a CollectionAdapter. updateFromCollectionAdapter reads the adapter's values into
 * the builder. updateBuilder writes them back after filling in a generated id, a fresh collection
 * policy and location info that a subclass supplies. Subclasses decide how the adapter is created
 * and what location info it gets.
 */
package com.zalmerio.logcollection.admin.builders;

import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionPolicy;
import com.zalmerio.logcollection.collection.SourcePolicy;
import com.zalmerio.logcollection.locations.LocationInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class CollectionAdapterBuilder {

	protected static final Logger log = Logger.getLogger(CollectionAdapterBuilder.class);
	
	protected abstract void initLocationInfo();
	
	protected abstract void createCollectionAdapter();
	
	public CollectionAdapterBuilder(CollectionAdapter ca) {
		super();
		this.ca = ca;
	}

	/**
	 * createCollectionAdapter runs from this constructor, after this class's field initializers
	 * but before any subclass field initializer or constructor body, so a subclass override cannot
	 * rely on its own fields yet.
	 */
	public CollectionAdapterBuilder() {
		super();
		createCollectionAdapter();
	}

	protected CollectionPolicy policy;
	
	protected CollectionAdapter ca;
	
	protected LocationInfo locationInfo = null;
	
	protected String caID = null;
	
	protected String caName;
	
	protected String caType;
	
	protected boolean tempId;
	
	protected List tasks = new ArrayList();

	protected SourcePolicy sourcePolicy;
	
	/**
	 * A new policy replaces the old one on every updateBuilder call, so policy changes made
	 * directly on the adapter are overwritten.
	 */
	protected void initCollectionPolicy() {
		policy = new CollectionPolicy();
		policy.setCollectAllData(false);
	}

	
	public void updateFromCollectionAdapter() {
		if(ca != null) {
			setCaID(ca.getId());
			setCaName(ca.getName());
			setCaType(ca.getType());
			setTasks(ca.getTasks());
		}
	}
	
	
	
	/**
	 * Waits 100 ms so back-to-back calls read different clock values, then prefixes the
	 * millisecond time with the name, spaces turned into underscores; name "web logs" at time
	 * 123456 gives "web_logs_123456". A null caName falls back to the adapter's name, which needs
	 * ca set; a blank name leaves only the time.
	 */
	public String generateID() {
		
		try {
			Thread.sleep(100);
		}
		catch(Exception ex) {
			
		}
		//use current time
		String result = String.valueOf(System.currentTimeMillis());
		String name = caName;
		if(name == null) {
			name = ca.getName();
		}
		if(name != null && (name.trim().length() > 0)) {
			//remove spaces
			name = name.replaceAll(" ", "_");
			result = name+"_"+result;
		}
		return result;
	}
	
	/**
	 * The id must exist before initCollectionAdapter copies it, and initLocationInfo must fill
	 * locationInfo before it goes onto the adapter; any failure, a missing adapter included, is
	 * logged and rethrown as a LogCollectionBuilderException.
	 */
	public void updateBuilder() throws LogCollectionBuilderException {
		try {
		if(caID == null) {
			//generate ca id
			setCaID(generateID());
		}
		initCollectionAdapter();
		//initialize collection policy
		initCollectionPolicy();
		//set location info
		initLocationInfo();
		ca.setLocationInfo(locationInfo);
		//set policy
		ca.setPolicy(policy);
		//set tasks
		ca.setTasks(tasks);
		}
		catch(Exception ex) {
			log.error("Failed to update builder", ex);
			throw new LogCollectionBuilderException(ex.getMessage(), ex);
		}
	}

	protected void initCollectionAdapter() {
		//set id
		ca.setId(caID);
		//set name
		ca.setName(caName);
	}

	public CollectionAdapter getCollectionAdapter() {
		return ca;
	}

	public void setCollectionAdapter(CollectionAdapter ca) {
		this.ca = ca;
	}

	public String getCaID() {
		return caID;
	}

	public void setCaID(String caID) {
		this.caID = caID;
	}

	public String getCaName() {
		return caName;
	}

	public void setCaName(String caName) {
		this.caName = caName;
	}

	public String getCaType() {
		return caType;
	}

	public void setCaType(String caType) {
		this.caType = caType;
	}

	public boolean isTempId() {
		return tempId;
	}

	public void setTempId(boolean tempId) {
		this.tempId = tempId;
	}

	public void setTempCaId(String caID) {
		setCaID(caID);
		setTempId(true);
	}

	public List getTasks() {
		return tasks;
	}

	public void setTasks(List tasks) {
		this.tasks = tasks;
	}

	public SourcePolicy getSourcePolicy() {
		return sourcePolicy;
	}

	public void setSourcePolicy(SourcePolicy sourcePolicy) {
		this.sourcePolicy = sourcePolicy;
	}
	
	
	
}
