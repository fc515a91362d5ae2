/*
 * Scheduled job that, when fired, queues a collection run for one collection unit named by its
 * cuId attribute. execute looks the unit up in the collection units manager, wraps it in a queue
 * job through the builder and hands that job to the jobs manager. The id is read from and written
 * to the job's XML element.
 */
package com.zalmerio.logcollection.scheduler;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioCollectionJobBuilder;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.XMLUtil;

public class CollectionUnitJob extends XpoJob{

	public final static String COLLECTION_UNIT_ID_ATT = "cuId";
	protected String cuId;
	
	protected final static Logger log = Logger.getLogger(CollectionUnitJob.class);
	
	public void execute(){
		
		// The license check runs first, so an unlicensed run queues nothing.
		if (!shouldBeExecutedByLicense()){
			return;
		}
		
		if (cuId != null){
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
			CollectionUnit cu = cuMgr.getCollectionUnit(cuId);
			
			// An unknown id is skipped silently; a failure while building or adding the job is
			// logged rather than thrown.
			if (cu != null){
				try{
					ZalmeRioCollectionJobBuilder builder = new ZalmeRioCollectionJobBuilder();
					builder.setCollectionId(cuId);
					builder.setCollectionUnit(cu);
					
					ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
				}catch(Exception e){
					log.error("Failed to add collection job " + cuId, e);
				}
			}
		}
	}
	
	public void setConfiguration(Element elem){
		setCuId(XMLUtil.getAttribute(elem, COLLECTION_UNIT_ID_ATT, null));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		
		// The attribute is left out when no id is set, so reading the element back yields a null
		// id.
		if (cuId != null){
			elem.setAttribute(COLLECTION_UNIT_ID_ATT, cuId);
		}
		
		return elem;
	}

	public String getCuId() {
		return cuId;
	}

	public void setCuId(String cuId) {
		this.cuId = cuId;
	}

}
