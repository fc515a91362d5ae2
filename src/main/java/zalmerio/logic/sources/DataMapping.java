/*
 * Maps a DataObj to the atomic paradigms registered for its data sources. init groups every
 * paradigm from the configuration manager into a list per data source id; getParadigmForData
 * splits the object's DS_ID meta data on semicolons and joins the lists of each listed id, in
 * order.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;

/**
 * Maps a {@link DataObj} to atomic paradigms according to the data source ids
 * in its DS_ID meta data property
 */
public class DataMapping {
	private static DataMapping current = new DataMapping();
	
	protected AtomicConfigurationManager config = null;
	protected HashMap map = null;
	
	protected DataMapping() {
		
	}

	public synchronized static DataMapping getInstance() {
		return current;
	}
	
	public void setAtomicConfigurationManager(AtomicConfigurationManager _config) {
		config = _config;
		// Setting a manager rebuilds the map at once, so the mapping always reflects the last
		// manager given.
		init();
	}

	public void init() {
		if(config == null)
			return;
		
		ZalmeRioAtomicParadigm[] atomic = config.getParadigms();
		
		// A new map replaces the old one, so paradigms removed from the configuration stop
		// matching after init runs again.
		map = new HashMap();
		String id = null;
		List list = null;
		for(int i=0;i< atomic.length;i++) {
			id = atomic[i].getDataSourceId();
			list = (List) map.get(id);
			if(list == null) {
				list = new ArrayList(); 
				list.add(atomic[i]);
				map.put(id,list);
			} else {
				list.add(atomic[i]);
			}
		}
	}
	
	public ZalmeRioAtomicParadigm[] getParadigmForData(DataObj dobj) {
		if(config == null || map == null)
			return null;
		String dsId = dobj.getMetaData().getProperty("DS_ID");
		List list;
		List allList = new ArrayList();
		// For example, DS_ID "a;b" with a mapped to [p1] and b to [p2, p3] yields [p1, p2, p3]; a
		// missing DS_ID yields an empty array, and an id listed twice adds its paradigms twice.
		String[] sources = dsId == null ? new String[0] : dsId.split(";");
		
		for(int i=0;i<sources.length;i++) {
			list = (List) map.get(sources[i]);
			if(list != null)
				allList.addAll(list);
		}
		
		// Unknown ids are skipped, so the result is empty rather than null when nothing matches;
		// null comes back only before configuration.
		return (ZalmeRioAtomicParadigm[]) allList.toArray(new ZalmeRioAtomicParadigm[allList.size()]);
	}
}
