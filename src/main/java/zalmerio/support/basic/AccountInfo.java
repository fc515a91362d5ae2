/*
 * Holds one account's identity and verification flags, and renders it either as a DOM element or
 * as a one-line text summary. The constructor fills the fields inherited from SupportInfo together
 * with the two local flags. Both getAsXml and toString branch on the inherited exists flag: an
 * existing account gets full detail, while a missing one gets only id, name and an absence marker.
 */
package zalmerio.support.basic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class AccountInfo extends SupportInfo {
	
	private static final long serialVersionUID = -2493029181766786227L;
	public static final String ACCOUNT_INFO_TAG = "AccountInfo"; 
	public static final String DO_VERIFY_ATT= "doVerify";
	public static final String VERIFICATION_OK_ATT= "verificationOk";

	/**
	 * Written out only for existing accounts; toString also hides verificationOk whenever this
	 * flag is false.
	 */
	protected boolean doVerify;
	protected boolean verificationOk;
	
	public AccountInfo(){}
	
	public AccountInfo( String id, String name , String desc,  String type,
						boolean doVerify, boolean verificationOk, boolean exists){
		this.id = id;
		this.name = name;
		this.description = desc;
		this.type = type;
		this.doVerify = doVerify;
		this.verificationOk = verificationOk;
		this.exists = exists;
	}
	
		
	/**
	 * @return Returns the doVerify.
	 */
	public boolean isDoVerify() {
		return doVerify;
	}
	/**
	 * @param doVerify The doVerify to set.
	 */
	public void setDoVerify(boolean doVerify) {
		this.doVerify = doVerify;
	}
	
	public boolean isVerificationOk() {
		return verificationOk;
	}
	public void setVerificationOk(boolean verificationOk) {
		this.verificationOk = verificationOk;
	}
	/**
	 * id and name are added only when non-null, so a missing value omits the attribute rather than
	 * writing an empty one; for an absent account the element carries just those plus
	 * exists="false".
	 */
	public Element getAsXml(Document doc){
		Element elem = doc.createElement(ACCOUNT_INFO_TAG);
		
		if (id != null){
			elem.setAttribute("id", id);
		}
		if (name != null){
			elem.setAttribute("name", name);
		}
		if (exists){
			if (description != null){
				elem.setAttribute("description", description);
			}
			if (type != null){
				elem.setAttribute("type", type);
			}
			elem.setAttribute(DO_VERIFY_ATT, String.valueOf(doVerify));
			elem.setAttribute(VERIFICATION_OK_ATT, String.valueOf(verificationOk));
		} else {
			elem.setAttribute("exists", "false");
		}

		return elem;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();	
		sb.append("id: " + id + ", name: " + name);
		if (exists){
			// A null description prints as "NA" while a null type prints as "null"; for example,
			// exists true and doVerify false give "id: a1, name: x, desc: NA, type: null, verify:
			// false".
			sb.append(", desc: " + (description != null ? description : "NA"));
			sb.append(", type: " + type);
			sb.append(", verify: " + doVerify);
			if (doVerify) {
				sb.append(", verification ok: " + verificationOk);
			}
		} else {
			sb.append(" DOES NOT EXIST");
		}

		return sb.toString();	
	}

	public String getTagName(){
		return ACCOUNT_INFO_TAG;
	}
}
