/*
 * Tries the patterns read from ZalmerioPattern child elements against a request's events and
 * returns at most one result. processSyntax checks the request flag and the inherited signatures,
 * then passes each pattern to processSyntaxForPattern. That method scores the pattern with
 * ResultVerification and adds a passing result to the shared list, and the loop stops there.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.ResultVerification;
import zalmerio.eye.util.XMLUtil;

/**
 * Holds several patterns, tried in array order by processSyntax. The first one whose result scores
 * above 50 is the only result returned, so the order of the ZalmerioPattern children decides which
 * pattern wins.
 */
public class MultiPatternsLogAdminHandler extends SimplePatternLogAdminHandler {

	/**
	 * The XML element/tag for all patterns
	 */
	public static final String ZALMERIO_PATTERN_ELE = "ZalmerioPattern";

	/**
	 * Null until configured or set, in which case processSyntax returns an empty array.
	 */
	protected PatternInfo[] patterns = null;

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (this.patterns != null) {
			for (int i = 0; i < this.patterns.length; i++) {
				Element e = this.patterns[i].getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}
			return elem;
		}
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		List list = XMLUtil.getChildsElementsByTagName(elem, ZALMERIO_PATTERN_ELE);
		// When the lookup gives null, the earlier patterns array is left unchanged rather than
		// cleared.
		if (list != null) {
			this.patterns = new PatternInfo[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				this.patterns[i] = new PatternInfo();
				this.patterns[i].setConfiguration(e);
			}
		} else {
			return;
		}
	}

	public PatternInfo[] getPatterns() {
		return patterns;
	}

	public void setPatterns(PatternInfo[] patterns) {
		this.patterns = patterns;
	}

	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData, LogAdminInventory inventory, LogAdminRequest request) {
		if (!request.isDoAutomaticDetection())
			return new LogAdminResult[0];
		ArrayList list = new ArrayList();
		String[] events = request.getEvents();
		// Signatures are checked only when at least one is configured, so a null or empty
		// signatures array lets every non-null event array through.
		if ((events == null) || (this.signatures != null && this.signatures.length > 0 && !isSignatureValid(this.signatures, events)))
			return new LogAdminResult[0];
		if (this.patterns != null) {
			for (int i = 0; i < this.patterns.length; i++) {
				if (processSyntaxForPattern(sharedData, inventory, request, this.patterns[i], list)) {
					break;
				}
			}
		}

		return (LogAdminResult[]) list.toArray(new LogAdminResult[list.size()]);
	}

	/**
	 * Search for result for one pattern
	 */
	public boolean processSyntaxForPattern(KnowledgeSharedData sharedData, LogAdminInventory inventory, LogAdminRequest request, PatternInfo pi, List list) {
		ResultVerification rverifier = new ResultVerification(getSourceName(), getVerificationInfo());
		LogAdminResult result = rverifier.getResultForNode(request.getEvents(), pi.getPattern());
		// Retries with a date-adjusted pattern only when the first score is exactly 0, dynamic
		// dates are on, and the rewritten pattern is non-empty and differs from the original.
		if (result != null && result.getAccuracyLevel() == 0 && isDynamicDate()) {
			String pat = checkForDynamicDate(pi.getPattern(), request.getEvents());
			if (pat != null && pat.length() > 0 && !pat.equals(pi.getPattern())) {
				result = rverifier.getResultForNode(request.getEvents(), pat);
			}
		}
		// The test is strictly above 50, so a score of exactly 50.0 returns false and the caller
		// moves on to the next pattern.
		if (result != null && result.getAccuracyLevel() > 50.0) {
			list.add(result);
			return true;
		}
		return false;
	}
}
