/*
 * Keeps the per-bucket similarity totals of one aggregated case as a list of AggSimilarityData,
 * carries them through the case's XML configuration and saves them to log files. setConfiguration
 * and the add methods fill the list, while the lookups, sort and merge read or reorder it.
 * saveOverTimeData writes the time frames through writeDataOverTime and then one line per distinct
 * bucket found in those frames, so the frames must be filled beforehand.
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

import zalmerio.eye.data.util.similarity.admin.filters.SimilarityResultsBucketFilter;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseTask;
import zalmerio.eye.util.XMLUtil;

public class AggSimilarityResult extends AggCaseResult{
	
	/**
	 * Holds AggSimilarityData entries; setSimilarityResults stores the caller's list itself and
	 * getSimilarityResultsList returns it live, so edits on either side change this result.
	 */
	protected List results = new ArrayList();
	protected SimilarityResultInfo info;
	protected String mainColumnName = null;

	/**
	 * Frames made for this case carry its id and are AggTimeSimilarityResult objects, the type
	 * writeSimilarityResults casts every frame to.
	 */
	protected AggTimeCaseResult createTimeResult() {
		return new AggTimeSimilarityResult(getId());
	}
	
	public void setBasicConfiguration(Element elem){
		super.setBasicConfiguration(elem);		
	}
	
	/**
	 * A null element changes nothing; each AggSimilarityData child is appended, so a second call
	 * adds duplicates instead of replacing.
	 */
	public void setConfiguration(Element elem){
		if (elem == null)
			return;
		super.setConfiguration(elem);		
		List list = XMLUtil.getChildsElementsByTagName(elem,"AggSimilarityData");
		for (int i = 0 ; i < list.size(); i ++){
			Element e= (Element)list.get(i);
			AggSimilarityData result = new AggSimilarityData();
			result.setConfiguration(e);
			addSimilarityResult(result);
		}		
	}

	public Element getBasicConfiguration(Document doc){
		return super.getBasicConfiguration(doc);
	}
	
	/**
	 * Entries whose configuration comes back null are left out of the XML.
	 */
	public Element getConfiguration(Document doc){
		Element e = super.getConfiguration(doc);		
		for (int i = 0; i < results.size(); i++) {
			AggSimilarityData result = (AggSimilarityData) results.get(i);
			Element elem = result.getConfiguration(doc);
			if (elem != null)	
				e.appendChild(elem);	
		}
		return e;		
	}

	
	
	public AggSimilarityData getSimilarityResultByKey(String key){
		return getSimilarityResultByKey(null, key);
	}
	
	/**
	 * An entry matches when its similarity key equals key and its type equals type, a null or
	 * empty type matching any, or when its short key equals key whatever the type; entries without
	 * a bucket are skipped and the first match in list order wins. E.g. with type "a", a bucket of
	 * type "b" whose short key equals key still matches.
	 */
	public AggSimilarityData getSimilarityResultByKey(String type,String key) {
		AggSimilarityData[] results = getSimilarityResults();
		for (int i = 0; results != null && i < results.length; i++) {
			if (results[i].getSimilarityResult() != null &&
				(((type == null || type.length() == 0 ||results[i].getSimilarityResult().getType().equals(type))
				&& results[i].getSimilarityResult().getSimilarityKey().equals(key))
			|| (results[i].getSimilarityResult().getShortKey() != null &&
			   results[i].getSimilarityResult().getShortKey().equals(key))))
				return results[i];
		}
		return null;
	}
	
	public List getSimilarityResultsList() {
		return this.results;
	}
	
	public AggSimilarityData getSimilarityResultAt(int index) {
		if (results != null && index >= 0 && index < results.size())
			return (AggSimilarityData) results.get(index);
		else 
			return null;
	}

	public void setSimilarityResults(List results) {
		this.results = results;
	}
	
	/**
	 * A fresh array each call; changing it leaves the list as it is.
	 */
	public AggSimilarityData[] getSimilarityResults() {
		return (AggSimilarityData[]) results.toArray(new AggSimilarityData[results.size()]);
	}

	public AggSimilarityData[] getSimilarityResultsByType(String type) {
		List list = new ArrayList();
		for (int i = 0; i < results.size(); i++) {
			AggSimilarityData data = (AggSimilarityData) results.get(i);
			// type must not be null; entries without a bucket never match.
			if (data.getSimilarityResult() != null && type.equals(data.getSimilarityResult().getType()))
				list.add(data);
		}
		return (AggSimilarityData[]) list.toArray(new AggSimilarityData[list.size()]);
	}

	public void addSimilarityResult(SimilarityResultsBucket result,long total) {
		addSimilarityResult(new AggSimilarityData(result, total));
	}
	
	/**
	 * No check for an existing entry with the same key is made, so duplicates are kept side by
	 * side.
	 */
	public void addSimilarityResult(AggSimilarityData result) {
		results.add(result);
	}

	public void sort() {
		Collections.sort(results, LogSimilarityAggCaseTask.similarityCompare);
	}	

	/**
	 * A path naming an existing file is used as is; anything else is taken as a directory for the
	 * fixed name, and a null base gives that name relative to the working directory. The two
	 * methods below follow the same rule.
	 */
	protected File getOverTimeFile(File baseFile) {		
        if (baseFile != null && baseFile.isFile())
        	return baseFile;    
        else {
        	String fileName = "aggSimilarityTimeFrames.log";
        	return new File(baseFile, fileName);
        }
	}

	protected File getSimpleFile(File baseFile) {		
        if (baseFile != null && baseFile.isFile())
        	return baseFile;    
        else {
        	String fileName = "aggSimilarityResults.log";
        	return new File(baseFile, fileName);
        }
	}
	
	protected File getSimilarityFile(File baseFile) {		
        if (baseFile != null && baseFile.isFile())
        	return baseFile;    
        else {
        	String fileName = "aggSimilarityResults.log";
        	return new File(baseFile, fileName);
        }
	}

	public void saveOverTimeData(File baseFile) {
		File resultFile = getOverTimeFile(baseFile);
		File similarityFile = getSimilarityFile(baseFile);
		FileOutputStream fos = null;
		FileOutputStream similarityFos = null;
		try {
			fos = new FileOutputStream(resultFile);
			writeDataOverTime(fos, getId());
			// The similarity file is opened only after the time frames are written, so a failure
			// there leaves it unwritten; when both are the one file given, it is appended to. All
			// failures are logged, not thrown.
			similarityFos = new FileOutputStream(similarityFile, similarityFile.equals(resultFile));
			writeSimilarityResults(similarityFos,getId());
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			if(similarityFos!=null)
				try {
					similarityFos.close();
				} catch (IOException e) {}
		}
	}
	
	/**
	 * Goes over every frame of every frame key and writes each bucket once, keyed by similarity
	 * key, so a bucket seen in many frames gives one line; entries without a bucket are skipped.
	 */
	public void writeSimilarityResults(OutputStream os,String parentId) throws Exception{
		Set similaritySet = new HashSet();
		Iterator iter = framesMap.keySet().iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			List list = getFramesList(key);
			for(int i=0;i<list.size();i++){
				AggTimeSimilarityResult result = (AggTimeSimilarityResult)list.get(i);
				AggSimilarityData[] data = result.getSimilarityResults(); 
				for(int j=0;j<data.length;j++){
					if(data[j].getSimilarityResult()!=null){
						SimilarityResultsBucket bucket = data[j].getSimilarityResult();
						if(!similaritySet.contains(bucket.getSimilarityKey())){
							writeSimilarityResultsBucket(bucket, os);
							similaritySet.add(bucket.getSimilarityKey());
						}
							
					}
				}
			}
		}
	}
	
	/**
	 * Writes a start marker and the class name "default", then short key, type ("-" when null),
	 * name plus "@;@" and description when there is one, risk level, confidence level, similarity
	 * key and filters, each followed by "*;* ". The description comes from info when that is set.
	 */
	public void writeSimilarityResultsBucket(SimilarityResultsBucket bucket,OutputStream os) throws Exception{

		String sep = "*;* ";
		StringBuffer sb = new StringBuffer();
		sb.append("ZALMERIO_START").append("*;*");
		sb.append("default" + sep);
		sb.append(bucket.getShortKey() + sep);
		String type = bucket.getType() != null ? bucket.getType(): "-";
		sb.append(type + sep);
		String desc = null;
		if (info != null )
			desc = bucket.getDescriptionFromObject(info);
		else 
			desc = bucket.getDescription();
		String name = bucket.getName();
		if (desc != null && desc.length() > 0) 
			name += "@;@" + desc;
		sb.append(name + sep);		
		sb.append(bucket.getRiskLevel() + sep);		
		sb.append(bucket.getConfidenceLevel() + sep);
		sb.append(bucket.getSimilarityKey() + sep);		
		// Filters whose configuration is null are dropped; the rest are joined by "@;@", the
		// marker AggSimilarityResultBuilder splits them on.
		StringBuffer filtersBuffer = new StringBuffer();
		SimilarityResultsBucketFilter[] filters = bucket.getFilters();
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				String filter = filters[i].getConfigurationAsStr();
				if (filter != null) { 
					if (filtersBuffer.length() > 0)
						filtersBuffer.append("@;@");
					filtersBuffer.append(filter);
				}
			}
		}
		sb.append(filtersBuffer.toString() + sep);
		String line = sb.toString();
		// A line break inside a field would split the record, so each becomes a space and a single
		// "\n" ends the line; getBytes uses the platform's default charset.
		line = line.replaceAll("\\r?\\n", " ");
		line += "\n";
		os.write(line.getBytes());
	}
	
	public String getType() {
		return "logSimilarityAgg";
	}
	
	/**
	 * The copy gets its own list holding the same entries, so adding to one list leaves the other
	 * unchanged.
	 */
	public Object clone() {
		AggSimilarityResult result = (AggSimilarityResult) super.clone();
		if (result == null)
			return null;
		result.results = new ArrayList(this.results);
		return result;
	}

	/**
	 * Other result kinds are ignored. Entries are appended without combining equal keys, then the
	 * list is re-sorted. The main column name stays only when both sides carry the same name
	 * ignoring case or both carry none; otherwise it becomes "Main Column", e.g. "host" with
	 * "HOST" keeps "host", "host" with none gives "Main Column".
	 */
	public void mergeResults(AggCaseResult result) {
		
		if (result instanceof AggSimilarityResult) {
			AggSimilarityResult simiResult = (AggSimilarityResult) result;
			this.results.addAll(simiResult.results);
			sort();
			if (this.getMainColumnName() != null && this.getMainColumnName().length() > 0 ) {
				if (simiResult.getMainColumnName() != null && simiResult.getMainColumnName().length() > 0 ) {
					if (!(this.getMainColumnName().equalsIgnoreCase(simiResult.getMainColumnName())))
						this.setMainColumnName("Main Column");
				}
				else {
					this.setMainColumnName("Main Column");
				}
			}
			else if (simiResult.getMainColumnName() != null && simiResult.getMainColumnName().length() > 0 ) {
				this.setMainColumnName("Main Column");
			}
		}
	}

	public String getMergeKey() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getType());
		return buffer.toString();
	}
	
	/**
	 * Each entry present now gets the source unit too; entries added later do not.
	 */
	public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
		super.setSourceUnit(sourceUnit);
		if (results != null)
			for (int i = 0; i < results.size(); i++) {
				AggSimilarityData data = (AggSimilarityData) results.get(i);
				data.setSourceUnit(sourceUnit);
			}
	}

	public SimilarityResultInfo getInfo() {
		return info;
	}

	public void setInfo(SimilarityResultInfo info) {
		this.info = info;
	}

	public String getMainColumnName() {
		return mainColumnName;
	}

	public void setMainColumnName(String mainColumnName) {
		this.mainColumnName = mainColumnName;
	}
	
}
