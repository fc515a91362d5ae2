/*
 * Builds Citigroup validators from an XML-configured factory. setConfiguration reads an optional
 * validator class name and a configuration path, falling back to a default path, and
 * updateConfiguration writes both back. createValidator then instantiates either the named class
 * or the default CitigroupValidator and attaches a configuration loaded from that path, so
 * setConfiguration (or the setter) must run first.
 */
package zalmerio.ext.citigroup.security.validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.util.XMLUtil;

public class CitigroupValidatorFactory extends ZalmerioValidatorFactory {
	protected static final String VALIDATOR_CLASS_ATT = "validatorClass";

	protected static final String CG_VALIDATOR_CONF_PATH_ATT = "cgValidatorConfPath";

	protected String validatorClass;

	protected String cgValidatorConfPath;

	public CitigroupValidatorFactory() {
		super();
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
		// A blank or whitespace-only attribute is turned into null so createValidator falls back
		// to the default validator class.
		if (validatorClass != null && validatorClass.trim().length() == 0) {
			validatorClass = null;
		}
		cgValidatorConfPath = XMLUtil.getAttribute(elem,
				CG_VALIDATOR_CONF_PATH_ATT,
				"conf/general/security/cgValidatorConf.xml");
	}

	public void updateConfiguration(Document doc, Element elem) {
		super.updateConfiguration(doc, elem);
		if (validatorClass != null) {
			elem.setAttribute(VALIDATOR_CLASS_ATT, validatorClass);
		} else {
			// Writes an empty string rather than dropping the attribute; setConfiguration reads it
			// back as null, so the round trip keeps the default.
			elem.setAttribute(VALIDATOR_CLASS_ATT, "");
		}
		if (cgValidatorConfPath != null) {
			elem.setAttribute(CG_VALIDATOR_CONF_PATH_ATT, cgValidatorConfPath);
		}
	}

	public Validator createValidator(SecurityInfo info) throws Exception {
		CitigroupValidator result = null;
		if (validatorClass != null && validatorClass.length() > 0) {
			// The named class must be a CitigroupValidator or subclass, otherwise the cast throws
			// ClassCastException.
			result = (CitigroupValidator) ClassResourceManager
					.createObject(validatorClass);
		} else {
			result = new CitigroupValidator();
		}
		if (result != null) {
			CitigroupValidatorConfiguration cgValidatorConf = CitigroupValidatorConfiguration
					.createCGValidatorConf(cgValidatorConfPath);
			result.setCgConf(cgValidatorConf);
		}
		return result;
	}

	public String getCgValidatorConfPath() {
		return cgValidatorConfPath;
	}

	public void setCgValidatorConfPath(String cgValidatorConfPath) {
		this.cgValidatorConfPath = cgValidatorConfPath;
	}

}
