/*
 * Runs log-administration requests against adapter factories taken from the KnowledgeEngine
 * singleton. processRequest picks the factories: all registered ones, or only those named in the
 * request's knowledge types that exist. It then creates and initialises one
 * LogAdminKnowledgeAdapter per factory, all sharing one KnowledgeSharedData, and gathers each
 * adapter's answer through processAdapterRequest. Every adapter it created is disposed in a
 * finally block. checkForChanged uses the same selection to call isChanged(true) on the factories,
 * and processDetectionRequest uses only the "logAdmin" factory.
 */
package zalmerio.eye.knowledge.log;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.knowledge.KnowledgeProcessing;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;

public class KnowledgeLogAdminProcessing extends KnowledgeProcessing {

	/**
	 * Reassigned from the singleton at the start of each entry point that uses it.
	 */
	protected KnowledgeEngine engine; 
	
	public KnowledgeLogAdminProcessing() {
		super();
	}
		
	
	public void checkForChanged(String[] types) {
		engine = KnowledgeEngine.getInstance ();
		
		List adaptersFactory = engine.getAdaptersList();
		// A null or empty type list keeps every registered factory; names without a factory are
		// dropped. Example: types {"a", "b"} where only "a" is registered selects one factory.
		if (types == null || types.length <= 0) {
			
		}
		else{
			adaptersFactory = new ArrayList ();
			for (int i = 0; i < types.length; i++) {
				KnowledgeAdapterFactory adapter = engine.getKnowledgeAdapterFactory(types[i]);
				if(adapter != null)
					adaptersFactory.add (adapter);
			}
		}

		for (int i = 0; i < adaptersFactory.size(); i++) {
			KnowledgeAdapterFactory adapterFactory = (KnowledgeAdapterFactory) adaptersFactory.get(i);
			adapterFactory.isChanged(true);
		}
	}	
	
	
	public KnowledgeResponse processRequest(LogAdminRequest req, JobStatus status){
		engine = KnowledgeEngine.getInstance ();
		KnowledgeResponse result = new KnowledgeResponse();
		
		String[] types = req.getKnowledgeTypes ();
		
		List adaptersFactory = engine.getAdaptersList();
		if (types == null || types.length <= 0) {
			
		}
		else{
			adaptersFactory = new ArrayList ();
			for (int i = 0; i < types.length; i++) {
				KnowledgeAdapterFactory adapter = engine.getKnowledgeAdapterFactory(types[i]);
				if(adapter != null)
					adaptersFactory.add (adapter);
			}
		}

		KnowledgeSharedData sharedData = new KnowledgeSharedData();
		
		// The array is sized before any adapter is created so the finally block can dispose those
		// already made even if a later creation or init throws; slots never filled stay null and
		// are skipped.
		LogAdminKnowledgeAdapter[] adapters = new LogAdminKnowledgeAdapter[adaptersFactory.size()];
		
		try {
			// create adapters
			for (int i = 0; i < adaptersFactory.size(); i++) {
				KnowledgeAdapterFactory adapterFactory = (KnowledgeAdapterFactory) adaptersFactory.get(i);
				// The factory must return a LogAdminKnowledgeAdapter, otherwise the cast throws
				// and the adapters created so far are still disposed.
				adapters[i] = (LogAdminKnowledgeAdapter) adapterFactory.createKnowledgeAdapter(req);
				adapters[i].init(sharedData, req);
			}
			// All adapter responses are merged into a single response-data entry.
			KnowledgeResponseData resData = processAdapterRequest(adapters, req); 
			result.addResponseData(resData);
			return result;
		}
		finally {
			for (int i = 0; i < adapters.length; i++) {
				if (adapters[i] == null)
					continue;
				adapters[i].dispose();
			}
		}
	}


	public KnowledgeResponseData processAdapterRequest(LogAdminKnowledgeAdapter[] adapters, LogAdminRequest req) {
		KnowledgeResponseData resData = new KnowledgeResponseData();
		for (int i = 0; i < adapters.length; i++) {
			KnowledgeAdapterResponse adapterResponse =  adapters[i].processKnowledgeRequest(req);
			// Null responses are skipped; the order follows the adapter array.
			if(adapterResponse != null)
				resData.addAdapterResponse(adapterResponse);
		}
		return resData;
	}
	
	public DetectionLogAdminResponse[] processDetectionRequest(DetectionLogAdminRequest req, JobStatus status) {
		engine = KnowledgeEngine.getInstance ();
		// An empty array, not null, is the result when no "logAdmin" factory is registered.
		DetectionLogAdminResponse[] result = new DetectionLogAdminResponse[0];
		
		KnowledgeAdapterFactory adapterFactory = engine.getKnowledgeAdapterFactory("logAdmin");
		if(adapterFactory == null) 
			return result;
		
		// The adapter is created directly rather than through createKnowledgeAdapter and is then
		// bound to the factory with initWithFactory.
		LogAdminKnowledgeAdapter  adapter = new LogAdminKnowledgeAdapter();
		adapter.initWithFactory(adapterFactory);
		
		// Exceptions are swallowed; in that case the empty array is returned. The adapter is
		// disposed in every case.
		try{
			result = adapter.processDetectionRequest(req);
		}catch (Exception e) {
		}finally {
			if (adapter != null)
				adapter.dispose();
		}
		
		return result;
	}
	
	
	
}
