/*
 * Assembles a CollectionUnit from builder state: unit id, name and description, a
 * CollectionHandler whose flow is built from a map of adapter builder wrappers, and a scheduled
 * operation whose job points at the unit id. updateFromCollectionUnit loads an existing unit back
 * into these fields and rebuilds the wrappers from the handler's flow, while addCaBuilder adds new
 * wrappers with ids from a numeric counter. updateBuilder then writes everything into the unit,
 * running each adapter builder's updateBuilder in position order.
 */
package com.zalmerio.logcollection.admin.builders;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterTask;
import com.zalmerio.logcollection.collection.CollectionFlow;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.scheduler.CollectionUnitJob;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/**
 * 
 * This builder keeps track of all child collection adapter builders
 *
 */
public class CollectionUnitBuilder {

	protected static final Logger log = Logger.getLogger(CollectionUnitBuilder.class);
	
	/**
	 * Orders wrappers by ascending position, with null first; equal positions compare as 0, so a
	 * stable sort keeps them in the order they were handed in.
	 */
	static class CaBuilderWrappersComp implements Comparator {

		public int compare(Object o1, Object o2) {
			CollectionAdapterBuilderWrapper w1 = (CollectionAdapterBuilderWrapper)o1;
			CollectionAdapterBuilderWrapper w2 = (CollectionAdapterBuilderWrapper)o2;
			if(w1 == w2) {
				return 0;
			}
			else if(w1 == null) {
				return -1;
			}
			else if(w2 == null) {
				return 1;
			}
			int p1 = w1.getPosition();
			int p2 = w2.getPosition();
			if(p1 == p2) {
				return 0;
			}
			else if(p1 > p2) {
				return 1;
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * Holds no state, so one shared instance serves every builder.
	 */
	protected static final CaBuilderWrappersComp comp = new CaBuilderWrappersComp();
	
	
	protected CollectionUnit cu;
	
	protected CollectionHandler ch;
	
	protected CollectionAdapterBuilder caBuilder;
	
	protected String cuID = null;
	
	protected String cuName;
	
	protected String cuDescription;
	
	protected String chId;
	
	protected String chName;
	
	protected String chDescription;
	
	//all collection adapter builder wrappers
	protected HashMap caBuilderWrappers = new HashMap();
	
	/**
	 * -1 means no id has been issued; updateFromCollectionHandler raises it and createCaBuilderId
	 * increments it.
	 */
	protected int lastCaId = -1;
	
	/**
	 * Set only in updateFromCollectionHandler, to the id of the first adapter loaded while it is
	 * still null.
	 */
	protected String currCaId = null;

	protected XpoScheduledOperation schedOp;
	
	/**
	 * createSchedOp runs before any name or id is set, so the job gets the name "newCollectionJob"
	 * and a time-based id; it is null when the system manager has no trigger.
	 */
	public CollectionUnitBuilder() {
		cu = new CollectionUnit();
		//init schedOp
		setSchedOp(createSchedOp());
	}
	
	/**
	 * Passes clear as true, so the given builder becomes the only one.
	 */
	public void addCaBuilder(CollectionAdapterBuilder caBuilder) {
		addCaBuilder(caBuilder, true);
	}
	
	/**
	 * The position is taken before the optional clear, so with three wrappers present and clear
	 * true the new one is alone at position 3; position only affects ordering. A wrapper with the
	 * same builder id as an existing one replaces it, and a null builder is ignored.
	 */
	public void addCaBuilder(CollectionAdapterBuilder caBuilder, boolean clear) {
		if(caBuilder != null) {
			//generate builder id
			String caBuilderId = caBuilder.getCaID();
			if(caBuilderId == null || (caBuilderId.length() == 0)) {
				//generate new one
				caBuilderId = createCaBuilderId();
				caBuilder.setTempCaId(caBuilderId);
			}
				
			this.caBuilder = caBuilder;
			int pos = caBuilderWrappers.size();
			CollectionAdapterBuilderWrapper wrapper = new CollectionAdapterBuilderWrapper(caBuilder, pos, true);
			//clear all before adding
			if(clear) {
				caBuilderWrappers.clear();
			}
			caBuilderWrappers.put(wrapper.getBuilderId(), wrapper);
		}
	}
	
	public CollectionAdapterBuilderWrapper getCaBuilderWrapper(String id) {
		return (CollectionAdapterBuilderWrapper)caBuilderWrappers.get(id);
	}
	
	public CollectionAdapterBuilderWrapper removeCaBuilderWrapper(String id) {
		return (CollectionAdapterBuilderWrapper)caBuilderWrappers.remove(id);
	}
	
	
	/**
	 * Each call increments lastCaId and returns it, so the first call returns "0", and "6" follows
	 * loading a flow whose highest numeric id was 5.
	 */
	protected String createCaBuilderId() {
		if(lastCaId != -1) {
			return String.valueOf(++lastCaId);
		}
		else {
			return String.valueOf(++lastCaId);
		}
	}

	
	/**
	 * The unit id must exist before initCollectionHandler copies it to the handler and before the
	 * job is pointed at it; building the handler also runs every adapter builder's updateBuilder.
	 */
	public void updateBuilder() {
		if(cuID == null) {
			setCuID(generateID());
		}
		initCollectionUnit();
		initCollectionHandler();
		//set CollectionHandler to CollectionUnit
		cu.setCollectionHandler(ch);
		
		//update schedOp
		updateSchedOpCuId();
		cu.setSchedOp(getSchedOp());
	}
	
	/**
	 * Waits 1 ms, then prefixes the millisecond time with the name, each run of whitespace or dots
	 * turned into one underscore; "app.logs v2" at time 123456 gives "app_logs_v2_123456". A null
	 * cuName falls back to the unit's name, and a blank one leaves only the time.
	 */
	protected String generateID() {
		try {
			Thread.sleep(1);
		}
		catch(Exception ex) {
		}
		//use current time
		String result = String.valueOf(System.currentTimeMillis());
		String name = cuName;
		if(name == null) {
			name = cu.getName();
		}
		if(name != null && (name.trim().length() > 0)) {
			//replace whitespace and dots
			name = name.replaceAll("[\\s\\.]+", "_");
			result = name+"_"+result;
		}
		return result;
	}
	
	protected void initCollectionUnit() {
		cu.setId(cuID);
		cu.setName(cuName);
		cu.setDesc(cuDescription);
	}
	
	/**
	 * An existing handler, such as one loaded by updateFromCollectionUnit, is reused; its id
	 * follows the unit id and its flow is rebuilt on every call.
	 */
	protected void initCollectionHandler() {
		//first - sleep for 1 ms
		try {
			Thread.sleep(1);
		}
		catch(InterruptedException ex) {
			
		}
		if(ch == null) {
			ch = new CollectionHandler();
		}
		ch.setId(getCuID());
		ch.setName(cuName);
		ch.setFlow(createCollectionFlow());
	}
	
	/**
	 * An adapter whose builder throws is logged and left out, so three wrappers with the middle
	 * one failing give a two-task flow; each task's synchronic flag comes from its wrapper.
	 */
	public CollectionFlow createCollectionFlow() {
		CollectionFlow cf = new CollectionFlow();
		CollectionAdapterBuilderWrapper[] wrappers = this.getWrappersByPosition();
		List tasks = new LinkedList();
		
		for(int i=0; i < wrappers.length; i++) {
			CollectionAdapterTask task = new CollectionAdapterTask();
			task.setSynchronic(wrappers[i].isSynchronic());
			CollectionAdapterBuilder cab = wrappers[i].getBuilder();
			try {
				cab.updateBuilder();
				CollectionAdapter ca = cab.getCollectionAdapter();
				//set
				task.setAdapter(ca);
				tasks.add(task);
			}
			catch(LogCollectionBuilderException ex) {
				log.error("Failed to update collection adapter builder", ex);
			}
		}
		
		cf.setTasks((CollectionAdapterTask[])tasks.toArray(new CollectionAdapterTask[tasks.size()]));
		return cf;
	}
	
	protected void updateSchedOp(XpoScheduledOperation schedOp) {
		String cuID = this.cuID;
	}
	
	/**
	 * The details id, the job's unit id and the trigger and job names all share one id, the unit
	 * id or else the current time; without a system trigger it returns null and none of this is
	 * kept.
	 */
	protected XpoScheduledOperation createSchedOp() {
		XpoScheduledOperation op = new XpoScheduledOperation();
		XpoJobDetails det = new XpoJobDetails();
		det.setPresName(cuName != null ? cuName : "newCollectionJob");
		det.setDescription(cuDescription);
		String id = cuID != null ? cuID : String.valueOf(System.currentTimeMillis());
		//use CU id as id
		det.setId(id);
		CollectionUnitJob job = new CollectionUnitJob();
		job.setCuId(id);
		det.setXpoJob(job);
		//operation type
		det.setType("op");
		op.setDetails(det);
		//get system manager
		LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
		ArrayList triggers = new ArrayList();
		//get cron trigger
		XpoCronTrigger t = sysMgr.getTrigger();
		if(t != null) {
			//set trigger id
			t.setName(id);
			t.setJobName(id);
			//set job and task groups
			t.setJobGroup("DEFAULT");
			t.setGroup("DEFAULT");
			//add cron trigger
			triggers.add(t);
			//set triggers
			op.setTriggers(triggers);
			return op;
		}
		return null;
	}
	
	/**
	 * Only the job's unit id changes; the details id and trigger names set in createSchedOp keep
	 * their old value. The cast assumes the job is a CollectionUnitJob.
	 */
	protected void updateSchedOpCuId() {
		if(schedOp != null && (schedOp.getDetails() != null)) {
			String id = cuID != null ? cuID : String.valueOf(System.currentTimeMillis());
			//update all details
			XpoJobDetails det = schedOp.getDetails();
			//get job
			CollectionUnitJob job = (CollectionUnitJob)det.getXpoJob();
			job.setCuId(id);
			//no need to set it anywhere - it is by reference
		}
	}

	/**
	 * Sorts a copy of the map's values, leaving the map itself unchanged.
	 */
	protected CollectionAdapterBuilderWrapper[] getWrappersByPosition() {
		List list = new LinkedList(caBuilderWrappers.values());
		//sort 
		Collections.sort(list, comp);
		return (CollectionAdapterBuilderWrapper[])list.toArray(new CollectionAdapterBuilderWrapper[list.size()]);
	}
	
	/**
	 * Takes the unit's schedOp even when null, replacing the one made in the constructor; when the
	 * unit has no handler, the wrapper map is left as it was.
	 */
	public void updateFromCollectionUnit() {
		if(cu != null) {
			setCuID(cu.getId());
			setCuName(cu.getName());
			setCuDescription(cu.getDesc());
			ch = cu.getCollectionHandler();
			if(ch != null) {
				updateFromCollectionHandler();
			}
			setSchedOp(cu.getSchedOp());
		}
	}
	
	/**
	 * Each task's array index becomes its wrapper position, and the flow must not be null.
	 * lastCaId only rises, to the largest numeric adapter id, and non-numeric ids are skipped; ids
	 * "7", "abc" and "3" leave it at 7. Each wrapper holds the builder the adapter returns from
	 * getBuilder.
	 */
	protected void updateFromCollectionHandler() {
		//clear wrappers
		caBuilderWrappers.clear();
		
		if(ch != null) {
			CollectionFlow flow = ch.getFlow();
			CollectionAdapterTask[] tasks = flow.getTasks();
			if(tasks != null) {
				for(int i=0; i < tasks.length; i++) {
					CollectionAdapter ca = tasks[i].getAdapter();
					//try to get int id
					try {
						int caIdInt = Integer.parseInt(ca.getId());
						//compare with lastCaId
						if(caIdInt > lastCaId) {
							lastCaId = caIdInt;
						}
					}
					catch(Exception ex) {
						
					}
					if(currCaId == null) {
						currCaId = ca.getId();
					}
					CollectionAdapterBuilder caBuilder = ca.getBuilder();
					//create builder wrapper
					CollectionAdapterBuilderWrapper wrapper = new CollectionAdapterBuilderWrapper(caBuilder, i, tasks[i].isSynchronic());
					//put into map
					caBuilderWrappers.put(wrapper.getBuilderId(), wrapper);
				}
			}
		}
	}

	public CollectionAdapterBuilderWrapper getCurrentCollectionAdapterBuilderWrapper() {
		return getCaBuilderWrapper(currCaId);
	}
	
	/**
	 * Returns null when no current id was set or no wrapper has that id.
	 */
	public CollectionAdapter getCurrentCollectionAdapter() {
		CollectionAdapterBuilderWrapper wrapper = getCaBuilderWrapper(currCaId);
		if(wrapper != null) {
			return wrapper.getBuilder().getCollectionAdapter();
		}
		return null;
	}

	
	public CollectionUnit getCu() {
		return cu;
	}

	public void setCu(CollectionUnit cu) {
		this.cu = cu;
	}

	public CollectionAdapterBuilder getCaBuilder() {
		return caBuilder;
	}

	public void setCaBuilder(CollectionAdapterBuilder caBuilder) {
		this.caBuilder = caBuilder;
	}

	public String getCuID() {
		return cuID;
	}

	public void setCuID(String cuID) {
		this.cuID = cuID;
	}

	public String getCuName() {
		return cuName;
	}

	public void setCuName(String cuName) {
		this.cuName = cuName;
	}

	public String getCuDescription() {
		return cuDescription;
	}

	public void setCuDescription(String cuDescription) {
		this.cuDescription = cuDescription;
	}

	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}

	

	
	
}
