/*
 * Provides a linear data source that runs on a remote server. Cursor moves, reference queries and
 * mode changes are each sent as a named command through a shared HttpComManager, keyed by the
 * remote log id. Reads get back an int and then one serialized object. Cursor methods (next, prev,
 * goToByRef, goStart, goEnd, update, getRef) pass failures to the caller. Metadata getters log
 * failures and return null or a fallback. Size, files and info are answered locally without
 * contacting the server.
 */
package zalmerio.eye.remote;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.remote.com.HttpComManager;

public class ProxyLinearDataSource extends LinearDataSource {
	
	
	private static final long serialVersionUID = -2407274302865872270L;
	
	/**
	 * The manager is handed in by ProxyDataBuilder.initProxyBuilder, so this source and its
	 * builder share one session.
	 */
	protected  HttpComManager comMgr;
	
	protected String remoteLogId = "";
	
	protected ProxyDataReferenceBuilder rfdb = null;
	
	
	public ProxyLinearDataSource(HttpComManager _com , String _remoteLogId){
		comMgr = _com;
		remoteLogId = _remoteLogId;
	}
	
	
	protected ObjectInputStream getObjStreamForParams(String command, String data) throws Exception{
		return getObjStreamForParams(command,data,null);
	}
	
	protected ObjectInputStream  getObjStreamForParams(String command, String data, Serializable dataObj) throws Exception{
		
		return comMgr.getObjStreamForParams(command, data, dataObj, getRemoteLogId());
	    
	}
	
	protected boolean executeCommandForParams(String command, String data) throws Exception{
		return executeCommandForParams(command,data,null);
	}
	
	
	protected boolean executeCommandForParams(String command, String data, Serializable dataObj) throws Exception{
		return comMgr.executeCommandForParams(command, data, dataObj, getRemoteLogId());
	    	
	}
	
	
    /**
     * Each call moves the remote cursor. The result depends on earlier next, prev and goTo calls
     * made in the same session.
     */
    @Override
	public DataSourceResult next() throws Exception {
        
    	
    	ObjectInputStream objIn =  getObjStreamForParams("next","");
    	// the leading result code is not used
    	objIn.readInt();
		
		DataSourceResult result = (DataSourceResult) objIn.readObject();
		objIn.close();
		
		return result;
    	
    	
    }
    
    @Override
	public DataSourceResult prev() throws Exception {
        
    	
    	ObjectInputStream objIn =  getObjStreamForParams("prev","");
    	
    	objIn.readInt();
		
		DataSourceResult result = (DataSourceResult) objIn.readObject();
		objIn.close();
		
		return result;
    	}
    
    @Override
	public void goToByRef(DataReference ref) throws Exception {
        
    	
       	executeCommandForParams("goToByRef",null,ref);
    	
    	
    }
    
    @Override
	public void dispose() {
       
    	try {
    	
    		executeCommandForParams("dispose","");
    	}catch (Exception e) {
    		log.error("Failed to dispose",e);
    	}
    	
    	
    	
    	
    }
	

    @Override
	public DataReference getRef() throws Exception {
        
    	
    	ObjectInputStream objIn = getObjStreamForParams("getRef","");
    	
    	objIn.readInt();
    	DataReference ref =  (DataReference) objIn.readObject();
    	
    	objIn.close();
    	
    	return ref;
    	
    	
    }
    
    /**
     * Sends the two bounds as an ordered list, from first and then to. Returns null on any failure
     * instead of throwing.
     */
    @Override
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
        
    	try {
    	
    		ArrayList list = new ArrayList();
    		list.add(from);
    		list.add(to);
    	  	
    		ObjectInputStream objIn = getObjStreamForParams("getMedianRef","",list);
        	
        	objIn.readInt();
        	DataReference ref =  (DataReference) objIn.readObject();
        	objIn.close();
        	
        	return ref;
    	}catch (Exception e){
    		log.error("Failed to get MediaRefOn remote",e);
    	}
    	
    	return null;
    	
   }
    
    
    
    @Override
	public void goStart() throws Exception {
        
    	
       	executeCommandForParams("goStart","");
    	
    	
    }
    
    
    
    @Override
	public void goEnd() throws Exception {
        
    	
       	executeCommandForParams("goEnd","");
    	
    	
    }
    
    
    
    @Override
	public void update() throws Exception {
        
    	
       	executeCommandForParams("update","");
    	
    	
    }
    
    
    
    
    /**
     * The comparator is deserialized from the server, so its class must be loadable here. On
     * failure it returns null.
     */
    @Override
	public Comparator getDataRefComparator(){
		
    	try {
    	
    		ObjectInputStream objIn =  getObjStreamForParams("getDataRefComparator","");
        	
        	objIn.readInt();	
    		
    		Comparator result =  (Comparator) objIn.readObject();
    		objIn.close();
    		
    		return result;
    		
    	}catch (Exception e){
    		log.error("Failed to get data ref comparator",e);
    	}
    	
    	return null;
    	
    	
    }
    
    
    
    
    /**
     * Always returns null. Remote data is never exposed as local files.
     */
    @Override

	public 	File[] getDataAsFiles(){
		
    	return null;
    	
    	
    }
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Returns whatever DataReferenceBuilder the server serializes, or null if the call fails.
     */
    @Override
	public DataReferenceBuilder getDataReferenceBuilder(){
    	
    	DataReferenceBuilder remoteBuilder = null;
    	
    	
    	try {
    	
    		ObjectInputStream objIn =  getObjStreamForParams("getDataReferenceBuilder","");
        	
        	objIn.readInt();
    		
    		
    		remoteBuilder =  (DataReferenceBuilder) objIn.readObject();

    		objIn.close();
    	}catch (Exception e){
    		log.error("Failed to get job status",e);
    	}
    	
    	
    	return remoteBuilder;
    	
    	
    }
    
    
    
    @Override
	public JobStatus getJobStatus(){
    	
    	try {
    	
    		ObjectInputStream objIn =  getObjStreamForParams("getJobStatus","");
        	
        	objIn.readInt();
    		
    		
    		JobStatus status =  (JobStatus) objIn.readObject();
    		objIn.close();
    		
    		return status;
    	}catch (Exception e){
    		log.error("Failed to get job status",e);
    	}
    	
    	
    	return null;
    	
    }
    
    
    @Override
	public String getID(){
    	
    	return "ProxyDataSource";
    }
    
    
    @Override
	public String getName(){
    	return "ProxyDataSource";
    }
	
	
	public static void main(String[] args) {
		
	}

	 public String getRemoteLogId() {
			return remoteLogId;
		}

		
		public void setRemoteLogId(String remoteLogId) {
			this.remoteLogId = remoteLogId;
		}
		
		
		
		/**
		 * Always returns -1; the size is never asked of the server.
		 */
		@Override
		public long getSize()  {
			
			return -1;	
			
		}


		/**
		 * The count travels as decimal text in the data parameter; for example, 3 is sent as "3".
		 */
		@Override
		public void setTotalDataSource(int totalDataSource) {
			
			try {
				executeCommandForParams("setTotalDataSource",String.valueOf(totalDataSource));
			}catch (Exception e) {
				log.error("Failed to setTotalDataSource",e);
			}
			
			
		}

		/**
		 * Asks the server for the mode. On failure it falls back to the inherited dataViewMode
		 * field, which setDataViewMode here does not update.
		 */
		@Override
		public int getDataViewMode() {
			
			
			try {
			
				ObjectInputStream objIn =  getObjStreamForParams("getDataViewMode","");
	        	
	        	objIn.readInt();
	    		
	    		
	    		Integer mode =  (Integer) objIn.readObject();
	    		objIn.close();
	    		
	    		return mode.intValue();
				
				
			}catch (Exception e) {
				log.error("Failed to get data view mode",e);
			}
			
			return dataViewMode;
			
			
		}

		@Override
		public void setDataViewMode(int dataViewMode) {
			
			try {
				executeCommandForParams("setDataViewMode",String.valueOf(dataViewMode));
			}catch (Exception e) {
				log.error("Failed to setDataViewMode",e);
			}
			
			
		}
		
		
		@Override
		public String getInfo()
		{
			
			return null;
		}

}
