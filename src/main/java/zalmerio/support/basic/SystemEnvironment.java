package zalmerio.support.basic;

import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

/**
 * Renders a map of environment entries as attributes of one element, one attribute per key.
 */
public class SystemEnvironment  implements SupportResultData{

	private static final long serialVersionUID = 4594962577126859835L;
	public static final String SYSTEM_ENVIRONMENT_TAG = "SystemEnvironment";
		
	/**
	 * A TreeMap keeps keys sorted, so output order is stable. Null means nothing was collected.
	 */
	protected TreeMap sysEnivMap = null;
	
	public Element getAsXml(Document doc){	
		if (sysEnivMap != null){
			Element elem = doc.createElement(SYSTEM_ENVIRONMENT_TAG);
						
			for (Iterator iterator = sysEnivMap.keySet().iterator(); iterator.hasNext();){
				String key = iterator.next().toString();
				String value = sysEnivMap.get(key).toString();
				// Each key becomes an attribute name; a key that is not a legal XML name gets a
				// leading "_" and "_" for each character other than a letter, digit, "_", "." or
				// "-". Values must not be null.
				try {
					elem.setAttribute(key, value);
				} catch (DOMException e) {
					elem.setAttribute("_" + key.replaceAll("[^\\w.-]", "_"), value);
				}
			}
			return elem;
		}
		// getAsXml returns null for a missing map, while toHtml and toString return "".
		return null;
	}
	
	public String toHtml(){
		StringBuffer sb = new StringBuffer();	
		if (sysEnivMap != null){
			for (Iterator iterator = sysEnivMap.keySet().iterator(); iterator.hasNext();){
				String key = iterator.next().toString();
				String value = sysEnivMap.get(key).toString();
				sb.append(key + " : " + value );
			}
			return sb.toString();
		}
		return "";
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();	
		if (sysEnivMap != null){
			for (Iterator iterator = sysEnivMap.keySet().iterator(); iterator.hasNext();){
				String key = iterator.next().toString();
				String value = sysEnivMap.get(key).toString();
				sb.append(key + " : " + value );
			}
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * @return Returns the sysEnivMap.
	 */
	public TreeMap getSysEnivMap() {
		return sysEnivMap;
	}
	/**
	 * @param sysEnivMap The sysEnivMap to set.
	 */
	public void setSysEnivMap(TreeMap sysEnivMap) {
		this.sysEnivMap = sysEnivMap;
	}
}
