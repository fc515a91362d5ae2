/*
 * Runs a complex query's chain of computation functions over one input result and then exposes the
 * finished result through the usual data-model navigation calls. update picks the input model and
 * builds the function chain from the query's operations, and runFunction feeds the input's events
 * to the chain and sets the output model. When the chain can be merged and the input is a records
 * model with several sources, one inner model is made per source and run as a resource consumer on
 * a thread pool, and each inner function is merged back into the outer one. Function state and the
 * input position can be saved to, and reloaded from, the request's repository, so a later run can
 * resume from where the last run stopped. Until init has run, the output model is null and the
 * navigation methods return empty values.
 */
package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Data model for a complex search query: runs the query's computation operations
 * over the input result, optionally one inner model per source in several threads.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer,JobStatusHandler{
	private static final long serialVersionUID=5149137165073274765L;
	
	/**
	 * Cap on the function's instance count; the default of -1, or any value of zero or less, turns
	 * truncation off in runSingleFunction.
	 */
	final protected long INSTANCES_MAX_NUMBER=Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.instances.max",-1L);
	/**
	 * The share above the cap that is allowed before a truncate: with a cap of 1000 and 0.2,
	 * truncation starts once there are more than 1200 instances.
	 */
	final protected double INSTANCES_OVERFLOW_PERCENT=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.overflow.percent",0.2);
	/**
	 * The share of the cap that sets how many events pass between instance checks: with a cap of
	 * 1000 and 0.1, the count is checked after every 101st counted event.
	 */
	final protected double INSTANCES_VERIFY_PERCENT=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.verify.percent",0.1);
	
	/**
	 * The pool size for inner models in createThreadsUtilization, and the fallback count when the
	 * per-CPU setting is zero or less.
	 */
	protected  int COMPLEX_THREAD_COUNT=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.threadsCount", 5);
	protected  double COMPLEX_THREAD_PER_CPU_COUNT=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.threadsCountPerCpu", 1);
	
	/**
	 * Used with its per-CPU setting only when the request's execute mode is 1.
	 */
	protected  int COMPLEX_SEARCH_THREAD_COUNT=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.threadsCount",10);
	protected  double COMPLEX_SEARCH_THREAD_PER_CPU_COUNT=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.threadsCountPerCpu", 2);
	
	/**
	 * Group and key are fixed, so each repository holds one computation cache entry, and every
	 * store replaces it.
	 */
	final public static String REPOSITORY_GROUP="computation";
	final public static String REPOSITORY_KEY="obj";
	
	public final boolean cacheComputation=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);
	
	final protected static DecimalFormat decFormat=new DecimalFormat("#.##");
	
	
	
	/**
	 * Fields marked transient hold live query, model and function objects; the flags, counters,
	 * source name and cache object are the serializable state.
	 */
	protected transient ComputationComplexQuery computationQuery=null;
	
	
	protected transient SearchResultDataModel inputModel=null;
	protected transient SearchResultDataModel outputModel=null;
	/**
	 * Maps result names to models; updateInputModel looks the query's input result up here, and
	 * inner models get the same map.
	 */
	protected transient HashMap namesToDataModels=null;
	protected transient SearchComputationColumnInfo[] groupByColumns=null;
	/**
	 * Head of the function chain that update builds; inner models expose it so that the outer
	 * model can merge it.
	 */
	protected transient SearchDataComputationFunction function=null;
	
	protected boolean isUpdated=false;
	
	/**
	 * Saved function state plus the input position it was taken at; loaded before processing to
	 * resume, and rebuilt after processing.
	 */
	protected SearchComputationSerialiaze computationSer=null;
	
	
	/**
	 * Inner models never split into threads, never read or write the repository themselves, and
	 * never finalize their function.
	 */
	protected boolean inner=false;
	
	protected transient ThreadsUtilization threadsUtilization;
	protected transient SearchComputationDataModel[] innerModels=null;
	
	protected String inputModelSource=null;
	
	
	/**
	 * Events passed to the function by the current run; rows expanded from slot events are not
	 * counted.
	 */
	protected long processEventsCount=0;
	/**
	 * Events expected in the input; -1 until runFunction sets it, and progress is only reported
	 * when it is above zero.
	 */
	protected long indexEventsCount=-1;

	

	
	/**
	 * The output starts as the input model itself and is replaced with the function's result model
	 * only after runFunction finishes.
	 */
	public void init(){
		createOutputModel();
		updateName();		
	}
	
    /**
     * Builds a per-source model that shares this model's result, resource manager, names map and
     * CPU limit, but gets its own job status, input, source name and saved cache; returns null
     * when the query makes no model.
     */
    protected SearchComputationDataModel createInnerSearchComputationDataModel(String source,SearchComputationSerialiaze searchCache,SearchResultDataModel inputModel)throws Exception{
    	SearchComputationDataModel innerModel=computationQuery.createComputationDataModel();
    				
		if (innerModel!=null){
					innerModel.setDataResult(getDataResult());
					
					innerModel.setResourcesManager(getResourcesManager());
					innerModel.setInputModel(inputModel);
					innerModel.setNamesToDataModels(getNamesToDataModels());
					innerModel.setCpuLimit(getCpuLimit());
					innerModel.setStatus(new JobStatus());
					innerModel.setInner(true);
					innerModel.setComputationSer(searchCache);
					innerModel.setInputModelSource(source);
					
		}
	
		return innerModel;
    }

	
	
	
	

	
	/**
	 * Set before any check, so a computation model used as another's input is updated only once,
	 * even when it has no query.
	 */
	public void update()throws Exception{
		isUpdated=true;
		if (computationQuery==null)return;
		updateInputModel();

		// Chains the functions in priority order: the first non-null one becomes the head, and
		// each later one becomes the delegate of the one before it, so that operations [a, b, c]
		// give a then b then c.
		SearchComputationOperation[] operations=computationQuery.getPrioritySortedOperations();

		if (operations!=null){
				SearchDataComputationFunction lastFunc=null;
				SearchResultDataModel inputModel=getInputModel();
				
				for (int i = 0; i < operations.length; i++) {
			        SearchComputationOperation op = operations[i];
			        
			        SearchDataComputationFunction func=op.createSearchDataComputationFunction();
			        
			        
			        if (func!=null){
			        	if (function==null)function=func;
			    		if (lastFunc!=null)lastFunc.setDelegateFunction(func);
			        	
			    		if (func!=null){
			        		func.setDataResult(getDataResult());
			        		func.setInputModel(inputModel);
			        		func.setCpuLimit(getCpuLimit());
			        	}
			        	lastFunc=func;
			        	
			        }

			    }
	
			
		}
		
		if (function!=null){
			runFunction(function);
		}
		
	
	}
	
	/**
	 * Every column that names a result must name the same one, ignoring case; for columns naming
	 * "A" and then "a" the check passes, and the lookup uses "a", the spelling of the last such
	 * column. When no column names a result, the input model stays as set.
	 */
	protected void updateInputModel() throws Exception{
		SearchComputationColumnInfo[] columns=computationQuery==null?null:computationQuery.getAllQueryColumns();
		
		if (columns==null){
			return;
		}
		String resultModelName=null;
		
		for (int i = 0; i < columns.length; i++) {
	        SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
	      
	        String resultName=searchComputationColumnInfo.getResultName();
	        
	        if (resultName!=null&&resultName.length()>0){
	        	if (resultModelName!=null&&!resultName.equalsIgnoreCase(resultModelName)){
	        		throw new IllegalArgumentException("Computation cann't use more than one result ("+resultModelName+" , "+resultName+")");
	        	}
	        	resultModelName=resultName;
	        }
		}
		
		
		if (resultModelName!=null){
			// The map lookup is by exact key, unlike the case-insensitive check above.
			SearchResultDataModel dataModel=namesToDataModels==null?null:(SearchResultDataModel)namesToDataModels.get(resultModelName);
			if (dataModel==null){
				throw new IllegalArgumentException("Computation didn't find result with name "+resultModelName);
			}
			setInputModel(dataModel);
		}

		
	}
	
	/**
	 * Processing needs an input and no cancel; finalizing the function and setting the output
	 * model happen only for the outer model when it is not cancelled.
	 */
	protected void runFunction(SearchDataComputationFunction func)throws Exception{
		long t1=System.currentTimeMillis();
		if (func!=null){
				func.init();
				

		}

		SearchResultDataModel inputModel=getInputModel();
		
		if (inputModel!=null&&!isCancel()){

			boolean useCache=false;
			// A computation model given as input is updated first, so that its output is ready to
			// read; such inputs never use the cache.
			if (inputModel instanceof  SearchComputationDataModel){
				SearchComputationDataModel computationModel= ((SearchComputationDataModel)inputModel);
				
				if (!computationModel.isUpdated()){
					computationModel.update();
				}
				
			}else{
				// The cache is used only when caching is on, the input allows it, the function is
				// mergeable, the result has a start time above zero and the request has a
				// repository.
				if (this.cacheComputation){
					useCache=inputModel.allowCached()
							&&func.isMergeFunction()
							&&dataResult!=null
							&&dataResult.getResultStartTime()>0
							&&dataResult.getRequest()!=null
							&&dataResult.getRequest().getRepository()!=null;
				}
				
			}
			
			
			
			if (func.processAllEvents()){

				// An events count of -1 means the input does not know its size; the index's
				// matched count is used instead, taken per source for an inner model.
				long l=inputModel.eventsCount();
				if (status!=null&&l==-1){
					if (dataResult.getIndexResults()!=null)l=getInputModelSource()==null?dataResult.getIndexResults().getNumberOfEventsMatched():dataResult.getIndexResults().getNumberOfEventsMatchedBySource(getInputModelSource());
				}
				this.indexEventsCount=l;
				

				if (status!=null)
					status.setCurrentStatus("Started processing complex query");
								
				int threadsCount=COMPLEX_THREAD_COUNT;
				
				// Splitting by source needs a mergeable function and a records input, and only the
				// outer model may split.
				boolean checkForMultiThreaded=!isInner()&&func.isMergeFunction()&&inputModel instanceof SearchResultRecordsModel;
				
				
				
				
				if (checkForMultiThreaded&&dataResult!=null&&dataResult.getRequest()!=null){
					int executeMode=dataResult.getRequest().getExecuteMode();
					
					// With 8 processors, execute mode 1 gives 8*2=16 threads by default, and other
					// modes give 8*1=8; the cast drops fractions, so 3*1.5 becomes 4.
					if (executeMode==1
						){
						threadsCount=COMPLEX_SEARCH_THREAD_COUNT;

						if( COMPLEX_SEARCH_THREAD_PER_CPU_COUNT>0){
							threadsCount=(int)(Configuration.getInstance().getAvailableProcessors()*COMPLEX_SEARCH_THREAD_PER_CPU_COUNT);
						}
						
					}else{
						if( COMPLEX_THREAD_PER_CPU_COUNT>0){
							threadsCount=(int)(Configuration.getInstance().getAvailableProcessors()*COMPLEX_THREAD_PER_CPU_COUNT);
						}
						
					}
				}
				

				// The count chosen above only decides whether this path is taken; a value of zero
				// or less keeps the work on this thread.
				if (!checkForMultiThreaded||threadsCount<=0){
					runSimpleFunction(func,useCache,true);
				}else{
					SearchResultRecordsModel recordsModel=(SearchResultRecordsModel)inputModel;
					String[] sources=recordsModel.getSources();
					
					//multi threads
					if (sources!=null&&sources.length>0){
						// With no sources at all, this branch passes no events to the function.
						MultiSearchComputationSerialiaze multiCache=null;
						
						if (useCache){
							Object obj=loadCacheResults();
							
							if (obj instanceof MultiSearchComputationSerialiaze){
								multiCache=(MultiSearchComputationSerialiaze)obj;
							}
							
						}
						
						
						
						// A single source runs on this thread, but it still uses the per-source
						// cache layout so that the stored entry has the same shape as a
						// multi-source run.
						if (sources.length==1){
							String source=sources[0];
							if (multiCache!=null){
								this.computationSer=multiCache.getSourceCache(source);
								
								//check reindexed logs
								if (dataResult.getIndexResults()!=null&&dataResult.getIndexResults().isLogReindex(source)){
									this.computationSer=null;
								}
								
							}
							
							
							// updateCacheResults is false here because the single-source state is
							// wrapped and stored as a multi-source cache below.
							runSimpleFunction(func,useCache,false);
							
							if (useCache)try{
								
								if (computationSer!=null){
									multiCache=new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
									multiCache.addSourceCache(source, computationSer);
									if (useCache)storeCacheResults(multiCache);
								}
							}catch(Exception e){
								log.error("Failed to getFunctionSerialiaze for query "+(dataResult.getRequest()==null?"N/A":dataResult.getRequest().getQuery()),e);
							}
							
							
						}else{
							
							boolean merged=false;
							try{
								// Inner models are built and queued before the cancel check; the
								// finally block below stops the pool if the run does not reach its
								// normal end.
								updateInnerModels(recordsModel, sources,multiCache);
								threadsUtilization=createThreadsUtilization();
								
								if (!isCancel()){
									if (status!=null)
										status.setStatusHandler(this);
	
									threadsUtilization.run();
		
									// The multi-source cache is rebuilt from what the inner models
									// saved in this run, so sources skipped or failed this time
									// drop out of it.
									multiCache=new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
									if (innerModels!=null)for (int i = 0; innerModels!=null&&i < innerModels.length; i++) {
										SearchComputationDataModel searchComputationDataModel = innerModels[i];
										
										SearchDataComputationFunction threadFunc=searchComputationDataModel.getFunction();
										
										if (threadFunc!=null){
											merged=true;
											// Each inner model left its function unfinalized, so
											// its partial state can be folded into this model's
											// function.
											func.mergeFunction(threadFunc);
											
											//add serialized cache to whole cache
											SearchComputationSerialiaze ser=searchComputationDataModel.getComputationSer();
											if (ser!=null){
												multiCache.addSourceCache(searchComputationDataModel.getInputModelSource(), ser);
											}
											
										}
										
										
									}
									
								
									// A failed store only loses the cache; the merged result stands.
									if (useCache)try{
										storeCacheResults(multiCache);
									}catch(Exception e){
										log.error("Failed to store cache results for query "+(dataResult.getRequest()==null?"N/A":dataResult.getRequest().getQuery()),e);
									}
								}
								if (status!=null){
									status.setCurrentStatus("Finished processing complex query");
									
									status.setStatusHandler(null);
								}
								
								threadsUtilization=null;
								innerModels=null;
								
							}catch(Exception e){
								
								log.error("Failed to run in multi threaded mode "+sources,e);
								// Once any inner result has been merged, func holds partial data,
								// and running it again would count events twice, so the error is
								// rethrown.
								if (merged)throw e;
								
								// If the multi-threaded run fails before any result is merged, the
								// whole input is processed again on this thread, without reading or
								// storing the cache.
								runSimpleFunction(func,false,false);
							}finally{
								
								// On success this field is already null; it is still set only when
								// an exception left the pool running.
								if (threadsUtilization!=null){
									try{
										threadsUtilization.stop();
									}catch(Exception e){}
									
									threadsUtilization=null;
								}
								
							}
						}
						
					}
				}
				
				if (status!=null)
					status.setCurrentStatus("Finished processing complex query");
				
			}
		}
		
		if (func!=null&&!isCancel()&&!isInner()){
			func.doFinal();
			setOutputModel(func.getResultModel());
		}
		
		
	}
	
	/**
	 * Loads the saved state only for the outer model and only when updateCacheResults is true;
	 * inner models get their state from the outer model.
	 */
	protected void runSimpleFunction(SearchDataComputationFunction func,boolean useCache,boolean updateCacheResults)throws Exception{
		//load cache
		if (!isInner()&&useCache&&updateCacheResults){
			Object obj=loadCacheResults();
			if (obj instanceof SearchComputationSerialiaze){
				computationSer=(SearchComputationSerialiaze)obj;
			}	
		}
		
		SearchDataComputationFunction currFunc=func;
		SearchCacheOverTimeComputationFunction cacheFunc=null;
		
		// Without an overTime operation, a clone of func runs inside a cache wrapper, and the
		// wrapper's merge result is then folded into func; with one, func runs directly.
		if (useCache&&computationQuery.getOperationByType("overTime")==null){
			cacheFunc=new SearchCacheOverTimeComputationFunction();
			cacheFunc.setDelegateFunction((SearchDataComputationFunction)func.clone());
			
			cacheFunc.setDataResult(getDataResult());
								
			cacheFunc.initCache();					
			currFunc=cacheFunc;
		}
		
		runSingleFunction(currFunc);
		
		
		if (cacheFunc!=null){
			SearchDataComputationFunction mergeFunc=cacheFunc.getMergeCacheFunction();
			if (mergeFunc!=null){
				func.mergeFunction(mergeFunc);
			}
		}
		

		if (useCache)try{
			
			// The saved state pairs the function data with the input position reached after
			// processing, so that the next run can skip the events already seen.
			Serializable ser=cacheFunc==null?func.getFunctionSerialiaze():cacheFunc.getFunctionSerialiaze();
			if (ser!=null){
				SearchDataModelRef ref=inputModel.getRef();
				
				computationSer=new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
				
				computationSer.setData(ser);
				computationSer.setDataRef(ref);
				
				// Inner models keep computationSer for the outer model to collect instead of
				// storing it.
				if (!isInner()&&updateCacheResults)storeCacheResults(computationSer);
			}else{
				computationSer=null;
			}
		}catch(Exception e){
			log.error("Failed to getFunctionSerialiaze for query "+(dataResult.getRequest()==null?"N/A":dataResult.getRequest().getQuery()),e);
		}
		
	}
	
	
	/**
	 * Reads the input in batches of 100 events, feeds each event to func, keeps instance counts
	 * bounded and reports progress as a percentage.
	 */
	protected void runSingleFunction(SearchDataComputationFunction func)throws Exception{
		// Set on the input before reading; the comment below ties it to passing values into
		// functions.
		inputModel.setFastForward(true);
		
		CPULimitation cpuLimitation=new CPULimitation(getCpuLimit());
		SearchDataModelEvent event=null;
		
		SearchDataComputationFunctionQuery functionQuery=new SearchDataComputationFunctionQuery();
		functionQuery.setModel(inputModel);
	
		//when processing into functions - fast foward values
		
				
		long verifyCounter=0;
		// Both values stay -1 when the cap is zero or less, which turns off the check below.
		long verifyNumber=INSTANCES_MAX_NUMBER>0?(long)(INSTANCES_MAX_NUMBER*INSTANCES_VERIFY_PERCENT):-1;
		long overFlowTruncateNumber=INSTANCES_MAX_NUMBER>0?INSTANCES_MAX_NUMBER+(long)(INSTANCES_MAX_NUMBER*INSTANCES_OVERFLOW_PERCENT):-1;
				

		JobStatus status=dataResult!=null&&dataResult.getRequest()!=null?getStatus():null;
		
		inputModel.goStart();
		if (func!=null){
			// When a saved state exists, the input is moved to its saved position and func is
			// restored; if the move fails the state is dropped, and if the restore throws, the
			// input goes back to the start so that no event is skipped.
			if (computationSer!=null){
				
				Serializable ser=computationSer.getData();
				if (ser!=null){
					try{
						SearchDataModelRef ref=computationSer.getDataRef();
						if (ref!=null){
							if (!inputModel.goToRef(ref)){
								computationSer=null;
								ser=null;
							}
						}
						
						
						if (ser!=null){
							func.updateFromFunctionSerialiaze(ser);
						}					
						 
						
					}catch(Exception e){
						log.error("Failed to updateFromFunctionSerialiaze "+(dataResult.getRequest()==null?"N/A":dataResult.getRequest().getQuery()),e);
						computationSer=null;
						inputModel.goStart();
					}
				}
			}
		}
		
		int requestLimit=100;
		SearchDataModelOperationRequest opRequest=new SearchDataModelOperationRequest();
		opRequest.setNumberOfEvents(requestLimit);

		SearchDataModelOperationResponse res=inputModel.next(opRequest);
		
		processEventsCount=0;
		
		while(!isCancel()&&func!=null&&res!=null&&res.getDataEvents()!=null&&res.getDataEvents().length>0){
			cpuLimitation.processCPU();
			
			
			SearchDataModelEvent[] dataEvents=res.getDataEvents();
			if (dataEvents==null){
				break;
			}
			for (int j = 0; !isCancel()&&j < dataEvents.length; j++) {
				event=dataEvents[j];
				if (func!=null){
					cpuLimitation.processCPU();
					
					// A slot event with a rows model is expanded into its rows, and each row is
					// passed to func; continue skips the counters, so these rows neither count as
					// processed nor trigger the instance check.
					if (event instanceof SearchDataModelSlotEvent){
						SearchDataModelSlotEvent slotEvent=(SearchDataModelSlotEvent)event;	
						if (slotEvent.getRowsModel()!=null){
							SearchResultTableDataModel rowsModel=slotEvent.getRowsModel();
							rowsModel.goStart();
							SearchDataModelEvent rowEvent=null;
							while(!isCancel()&&(rowEvent=rowsModel.nextEvent())!=null){
								functionQuery.setEvent(rowEvent);
								
								func.processEvent(functionQuery);
							}
							continue;
						}
					}
					
					functionQuery.setEvent(event);
		
					func.processEvent(functionQuery);
										
					verifyCounter++;
					processEventsCount++;
					
					// With a cap of 1000, the check runs after every 101st counted event, and func
					// is truncated to 1000 instances only when it holds more than 1200.
					if (verifyNumber>0&&overFlowTruncateNumber>0&&verifyCounter>verifyNumber){
						long instancesNumber=func.getNumberOfInstances();
						if (instancesNumber>overFlowTruncateNumber){
							//tuncate
							SearchDataTruncateRequest truncateRequest=new SearchDataTruncateRequest();
							truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
							
							func.truncate(truncateRequest);
							
						}
						verifyCounter=0;
					}
				}
			}
			if (status!=null){
			    if (this.indexEventsCount>0){
				    // For 250 of 1000 events this shows "25"; "#.##" rounds to two decimals, so a
				    // third shows as 33.33. Counts above the index total mean data arrived after
				    // counting, so a different message is shown.
				    double d=processEventsCount*100.0/this.indexEventsCount;
				    
				    if (d<=100){
				        status.setCurrentStatus("Processing complex query (completed "+decFormat.format(d)+"%)");
			      }else{
			    	  status.setCurrentStatus("Procesing new data for complex query");
			      }
		      
			    }
				
			}
			
			// A batch shorter than the 100 requested is taken as the end of the input, so no
			// further call to next is made.
			if (dataEvents!=null&&dataEvents.length<requestLimit){
				break;
			}
			
			res=inputModel.next(opRequest);
		}
		
	}

	
	protected void updateName(){
		if (computationQuery!=null){
			setName(computationQuery.getComputationResultName());
		}
	}
	
	protected SearchResultDataModel getDataModelByName(String name){
		if (namesToDataModels!=null){
			return (SearchResultDataModel)namesToDataModels.get(name);
		}
		return null;
	}
	
	/**
	 * Until runFunction replaces it, the output is the input model itself, so reads pass straight
	 * through to the input.
	 */
	protected void createOutputModel(){
		outputModel=inputModel;
	}
	
	protected void createFunction(){
		
	}


	
	@Override
	public String getName(){
		return name;
	}
	
	@Override
	public void cancel(){
		setCancel(true);
		if (outputModel!=null){
			outputModel.cancel();
		}
		
		if (isInner()&&inputModel!=null)inputModel.cancel();
	}
	
	@Override
	public void close(){
		
	}
	
	@Override
	public void dispose(){
		if (outputModel!=null)outputModel.dispose();
	}

	/**
	 * This method and the navigation methods below all delegate to the output model and return
	 * empty values while it is null.
	 */
	@Override
	public long eventsCount(){
		return outputModel==null?0:outputModel.eventsCount();
	}
	
	@Override
	public SearchDataModelRef getRef() {
		return outputModel==null?null:outputModel.getRef();
	}
	

	@Override
	public String getType(){
		return outputModel==null?null:outputModel.getType();
	}

	@Override
	public void goEnd(){
		if (outputModel!=null)outputModel.goEnd();
	}

	@Override
	public void goStart(){
		if (outputModel!=null)outputModel.goStart();
	}

	/**
	 * Returns true whatever the output model reports.
	 */
	@Override
	public boolean goToRef(SearchDataModelRef ref)  {
		if (outputModel!=null){
			outputModel.goToRef(ref);
		}
		return true;
	}

	@Override
	public SearchDataModelOperationResponse next(
			SearchDataModelOperationRequest request){
		return outputModel==null?null:outputModel.next(request);
	}

	@Override
	public SearchDataModelOperationResponse prev(
			SearchDataModelOperationRequest request) {
		return outputModel==null?null:outputModel.prev(request);
	}

	public ComputationComplexQuery getComputationQuery() {
		return computationQuery;
	}

	public void setComputationQuery(ComputationComplexQuery computationQuery) {
		this.computationQuery = computationQuery;
	}

	public SearchResultDataModel getInputModel() {
		return inputModel;
	}

	public void setInputModel(SearchResultDataModel inputModel) {
		this.inputModel = inputModel;
	}

	public SearchResultDataModel getOutputModel() {
		return outputModel;
	}

	public void setOutputModel(SearchResultDataModel outputModel) {
		this.outputModel = outputModel;
	}

	public HashMap getNamesToDataModels() {
		return namesToDataModels;
	}

	public void setNamesToDataModels(HashMap namesToDataModels) {
		this.namesToDataModels = namesToDataModels;
	}

	@Override
	public SearchDataModelMeta getMetaData() {
		// Returns a new meta object on each call.
		return new SearchDataModelComputationMeta();
	}

	public boolean isUpdated() {
		return isUpdated;
	}

	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}
	

	
	
	
	/**
	 * Returns null when caching is off or there is no repository; the caller checks the type,
	 * because the entry may hold a single-source or a multi-source cache.
	 */
	protected Object loadCacheResults(){
		Object result=null;
		if (!this.cacheComputation){
			return null;
		}
		if (getDataResult()!=null&&
				getDataResult().getRequest()!=null&&
				getDataResult().getRequest().getRepository()!=null){
			
				SearchDataRepositoryRequest request=new SearchDataRepositoryRequest(REPOSITORY_GROUP, REPOSITORY_KEY);
				result=getDataResult().getRequest().getRepository().loadData(request);
			
		}
		return result;
	}
	
	
	
	
	/**
	 * Skipped for a null value or when caching is off; each store writes over the one fixed key.
	 */
	protected void storeCacheResults(Serializable ser){
		
		if (ser==null||!this.cacheComputation){
			return ;
		}
		if (getDataResult()!=null&&
				getDataResult().getRequest()!=null&&
				getDataResult().getRequest().getRepository()!=null){
			
				SearchDataRepositoryRequest request=new SearchDataRepositoryRequest(REPOSITORY_GROUP, REPOSITORY_KEY);
				request.setData(ser);
				getDataResult().getRequest().getRepository().storeData(request);
		}
		
	}
	
	


	public boolean isInner() {
		return inner;
	}

	public void setInner(boolean inner) {
		this.inner = inner;
	}
	
	/**
	 * Builds one inner model per source whose sub-model can be created, passing that source's
	 * saved state unless the source was reindexed; sources that yield no model are left out of the
	 * array.
	 */
	protected void updateInnerModels(SearchResultRecordsModel recordsModel,String[] sources,MultiSearchComputationSerialiaze multiCache)throws Exception{
		ArrayList list=new ArrayList();
		for (int i = 0; i < sources.length; i++) {
			String source=sources[i];
			
			
			SearchResultRecordsModel innerInputModel=recordsModel.createModelBySource(source);

			if (innerInputModel!=null){
				SearchComputationSerialiaze computationSer=multiCache==null?null :multiCache.getSourceCache(source);
				
				if (dataResult.getIndexResults()!=null&&dataResult.getIndexResults().isLogReindex(source)){
					computationSer=null;
				}
				
				
				SearchComputationDataModel innerModel=createInnerSearchComputationDataModel(source,computationSer, innerInputModel);
				if (innerModel!=null){
					list.add(innerModel);
				}
				
			}
		}
		// The typed array form is what createThreadsUtilization and the merge loop in runFunction
		// iterate over.
		innerModels=(SearchComputationDataModel[]) list.toArray(new SearchComputationDataModel[list.size()]);
	}
	
	
	/**
	 * The pool size is the configured count capped by the number of inner models: the default 5
	 * with 3 sources gives 3 threads. Every model shares one queue id.
	 */
	protected ThreadsUtilization createThreadsUtilization(){
		int threadsCount=COMPLEX_THREAD_COUNT;
		
		
		OptimizedResourceConsumersQueue queue=new OptimizedResourceConsumersQueue();
		 
		String queueId="default";
		
		for (int i = 0; i < innerModels.length; i++) {
			queue.push(innerModels[i], queueId);
		}

	
		threadsCount=Math.min(threadsCount, innerModels.length);
		
		ThreadsResourceRequest request=new ThreadsResourceRequest("ComplexSearchComputationType", threadsCount);
		request.setAllocateAllResources(true);
		
		return new ThreadsUtilization(request,queue);
	}

	
	/**
	 * Entry point when this model runs as a queued consumer: init sets the output model, then
	 * update computes.
	 */
	public void run(ResourceConsumptionInfo info)throws Exception{
		init();
		update();
	}
	
	public void stop(){
		cancel();
	}

	public SearchComputationSerialiaze getComputationSer() {
		return computationSer;
	}

	public void setComputationSer(SearchComputationSerialiaze computationSer) {
		this.computationSer = computationSer;
	}

	public SearchDataComputationFunction getFunction() {
		return function;
	}

	public void setFunction(SearchDataComputationFunction function) {
		this.function = function;
	}

	public String getInputModelSource() {
		return inputModelSource;
	}

	public void setInputModelSource(String inputModelSource) {
		this.inputModelSource = inputModelSource;
	}

	public long getProcessEventsCount() {
		return processEventsCount;
	}

	public void setProcessEventsCount(long processEventsCount) {
		this.processEventsCount = processEventsCount;
	}

	public long getIndexEventsCount() {
		return indexEventsCount;
	}

	public void setIndexEventsCount(long indexEventsCount) {
		this.indexEventsCount = indexEventsCount;
	}
	
	/**
	 * Adds up progress across the inner models, capping each at its own total and skipping those
	 * with no known total; with inner totals of 400 and 600, processed counts of 500 and 300 give
	 * (400+300)/1000, or 70%.
	 */
	public String getCurrentStatus(){
		// local copy, the field is cleared by the computing thread
		SearchComputationDataModel[] innerModels=this.innerModels;
		if (innerModels!=null&&this.indexEventsCount>0){
			long count=0;
			for (int i = 0; i < innerModels.length; i++) {
	            SearchComputationDataModel searchComputationDataModel = innerModels[i];
	            long total=searchComputationDataModel.getIndexEventsCount();
	            long currCount=searchComputationDataModel.getProcessEventsCount();
	            
	            if (total>0){
	            	if (currCount>total)currCount=total;	
	            	count+=currCount;
	            }
	        }
			
			double d=count*100.0/indexEventsCount;
		    
		    if (d<=100){
		        return "Processing complex query (completed "+decFormat.format(d)+"%)";
	        }else{
	        	return "Procesing new data for complex query";
	        }
			
			
		}else{
	        // With no inner models running, or no known total, the job status text is returned as
	        // it stands.
	        return status==null?null:status.getCurrentStatus();
        }
	 

	}
	
	/**
	 * Returns -1 whatever the state of processing, as getTotalSize does below.
	 */
	public long getPosition(){
		return -1;
	}
	
	
	public long getTotalSize(){
		return -1;
	}
}
