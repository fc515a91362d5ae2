/*
 * Gathers SupportJobInfo entries into one jobs report, rendered either as a JobsData XML element
 * holding each entry's element or as an HTML fragment of their text forms; both renderings return
 * null once the list has been set to null.
 */
package zalmerio.support.jobs;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class JobsSupportData implements SupportResultData {
	
	private static final long serialVersionUID = 4349530016646901658L;
	
	public static final String JOBS_DATA_TAG = "JobsData";
    
    /**
     * Each element is cast to SupportJobInfo when rendered, so an element of another type fails
     * with ClassCastException.
     */
    protected List jobs = new ArrayList();

	public Element getAsXml(Document doc) {
		if (jobs == null) return null;
		Element elem = doc.createElement(JOBS_DATA_TAG);
		for (int i = 0 ; i < jobs.size(); i++) {
            SupportJobInfo info = (SupportJobInfo)jobs.get(i);
            Element e = info.getAsXml(doc);
            if (e != null) {
            	elem.appendChild(e);
            }
        }
		return elem;
	}

	public String toHtml() {
		if (jobs == null) return null;
		StringBuffer sb = new StringBuffer();
		sb.append("Jobs Information:");
        for (int i = 0 ; i < jobs.size(); i++) {
        	SupportJobInfo info = (SupportJobInfo)jobs.get(i);
        	// The header already makes the buffer non-empty, so every entry, the first included,
        	// is preceded by a line break.
        	if (sb.length() > 0) {
        		sb.append("<br>");
        	}
        	sb.append(info.toString());
        }
		return sb.toString();
	}

	public List getJobs() {
		return jobs;
	}

	public void setJobs(List jobs) {
		this.jobs = jobs;
	}
}
