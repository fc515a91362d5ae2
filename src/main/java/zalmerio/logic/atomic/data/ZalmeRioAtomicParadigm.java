/*
 * Builds one atomic model from the first record of a table model, if the filter accepts that
 * record. The model wraps the table together with the record's original data, its data reference
 * key and the metadata. The table comes from a browsing manager, which is either passed in by
 * ZalmeRioAtomicModelBuilder or, for the FromData methods, created lazily in getLbm from the
 * XplgDataSource. The filter is set only through setFilterCollection.
 */
package zalmerio.logic.atomic.data;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.sources.xplg.XplgDataSource;

/**
 * the update paradigm 
 */
public class ZalmeRioAtomicParadigm extends AtomicModelParadigm{
	
	protected String dataSourceId;
	protected String filterColId;
	protected FilterCollection filter = null;
	protected LinearBrowsingManager lbm = null;
	protected XplgDataSource dataSource = null;
	
	Logger log = Logger.getLogger(ZalmeRioAtomicParadigm.class);
	
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelParadigm#buildAtomic(java.lang.Object, zalmerio.logic.atomic.model.AtomicMetaDataModel)
	 */
	public AtomicModel buildAtomic(Object obj, AtomicMetaDataModel metaData) {
		// Any other object type makes this cast throw.
		return buildAtomic((RecordsMaskTableModel)obj, metaData);
	}
	
	public AtomicModel buildAtomic(RecordsMaskTableModel model,AtomicMetaDataModel metaData){
		if(model==null || model.getRowCount()==0){
			return null;
		}
		// Only row 0 is used, and it must be a LogRecord.
		LogRecord record = (LogRecord)model.getRecordAt(0);
		
		if(!isAccept(record)){
			return null;
		}
		
		Object origData = record.getOriginalData();

		ZalmeRioAtomicTableData amod = new ZalmeRioAtomicTableData(model);
		// Missing original data becomes an empty string.
		amod.setData(origData==null?"":origData.toString());
		
		DefaultAtomicModel mod = new DefaultAtomicModel();
		
		mod.setAtomicParadigmId(getId());
		mod.setDataModel(amod);
		
		DataReference ref = record.getDataReference();
		
		if(ref!=null){
			mod.setDataRef(ref.getKey());
		}


		if(metaData!=null){
			mod.setAtomicMetaData(metaData);
		}
		return mod;		
	}

	
	public AtomicModel buildAtomicFromData(String data, String metaData,String dataRef) {

	
		// getLbm stores the manager it creates, so a failed attempt leaves lbm null and the next
		// call tries again.
		if(lbm==null){
			getLbm();
			if(lbm==null){
				return null;
			}
		}
		
		// Without a data reference the string is parsed alone; otherwise it is parsed together
		// with the reference rebuilt from its key.
		DataReference ref = dataRef==null?null:DataReference.createInstanceFromKey(dataRef);
		
		RecordsMaskTableModel model = ref==null?lbm.getResultFromStringData(data):lbm.getResultFromStringData(data,ref);
		DefaultMetaData defaultMetaData = new DefaultMetaData();
		// A null metaData string leaves the metadata empty, and the model still gets it.
		defaultMetaData.initMetaDataFromString(metaData);
		return buildAtomic(model,defaultMetaData);
		
	}
	
	public AtomicModel buildAtomicFromDataRef(String dataRef, String metaData) {

		if(lbm==null){
			getLbm();
			if(lbm==null){
				return null;
			}
		}

		// Asks for one entry at dataRef.
		RecordsMaskTableModel model = lbm.getZoomInEntries(1, dataRef);

		DefaultMetaData defaultMetaData = new DefaultMetaData();
		defaultMetaData.initMetaDataFromString(metaData);
		return buildAtomic(model,defaultMetaData);
		
	}
	
	
	protected boolean isAccept(Record rec){
		if(filter==null){
			return true;
		}
		return filter.isRecordAccepted(rec);
	}

	/* getters and setters */
	
	public void setFilterCollection(FilterCollection _filter){
		this.filter = _filter;
	}

	public String getFilterCollectionId() {
		return filterColId;
	}

	public void setFilterCollectionId(String filterColId) {
		this.filterColId = filterColId;
	}

	
	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String lbmId) {
		this.dataSourceId = lbmId;
	}

	public LinearBrowsingManager getLbm() {
		if(lbm==null){
			try{
				if(getDateSource()!=null){
					String str= Configuration.getInstance().getPropertiesManager().getProperty("logic.atomicParaigm.checkForLocalLbm","false");
					// Only the exact value "true" enables the local check, and the default is
					// "false".
					boolean checkLocalLbm = str==null?false:(str.equals("true"));
					// The manager built here does not resolve filterColId, so the filter stays as
					// it was last set.
					setLbm(getDateSource().createLogBrowsingManager(checkLocalLbm));
				}
			}
			catch (Exception e) {
				log.error("Failed to load log brwser from data source "+getDateSource() ,e);
	
			}
		}
		return lbm;
	}
	
	
	public void setLbm(LinearBrowsingManager lbm) {
		this.lbm = lbm;
	}
	
	
	public XplgDataSource getDateSource() {
		return dataSource;
	}
	
	public void setDateSource(XplgDataSource ds) {
		this.dataSource = ds;
	}
	

	
}
