/*
 * Base for aggregators: it holds the configuration, a job status, an execution status and the
 * result, and builds the filter rule that decides which data is aggregated. buildAggregationFilter
 * gathers the configured data filters, joined with OR, and the configured time rule. It registers
 * any collection the FilterManager does not yet hold and joins the two with AND when both are
 * present. getFiltersColumns walks the same configured filters to find the sorted column indexes
 * they read, or null when any filter spans all columns. init(conf) must come before both, since
 * they read conf; subclasses supply result creation, reset and merging.
 */
package zalmerio.eye.data.aggregate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.DefaultNoneFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;

public abstract class AbstractAggregator extends Aggregator {
	protected DecimalFormat decFormat=new DecimalFormat("#.##");
	/**
	 * Root filter rule to use for data
	 */
	protected FilterCollection filterRule=null;
	/**
	 * Target aggregation result
	 */
	protected AggregationResult result;
	
	protected JobStatus status;
	
	protected AggregationConf conf;

	protected boolean isCancel=false;
	
	protected DataStatus execStatus=null;

	/**
	 * The status is created here, so getStatus is non-null until dispose or setStatus replaces it.
	 */
	public AbstractAggregator() {
		super();
		this.status=new JobStatus();
		status.setKeepStatusChanged(false);
	}
	
	public void init(AggregationConf conf){
		this.conf=conf;
	}
	
	/**
	 * Returns null when neither data filters nor a time rule apply, and returns a single
	 * collection as it is. With two collections (data filters and time rule), it returns a new
	 * collection holding one AND MultiFilter that refers to each of them by id.
	 */
	protected FilterCollection buildAggregationFilter(FilterManager fman) {
		ArrayList list=new ArrayList();
		this.addFiltersToList(fman, list);
		FilterCollection result=null;
		if(list.size()==1){
			result=(FilterCollection)list.get(0);
		}else if(list.size()>1){
			result=new FilterCollection();
			//create multi filter
			MultiFilter mf=new MultiFilter(fman);
			mf.setBooleanOpAsAND();
			for(int i=0;i<list.size();i++){
				FilterCollection col=(FilterCollection)list.get(i);
				// MultiFilter refers to collections by id, so this relies on addFiltersToList
				// having registered each one with fman.
				mf.addFilteCollection(col.getId());
			}
			result.addFilter(mf);
			return result;
		}
		return result;
	}

	/**
	 * Data filters are added first and the time rule second, so the list holds at most two
	 * collections.
	 */
	protected void addFiltersToList(FilterManager fman, List list) {
		this.addDataFiltersFiltersToList(fman, list);
		this.addTimeRuleToList(fman, list);
	}

	/**
	 * The time rule is registered when it has no id or its id is unknown to fman, and it is added
	 * to the list in every case.
	 */
	protected void addTimeRuleToList(FilterManager fman, List list) {
		if(conf.getTimeRule()!=null){
			if(conf.getTimeRule().getId()==null){
				fman.addFilterCollection(conf.getTimeRule());
			}else{
				if(fman.getFilterCollectionById(conf.getTimeRule().getId())==null){
					fman.addFilterCollection(conf.getTimeRule());
				}
			}
			list.add(conf.getTimeRule());
		}
	}

	/**
	 * A null result means an all-pass filter was found, so nothing is added and the data filters
	 * do not restrict the data.
	 */
	protected void addDataFiltersFiltersToList(FilterManager fman, List list) {
		String[] filterIds=conf.getDataFilters();
		if(filterIds!=null && filterIds.length>0){
			FilterCollection rulesCol=buildMultiFilterForAll(fman,filterIds);
			if(rulesCol!=null){
				if(rulesCol.getId()==null){
					fman.addFilterCollection(rulesCol);
				}
				list.add(rulesCol);
			}
		}
	}
	
	/**
	 * Returns null if any resolved collection holds a DefaultAllFilter, and a DefaultNoneFilter
	 * collection if no id resolves. With one id, it returns that id's registered collection.
	 * Otherwise it returns a new collection with an OR MultiFilter over every id, unresolved ones
	 * included; for example, ids {"a","b"} with no all-filter give OR(a, b).
	 */
	protected FilterCollection buildMultiFilterForAll(FilterManager fman,String[] filtersIds){
		boolean find=false;
		for(int i=0;i<filtersIds.length;i++){
			FilterCollection col=fman.getFilterCollectionById(filtersIds[i]);
			if(col!=null){
				find=true;
				List list=col.getFilters();
				if(list==null){
					continue;
				}
				for(int j=0;j<list.size();j++){
					Filter obj=(Filter)list.get(j);
					if(obj instanceof DefaultAllFilter){
						return null;
					}
				}
			}
		}
		if(!find){
			
			FilterCollection fc=new FilterCollection();
			fc.addFilter(new DefaultNoneFilter());
			return fc;
		}
		// Reaching here with one id means that id resolved, since find is true.
		if(filtersIds.length==1){
			return fman.getFilterCollectionById(filtersIds[0]);
		}
		
		FilterCollection fc=new FilterCollection();
		MultiFilter mf=new MultiFilter(fman);
		for(int i=0;i<filtersIds.length;i++){
			mf.addFilteCollection(filtersIds[i]);
		}
		mf.setBooleanOpAsOR();
		fc.addFilter(mf);
		return fc;
	}

	/**
	 * Prepares a new run by resetting the job status and clearing the exec status; this is
	 * separate from init(conf), which only stores the configuration.
	 */
	public  void init() {
		status.reset();
		if(execStatus!=null){
			execStatus.clear();
		}
	}
	
	public AggregationResult computeSnapShotResult() {
		return null;
	}

	protected void doFinal() {
	}

	public JobStatus getStatus() {
		return status;
	}

	/**
	 * Only raises isCancel; no method in this class reads it.
	 */
	public void stopAggregation() {
		isCancel=true;
	}
	
	/**
	 * Returns filter rule which used in aggregator
	 * @return filter collection with filters used
	 */
	public FilterCollection getFilterRule(){
		return filterRule;
	}
	/**
	 * Sets rule filter which must be used in aggregator
	 * @param filterRule - filter collection to use
	 */
	public void setFiltrerRule(FilterCollection filterRule){
		this.filterRule=filterRule;
	}
	
	/**
	 * ResultContainer of aggregation
	 * @return AggregationResult result of aggregatr execution/
	 */
	public AggregationResult getResult(){
		return result;
	}
	
	public String getKey() {
		return getClass().getName(); 
	}

	public abstract void createResult();

	
	public abstract void resetResult();
	
	/**
	 * oldResult is ignored; the result is simply reset.
	 */
	public void resetToOldResult(AggregationResult oldResult){
		resetResult();
	}
	public void resetToOldUnitResult(AggregationResult oldResult,String unit){

	}
	
	
	public abstract AggregationResult mergeResults(AggregationResult[] results);
	
	/**
	 * The unit is ignored and all results are merged as in mergeResults(results).
	 */
	public AggregationResult mergeResults(AggregationResult[] results,String unit){
		return mergeResults(results);
	}
	
	protected void updateResults(TimeFrameAggregatorResult[] results) {
	}

	protected void updateResultsList(ArrayList results) {
	}
	
	public void setStatus(JobStatus status){
		this.status=status;
	}

	public DataStatus getExecStatus() {
		return execStatus;
	}

	public void setExecStatus(DataStatus execStatus) {
		this.execStatus = execStatus;
	}
	
	/**
	 * The set mixes the String marker "all" with Integer column indexes; once "all" is ruled out,
	 * only Integers remain. For example, filters on columns 3 and 1 give {1, 3}; no configured
	 * filters give an empty array, not null.
	 */
	protected int[] getFiltersColumns(FilterManager fman){
		HashSet set=new HashSet();
		getFilterColumnsFromConf(fman, set);
		if(set.contains("all")){
			return null;
		}
		int[] result=new int[set.size()];
		int i=0;
		for(Iterator iter=set.iterator();iter.hasNext();){
			Integer colInt=(Integer)iter.next();
			result[i++]=colInt.intValue();
		}
		Arrays.sort(result);
		return result;
	}
	
	/**
	 * Scanning stops as soon as any collection yields "all".
	 */
	protected void getFilterColumnsFromConf(FilterManager fman,Set set){
		String[] filtersIds=conf.getDataFilters();
		if(filtersIds==null){
			return;
		}
		for(int i=0;i<filtersIds.length;i++){
			FilterCollection col=fman.getFilterCollectionById(filtersIds[i]);
			if(col!=null){
				getFilterColumnsFromConf(fman,set,col);
				if(set.contains("all")){
					return;
				}
			}
		}
	}
	
	/**
	 * Recurses into MultiFilter collections and skips DefaultAllFilter. StringFilter is tested
	 * before the general AbstractFilter branch so that its list of column indexes is used; an
	 * AbstractFilter column of -1, or a StringFilter for all columns, adds "all".
	 */
	protected void getFilterColumnsFromConf(FilterManager fman,Set set,FilterCollection col){
		List list=col.getFilters();
		if(list==null){
			return;
		}
		for(int j=0;j<list.size();j++){
			Filter obj=(Filter)list.get(j);
			if(obj instanceof DefaultAllFilter){
				continue;
			}
			if(obj instanceof MultiFilter){
				MultiFilter f=(MultiFilter)obj;
				FilterCollection []filters=f.getFilterCollections();
				for(int i=0;i<filters.length;i++){
					getFilterColumnsFromConf(fman,set,filters[i]);
					if(set.contains("all")){
						return;
					}
				}
			}else if(obj instanceof StringFilter){
				StringFilter f=(StringFilter)obj;
				if(f.isForAllColumns()){
					set.add("all");
					return;
				}
				int []indexes=f.getColumnsIndexes();
				updateColumnFromIndexes(set,indexes);
			}else if(obj instanceof AbstractFilter){
				AbstractFilter f=(AbstractFilter)obj;
				int colInd=f.getColIndex();
				if(colInd==-1){
					set.add("all");
					return;
				}
				set.add(new Integer(colInd));
			}
			
		}
	}

	protected void updateColumnFromIndexes(Set set, int[] indexes) {
		if(indexes==null){
			return;
		}
		for(int i=0;i<indexes.length;i++){
			set.add(new Integer(indexes[i]));
		}
	}
	
	/**
	 * Drops the references to the filter rule, status, conf and exec status; the result is kept.
	 */
	public void dispose(){
		this.filterRule=null;
		this.status=null;
		this.conf=null;
		this.execStatus=null;
		
	}
}
