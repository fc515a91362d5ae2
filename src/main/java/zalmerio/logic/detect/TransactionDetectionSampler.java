/*
 * Merges the records of several ModelSamplers into one stream in ascending data timestamp order.
 * Each sampler has a slot in dsObjArr holding the one record read ahead from it, and the array is
 * kept sorted so the earliest pending record is at index 0. initSamplerWithRules must run first to
 * fill the slots. Each buildNextDataObj call then hands out slot 0, reads that sampler's next
 * record into the slot and sorts again.
 */
package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.CPULimitation;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.ModelSampler;
import zalmerio.logic.sources.xplg.XplgModelSampler;

/**
 * This class represents detection sampler.
 * It used when we want to read samplers data in ascending order,
 * of the timestamps 
 */
public class TransactionDetectionSampler {
	
	/**
	 * Index of the sampler whose record buildNextDataObj returned most recently.
	 */
	protected int samplerIndex;
	protected FilterCollection dataRules;
	
	public TransactionDetectionSampler (ArrayList samplers) {
		this.samplers = samplers;
	}
	
	/**
	 * Slot indexes match positions in samplers. Example: sampler 0 pending at t=5 and sampler 1 at
	 * t=3 sort to [1, 0].
	 */
	private void initDsObjArr () {
		dsObjArr = new DataSampleObj[samplers.size()];
		for (int i = 0; i < samplers.size (); i++) {
			dsObjArr[i] = new DataSampleObj ();
			dsObjArr[i].samplerIndex = i;
			ModelSampler sampler = (ModelSampler)samplers.get (i);
			dsObjArr[i].lastDataObj = sampler.buildNextDataObj ();
		}		
		
		Arrays.sort (dsObjArr, dataObjDateComparator);
	}
	
	
	public synchronized DataObj buildNextDataObj () {
		
		// Null is returned before initialisation, with no samplers, or after close. A slot with a
		// null record sorts last, so a null record in slot 0 means every sampler is exhausted, and
		// that null is returned.
		if (dsObjArr == null || dsObjArr.length == 0 || dsObjArr[0] == null) {return null;}
		
		DataObj dobj = dsObjArr[0].lastDataObj;
		samplerIndex = dsObjArr[0].samplerIndex;
		
		//fill data for inserted sampler
		ModelSampler sampler = (ModelSampler)samplers.get (dsObjArr[0].samplerIndex);
		// Only the sampler just consumed is advanced. Continuing the example, handing out t=3 and
		// reading sampler 1's next record at t=7 sorts to [0 (t=5), 1 (t=7)].
		dsObjArr[0].lastDataObj = sampler.buildNextDataObj ();
		
		//sort array according date
		Arrays.sort (dsObjArr, dataObjDateComparator);
		
		return dobj;
	}
	
	public void printArray (){
		for (int i = 0; i < dsObjArr.length; i++){
			if( dsObjArr[i] == null){
				System.out.println("Index: "+ i +" time: null");
				continue;
			}
			System.out.println("Index: "+ i +" data: "+ dsObjArr[i].lastDataObj);
		}
	}
	
	public ArrayList getSamplers() { 
		return samplers; 
	}
	public ModelSampler getSampleByIndex(int index) { 
		
		if( index >=0 && index <= samplers.size()-1  )
			return (ModelSampler)samplers.get(index); 
		else
			return null;
	}
	public void setSamplers(ArrayList smaplers) { 
		samplers = smaplers; 
	}
	
	protected ArrayList samplers = null;
	protected int location = 0;
	protected DataSampleObj[] dsObjArr = null;
	
	
	protected CPULimitation cpuLimitation;

	
	
	
	
	public CPULimitation getCpuLimitation () { 
		return cpuLimitation; 
	}
	/**
	 * Pushes the limit into every sampler's linear data source. Each sampler is cast to
	 * XplgModelSampler, and samplers without a records builder or data source are skipped.
	 */
	public void setCpuLimitation (CPULimitation cpuLimitation) {
		this.cpuLimitation = cpuLimitation;
		
		if (samplers == null) {return;}
		XplgModelSampler sampler = null;
		LogBrowsingManager lbm = null;
		LinearRecordsBuilder lrb = null;
		LinearDataSource ds = null;
		for (int i = 0; i < samplers.size (); i++) {
			sampler = (XplgModelSampler)samplers.get (i);
			lbm = sampler.getLogBrowsingManager ();
			lrb = LogAdminHelper.getLinearRecordsBuilder (lbm);
			if (lrb != null) {
				ds = lrb.getLinearDataSource ();
				if (ds != null) {
					ds.setCpuLimit (cpuLimitation);
				}
			}
		}
	}
	
	public FilterCollection getDataRules () { 
		return dataRules; 
	}
	
	public void close () {
		if (samplers == null) {return;}
		
		for (int i = 0; i < samplers.size (); i++) {
			((ModelSampler)samplers.get (i)).close ();
		}
		samplers.clear ();
		
		// Nulled slots make later buildNextDataObj calls return null.
		if (dsObjArr != null) {Arrays.fill (dsObjArr, null);}
	}
	
	
	
	public void initSamplerWithRules () {
		for (int i = 0; i < samplers.size (); i++) {
			ModelSampler sampler = (ModelSampler)samplers.get (i);
			sampler.initSamplerWithRules ();
		}
		
		initDsObjArr ();
	}
	
	public void setDataRules (FilterCollection flc) {
		for (int i = 0; i < samplers.size (); i++) {
			ModelSampler sampler = (ModelSampler)samplers.get (i);
			// Each sampler gets its own clone, so neither the other samplers nor the kept original
			// share its rules.
			sampler.setDataRules ((FilterCollection)flc.clone ());
		}
		
		this.dataRules = flc;
	}
	 
	
	
	
	
	

	public static DataSampleObjComparator dataObjDateComparator = new DataSampleObjComparator ();
	
	
	
	
	public class DataSampleObj {
		public int samplerIndex;
		public DataObj lastDataObj;
	}
	
	/**
	 * Null slots and slots with no record sort to the end. Equal timestamps fall back to the lower
	 * sampler index.
	 */
	public static class DataSampleObjComparator implements Comparator {
		public int compare (Object first, Object second) {
			
			if (first == null && second == null) {   return 0;}
			if (first == null) {return 1;}
			if (second == null) {return -1;}
			
			DataSampleObj do0 = (DataSampleObj)first;
			DataSampleObj do1 = (DataSampleObj)second;
			if (do0.lastDataObj == null && do1.lastDataObj == null) {return 0;}
			if (do0.lastDataObj == null) {return 1;}
			if (do1.lastDataObj == null) {return -1;}
			
			int resp = do0.lastDataObj.getDataTimestamp ().compareTo (do1.lastDataObj.getDataTimestamp ());
			if (resp == 0) { //same timestamp, order by sampler index
				resp = do0.samplerIndex - do1.samplerIndex;
			}
			return resp;
		}
	}


}
