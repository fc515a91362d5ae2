/*
 * Maps a LogAdmin XML element to and from a mutable settings object. The settings are scan and
 * pattern-only flags, log signatures, file-name replace patterns with a full-path flag, and a
 * validation flag. setConfiguration reads attributes and child elements, handing each child to a
 * new LogAdminSignature or ReplacePattern to configure itself. getConfiguration rebuilds the same
 * element tree from the current state, so the output of one can be fed back into the other.
 */
package zalmerio.eye.template.log;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.log.prepattern.LogAdminSignature;
import zalmerio.eye.knowledge.util.ReplacePattern;
import zalmerio.eye.util.XMLUtil;

public class LogAdminTemplate {

	public static final String LOG_ADMIN_TAG = "LogAdmin";
	
	public static final String USE_IN_SCAN_ATT = "useInScan";

	public static final String USE_PATTEN_ONLY_ATT = "patternOnly";

	public static final String FILE_NAME_EXT_ATT = "FileNameExt";

	public static final String IS_FULL_PATH_EXT_ATT = "isFullPath";
	
	public static final String USE_VALIDATION_ATT = "useValidation";

	protected boolean useInScan = false;

	protected boolean usePatternOnly = false;

	/**
	 * Starts as an empty array rather than null, so iterating it needs no null check unless a
	 * caller sets it to null.
	 */
	protected ReplacePattern[] fileReplaceStatments = new ReplacePattern[0];

	protected boolean isFileFullPath = false;
	
	protected boolean useValidation = true;
	
	/**
	 * Null until set; getConfiguration skips it while it is null.
	 */
	protected LogAdminSignature signatures[];

	public void setConfiguration(Element elem) {
		// Both flags fall back to false when the attribute is absent.
		setUseInScan(XMLUtil.getAttribute(elem, USE_IN_SCAN_ATT, false));
		setUsePatternOnly(XMLUtil.getAttribute(elem, USE_PATTEN_ONLY_ATT,
				false));

		// Each LogSignature child becomes one LogAdminSignature, in document order; an empty list
		// gives an empty array, while a null list leaves the previous signatures in place.
		List list = XMLUtil.getChildsElementsByTagName(elem, "LogSignature");
		if (list != null) {
			signatures = new LogAdminSignature[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				LogAdminSignature sign = new LogAdminSignature();
				sign.setConfiguration(e);
				signatures[i] = sign;
			}
		}
		// The FileNameExt child holds the replace patterns and the isFullPath attribute; when it
		// is missing, the patterns, the full-path flag and the validation flag all keep their
		// current values.
		Element e = XMLUtil.getFirstElementByTagName(elem, FILE_NAME_EXT_ATT);
		if (e != null) {
			list = XMLUtil.getChildsElementsByTagName(e,
					"ReplacePattern");
			if (list != null) {
				fileReplaceStatments = new ReplacePattern[list.size()];
				for (int i = 0; i < list.size(); i++) {
					Element e1 = (Element) list.get(i);
					fileReplaceStatments[i] = new ReplacePattern();
					fileReplaceStatments[i].setConfiguration(e1);

				}
			}
			// the full path flag is stored on the file name element
			setFileFullPath(XMLUtil.getAttribute(e, IS_FULL_PATH_EXT_ATT,
					false));
			// Read from the LogAdmin element itself, where getConfiguration writes it, and
			// defaults to true.
			setUseValidation(XMLUtil.getAttribute(elem, USE_VALIDATION_ATT, true));
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOG_ADMIN_TAG);
		elem.setAttribute(USE_IN_SCAN_ATT, String.valueOf(isUseInScan()));
		elem.setAttribute(USE_PATTEN_ONLY_ATT, String
				.valueOf(isUsePatternOnly()));
		if (signatures != null) {
			for (int i = 0; i < signatures.length; i++) {
				Element e = signatures[i].getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		// A FileNameExt element is always written, even with no patterns, so reading the output
		// back always reaches the branch that restores useValidation.
		Element e = doc.createElement(FILE_NAME_EXT_ATT);
		if (fileReplaceStatments != null) {
			for (int i = 0; i < fileReplaceStatments.length; i++) {
				Element e1 = fileReplaceStatments[i].getConfiguration(doc);
				if (e1 != null) {
					e.appendChild(e1);
				}
			}
		}
		e.setAttribute(IS_FULL_PATH_EXT_ATT, String.valueOf(isFileFullPath()));
		elem.setAttribute(USE_VALIDATION_ATT, String.valueOf(isUseValidation()));
		elem.appendChild(e);
		return elem;
	}

	public LogAdminSignature[] getSignatures() {
		return signatures;
	}

	public void setSignatures(LogAdminSignature[] signatures) {
		this.signatures = signatures;
	}

	public boolean isUseInScan() {
		return useInScan;
	}

	public void setUseInScan(boolean useInScan) {
		this.useInScan = useInScan;
	}

	public boolean isUsePatternOnly() {
		return usePatternOnly;
	}

	public void setUsePatternOnly(boolean usePatternOnly) {
		this.usePatternOnly = usePatternOnly;
	}

	public ReplacePattern[] getFileReplaceStatments() {
		return fileReplaceStatments;
	}

	public void setFileReplaceStatments(ReplacePattern[] fileReplaceStatments) {
		this.fileReplaceStatments = fileReplaceStatments;
	}

	public boolean isFileFullPath() {
		return isFileFullPath;
	}

	public void setFileFullPath(boolean isFileFullPath) {
		this.isFileFullPath = isFileFullPath;
	}

	public boolean isUseValidation() {
		return useValidation;
	}

	public void setUseValidation(boolean useValidation) {
		this.useValidation = useValidation;
	}
}
