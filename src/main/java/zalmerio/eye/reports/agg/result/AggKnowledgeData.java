/*
 * Pairs a KnowledgeResult with a long total and an optional source ReportRuntimeUnit. Only the
 * total round-trips through an XML element tagged AggKnowledgeData with a "total" attribute; the
 * knowledge result is neither written nor read there.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.util.XMLUtil;

public class AggKnowledgeData {
	public final static String AGG_KNOW_DATA_TAG = "AggKnowledgeData";
	public final static String TOTAL_ATT = "total";
	protected KnowledgeResult result;
	protected long total;
    protected ReportRuntimeUnit sourceUnit = null;
	
    public AggKnowledgeData(){
    	
    }
	public AggKnowledgeData(KnowledgeResult result, long total){
		this.result = result;
		this.total = total;
	}
	public KnowledgeResult getKnowledgeResult() {
		return result;
	}
	public void setKnowledgeResult(KnowledgeResult result) {
		this.result = result;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	
	/**
	 * A null element leaves the object unchanged; a missing total attribute yields the default of
	 * 0 passed to XMLUtil.
	 */
	public void setConfiguration(Element elem){
		if(elem==null){
			return;
		}
		this.setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
	}
	
	/**
	 * A total of 42 produces an AggKnowledgeData element with total="42" and no children.
	 */
	public Element getConfiguration(Document doc){
		Element e = doc.createElement(AGG_KNOW_DATA_TAG);
		e.setAttribute(TOTAL_ATT, String.valueOf( this.getTotal()));
		KnowledgeResult result = getKnowledgeResult();
		return e;
	}
	
	/**
	 * The fully qualified runtime class name, so each subclass yields a distinct key.
	 */
	protected String getInstanceKey() {
		return this.getClass().getName();
	}
	public ReportRuntimeUnit getSourceUnit() {
		return sourceUnit;
	}
	public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
		this.sourceUnit = sourceUnit;
	}
	
	
}
