/*
 * Describes a transaction with the base fields and a type fixed to "Transaction". Its XML comes
 * entirely from the base class, and its text form lists id, name, type and description, printing
 * "NA" for a null description.
 */
package zalmerio.support.logic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransactionInfo extends LogicInfo {

	private static final long serialVersionUID = 5874876256544348862L;

	public static final String TRANSACTION_INFO_TAG = "TransactionInfo";
	
	public TransactionInfo() {
		super();
		this.type = "Transaction";
	}
	
	public TransactionInfo(String id, String name, String description, boolean exists) {
		this();
		this.id = id;
		this.name = name;
		this.description = description;
		this.exists = exists;
	}
	
	public Element getAsXml(Document doc) {
		return super.getAsXml(doc);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: ").append(id).append(", name: ").append(name).append(", type: ").append(type);
		sb.append(", desc: ").append(description != null ? description : "NA");
        return sb.toString();
	}

	public String getTagName() {
		return TRANSACTION_INFO_TAG;
	}
}
