/*
 * Handler configuration for a single pattern string, a set of log signatures and a list of replace
 * patterns, written to and read from an XML element. getConfiguration writes the pattern as an
 * attribute, the signatures as child elements and the replace patterns inside a PatternExt child.
 * setConfiguration reads the same layout back. updateReplacePattern runs the replace patterns over
 * a pattern string in array order, each step working on the previous step's output.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.log.prepattern.LogAdminSignature;
import zalmerio.eye.knowledge.log.prepattern.PrePatternLogAdminHandler;
import zalmerio.eye.knowledge.util.ReplacePattern;
import zalmerio.eye.util.XMLUtil;

public class SimplePatternLogAdminHandler extends PrePatternLogAdminHandler {

	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
	public static final String PATTERN_EXT_ATT = "PatternExt";

	protected LogAdminSignature[] signatures;
	/**
	 * Empty rather than null by default, and setConfiguration also gives "" when the attribute is
	 * missing.
	 */
	protected String zalmerioPattern = "";
	/**
	 * Starts empty, so updateReplacePattern returns its input unchanged until replace patterns are
	 * configured.
	 */
	protected ReplacePattern[] patternReplaceStatments = new ReplacePattern[0];

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (this.zalmerioPattern != null) {
			elem.setAttribute(ZALMERIO_PATTERN_ATT, this.zalmerioPattern);
		}
		if (this.signatures != null) {
			for (int i = 0; i < this.signatures.length; i++) {
				Element e = this.signatures[i].getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}
		}
		// The PatternExt element is always appended, even when there are no replace patterns, so
		// the output always has the layout setConfiguration looks for.
		Element e =doc.createElement(PATTERN_EXT_ATT);
		
		if (this.patternReplaceStatments != null)
			for (int i = 0; i < this.patternReplaceStatments.length; i++) {
				Element e1 = this.patternReplaceStatments[i].getConfiguration(doc);
				if (e1 != null)
					e.appendChild(e1);
			}
		elem.appendChild(e);
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		this.setZalmerioPattern(XMLUtil.getAttribute(elem, ZALMERIO_PATTERN_ATT, ""));
		List list = XMLUtil.getChildsElementsByTagName(elem, "LogSignature");
		// When the lookup gives null, the earlier signatures are kept.
		if (list != null) {
			this.signatures = new LogAdminSignature[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				LogAdminSignature sign = new LogAdminSignature();
				sign.setConfiguration(e);
				this.signatures[i] = sign;
			}
		}
		// Without a PatternExt element, the current replace patterns stay as they were.
		Element e = XMLUtil.getFirstElementByTagName(elem, PATTERN_EXT_ATT);
		if (e != null) {
			list = XMLUtil.getChildsElementsByTagName(e, "ReplacePattern");
			if (list != null) {

				this.patternReplaceStatments = new ReplacePattern[list.size()];
				for (int i = 0; i < list.size(); i++) {
					Element e1 = (Element) list.get(i);
					this.patternReplaceStatments[i] = new ReplacePattern();
					this.patternReplaceStatments[i].setConfiguration(e1);
				}
			}
		}
	}

	public LogAdminSignature[] getSignatures() {
		return signatures;
	}

	public void setSignatures(LogAdminSignature[] signatures) {
		this.signatures = signatures;
	}

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;

	}

	public ReplacePattern[] getPatternReplaceStatments() {
		return patternReplaceStatments;
	}

	public void setPatternReplaceStatments(ReplacePattern[] patternReplaceStatments) {
		this.patternReplaceStatments = patternReplaceStatments;
	}

	protected String updateReplacePattern(String pattern) {
		if (this.patternReplaceStatments != null) {
			for (int i = 0; i < this.patternReplaceStatments.length; i++) {
				// Order matters, since each replacement sees the result of the ones before it. A
				// null array set through the setter returns the pattern unchanged.
				pattern = this.patternReplaceStatments[i].updatePattern(pattern);
			}
			return pattern;
		}
		return pattern;
	}
}
