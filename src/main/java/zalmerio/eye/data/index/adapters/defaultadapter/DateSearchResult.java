/*
 * Represents one contiguous range of document ids, minDocument to maxDocument, with the doc base
 * recorded at each end. It also keeps a map from each doc base to the smallest document seen with
 * that base. Callers feed documents through updateDocBaseMinDoc, then call
 * updateDocsBasesMinDocsList to build a sorted lookup. getDocBaseForDocument walks that lookup to
 * find which base a document falls under.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DateSearchResult{
	
	protected int minDocument;
	protected int maxDocument;
		
	protected int minDocumentDocBase;
	protected int maxDocumentDocBase;
	
	/**
	 * Integer keys and values: doc base to the smallest document added with that base.
	 */
	protected HashMap docBaseMinDoc = new HashMap();
	
	/**
	 * Built by updateDocsBasesMinDocsList and null until then, which makes getDocBaseForDocument
	 * return -1.
	 */
	protected List docsBasesMinDocsList = null;
	protected HashMap minDocToDocBase = new HashMap();
	
	/**
	 * Set after the first build, so later updateDocBaseMinDoc calls are not reflected in the
	 * sorted list or the reverse map.
	 */
	protected boolean updated = false;
	
	public DateSearchResult(int document,int docBase){
		minDocument = document;
		maxDocument = document;
		
		minDocumentDocBase = docBase;
		maxDocumentDocBase = docBase;
		
		updateDocBaseMinDoc(document,docBase);
	}
	
	/**
	 * Keeps the minimum per base: if base 100 holds 120, adding 110 replaces it and adding 130
	 * leaves it.
	 */
	public void updateDocBaseMinDoc(int document,int docBase){
		Integer documentInt = new Integer(document);
		Integer docBaseInt = new Integer(docBase);
		
		//check if doc base is already in the doc base -> min doc hash map
		if(docBaseMinDoc.containsKey(docBaseInt)){
			int minDocBaseDoc = ((Integer)docBaseMinDoc.get(docBaseInt)).intValue();
			
			//update the doc base -> min doc hash map with the new document
			if(document < minDocBaseDoc)
				docBaseMinDoc.put(docBaseInt, documentInt);
		}
		else{
			docBaseMinDoc.put(docBaseInt, documentInt);
		}
	}
	
	public void updateDocsBasesMinDocsList(){
		
		if(updated)
			return;
		
		docsBasesMinDocsList = new ArrayList();
		
		Iterator it = docBaseMinDoc.entrySet().iterator();
		while(it.hasNext()){
			
			Map.Entry entry = (Map.Entry)it.next();
			Integer docBase = (Integer)entry.getKey();
			Integer doc = (Integer)entry.getValue();
			
			// Reverse map, so each sorted min doc leads back to its base.
			this.minDocToDocBase.put(doc, docBase);
			docsBasesMinDocsList.add(doc);
		}
		
		Collections.sort(this.docsBasesMinDocsList);
		
		updated = true;
	}
	
	/**
	 * Returns the base of the last sorted min doc that is not above doc. With bases 0 (min 0) and
	 * 100 (min 100), doc 150 gives 100, doc 50 gives 0, and a doc below every min gives -1.
	 */
	public int getDocBaseForDocument(int doc){
		
		int lastDocBase = -1;
		
		if(docsBasesMinDocsList==null){
			return lastDocBase;
		}
		
		for(int i=0; i < docsBasesMinDocsList.size(); i++){
			
			Integer docBaseMinDoc = (Integer)docsBasesMinDocsList.get(i);
			if(docBaseMinDoc.intValue() > doc)
				return lastDocBase;
			
			lastDocBase = ((Integer)minDocToDocBase.get(docBaseMinDoc)).intValue();
		}
		
		return lastDocBase;
	}
	
	/**
	 * Difference of the two ends, so the range 5 to 9 yields 4.
	 */
	public int getNumberOfDocuments(){
		return maxDocument - minDocument;
	}

	public int getMinDocument() {
		return minDocument;
	}

	public void setMinDocument(int minDocument) {
		this.minDocument = minDocument;
	}

	public int getMaxDocument() {
		return maxDocument;
	}

	public void setMaxDocument(int maxDocument) {
		this.maxDocument = maxDocument;
	}

	public int getMinDocumentDocBase() {
		return minDocumentDocBase;
	}

	public void setMinDocumentDocBase(int minDocumentDocBase) {
		this.minDocumentDocBase = minDocumentDocBase;
	}

	public int getMaxDocumentDocBase() {
		return maxDocumentDocBase;
	}

	public void setMaxDocumentDocBase(int maxDocumentDocBase) {
		this.maxDocumentDocBase = maxDocumentDocBase;
	}
	
	public String toString(){
		return getMinDocument() + "(" + getMinDocumentDocBase() + ") - " +
				getMaxDocument() + "(" + getMaxDocumentDocBase() + ")";
	}

	public HashMap getDocBaseMinDoc() {
		return docBaseMinDoc;
	}

	/**
	 * Stores the given map reference, so objects handed the same map share it.
	 */
	public void setDocBaseMinDoc(HashMap docBaseMinDoc) {
		this.docBaseMinDoc = docBaseMinDoc;
	}
}
