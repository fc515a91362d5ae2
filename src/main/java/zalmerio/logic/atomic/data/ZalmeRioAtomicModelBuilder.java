/*
 * Runs a set of paradigms that share one data source against one browsing manager. The constructor
 * readies the manager and gives each paradigm its filter and manager. buildNextAtomicModel then
 * either pulls the next entry from the manager or parses a given object, and lets every paradigm
 * try to build a model from the same result.
 */
package zalmerio.logic.atomic.data;

import java.util.ArrayList;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.atomic.model.AtomicModelBuilder;

public class ZalmeRioAtomicModelBuilder implements AtomicModelBuilder {

	LinearBrowsingManager lbm = null;
	ZalmeRioAtomicParadigm[] paradigms = null;

	public ZalmeRioAtomicModelBuilder(LinearBrowsingManager _lbm, ZalmeRioAtomicParadigm[] _paradigms){
		lbm = _lbm;
		paradigms = _paradigms;
		initInfo();
	}
	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelBuilder#buildNextAtomicModel()
	 */
	public AtomicModel[] buildNextAtomicModel() {
		
		// try to get model from LBM
		RecordsMaskTableModel model = lbm.getNextEntries(1);
		
		// Null here signals that there are no more entries, unlike the overload below.
		if(model==null || model.getRowCount()==0){
			return null;	
		}

		ArrayList list = new ArrayList();
		
		AtomicModel amod = null;
		// Paradigms that reject the record add nothing, so with three paradigms of which two
		// accept, the array has two models.
		for(int i=0;i<paradigms.length;i++){
			amod = paradigms[i].buildAtomic(model,new DefaultMetaData());	
			if(amod!=null){
				list.add(amod);
			}
		}
		
		return (AtomicModel[]) list.toArray(new AtomicModel[list.size()]);
	}

	
	public AtomicModel[] buildNextAtomicModel(Object obj,
			AtomicMetaDataModel metaData) {
		
		// try to get model from LBM
		RecordsMaskTableModel model = lbm.getResultFromData(obj);
		
		if(model==null || model.getRowCount()==0){
			// This returns an empty array, not null, so callers can loop over the result directly;
			// every model built below shares the one metaData object.
			return new AtomicModel[0];	
		}

		ArrayList list = new ArrayList();
		
		AtomicModel amod = null;
		for(int i=0;i<paradigms.length;i++){
			amod = paradigms[i].buildAtomic(model,metaData);	
			if(amod!=null){
				list.add(amod);
			}
		}
		
		return (AtomicModel[]) list.toArray(new AtomicModel[list.size()]);
		
	}
	

	private void initInfo() {
		// set using proxy to false
		lbm.setUsingProxy(false);

		// move to the first entries
		lbm.getFirstEntries(0);
		
		String filterId = null;
		FilterCollection filter = null;
		for(int i=0;i<paradigms.length;i++){
			filterId = paradigms[i].getFilterCollectionId();
			// A null id gives a null filter, and the paradigm then accepts every record.
			if(filterId!=null){
				filter = lbm.getFilterManager().getFilterCollectionById(filterId);
			}
			else{
				filter=null;
			}
			
			paradigms[i].setFilterCollection(filter);
			paradigms[i].setLbm(lbm);

		}
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelBuilder#commit()
	 */
	public void commit() {
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelBuilder#interrupt()
	 */
	public void interrupt() {
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelBuilder#init()
	 */
	public void init() {
	}

	

}
