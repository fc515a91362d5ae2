/*
 * Builds WebSealValidator instances from an XML configuration element. setConfiguration reads an
 * optional validator class name and configuration path, and updateConfiguration writes them back.
 * createValidator then makes either the named class or a plain WebSealValidator, and gives it a
 * configuration loaded from that path.
 */
package zalmerio.eye.jaas.webseal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.util.XMLUtil;

public class WebSealValidatorFactory extends ZalmerioValidatorFactory {
	
	protected static final String VALIDATOR_CLASS_ATT = "validatorClass";
	
	protected static final String WEBSEAL_CONF_PATH_ATT = "websealConfPath";
	
	protected String validatorClass;
	
	protected String webbsealConfPath;
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
		// A DOM element returns an empty string for an absent attribute, so blank and
		// whitespace-only values are turned into null; createValidator then falls back to
		// WebSealValidator.
		if (validatorClass != null && validatorClass.trim().length() == 0){
			validatorClass = null;
		}
		this.webbsealConfPath = XMLUtil.getAttribute(elem, WEBSEAL_CONF_PATH_ATT, null);
	}
	
	@Override
	public void updateConfiguration(Document doc, Element elem) {
		super.updateConfiguration(doc, elem);
		if (validatorClass != null){
			elem.setAttribute(VALIDATOR_CLASS_ATT, 	validatorClass);
		} else {
			// Written as an empty string, which setConfiguration maps back to null on the next
			// read.
			elem.setAttribute(VALIDATOR_CLASS_ATT, 	"");
		}
		// Unlike the class attribute, the path attribute is left out entirely when unset.
		if (this.webbsealConfPath != null){
			elem.setAttribute(WEBSEAL_CONF_PATH_ATT, this.webbsealConfPath);	
		}
	}
	
	public Validator createValidator(SecurityInfo info) throws Exception{
		WebSealValidator result = null;
		if (validatorClass != null && validatorClass.length() > 0){
			// An object that is not a WebSealValidator fails this cast with a ClassCastException,
			// which leaves the method.
			result =  (WebSealValidator)ClassResourceManager.createObject(validatorClass);
		} else {
			result = new WebSealValidator();
		}
		if (result != null){
			// Each validator gets its own configuration, read from the configured file (the default one when none).
			WebSealConfiguration websealConf = WebSealConfiguration.createWebSealConf(webbsealConfPath);
			result.setWebSealConf(websealConf);
		}
		return result;
	}

	public String getWebSealConfPath() {
		return webbsealConfPath;
	}

	public void setWebSealConfPath(String webbsealConfPath) {
		this.webbsealConfPath = webbsealConfPath;
	}
}
