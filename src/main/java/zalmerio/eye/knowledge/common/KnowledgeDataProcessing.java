/*
 * Runs a request through a chain of adapters built from the engine's factories. init turns the
 * request's knowledge types into one adapter per factory found, and processRequest hands each
 * request data object to every adapter in turn, collecting one KnowledgeResponseData per object.
 * The engine, adapter array and shared data are instance state. Whether engine is set decides who
 * owns the lifecycle: a caller that ran init beforehand must also call dispose; otherwise
 * processRequest does both around its own work.
 */
package zalmerio.eye.knowledge.common;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.knowledge.KnowledgeProcessing;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.KnowledgeSharedData;

/**
 * Concrete knowledge processor that uses adapters in order to provide insights
 * about current data object
 */
public class KnowledgeDataProcessing extends KnowledgeProcessing {

    /**
     * Set by init and cleared by dispose; processRequest reads a non-null value as a sign that
     * init was already called from outside.
     */
    protected KnowledgeEngine engine;

    protected KnowledgeDataAdapter[] adapters;

    /**
     * One shared-data object handed to every adapter's init, so all adapters of one request get
     * the same instance; created lazily in processRequest.
     */
    protected KnowledgeSharedData sharedData = null;

    
    /**
    * Creates the adapters for the requested knowledge types ("syntax" when none are given)
    * @param req
    */
    public void init(KnowledgeDataRequest req) {
        engine = KnowledgeEngine.getInstance();
        String[] types = req.getKnowledgeTypes();

        // Engine-wide factory list, used only if no type list is built below.
        List adaptersFactory = engine.getAdaptersList();
        
        if (types == null || types.length == 0) {
            types = new String[] {
                "syntax"
            };            
        }
        
        if (types != null && types.length > 0) {            
            adaptersFactory = new ArrayList();
            for (int i = 0; i < types.length; i++) {
                // Unknown type names yield a null factory and are skipped, so types {"syntax",
                // "foo"} with no factory for "foo" give a one-element adapter array.
                KnowledgeAdapterFactory adapter = engine.getKnowledgeAdapterFactory(types[i]);
                if (adapter != null) {
                    adaptersFactory.add(adapter);
                }
            }
        }
        
        
        // Each factory creates its adapter from the request; the array keeps the type order, which
        // is the order adapters later run in.
        adapters = new KnowledgeDataAdapter[adaptersFactory.size()];
        for (int i = 0; i < adaptersFactory.size(); i++) {
            KnowledgeAdapterFactory adapterFactory = (KnowledgeAdapterFactory) adaptersFactory.get(i);
            adapters[i] = (KnowledgeDataAdapter) adapterFactory.createKnowledgeAdapter(req);
        }
        
    }
    
    
    public void dispose() {
        for (int i =0; adapters != null && i < adapters.length; i++) {
            if (adapters[i] != null) {
                adapters[i].dispose();
            }
        }
        engine = null;
        sharedData = null;
    }
    
    
    /**
    * Processes every data object of the request; initializes and disposes the
    * adapters itself unless init was already called from outside
    * @param req
    * @param status
    * @return
    */
    public KnowledgeResponse processRequest(KnowledgeDataRequest req, JobStatus status) {

        // engine is non-null only between init and dispose, so this detects an outside init and
        // leaves disposal to that caller.
        boolean externalInit = engine != null;
        if (!externalInit) {
            init(req);
        }

        KnowledgeResponse result = new KnowledgeResponse();
        // With an outside init, sharedData survives across calls, since only dispose clears it.
        if (sharedData == null) {
            sharedData = new KnowledgeSharedData();
        }
        
        // Every adapter is initialized with the shared data before any data object is processed.
        for (int i = 0; i < adapters.length; i++) {
            adapters[i].init(sharedData, req);
        }
        
        try {

            KnowledgeRequestData[] dataArr = req.getRequestDataArr();
            for (int i = 0; i < dataArr.length; i++) {
                KnowledgeResponseData resData = processAdapterRequest(adapters, dataArr[i]);
                result.addResponseData(resData);
    
            }
    
            return result;
        } finally {
            
            // The finally block runs even when an adapter throws, but it disposes only adapters
            // this call created.
            if (!externalInit) {
                dispose();
            }
        }
        
    }

    
    public KnowledgeResponseData processAdapterRequest(KnowledgeDataAdapter[] adapters, KnowledgeRequestData data) {

        KnowledgeResponseData resData = new KnowledgeResponseData();

        // Adapters run in array order and null responses are dropped, so an object no adapter
        // answers yields an empty KnowledgeResponseData rather than null.
        for (int i = 0; adapters != null && i < adapters.length; i++) {
            KnowledgeAdapterResponse adapterResponse = adapters[i].processKnowledgeRequest(data);
            if (adapterResponse != null) {
                resData.addAdapterResponse(adapterResponse);
            }
        }

        return resData;

    }

}
