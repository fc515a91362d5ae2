/*
 * Holds four entity counts set by the caller and renders them as an "EntitiesCounter" element with
 * one numeric attribute per count, or as a single text line. The counts are plain ints with no
 * validation, so any value set through the setters, negative ones included, is written out
 * unchanged.
 */
package zalmerio.support.basic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class EnititiesCounter  implements SupportResultData{

	private static final long serialVersionUID = 4594962577126859835L;
	public static final String ETITIES_COUNTER_TAG = "EntitiesCounter";
	public static final String MODULES_ATT= "modules";
	public static final String LOGS_ATT= "logs";
	public static final String VERIFIERS_ATT= "verifiers";
	public static final String ENTERPRISES_ATT= "enterprises";
	
	
	/**
	 * All counts start at 0, so a count never set is reported as zero rather than omitted.
	 */
	protected int modulesNum = 0;
	protected int logsNum = 0;
	protected int verifiersNum = 0;
	protected int enterprisesNum = 0;
	
	public EnititiesCounter(){}

	public Element getAsXml(Document doc){
		Element elem = doc.createElement(ETITIES_COUNTER_TAG);

		// modulesNum is written under the "modules" attribute but labelled "Folders count" in both
		// text forms.
		elem.setAttribute(MODULES_ATT, Integer.toString(modulesNum));
		elem.setAttribute(LOGS_ATT, Integer.toString(logsNum));
		elem.setAttribute(VERIFIERS_ATT, Integer.toString(verifiersNum));
		elem.setAttribute(ENTERPRISES_ATT, Integer.toString(enterprisesNum));
		
		return elem;
	}
	
	public String toHtml(){
		StringBuffer sb = new StringBuffer();
		// The heading is followed directly by the first label with no space, e.g. "ZalmeRio System
		// Information:Folders count: 3 Logs count: 0 ...".
		sb.append("ZalmeRio System Information:");	
		
		sb.append("Folders count: " + modulesNum);
		sb.append(" Logs count: " + logsNum);
		sb.append(" Verifiers count: " + verifiersNum);
		sb.append(" Enterprises count: " + enterprisesNum);
		
		return sb.toString();	
	}
	/**
	 * @return Returns the enterprisesNum.
	 */
	public int getEnterprisesNum() {
		return enterprisesNum;
	}
	/**
	 * @param enterprisesNum The enterprisesNum to set.
	 */
	public void setEnterprisesNum(int enterprisesNum) {
		this.enterprisesNum = enterprisesNum;
	}
	
	/**
	 * @return Returns the logsNum.
	 */
	public int getLogsNum() {
		return logsNum;
	}
	/**
	 * @param logsNum The logsNum to set.
	 */
	public void setLogsNum(int logsNum) {
		this.logsNum = logsNum;
	}
	/**
	 * @return Returns the modulesNum.
	 */
	public int getModulesNum() {
		return modulesNum;
	}
	/**
	 * @param modulesNum The modulesNum to set.
	 */
	public void setModulesNum(int modulesNum) {
		this.modulesNum = modulesNum;
	}
	/**
	 * @return Returns the verifiersNum.
	 */
	public int getVerifiersNum() {
		return verifiersNum;
	}
	/**
	 * @param verifiersNum The verifiersNum to set.
	 */
	public void setVerifiersNum(int verifiersNum) {
		this.verifiersNum = verifiersNum;
	}
	
	/**
	 * Same label/value sequence as toHtml without the heading; with default values it returns
	 * "Folders count: 0 Logs count: 0 Verifiers count: 0 Enterprises count: 0".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("Folders count: " + modulesNum);
		sb.append(" Logs count: " + logsNum);
		sb.append(" Verifiers count: " + verifiersNum);
		sb.append(" Enterprises count: " + enterprisesNum);
		return sb.toString();
	}
}
