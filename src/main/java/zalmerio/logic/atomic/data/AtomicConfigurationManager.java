package zalmerio.logic.atomic.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.sources.xplg.XplgDataSource;

/**
 * Keeps paradigms both as an array and as a map keyed by id. The synchronized mutators rebuild one
 * from the other.
 */
public class AtomicConfigurationManager {
	
	/**
	 *  paradigms collection
	 */
	protected ZalmeRioAtomicParadigm[] paradigms ;
	
	/**
	 *  paradigmsMap
	 */
	protected HashMap paradigmsMap = new HashMap();
	
	/**
	 * data sources map
	 */
	protected HashMap dsourcesMap = new HashMap();
	
	
	/**
	 *  builder handlers collection
	 */
	protected AtomicBuilderHandler[] builderHandlers;
	
	/**
	 * db account
	 */
	protected DBAccount dbAccount;
	
	protected AtomicConfigurationBuilder confBuilder;
	
	
	public AtomicConfigurationManager() {
		super();
		// Empty arrays, so the getters return no null before anything is set.
		paradigms = new ZalmeRioAtomicParadigm[0];
		builderHandlers = new AtomicBuilderHandler[0];
	}
	
	/**
	 * @param id
	 * @return the paradigm with the given id, or null
	 */
	public AtomicModelParadigm getParadigmById(String id) {
		return (AtomicModelParadigm)paradigmsMap.get(id);
	}

	/**
	 * @param _confBuilder the confBuilder to set
	 */
	public void setConfigurationBuilder(AtomicConfigurationBuilder _confBuilder) {
		this.confBuilder = _confBuilder;
	}
	
	/**
	 * @param ds
	 */
	public synchronized void setDataSources(XplgDataSource[] ds) {

		dsourcesMap.clear();
		// The map is cleared first, so a null or empty array removes every source.
		if(ds==null || ds.length==0)
			return;
		for (int i = 0; i < ds.length; i++) {
			dsourcesMap.put(ds[i].getId(), ds[i]);
        }
	}
	
	public XplgDataSource[] getDataSources() {
		// HashMap order, so the array has no defined order.
		return (XplgDataSource[])dsourcesMap.values().toArray(new XplgDataSource[dsourcesMap.size()]);
	}

	/**
	 * @param _id
	 * @return the data source with the given id, or null
	 */
	public XplgDataSource getDataSourceById(String _id) {
		// A null id or an empty map returns null without a lookup.
		if(_id==null || dsourcesMap==null || dsourcesMap.size()==0)
			return null;
	    return (XplgDataSource)dsourcesMap.get(_id);
	}
	
	public HashMap getDataSourcesMap() {
		return dsourcesMap;
	}

	/**
	 * @param _id
	 */
	public synchronized void removeDataSource(String _id) {
		if(_id==null)
			return;
		// Persisted through confBuilder before the map changes. If that throws, the map keeps the
		// source. confBuilder must be set first.
		confBuilder.deleteDataSource(_id);
		dsourcesMap.remove(_id);
	}
	
	/**
	 * @param _ds
	 */
	public synchronized void addDataSource(XplgDataSource _ds) {
		if(_ds==null)
			return;
		confBuilder.saveDataSource(_ds);
		// An id already present is replaced. Add and update behave the same.
		dsourcesMap.put(_ds.getId(), _ds);
	}
	
	/**
	 * @param _ds
	 */
	public synchronized void updateDataSource(XplgDataSource _ds) {
		if(_ds==null)
			return;
		confBuilder.saveDataSource(_ds);
		dsourcesMap.put(_ds.getId(), _ds);
	}
	
	/**
	 * 
	 * Method setPardigm.
	 * @param paradigm
	 */
	public synchronized void setPardigm(AtomicModelParadigm paradigm) {
		// A paradigm with an existing id replaces the earlier one, then the array is rebuilt from
		// the map.
		paradigmsMap.put(paradigm.getId(),paradigm);
		updateParadigmsFromMap();
	}
	
	/**
	 * 
	 * Method removePardigm.
	 * @param atomicId
	 */
	public synchronized void removePardigm(String atomicId) {
		paradigmsMap.remove(atomicId);
		updateParadigmsFromMap();
	}
	
	/**
	 * 
	 * Method setParadigms.
	 * @param paradigms
	 */
	public synchronized void setParadigms(Collection paradigms) {
		Iterator iter = paradigms.iterator();
		while (iter.hasNext()) {
			AtomicModelParadigm paradigm = (AtomicModelParadigm) iter.next();
			paradigmsMap.put(paradigm.getId(),paradigm);
        }
		updateParadigmsFromMap();
	}

	/**
	 * 
	 * Method removeParadigms.
	 * @param paradigms
	 */
	public synchronized void removeParadigms(Collection paradigms) {
		Iterator iter = paradigms.iterator();
		while (iter.hasNext()) {
			AtomicModelParadigm paradigm = (AtomicModelParadigm) iter.next();
			paradigmsMap.remove(paradigm.getId());
        }
		updateParadigmsFromMap();
	}
	
	/**
	 * 
	 * Method updateParadigmsFromMap.
	 */
	protected void updateParadigmsFromMap() {
		// Every map value must be an ZalmeRioAtomicParadigm, or toArray throws ArrayStoreException.
		// Order follows the map.
		paradigms = (ZalmeRioAtomicParadigm[]) paradigmsMap.values().toArray(new ZalmeRioAtomicParadigm[paradigmsMap.values().size()]);
	}
	
	/**
	 * 
	 * Method getParadigms.
	 * @return the paradigms
	 */
	public ZalmeRioAtomicParadigm[] getParadigms() {
		// Covers a null array left by setParadigms(null), which assigns before it fails.
		return paradigms==null? new ZalmeRioAtomicParadigm[0] : paradigms;
	}

	/**
	 * 
	 * Method setParadigms.
	 * @param pardigms
	 */
	public synchronized void setParadigms(ZalmeRioAtomicParadigm[] pardigms) {
		// The array is kept as given, duplicates included, while the map keeps only the last entry
		// for each id.
		this.paradigms = pardigms;
		
		paradigmsMap.clear();
		
		for (int i = 0; i < pardigms.length; i++) {
			paradigmsMap.put(pardigms[i].getId(),pardigms[i]);
        }
	}

	/**
	 * @return the dbAccount
	 */
	public DBAccount getDbAccount() {
		return dbAccount;
	}

	/**
	 * @param dbAccount the dbAccount to set
	 */
	public void setDbAccount(DBAccount dbAccount) {
		this.dbAccount = dbAccount;
	}

	/**
	 * @return the builderHandlers
	 */
	public AtomicBuilderHandler[] getBuilderHandlers() {
		return builderHandlers;
	}

	/**
	 * @param builderHandlers the builderHandlers to set
	 */
	public void setBuilderHandlers(AtomicBuilderHandler[] builderHandlers) {
		this.builderHandlers = builderHandlers;
	}

	/**
	 * @param doc
	 * @param ds
	 * @return the descriptor of the data source, or null if ds is null
	 */
	public Object getDataSourceDescriptor(Document doc, XplgDataSource ds) {
		if(ds==null)
			return null;
	    return confBuilder.getDataSourceDescriptor(doc, ds);
	}
}
