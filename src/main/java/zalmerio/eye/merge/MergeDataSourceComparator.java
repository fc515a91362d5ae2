package zalmerio.eye.merge;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.source.DataReference;

/**
 * Orders merged references by comparing, source by source, the references that share an ID, each
 * with the comparator registered under that ID.
 */
public class MergeDataSourceComparator implements Comparator, Serializable {
	
	static final long serialVersionUID = 1187163376567525330L;
	protected Map/*<String,Comparator>*/ map = new HashMap/*<String,Comparator>*/();

	public MergeDataSourceComparator() {
		this(new HashMap/*<String,Comparator>*/());
	}

	/**
	 * @param map 
	 */
	public MergeDataSourceComparator(Map/*<String,Comparator>*/ map) {
		this.map = map;
	}

	/**
	 * Nulls sort last. Any source giving a positive value makes the result 1. Otherwise any
	 * negative value gives -1: per-source (-1, 0, 1) gives 1.
	 */
	public int compare(Object o1, Object o2) {
		if (o1==o2) {
			return 0;
		}
		if (o2==null) {
			return -1;
		}
		if (o1==null) {
			return 1;
		}
		
		MultiLogBrowingDataReference ref1 = (MultiLogBrowingDataReference)o1;
		MultiLogBrowingDataReference ref2 = (MultiLogBrowingDataReference)o2;
		// Matched by ID, not position. An ID absent from o2 passes a null reference to the
		// comparator.
		HashMap/*<String,DataReference>*/ map = new HashMap();
		for (int i=0;i<ref2.getIDsCount();i++) {
			map.put(ref2.getIDAt(i),ref2.getDataReferenceAt(i));
		}
		int result = 0;
		for (int i=0;i<ref1.getIDsCount();i++) {
			Comparator fsComp = getDataSourceIndexByKey(ref1.getIDAt(i));
			// An ID with no registered comparator is skipped.
			if (fsComp==null) {
				continue;
			}
			DataReference df2 = (DataReference)map.get(ref1.getIDAt(i));
			DataReference df1 = ref1.getDataReferenceAt(i);
			if (fsComp!=null) {
				int tmpResult = fsComp.compare(df1,df2);
				if (result<=0) {
					if (tmpResult>0) {
						result = 1;
					}
					else if (result==0 && tmpResult<0){
						result = -1;
					}
				}
			}
		}
		
		return result;
	}
	protected Comparator getDataSourceIndexByKey(String key) {
		return (Comparator)map.get(key);
	}
	/**
	 * @return Returns the map.
	 */
	public Map getMap() {
		return map;
	}
	/**
	 * @param map The map to set.
	 */
	public void setMap(Map map) {
		this.map = map;
	}

}
