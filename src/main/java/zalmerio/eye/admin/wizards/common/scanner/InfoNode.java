/*
 * Records one template found while scanning a log: its id, name and match percentage, an optional
 * element, and a text label for display. The constructor copies the template id and name into both
 * the inherited id and name fields and the template fields, links the node to its parent, and
 * builds the initial label from the percentage.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardNode;

/**
 *  This node maintains the information of a found Wizard when
 *  scanning an input log.
 */
public class InfoNode extends WizardNode {
	
	public static final String WIZARD_INFO_NODE_TYPE = "wizardInfoNode";
	protected String templateName = "";
	protected String templateId = "";
	protected int matchPrecentage = 0;
	protected Element lbmElem;
	protected String txtDescription = "";
	
	public InfoNode(WizardNode parent, String templateId, String templateName, int precent){
		super();
		this.parent = parent;
		this.id = templateId;
		this.name = templateName;
		this.templateName = templateName;
		this.templateId = templateId;
		this.matchPrecentage = precent;
		// The label starts out holding only the percentage, for example 85 gives "(85%)".
		setTxtDescription(Integer.toString(precent));
	} 
	
	/**
	 * (non Javadoc)
	 * @see zalmerio.eye.admin.wizards.common.WizardNode#getType()
	 */
	public String getType() {
		return WIZARD_INFO_NODE_TYPE;
	}
	
	/**
	 * @return the matchPrecentage
	 */
	public int getMatchPrecentage() {
		return matchPrecentage;
	}
	
	public Element getLbmElem() {
		return lbmElem;
	}
	
	public void setLbmElem(Element lbmElem) {
		this.lbmElem = lbmElem;
	}
	
	/**
	 * @return the txtDescription
	 */
	public String getTxtDescription() {
		return txtDescription;
	}
	/**
	 * @param txtDescription the txtDescription to set
	 */
	public void setTxtDescription(String txtDescription) {
		// Whatever string is passed is wrapped with a percent sign, so callers pass the bare
		// number, such as "70", which becomes "(70%)".
		String txt = "(" + txtDescription + "%)";
		this.txtDescription = txt;
	}
	
	public void setTxtDescription(String txtDescription, String nameExpr) {
		String txt = "(" + txtDescription + "%)";
		// With name expression "x.log" and "70" the label becomes "(70% - x.log)"; a null or empty
		// expression gives just "(70%)".
		if(nameExpr != null && nameExpr.length() > 0)
			txt = "(" + txtDescription + "% - " + nameExpr + ")";
		this.txtDescription = txt;
	}
}
