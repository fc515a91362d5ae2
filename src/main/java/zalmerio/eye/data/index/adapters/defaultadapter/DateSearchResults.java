/*
 * Collects matching document ids into an ascending list of non-overlapping DateSearchResult ranges
 * and counts how many documents were added. addResultDocument grows a range when an id touches one
 * of its ends, or inserts a new range in the right gap. addDateSearchResult copies a whole range,
 * optionally stopping at a document cap and handing back the leftover. splitDateSearchResults uses
 * that cap to deal the ranges out into roughly equal DateSearchResults, one per thread.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;

public class DateSearchResults{
	
	/**
	 * Read from configuration once when the class loads; defaults to true.
	 */
	public static final boolean USE_DATE_SEARCH_RESULTS_IN_SCORERS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.useDateSearchResultsInScorers",true);
	
	protected List results = new ArrayList();
	/**
	 * Counts documents added, not ranges; splitDateSearchResults divides it among threads.
	 */
	protected int totalNumberOfDocs = 0;
	
	public void addResultDocument(int docId){
		addResultDocument(docId,0);
	}
	
	/**
	 * Scans ranges in order. An id one below a range's min, or one above its max, extends that
	 * range. An id in the gap between the previous max and this range's min starts a new range at
	 * that position, and an id past the last max is appended. For ranges 5..9 and 20..22, adding
	 * 15 inserts 15..15 between them. Neighbouring ranges are not merged when the gap between them
	 * closes. An id already inside a range matches no branch: nothing is inserted, the counter
	 * still grows, and the last range examined is returned.
	 */
	public DateSearchResult addResultDocument(int docId,int docBase){
		
		DateSearchResult dsr = null;		
		int lastMaxDocId = -1;
		
		int i=0;
		// An empty list goes straight to inserting at index 0.
		boolean addNewResult = results.size()==0;
		boolean addLast = false;
		for(; i<results.size();i++){
			
			dsr = (DateSearchResult)results.get(i);
			
			if(docId==dsr.getMinDocument()-1){
				dsr.setMinDocument(docId);
				dsr.setMinDocumentDocBase(docBase);
				dsr.updateDocBaseMinDoc(docId,docBase);
				break;
			}
			else if(docId==dsr.getMaxDocument()+1){
				dsr.setMaxDocument(docId);
				dsr.setMaxDocumentDocBase(docBase);
				dsr.updateDocBaseMinDoc(docId,docBase);
				break;
			}
			else if(docId<dsr.getMinDocument()-1 && docId>lastMaxDocId){
				addNewResult = true;
				break;
			}
			else if(i==results.size()-1 && docId>dsr.getMaxDocument()){
				addNewResult = true;
				addLast = true;
				break;
			}
	
			lastMaxDocId = dsr.getMaxDocument();
		}
		
		if(addNewResult){
			dsr = new DateSearchResult(docId,docBase);
			
			if(addLast)
				results.add(dsr);
			else
				results.add(i,dsr);
		}
		
		totalNumberOfDocs++;
	
		return dsr;
	}
	
	/**
	 * Returns null when dsr was taken whole, otherwise a new range holding what did not fit; -1
	 * for maxNumberOfDocs means no cap. For total 0, cap 10 and dsr 100..150: adding 100 brings
	 * the total to 1, and 49 more would reach the cap. So 9 are kept, this result ends at 109, and
	 * 110..150 comes back.
	 */
	public DateSearchResult addDateSearchResult(DateSearchResult dsr,int maxNumberOfDocs){
		
		if(dsr!=null){
			
			int minDoc = dsr.getMinDocument();
			int minDocBase = dsr.getMinDocumentDocBase();
			
			// Counts the first document and places or extends the range that receives the rest.
			DateSearchResult updatedDsr = addResultDocument(minDoc,minDocBase);
			
			if(updatedDsr!=null){
				
				//put the doc base -> min doc content of the given dsr inside the dsr updated in this result
				updatedDsr.setDocBaseMinDoc(dsr.getDocBaseMinDoc());
				
				int numberOfDocsToAdd = dsr.getNumberOfDocuments() - 1;
				
				// On this capped path totalNumberOfDocs is not advanced by the kept documents.
				if(maxNumberOfDocs != -1 && totalNumberOfDocs + numberOfDocsToAdd >= maxNumberOfDocs){

					numberOfDocsToAdd = maxNumberOfDocs - totalNumberOfDocs;
					
					//update the docs bases -> min docs lists inside the original dsr
					dsr.updateDocsBasesMinDocsList();
										
					//set new max document & docbase in updatedDsr
					int newMaxDoc = minDoc+numberOfDocsToAdd;
					int newMaxDocBase = dsr.getDocBaseForDocument(newMaxDoc);
					
					updatedDsr.setMaxDocument(newMaxDoc);
					updatedDsr.setMaxDocumentDocBase(newMaxDocBase);
					
					//create new dsr with the rest of the result
					int newMinDoc = newMaxDoc+1;
					int newMinDocBase = dsr.getDocBaseForDocument(newMinDoc);
					
					DateSearchResult result = new DateSearchResult(newMinDoc,newMinDocBase);
					result.setMaxDocument(dsr.getMaxDocument());
					result.setMaxDocumentDocBase(dsr.getMaxDocumentDocBase());
					result.setDocBaseMinDoc(dsr.getDocBaseMinDoc());
					
					return result;
				}
				
				totalNumberOfDocs+=numberOfDocsToAdd;
				
				updatedDsr.setMaxDocument(dsr.getMaxDocument());
				updatedDsr.setMaxDocumentDocBase(dsr.getMaxDocumentDocBase());
			}
		}
		
		return null;
	}
	
	public boolean contains(int docId){
		return contains(docId,true);
	}
	
	/**
	 * With searchPrevDocument the range also covers the id just below its min: for 5..9, id 4
	 * matches.
	 */
	public boolean contains(int docId,boolean searchPrevDocument){
		
		for(int i=0; i<results.size(); i++){
			
			DateSearchResult dsr = (DateSearchResult)results.get(i);
			int minDoc = dsr.getMinDocument();
			if(searchPrevDocument)
				--minDoc;
			
			if(docId >= minDoc && docId <= dsr.getMaxDocument())
				return true;
		}
		
		return false;
	}
	
	public int getMinDateSearchResultDoc(){		
		return getMinDateSearchResultDoc(false);
	}
	
	/**
	 * The first range holds the smallest id because the list is ascending. subtractDocBase makes
	 * the id relative to its base, so 105 with base 100 gives 5.
	 */
	public int getMinDateSearchResultDoc(boolean subtractDocBase){		
		if(results == null || results.size() == 0)
			return -1;
		
		DateSearchResult dsr = (DateSearchResult)results.get(0);
		
		if(dsr!=null){
			
			int minDoc = dsr.getMinDocument();
			if(subtractDocBase)
				minDoc -= dsr.getMinDocumentDocBase();
			
			return minDoc;
		}
		
		return -1;
	}
	
	public int getMinDateSearchResultDocBase(){
		
		if(results == null || results.size()==0)
			return -1;
		
		DateSearchResult dsr = (DateSearchResult)results.get(0);
		
		if(dsr!=null)
			return dsr.getMinDocumentDocBase();
			
		return -1;
	}
	
	public int getMaxDateSearchResultDoc(){
		return getMaxDateSearchResultDoc(false);
	}
	
	/**
	 * Mirrors the min lookup, using the last range.
	 */
	public int getMaxDateSearchResultDoc(boolean subtractDocBase){
		
		if(results == null || results.size()==0)
			return -1;
		
		DateSearchResult dsr = (DateSearchResult)results.get(results.size()-1);
		
		if(dsr!=null){
			
			int maxDoc = dsr.getMaxDocument();
			if(subtractDocBase)
				maxDoc -= dsr.getMaxDocumentDocBase();
			
			return maxDoc;
		}
		
		return -1;
	}
	
	public int getMaxDateSearchResultDocBase(){
		
		if(results == null || results.size()==0)
			return -1;
		
		DateSearchResult dsr = (DateSearchResult)results.get(results.size()-1);
		
		if(dsr!=null)
			return dsr.getMaxDocumentDocBase();
			
		return -1;
	}
	
	/**
	 * Starts from total divided by threads, raises that to minNumberOfDocs, then recomputes the
	 * thread count and the share. For example, total 100, 8 threads and min 30 give share 30, then
	 * 3 threads, then share 33. Returns the input alone when this leaves one thread or the input
	 * has no ranges.
	 */
	public static DateSearchResults[] splitDateSearchResults(DateSearchResults dateSearchResults,int numberOfThreads,int minNumberOfDocs){
		
		if(dateSearchResults==null)
			return null;
		
		//get total number of docs
		int totalDocs = dateSearchResults.totalNumberOfDocs;
		
		//the average number of documents to give to each thread
		int avgNumOfDocs = totalDocs / numberOfThreads;
		
		avgNumOfDocs = Math.max(avgNumOfDocs, minNumberOfDocs);
		
		if(avgNumOfDocs == 0)
			return new DateSearchResults[]{dateSearchResults};
		
		//recalc
		numberOfThreads = totalDocs / avgNumOfDocs;
		
		if(numberOfThreads == 0)
			return new DateSearchResults[]{dateSearchResults};
		
		//recalc
		avgNumOfDocs = totalDocs / numberOfThreads;
		
		if(numberOfThreads == 1)
			return new DateSearchResults[]{dateSearchResults};
		
		ArrayList resultsList = new ArrayList();
		
		//get results
		List list = dateSearchResults.results;
		
		if(list == null || list.size()==0)
			return new DateSearchResults[]{dateSearchResults};
		
		// Array copy, so leftovers written back into it do not change the input's list.
		DateSearchResult[] results = (DateSearchResult[])list.toArray(new DateSearchResult[list.size()]);
		
		DateSearchResults currDateSearchResults = null;
		
		int i=0;
		int j=0;
		for(; i<numberOfThreads; i++){
			
			currDateSearchResults = new DateSearchResults();
			resultsList.add(currDateSearchResults);
			
			// j carries over between threads, so each thread resumes at the range where the
			// previous one stopped. Once ranges run out, any remaining threads get empty results.
			for(; j<results.length; j++){
									
				DateSearchResult result = results[j];
				
				//calc the maxNumOfDocs to add to the thread
				int maxNumberOfDocs = (i==numberOfThreads-1) ? -1 : avgNumOfDocs;
				
				DateSearchResult rest = currDateSearchResults.addDateSearchResult(result,maxNumberOfDocs);
				
				if(rest!=null){
					// break skips j++, so the leftover becomes the next thread's first range.
					results[j] = rest;
					break;
				}
			}
		}
					
		return (DateSearchResults[])resultsList.toArray(new DateSearchResults[resultsList.size()]);
	}
	

	public void clear(){
		results.clear();
	}

	public boolean isEmpty() {
		if(results==null || results.isEmpty())
			return true;
		return false;
	}
	
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Result documents: ");
		
		StringBuffer docsSb = new StringBuffer();
		
		for(int i=0; i<results.size();i++){
			DateSearchResult dsr = (DateSearchResult)results.get(i);
			
			if(docsSb.length()>0)
				docsSb.append(", ");
			
			docsSb.append(dsr.toString());
		}
		
		sb.append(docsSb);
		return sb.toString();
	}
}
