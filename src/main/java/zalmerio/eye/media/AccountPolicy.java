/*
 * Base for a policy attached to an Account, which serialises itself as an AccountPolicy element.
 * getConfiguration writes the subclass's type and the isDefault flag, but setConfiguration reads
 * back only isDefault. Account builds the instance with Configurator from that element, then calls
 * setConfiguration on it.
 */
package zalmerio.eye.media;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public abstract class AccountPolicy implements XmlCofingFile, Cloneable{
	static Logger log = Logger.getLogger(AccountPolicy.class );
	public static final String ACCOUNT_POLICY_TAG = "AccountPolicy";
	public static final String ATT_TYPE = "type";
	public static final String ATT_IS_DEFAULT = "isDefault";

	protected boolean isDefault;
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(ACCOUNT_POLICY_TAG);
		elem.setAttribute(ATT_TYPE, getType());
		elem.setAttribute(ATT_IS_DEFAULT, Boolean.toString(isDefault()));
		
		return elem;
	}
	
	public void setConfiguration(Element elem){
		
		if (elem==null)
			return;
		
		// A missing isDefault attribute resets the flag to false.
		setDefault(XMLUtil.getAttribute(elem, ATT_IS_DEFAULT, false));
	}
	
	
	public boolean isDefault() {
		return isDefault;
	}
	
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	public abstract  String getType();
		
	@Override
	public Object clone() throws CloneNotSupportedException{
		// The copy is shallow, as with Object.clone.
		return super.clone();
	}
}
