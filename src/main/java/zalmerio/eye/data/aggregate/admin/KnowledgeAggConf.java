/*
 * Holds options for knowledge-based aggregation: two flags read from and written to XML
 * attributes, whether to show all results and whether to add unknown results, plus a risk level
 * that the XML methods here neither read nor write.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class KnowledgeAggConf implements Serializable{
	
	
	private static final long serialVersionUID = -7985882146015137884L;

	public static final String SHOW_ALL_RESULTS_ATT = "showAllResults";
	
	public static final String ADD_UNKNOWN_ATT = "addUnknown";
	
	protected boolean showAllResults = false;
	
	protected boolean addUnknownResults = false;
	
	/**
	 * -1 is the default; XML loading leaves it unchanged.
	 */
	protected int riskLevel = -1;
	
	public KnowledgeAggConf(){
		
	}
	
	/**
	 * Both attributes default to false when absent.
	 */
	public void setConfiguration( Element elem ){
		setShowAllResults( XMLUtil.getAttribute( elem, SHOW_ALL_RESULTS_ATT, false ));
		setAddUnknownResults( XMLUtil.getAttribute( elem, ADD_UNKNOWN_ATT, false ));
	}
	
	
	/**
	 * Writes attributes onto the element it is given rather than creating a new one.
	 */
	protected void updateConfiguration(Document doc, Element elem){
		 elem.setAttribute( SHOW_ALL_RESULTS_ATT, String.valueOf( isShowAllResults() ));
		 elem.setAttribute( ADD_UNKNOWN_ATT, String.valueOf( isAddUnknownResults()));
	}
	

	public boolean isShowAllResults() {
		return showAllResults;
	}

	public void setShowAllResults(boolean showAllResults) {
		this.showAllResults = showAllResults;
	}

	public boolean isAddUnknownResults() {
		return addUnknownResults;
	}

	public void setAddUnknownResults(boolean addUnknownResults) {
		this.addUnknownResults = addUnknownResults;
	}

	public int getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}
}
