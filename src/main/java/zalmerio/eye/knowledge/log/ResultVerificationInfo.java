/*
 * Keeps a mask-verification flag and an optional compiled regex, and copies both to and from a
 * ResultVerification XML element: setConfiguration reads the attributes into the fields and
 * getConfiguration writes them back.
 */
package zalmerio.eye.knowledge.log;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ResultVerificationInfo {
	protected static final Logger log = Logger.getLogger(ResultVerificationInfo.class);
	
	public static final String RESULT_VERIFICATION_ELE		= "ResultVerification";
	public static final String MASK_VERIFICATION_ATT 		= "maskVerification";
	public static final String EMPTY_PATTERN_ATT	 		= "emptyPattern";
	
	protected boolean maskVerification						= false;
	protected Pattern emptyPattern							= null;

	/**
	 * A missing or empty emptyPattern attribute, or one that fails to compile (which is only
	 * logged), leaves the current pattern unchanged instead of clearing it.
	 */
	public void setConfiguration(Element elem) {
		setMaskVerification(XMLUtil.getAttribute(elem, MASK_VERIFICATION_ATT, false)); 
		String emptyPatternText = XMLUtil.getAttribute(elem, EMPTY_PATTERN_ATT, null);
		if (emptyPatternText != null && emptyPatternText.length() > 0) {
			try {
				setEmptyPattern(Pattern.compile(emptyPatternText));
			} catch(Exception e) {
				log.error("Failed to set empty pattern");
			}
		}
	}

	/**
	 * The pattern's source text is written only when a pattern is set, while maskVerification is
	 * always written as "true" or "false".
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(RESULT_VERIFICATION_ELE);
		if (emptyPattern != null) {
			elem.setAttribute(EMPTY_PATTERN_ATT, emptyPattern.pattern());
		}
        elem.setAttribute(MASK_VERIFICATION_ATT, String.valueOf(isMaskVerification()));
		return elem;
	}

	public boolean isMaskVerification() {
		return maskVerification;
	}

	public void setMaskVerification(boolean maskVerification) {
		this.maskVerification = maskVerification;
	}

	public Pattern getEmptyPattern() {
		return emptyPattern;
	}

	public void setEmptyPattern(Pattern emptyPattern) {
		this.emptyPattern = emptyPattern;
	}
}
