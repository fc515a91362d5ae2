/*
 * Tracks the thread budget of a multi-log search and gathers its results. The constructor sets the
 * total budget numberOfThreads from configuration and also reads the minimum document count.
 * numberOfConcurrentSearches counts units in use: startSearch and finishSearch move it by one, and
 * allocateThreads and releaseThreads move it by any amount. getAvailbleNumberOfLogSearcherThreads
 * splits the free budget evenly across logs and reserves one share, so numberOfLogs must be set
 * first. The counter methods and addResult lock the instance, while plain getters and setters do
 * not.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class LogSearchResourceConsumptionInfo extends ResourceConsumptionInfo{
	
	/**
	 * Shared results that addResult appends to while holding the instance lock.
	 */
	protected LogSearchResults searchResults = new LogSearchResults();
	
	/**
	 * Per-log results keyed by log id; addLogToSearchResults writes to it without locking.
	 */
	protected Map logsToSearchResults = new HashMap();
	
	/*
	 * Number of processors available to the Java Virtual Machine
	 */
	protected int numberOfProcessors =  Runtime.getRuntime().availableProcessors();	
	
	/*
	 * number of searched logs
	 */
	protected int numberOfLogs;
	/*
	 * number of threads, allocated for this search
	 */
	protected int numberOfThreads;

	/*
	 * Number of searches that are running now
	 */
	protected int numberOfConcurrentSearches = 0;
	
	/*
	 * minimal number of documents for multi threaded search
	 */
	
	protected int minNumberOfDocumentsForMultiThreadedSearch = -1;
	
	/**
	 * Starts false; when true, every counter change prints the new count to standard output.
	 */
	protected boolean print = false;

	public LogSearchResourceConsumptionInfo(){
		
	   if (print){
		   System.out.println("---- new log search resource consumption info ---");
	   }
		 
		// A positive configured thread count wins; otherwise a positive per-processor setting
		// gives processors times that value, e.g. 4 processors times 2 gives 8. If neither
		// applies, numberOfThreads stays 0 and no threads are free.
		int numberOfThreadsForConcurrentSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.numberOfThreadsForConcurrentSearch", -1);
		
		if (numberOfThreadsForConcurrentSearch > 0){
			numberOfThreads = numberOfThreadsForConcurrentSearch;
		}
		else if (numberOfProcessors > 0){
	 
			int threadsPerProcessorForConcurrentSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.threadsPerProcessorForConcurrentSearch", -1);
			if (threadsPerProcessorForConcurrentSearch > 0){
				numberOfThreads = numberOfProcessors * threadsPerProcessorForConcurrentSearch;
				
			}
		}
			
		minNumberOfDocumentsForMultiThreadedSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minNumberOfDocumentsForMultiThreadedSearch", -1);		
		
	}
	
	public void print(String action, String type, int numThreads){
		System.out.println("Number of concurrent searches after " + numThreads + " " + type +  " (" + action +  "): " + numberOfConcurrentSearches);
	}
	
	public synchronized void addResult(SearchResult result){
		searchResults.add(result);
	}
	
	public synchronized void startSearch(){
		numberOfConcurrentSearches ++;
		if (print)
			print("start search", "aquire", 1);
	}

	public synchronized void finishSearch(){
		numberOfConcurrentSearches --;
		if (print)
			print("finish search", "release", 1);
	}
	
	public synchronized void allocateThreads(int numThreads){
		numberOfConcurrentSearches += numThreads;
		if (print)
			print("allocate threads", "aquire" , numThreads);
	}

	public synchronized void releaseThreads(int numThreads){
		numberOfConcurrentSearches -= numThreads;
		if (print)
			print("release threads", "release" , numThreads);
	}
	
	/**
	 * Returns -1 when numberOfLogs is 0, which avoids dividing by zero, or when the share rounds
	 * down to 0. Example: a budget of 8 with 2 in use and 3 logs gives 6 / 3 = 2, which is
	 * reserved through allocateThreads and returned, so the caller must later pass 2 to
	 * releaseThreads.
	 */
	public synchronized int getAvailbleNumberOfLogSearcherThreads(){
		
		if (numberOfLogs == 0)
			return -1;
		
		int availableThreads = numberOfThreads - numberOfConcurrentSearches;
		
		int availableThreadsForLog = availableThreads / numberOfLogs ;
		
		if (availableThreadsForLog > 0){
			allocateThreads(availableThreadsForLog);
			return availableThreadsForLog;
		}
		else
			return -1;
	}
	
	public LogSearchResults getSearchResults() {
		return searchResults;
	}

	public Map getLogsToSearchResults() {
		return logsToSearchResults;
	}

	public void setLogsToSearchResults(Map logsToSearchResults) {
		this.logsToSearchResults = logsToSearchResults;
	}

	public void addLogToSearchResults(String logId, LogSearchResults searchResults){
		
		logsToSearchResults.put(logId, searchResults);
	}

	public int getNumberOfLogs() {
		return numberOfLogs;
	}

	public void setNumberOfLogs(int numberOfLogs) {
		this.numberOfLogs = numberOfLogs;
	}

	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}

	public int getNumberOfConcurrentSearches() {
		return numberOfConcurrentSearches;
	}

	public void setNumberOfConcurrentSearches(int numberOfConcurrentSearches) {
		this.numberOfConcurrentSearches = numberOfConcurrentSearches;
	}

	/**
	 * @return the minNumberOfDocumentsForMultiThreadedSearch
	 */
	public int getMinNumberOfDocumentsForMultiThreadedSearch() {
		return minNumberOfDocumentsForMultiThreadedSearch;
	}

	/**
	 * @param minNumberOfDocumentsForMultiThreadedSearch the minNumberOfDocumentsForMultiThreadedSearch to set
	 */
	public void setMinNumberOfDocumentsForMultiThreadedSearch(
			int minNumberOfDocumentsForMultiThreadedSearch) {
		this.minNumberOfDocumentsForMultiThreadedSearch = minNumberOfDocumentsForMultiThreadedSearch;
	}
	
	
}
