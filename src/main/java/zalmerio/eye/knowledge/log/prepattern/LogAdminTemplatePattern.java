/*
 * Template file together with the log signatures it defines. The signatures are parsed lazily from
 * the file's LogSignature elements on the first getSignetures call and cached until
 * setTemplateFile replaces the file.
 */
package zalmerio.eye.knowledge.log.prepattern;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A log template file that a log's pattern may come from, with the log signatures written in it
 * (its LogSignature elements), read when first asked for.
 */
public class LogAdminTemplatePattern {

	protected static final Logger log = Logger.getLogger(LogAdminTemplatePattern.class);

	protected File templateFile;

	protected LogAdminSignature[] signetures;

	public File getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(File templateFile) {
		this.templateFile = templateFile;
		// Clearing the cache makes the next getSignetures read the new file.
		signetures = null;
	}

	public LogAdminSignature[] getSignetures() {
		// When no file is set or the path is not a regular file, the result stays null rather than
		// becoming an empty array.
		if (signetures == null && templateFile != null && templateFile.isFile()) {
			// The empty array is stored before parsing, so a failed or null parse is cached and
			// not retried. The error is logged, not thrown.
			signetures = new LogAdminSignature[0];
			try {
				Document doc = XMLUtil.parseXML(templateFile);
				if (doc != null) {
					List list = XMLUtil.getElementsByTagName(doc.getDocumentElement(), LogAdminSignature.LOG_SIGNATURE_ELE);
					signetures = new LogAdminSignature[list.size()];
					for (int i = 0; i < list.size(); i++) {
						signetures[i] = new LogAdminSignature();
						signetures[i].setConfiguration((Element) list.get(i));
					}
				}
			} catch (Exception e) {
				log.error("Failed to read signatures of template " + templateFile, e);
			}
		}
		return signetures;
	}

	public void setSignetures(LogAdminSignature[] signetures) {
		this.signetures = signetures;
	}
}
