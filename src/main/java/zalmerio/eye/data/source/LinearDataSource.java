/*
 * Abstract data source that is read one record at a time in both directions. It supports moving
 * the cursor by reference, jumping to the start or end, and finding a reference between two
 * others. It adds settings shared by such sources: source count, view mode, background use,
 * cancellation, column selection and CPU limiting. getMetaData summarises the source, or a range
 * of it, as a DataSourceMetaData that holds the boundary reference keys, the record count, the
 * name and the concrete class name.
 */
package zalmerio.eye.data.source;

import java.io.File;
import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.util.CPULimitation;

/**
 * Represents a dataSource. The dataSource is iterated line on line.
 **/
public abstract class LinearDataSource extends DataSource {
  static final long serialVersionUID = 4851720809007994869L;  
  /**
   * Stays 1 until setTotalDataSource is called, for example through DataSourceWrapper.
   */
  protected int totalDataSource = 1; 
  protected boolean allowUseInBackground = true;
  protected int dataViewMode = 0;
  /**
   * Set by cancel and never cleared in this class, so a cancelled source stays cancelled.
   */
  protected boolean isCancel = false;
  protected int[] colIndexesInUse = null;
  protected CPULimitation cpuLimit;
  protected boolean useCpuLimit = true;

  
  abstract public DataSourceResult next() throws Exception;
  abstract public DataSourceResult prev() throws Exception;
  abstract public void goToByRef(DataReference ref) throws Exception;
  abstract public DataReference getRef() throws Exception; // return the current reference
  abstract public DataReference getMedianRef(DataReference dataRef1,DataReference dataRef2) throws Exception;
  abstract public void goStart() throws Exception;
  abstract public void goEnd() throws Exception;

  abstract public Comparator getDataRefComparator();
  abstract public File[] getDataAsFiles();
  abstract public DataReferenceBuilder getDataReferenceBuilder();
  abstract public String getInfo();
  
  public void setRootDirectory(File f)
  {
	  
  }

  abstract public JobStatus getJobStatus() ;
  abstract public long getSize();
  
  @Override
  public boolean metaDataMatches(DataSourceMetaData dsMeta)
  {
  	// By default any metadata is accepted; subclasses that can tell their own metadata apart
  	// override this.
  	return true;
  }

  public void setTotalDataSource(int totalDataSource) {
    this.totalDataSource = totalDataSource;
  }

  public boolean isAllowUseInBackground() {
    return allowUseInBackground;
  }

  public void setAllowUseInBackground(boolean allowUseInBackground) {
    this.allowUseInBackground = allowUseInBackground;
  }

  public int getDataViewMode() {
    return dataViewMode;
  }

  public void setDataViewMode(int dataViewMode) {
    this.dataViewMode = dataViewMode;
  }
  
  public void filterDataSource(FilterCollection col) {
    // do nothing
  }
  
  public void filterDataSource(RecordFilter filter) {
    // do nothing
  }
  
  public boolean isSupportQuickDate() {
    return true;
  }

  public void cancel() {
    isCancel = true;
  }

  public int[] getColIndexesInUse() {
    return colIndexesInUse;
  }

  public void setColIndexesInUse(int[] colIndexesInUse) {
    this.colIndexesInUse = colIndexesInUse;
  }

  public CPULimitation getCpuLimit() {
    return cpuLimit;
  }

  public void setCpuLimit(CPULimitation cpuLimit) {
    this.cpuLimit = cpuLimit;
  }

  public boolean isUseCpuLimit() {
    return useCpuLimit;
  }

  public void setUseCpuLimit(boolean useCpuLimit) {
    this.useCpuLimit = useCpuLimit;
  }
  
  public void clearCpuLimit() {
    if (cpuLimit != null) {
      // Only drops the reference and leaves useCpuLimit unchanged.
      cpuLimit = null;
    }
  }
  
  public DataReference getLimitRef() throws Exception {
	// Defaults to the current reference.
	return getRef();
  }
  
  public DataSourceMetaData getMetaData()
  {
	// Describes the whole source, so no start or end key is set and the size is the record count;
	// for example, a source whose getSize is 500 yields size 500, plus only its name and type.
	return getMetaData(null, null, getSize());
  }
  
  public DataSourceMetaData getMetaData(DataReference limitRefStart, DataReference limitRefEnd, long recordsNumber)
  {
	DataSourceMetaData dsMetaData = new DataSourceMetaData();
	if(limitRefStart != null)
	{
		dsMetaData.setStartRefKey(limitRefStart.getKey());
	}
	if(limitRefEnd != null)
	{
		dsMetaData.setEndRefKey(limitRefEnd.getKey());
	}
	dsMetaData.setSize(recordsNumber);

	// The name is left unset when getMetaDataDsName returns null; subclasses override that method
	// to report a different name.
	String dsName = getMetaDataDsName();
	if(dsName != null)
	{
		dsMetaData.setDsName(dsName);
	}

	// Stores the runtime class name, so each subclass records its own type.
	dsMetaData.setType(this.getClass().getName());
	
	return dsMetaData;
  }
  
  protected String getMetaDataDsName()
  {
	  return getName();
  }

	public boolean dsChanged()
	{
		return false;
	}
}
