/*
 * One entry of a dimension aggregate: a context string with its total. It converts to and from a
 * DimResult element whose total is an attribute and whose context is CDATA text. sourceUnit is
 * held in memory only and is never put into the XML.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.util.XMLUtil;

public class DimResult {
	
	public static final String DIM_RESULT_TAG = "DimResult";
	
	public static final String TOTAL_ATT = "total";
	
	protected String context;
	protected long total;
	

	/**
	 * Only the getter and setter touch this field. It is not serialized by getConfiguration.
	 */
	protected ReportRuntimeUnit sourceUnit = null;
	
	public DimResult() {
        super();
    }
	
	public DimResult(String context, long total) {
        super();
        this.context = context;
        this.total = total;
    }


	public String getContext() {
        return context;
    }


    public void setContext(String context) {
        this.context = context;
    }

    
    public long getTotal() {
        return total;
    }


    public void setTotal(long total) {
        this.total = total;
    }
    

    public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		// A missing total attribute sets the total to 0.
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		
		setContext(XMLUtil.getElementData(elem, true));
	}
	
	
	public Element getConfiguration(Document doc) {
		
		Element e = doc.createElement(DIM_RESULT_TAG);
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		
		// A null context adds no CDATA child, so the element carries only the total.
		if (context != null) {
			// This rewrites the context field itself, not just the output. For example, a
			// 500-character context becomes 300 characters plus "...", 303 in all, and later
			// getContext and write calls see the shortened, filtered text.
			if (context.length() > 300) {
				context = context.substring(0, 300) + "...";
			}
			
			// drop characters that are neither printable nor whitespace
			context = context.replaceAll("[^\\p{Print}\\p{Space}]", "");
			e.appendChild(doc.createCDATASection(context));
		}
			
		return e;
	}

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
