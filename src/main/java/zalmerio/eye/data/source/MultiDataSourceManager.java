/*
 * Keeps an array of data source wrappers, a map from each wrapper's key to its wrapper and index,
 * and a current position. The map is rebuilt whenever the whole array is replaced and is updated
 * for one slot when a single wrapper is replaced, so key lookups match the array. Position is -1
 * when no source is current, and subclasses move it.
 */
package zalmerio.eye.data.source;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for managing collection of DataSourceWrapper.
 **/
public class MultiDataSourceManager {
  //store the dataSources
  protected DataSourceWrapper[] dataSources ; 
  // mapping between dataSource key and the data source location     
  protected HashMap wrappersMap = new HashMap(); 
  // index of the current data source
  // position == -1 if no data source 
  protected int position = -1; 


  public MultiDataSourceManager() {
    dataSources = new DataSourceWrapper[0];
  }

  public void  clear() {
    dataSources = new DataSourceWrapper[0];
    wrappersMap.clear();
    position = -1; // clear the position
  }

  public void setDataSource(DataSourceWrapper[] dataSources) {
    this.dataSources = dataSources;
    // The array is kept as given, so changes the caller makes to it later are not reflected in the
    // map.
    initWrappers(); // must be done last
  }
  
  public void setDataSource(DataSourceWrapper data,int index) {
    // Out-of-range indexes are ignored; the old wrapper's key is removed before the new wrapper is
    // mapped.
    if (index >= 0 && index < dataSources.length) {
      wrappersMap.remove(dataSources[index].getKey()); //remove it from map
      dataSources[index] = data;
      addMap(data,index);
    }
  }

  protected void addMap(DataSourceWrapper data,int index){
    // get the wrapper key from DataSource
    DataInfo info = new DataInfo();
    info.wrapper = data;
    info.index = index;
    wrappersMap.put(data.getKey(),info);
  }

  public int getDataSourceCount() {
    return dataSources.length;
  }

  public DataSourceWrapper getDataSourceWrapperAt(int index) {
	if(index >= 0 && index < dataSources.length)
	{
		return dataSources[index];
    }
	return null;
  } 

  public DataSource getDataSourceAt(int index) {
    DataSourceWrapper wrapper = getDataSourceWrapperAt(index);
    return wrapper == null ? null : wrapper.getDataSource();
  }

  public DataSourceWrapper getDataSourceWrapperByKey(String key){
    DataInfo info = (DataInfo)wrappersMap.get(key);
    return (info != null ? info.wrapper : null);
  }

  public int getDataSourceIndexByKey(String key) {
	DataInfo info = (DataInfo) wrappersMap.get(key);
    return (info != null  ? info.index : -1);
  }

  public Map getIndexesMap() {
	HashMap map=new HashMap();
    for (Iterator iter = wrappersMap.keySet().iterator();iter.hasNext();) {
      String key = (String)iter.next();
      map.put(key,new Integer(getDataSourceIndexByKey(key)));
    }
    return map;
  }
  
  protected void initWrappers() {
    wrappersMap.clear();
    DataSourceWrapper wrapper = null;
    int i = getDataSourceCount();
    // Walks from the last index down, so when two wrappers share a key the lowest index is put
    // last and wins; keys at indexes 0 and 2 both map to index 0.
    while (--i >= 0) {
      wrapper = getDataSourceWrapperAt(i);
      addMap(wrapper,i);
    }
  }

  public Set getWrappersKeys() {
    // Returns the key set of a shallow copy, so it does not change when the manager's map is
    // updated later.
    return((HashMap)wrappersMap.clone()).keySet();
  }
  
  public DataSourceWrapper getCurrentDataSourceWrapper() {
    // At position -1, the range check in getDataSourceWrapperAt returns null.
    return getDataSourceWrapperAt(position);
  }

  public DataSource getCurrentDataSource() {
    return (position >= 0 ? getDataSourceAt(position) : null);
  }
  
  public int getCurrentPosition() {
    return position;
  }

  public void setPosition(int pos) {
    // There is no range check; an out-of-range position makes the current-source getters return
    // null.
    position = pos;
  }

  static protected class DataInfo{
    DataSourceWrapper wrapper;
    int index;
  }

  public HashMap getWrappersMap() {
	// Returns the live map rather than a copy.
	return wrappersMap;
  }

  public void setWrappersMap(HashMap wrappersMap) {
	this.wrappersMap = wrappersMap;
  }
}
