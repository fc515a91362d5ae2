/*
 * A case result holding a list of AggKnowledgeData entries, which it writes as child elements of
 * its XML configuration, together with a writer for the knowledge definitions found across its
 * time frames. Time frames are created as AggTimeKnowledgeResult, and writeKnowledgeResults relies
 * on that when it casts frame entries. Merging appends another result's entries and re-sorts them
 * with LogKnowledgeAggCaseTask.knowledgeCompare. clone copies the list but shares the entries.
 */
package zalmerio.eye.reports.agg.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseTask;
import zalmerio.eye.util.XMLUtil;

public class AggKnowledgeResult extends AggCaseResult {
	/**
	 * Raw list whose elements the lookups, toArray calls and sort treat as AggKnowledgeData, so
	 * other element types placed here through setKnowledgeResults break them.
	 */
	protected List results = new ArrayList();
	
	/**
	 * Time-frame results made for this case are of the knowledge kind and carry this result's id.
	 */
	protected AggTimeCaseResult createTimeResult(){
		return new AggTimeKnowledgeResult(this.getId());
	}
	
	public void setBasicConfiguration(Element elem){
		super.setBasicConfiguration(elem);
	}
	
	/**
	 * Restored children get only their totals; their KnowledgeResult stays null, so the key and
	 * type lookups skip them until one is set. They are appended after any entries already
	 * present.
	 */
	public void setConfiguration(Element elem){
		if(elem==null){
			return;
		}
		super.setConfiguration(elem);
		List list = XMLUtil.getChildsElementsByTagName(elem, AggKnowledgeData.AGG_KNOW_DATA_TAG );
		for(int i=0;i < list.size(); i++){
			Element e = (Element) list.get(i);
			AggKnowledgeData result = new AggKnowledgeData();
			result.setConfiguration(e);
			addKnowledgeResult(result);
		}
	}
	
	public Element getBasicConfiguration(Document doc){
		return super.getBasicConfiguration(doc);
	}
	
	/**
	 * Child elements are appended after whatever super.getConfiguration already wrote, and they
	 * carry totals only.
	 */
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		for(int i=0; i<results.size(); i++){
			AggKnowledgeData result = (AggKnowledgeData) results.get(i);
			Element elem = result.getConfiguration(doc);
			if(elem!=null){
				e.appendChild(elem);
			}
		}
		return e;
	}
	
	public AggKnowledgeData getKnowledgeResultByKey(String key){
		return getKnowledgeResultByKey(null, key);
	}

	/**
	 * A null or empty type matches any type, and entries without a knowledge result are skipped.
	 * With type "" and key "k1", the first entry whose result key equals "k1" is returned.
	 */
	public AggKnowledgeData getKnowledgeResultByKey(String type, String key){
		AggKnowledgeData[] results = getKnowledgeResults();
		for(int i=0; results!=null && i<results.length; i++){
			if(results[i].getKnowledgeResult()!=null && ((type==null || type.length() == 0 || results[i].getKnowledgeResult().getType().equals(type)) && results[i].getKnowledgeResult().getKey().equals(key))){
				return results[i];
			}
		}
		return null;
	}
	
	public List getKnowledgeResultsList(){
		return this.results;
	}
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public AggKnowledgeData getKnowledgeResultAt(int index){
		if(results!=null && index>=0 && index < results.size()){
			return (AggKnowledgeData) results.get(index);
		}
		return null;
	}

	/**
	 * The caller's list becomes the live list, so later changes on either side are shared.
	 */
	public void setKnowledgeResults(List results){
		this.results = results;
	}
	
	/**
	 * A fresh array on each call; the entries themselves are shared.
	 */
	public AggKnowledgeData[] getKnowledgeResults(){
		return (AggKnowledgeData[]) results.toArray(new AggKnowledgeData[results.size()]);
	}
	/**
	 * Entries without a knowledge result never match, and type must be non-null, or this throws.
	 */
	public AggKnowledgeData[] getKnowledgeResultsByType(String type){
		List list = new ArrayList();
		for(int i=0; i < results.size(); i++){
			AggKnowledgeData data = (AggKnowledgeData) results.get(i);
			if(data.getKnowledgeResult()!=null && type.equals(data.getKnowledgeResult().getType())){
				list.add(data);
			}
		}
		return (AggKnowledgeData[]) list.toArray(new AggKnowledgeData[list.size()]);
	}
	public void addKnowledgeResult(KnowledgeResult result, long total){
		addKnowledgeResult(new AggKnowledgeData(result, total));
	}
	public void addKnowledgeResult(AggKnowledgeData result){
		this.results.add(result);
	}

	public void sort(){
		Collections.sort(this.results, LogKnowledgeAggCaseTask.knowledgeCompare);
	}
	
	/**
	 * An existing regular file is returned as is, so every output goes into it; otherwise the
	 * default name is resolved under baseFile, or relative to the working directory when baseFile
	 * is null.
	 */
	protected File getOverTimeFile(File baseFile){
		if(baseFile!=null && baseFile.isFile()){
			return baseFile;
		}
		String fileName ="aggKnowledgeTimeFrames.log";
		return new File(baseFile, fileName);
	}

	protected File getSimpleFile(File baseFile){
		if(baseFile!=null && baseFile.isFile()){
			return baseFile;
		}
		String fileName ="aggKnowledgeResults.log";
		return new File(baseFile, fileName);
	}

	/**
	 * Same default name as getSimpleFile, so under a directory base the knowledge definitions and
	 * the simple results use one file.
	 */
	protected File getKnowledgeFile(File baseFile){
		if(baseFile!=null && baseFile.isFile()){
			return baseFile;
		}
		String fileName ="aggKnowledgeResults.log";
		return new File(baseFile, fileName);
	}
	
	/**
	 * Writes the time frames first, then the knowledge definitions, after them when both go to the
	 * one file given. Failures are logged, and each opened stream is closed.
	 */
	public void saveOverTimeData(File baseFile) {
		File resultFile = getOverTimeFile(baseFile);
		File knowledgeFile = getKnowledgeFile(baseFile);
		FileOutputStream fos = null;
		FileOutputStream knowledgeFos = null;
		try {
			fos = new FileOutputStream(resultFile);
			writeDataOverTime(fos, getId());
			// Appends only when both names resolve to the same file, which happens when baseFile
			// is an existing file, so definitions follow the frames instead of overwriting them;
			// in a directory, aggKnowledgeResults.log is truncated.
			knowledgeFos = new FileOutputStream(knowledgeFile, knowledgeFile.equals(resultFile));
			writeKnowledgeResults(knowledgeFos, getId());
		} catch (Exception e) {
			log.error("Failed to save statistics totals for "+getName());
		}
		finally{
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for "+id, e);
				}
			}
			if(knowledgeFos!=null){
				try {
					knowledgeFos.close();
				} catch (IOException e) {					
				}
			}
			
		}
	}
	
	/**
	 * Walks every frame key and each frame in its list, writing each KnowledgeResult once,
	 * deduplicated by key across all frames; the first occurrence in framesMap key order is
	 * written.
	 */
	public void writeKnowledgeResults(OutputStream os, String parentId) throws Exception{
		Set knowledgeSet = new HashSet();
		Iterator iter = framesMap.keySet().iterator();
		while(iter.hasNext()){
			String key =(String) iter.next();
			java.util.List list = this.getFramesList(key);
			for(int i=0; i < list.size(); i++){
				AggTimeKnowledgeResult result =(AggTimeKnowledgeResult) list.get(i);
				AggKnowledgeData[] data = result.getKnowledgeResults();
				for(int j=0; j < data.length; j++){
					if(data[j].getKnowledgeResult()!=null){
						KnowledgeResult kr = data[j].getKnowledgeResult();
						if(! knowledgeSet.contains(kr.getKey())){
							writeKnowledgeResult(kr, os);
							knowledgeSet.add(kr.getKey());
						}
					}
				}
			}
		}
	}
	public void writeKnowledgeResult(KnowledgeResult result, OutputStream os) throws Exception{
		// One line per result: "ZALMERIO_START*;*", then each field followed by "*;* ". List values
		// are joined with "@;@", so messages ["a","b"] become "a@;@b*;* ". Null fields print as
		// "null", and only the key is trimmed.
		String sep = "*;*"+" ";
		StringBuffer sb = new StringBuffer();
		sb.append("ZALMERIO_START").append("*;*");
    	// A fixed class-key column, "default", comes before the result's own fields.
    	sb.append(""+"default"+sep);
		sb.append(""+result.getKey().trim()+sep);
		sb.append(""+result.getType()+sep);
		sb.append(""+result.getName()+sep);
		sb.append(""+result.getRepositoryId()+sep);
		sb.append(""+result.getRiskLevel()+sep);
		sb.append(""+result.getConfidenceLevel()+sep);
		sb.append(""+result.getDescription()+sep);
		
		StringBuffer valueBuffer = new StringBuffer();
		List messages = result.getMessages();
		if(messages!=null){
			for(int i=0; i <messages.size(); i++){
				String message = (String) messages.get(i);
				if(valueBuffer.length()>0){
					valueBuffer.append("@;@");
				}
				valueBuffer.append(message);
			}
		}
		sb.append(""+valueBuffer.toString()+sep);
		
		
		valueBuffer = new StringBuffer();
		KnowledgeResultFilter[] filters = result.getFilters();
		if(filters!=null){
			for(int i=0; i < filters.length; i++){
				String filter = filters[i].getConfigurationAsStr();
				if(filter != null){
					if(valueBuffer.length()>0){
						valueBuffer.append("@;@");
					}
					valueBuffer.append(filter);
				}
			}
		}
		sb.append(""+valueBuffer.toString()+sep);

		valueBuffer = new StringBuffer();
		String[] subjects = result.getSubjects();
		if(subjects!=null){
			for(int i=0; i <subjects.length; i++){
				String subject = subjects[i];
				if(valueBuffer.length()>0){
					valueBuffer.append("@;@");
				}
				valueBuffer.append(subject);
			}
		}
		
		sb.append(""+valueBuffer.toString()+sep);
		String line = sb.toString();
		// Newlines inside any field become spaces, so each result stays on one line.
		line = line.replaceAll("\\r?\\n"," ");
		line += "\n";
		// getBytes uses the platform default charset.
		os.write(line.getBytes());
		
	}
	
	public String getType() {
		return "logKnowledgeAgg";
	}
	/**
	 * Returns null when the superclass clone does; otherwise the clone gets its own list, so
	 * adding to one does not change the other.
	 */
	public Object clone(){
		AggKnowledgeResult result = (AggKnowledgeResult) super.clone();
		if(result==null){
			return null;
		}
		result.results = new ArrayList(results);
		return result;
	}

	/**
	 * Results of other types are ignored; duplicates are kept, and the combined list is re-sorted.
	 */
	public void mergeResults(AggCaseResult result) {
		if(result instanceof AggKnowledgeResult){
			AggKnowledgeResult knwoledgeResult = (AggKnowledgeResult)result;
			this.results.addAll(knwoledgeResult.results);
			sort();
		}
	}
    /**
     * The key is just the type, so every knowledge result shares the merge key "logKnowledgeAgg".
     */
    public String getMergeKey() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(this.getType());
    	return buffer.toString();
    }
	/**
	 * Pushes the unit down to entries present now; entries added later do not receive it.
	 */
	public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
		super.setSourceUnit(sourceUnit);
		if(this.results!=null){
			for(int i=0; i< results.size(); i++){
				AggKnowledgeData data = (AggKnowledgeData) this.results.get(i);
				data.setSourceUnit(sourceUnit);
			}
		}
	}
	
	
}
