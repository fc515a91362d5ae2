/*
 * Describes a data source read through a log browsing manager. The manager is either local, looked
 * up by lbmId, or remote, built with a RemoteLogBuilder from the host, port and context of the
 * cloud node named by nodeId. initSamplersOnSource wires a single XplgModelSampler to this source
 * and to a newly created manager. filterId, when the manager knows it, becomes the active filter;
 * the full filter id also encodes mergeUse with an "FU" prefix.
 */
package zalmerio.logic.sources.xplg;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.logic.sources.DataSource;


public class XplgDataSource extends DataSource{
    
    public static final String XPLG_DS_TYPE= "XplgDataSource";
    
    public static final int XPLG_LBM_LOCATION_START = 1;
    public static final int XPLG_LBM_LOCATION_END   = 2;
    public static final int XPLG_LBM_LOCATION_LAST  = 3;
    
    protected String nodeId;
    protected String lbmId;
    protected String filterId;
    protected String lastLocationDataRef;
    protected int  fromLocation;
    /**
     * Defaults to true; setFullFilterId sets it to false for ids carrying the "FU" prefix.
     */
    protected boolean mergeUse = true;  
    
    public XplgDataSource(){
        super();
        setType(XPLG_DS_TYPE);
        setState(RUN_STATE);
    }
    
    public boolean initProducerssOnSource(){
        return false;
    }
    
    public boolean registerProducersOnSource(){
        return false;
    }
    
    /**
     * Any exception, including one raised when no manager could be created, is printed and
     * reported as false, and no sampler is added.
     */
    public boolean initSamplersOnSource(){
        try{
            XplgModelSampler sampler = new XplgModelSampler();
            sampler.setId(getId());
            sampler.setXplgDataSource(this);

            LogBrowsingManager lbm = createLogBrowsingManager();
            LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
            if(lds!=null){
                // Background use of the linear data source is switched off for the manager used by
                // the sampler.
                lds.setAllowUseInBackground(false);
            }

            sampler.setLogBrowsingManager(lbm);
            addSampler(sampler);
            
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public LogBrowsingManager createLogBrowsingManager(){
        return createLogBrowsingManager(false);
    }
    
    /**
     * When checkLocalExists is set, an already registered local manager is tried first and lookup
     * errors are ignored. Otherwise, or if none is found, a remote manager is built when nodeId is
     * non-empty, else the local one is looked up. Returns null when no manager results or an
     * exception occurs.
     */
    public LogBrowsingManager createLogBrowsingManager(boolean checkLocalExists){
        try{
            LogBrowsingManager lbm = null;

            if(checkLocalExists){
                try{
                    lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, false, false);
                }catch(Exception e){
                }
            }

            if(lbm == null){
                if(nodeId!=null && nodeId.length()>0){
                    CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
                    XplgNode xnd = cmgr.getNodeById(nodeId);
                    RemoteLogBuilder builder = new RemoteLogBuilder();
                    builder.setHostAddr(xnd.getHost());
                    builder.setPort(xnd.getPort());
                    builder.setRemoteContext(xnd.getContext());
                    builder.setRemoteZalmeRioId(nodeId);
                    builder.setRemoteLogId(lbmId);
                    builder.updateBuilder();
                    lbm = builder.getLogBrowserManager();
                    LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
                    if(lds!=null){
                        lds.setAllowUseInBackground(false);
                    }
                }else{
                    lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, false, false);
                }
            }

            if(lbm == null){
                return null;
            }
            
            // Every manager returned is set to add the original data to results and to run without
            // a proxy.
            lbm.setAddOrigDataToResult(true);
            lbm.setUsingProxy(false);

            // The active filter changes only if the manager knows this id; an unknown id leaves
            // the current active filter in place.
            if(getFilterId()!=null && lbm.getFilterManager().getFilterCollectionById(getFilterId())!=null){
                lbm.getFilterManager().setActiveFilterId(getFilterId());
            }
            return lbm;            
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }        
        
    
    public boolean registerSamplersOnSource(){
        return false;
    }
    
    public String getFilterId(){
        return filterId;
    }
    
    public void setFilterId(String filterId){
        this.filterId = filterId;
    }
    
    // A "FU" prefix marks a filter that is not merged
    public void setFullFilterId(String filterId){
        // Example: "FUabc" gives mergeUse false and filterId "abc"; "abc" gives mergeUse true and
        // "abc"; null gives mergeUse true and a null filterId.
        if(filterId!=null && filterId.startsWith("FU")){
            setMergeUse(false);
            filterId = filterId.substring(2);
        }else{
            setMergeUse(true);
        }
        setFilterId(filterId);
    }
    
    public String getFullFilterId() { 
    	if(filterId==null) {
    		return  null;
    	}
    	// Reverses setFullFilterId, so an id set through it is returned unchanged.
    	return isMergeUse()?filterId:("FU"+filterId);
    }  
    
    public String getLbmId(){
        return lbmId;
    }
    
    public void setLbmId(String lbmId){
        this.lbmId = lbmId;
    }
    
    public String getNodeId() {
        return nodeId;
    }
    
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    
    /**
     * Node ids and filter ids are compared null-safely, but mergeUse is not compared, so "FUabc"
     * and "abc" match; any pair that is not two XplgDataSources gives false.
     */
    public static boolean compareDataSources(DataSource ds1, DataSource ds2){
        if(ds1==null) return false;
        if(ds2==null) return false;
        
        if((ds1 instanceof XplgDataSource) && (ds2 instanceof XplgDataSource)){
            XplgDataSource xplgDs1 = (XplgDataSource)ds1;
            XplgDataSource xplgDs2 = (XplgDataSource)ds2;
            
            if(!(xplgDs1.getNodeId()==null ? xplgDs2.getNodeId()==null : 
                    xplgDs1.getNodeId().equals(xplgDs2.getNodeId()))){
                return false;
            }
            
            if(!xplgDs1.getLbmId().equals(xplgDs2.getLbmId())){
                return false;
            }
            
            if(!(xplgDs1.getFilterId()==null ? xplgDs2.getFilterId()==null : 
               xplgDs1.getFilterId().equals(xplgDs2.getFilterId()))){
                return false;
            }
            
            return true;
        }
        
        return false;
    }

	public boolean isMergeUse() {
		return mergeUse;
	}

	public void setMergeUse(boolean mergeUse) {
		this.mergeUse = mergeUse;
	}
}
