/*
 * Collects per-project info objects in a map keyed by project name and renders them as one XML
 * element whose children are each project's own element. Callers fill it through addProjectInfo or
 * by passing in a whole map, then call getAsXml with a DOM Document.
 */
package zalmerio.support.basic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class TxExpoResultdData implements SupportResultData {

	private static final long serialVersionUID = -8311577525441389176L;

	public static final String PROJECTS_IDS_TAG = "projectsIds";
	
	HashMap projectsData = new HashMap();
	
	public TxExpoResultdData() {
		super();
	}

	/**
	 * @param projectsData
	 */
	public TxExpoResultdData(HashMap projectsData) {
		super();
		this.projectsData = projectsData;
	}

	public void addProjectInfo(TxExpoInfo info) {
		// A second info with the same project name replaces the earlier one, and a null info
		// throws here because its field is read directly.
		projectsData.put(info.projectName, info);
	}
	
	
    public Element getAsXml(Document doc) {
        // A null map, possible after the map constructor or the setter, yields no element at all
        // rather than an empty one.
        if (projectsData == null) return null;
        Element elem = doc.createElement(PROJECTS_IDS_TAG);
        // Children follow HashMap iteration order, so their order is not fixed, and a null element
        // from an info is skipped.
        Iterator it = projectsData.keySet().iterator();
        while (it.hasNext()) {
        	String id = (String)it.next();
        	TxExpoInfo info = (TxExpoInfo)projectsData.get(id);
       		Element e = info.getAsXml(doc);
       		if (e != null) elem.appendChild(e);
        }
    	return elem;
    }
    
    public String toString() {
    	if (projectsData == null) return null;
    	return projectsData.toString();
    }

	/**
	 * @return the projectsData
	 */
	public HashMap getProjectsData() {
		return projectsData;
	}
    
	/**
	 * @param projectsData the projectsData to set
	 */
	public void setProjectsData(HashMap projectsData) {
		this.projectsData = projectsData;
	}

	public String toHtml() {
		return "";
	}

}
