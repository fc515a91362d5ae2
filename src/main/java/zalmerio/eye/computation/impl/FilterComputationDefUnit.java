/*
 * Describes one filter condition as an amount, a comparison kind from the four int constants and a
 * type string, stored as XML attributes on the element the base ComputationDefUnit builds.
 * setConfiguration reads back the three attributes written by getConfiguration. equals and getKey
 * both compare or combine the same four values: amount, amountType, type and weight.
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationDefUnit;
import zalmerio.eye.util.XMLUtil;

public class FilterComputationDefUnit extends ComputationDefUnit {

	static final long serialVersionUID = -5786157492173024399L;
	
	public static final String AMOUNT_ATT = "amount";
	public static final String AMOUNT_TYPE_ATT = "amountType";
	public static final String TYPE_ATT = "type";
	
	public static final int MORE_THAN_TYPE = 1;
	public static final int LESS_THAN_TYPE = 2;
	public static final int EQUALS_TYPE = 3;
	public static final int NOT_EQUALS_TYPE = 4;
	
	/**
	 * The initial values match the values passed with each attribute name in setConfiguration.
	 */
	protected int amount = 0;
	protected int amountType = MORE_THAN_TYPE;
	protected String type = "";

	
	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmountType() {
		return amountType;
	}

	public void setAmountType(int amountType) {
		this.amountType = amountType;
	}

	/**
	 * The base element is built first so these attributes are added to it; every value is written
	 * as a string.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(AMOUNT_ATT, String.valueOf(getAmount()));
		elem.setAttribute(AMOUNT_TYPE_ATT, String.valueOf(getAmountType()));
		elem.setAttribute(TYPE_ATT, String.valueOf(getType()));
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		setAmount(XMLUtil.getAttribute(elem, AMOUNT_ATT, 0));
		setAmountType(XMLUtil.getAttribute(elem, AMOUNT_TYPE_ATT, MORE_THAN_TYPE));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * type must be non-null here, since getType().equals is called without a null check.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof FilterComputationDefUnit))
			return false;
		FilterComputationDefUnit other = (FilterComputationDefUnit) o;
		if (getAmount() == other.getAmount() && 
			getAmountType() == other.getAmountType() &&
			getType().equals(other.getType()) && 
			getWeight() == other.getWeight()
			)
			return true;
		return false;
	}
	
	/**
	 * Joins the same four fields that equals compares; type "cpu", amount type 1, amount 50 and
	 * weight 2 give "cpu_1_50_2".
	 */
	public String getKey() {
		return type + "_" + getAmountType() + "_" + getAmount() + "_" + getWeight();
	}
	
}
