/*
 * Gathers LogIndexInfo entries keyed by log id and renders them as a DOM element, a string or an
 * HTML fragment. addLogIndexInfo fills the map, and getAsXml nests each entry's own XML under an
 * IndexData element. toHtml joins the entries' toString output. A null map, which only the setter
 * or the map constructor can install, makes all three renderers return null.
 */
package zalmerio.support.index;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class IndexStatusResultData implements SupportResultData{
	
	public static final String INDEX_STATUS_DATA_TAG = "IndexData";

	private static final long serialVersionUID = -1226538412053187222L;
	
	protected HashMap indexInfoMap = new HashMap();
	
	public IndexStatusResultData(){}
	
	public IndexStatusResultData(HashMap indexInfoMap){
		this.indexInfoMap = indexInfoMap;
	}
	
	public void addLogIndexInfo(LogIndexInfo logIndexInfo){
		if(logIndexInfo != null){
			// A second entry with the same log id replaces the first, so the map holds one entry
			// per id.
			this.indexInfoMap.put(logIndexInfo.getLogId(), logIndexInfo);
		}
	}
	

	public Element getAsXml(Document mainDoc) {
		if(this.indexInfoMap == null)
			return null;
		Element elem  = mainDoc.createElement(INDEX_STATUS_DATA_TAG);
		// HashMap order is unspecified, so child elements need not follow insertion order.
		Iterator it = this.indexInfoMap.keySet().iterator();
		while(it.hasNext()){
			// Keys are cast to String, so a map passed in with other key types fails here with
			// ClassCastException.
			String id = (String)it.next();
			LogIndexInfo lInfo = (LogIndexInfo)this.indexInfoMap.get(id);
			Element elem1 = lInfo.getAsXml(mainDoc);
			if(elem1 != null)
				elem.appendChild(elem1);
		}
		return elem;
		
	}
	
	public String toString(){
		if(this.indexInfoMap == null)
			return null;
		return this.indexInfoMap.toString();
	}

	public String toHtml() {
		if(this.indexInfoMap == null)
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append("Index Information:");
		Iterator it = this.indexInfoMap.values().iterator();
		while(it.hasNext()){
			LogIndexInfo lInfo = (LogIndexInfo)it.next();
			// The buffer already holds the heading, so this is always true and every entry, the
			// first included, gets a preceding <br>.
			if(sb.length() > 0)
				sb.append("<br>");
			sb.append(lInfo.toString());
		}
		return sb.toString();
	}
	
	public HashMap getIndexInfoMap(){
		return this.indexInfoMap;
	}
	
	public void setIndexInfoMap(HashMap indexInfoMap){
		this.indexInfoMap = indexInfoMap;
	}

}
