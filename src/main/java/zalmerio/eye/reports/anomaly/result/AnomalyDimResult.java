/*
 * Subclass of AnomalyResult for dimension results: it writes its own class name as the classKey
 * attribute so the XML names this type, and it offers the per-file write and load hooks that
 * AnomalyDimResults calls for each member.
 */
package zalmerio.eye.reports.anomaly.result;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class AnomalyDimResult extends AnomalyResult {
	/**
	 * Logger for this class
	 */
	protected static Logger log = Logger.getLogger(AnomalyDimResult.class);

	@Override
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey",	"zalmerio.eye.reports.anomaly.result.AnomalyDimResult");
	}
	
	// ##################################
	// File, Base and Backup staff
	// ##################################
	
	public void writeToFile(File file) {
	}
	
	public void loadFromFile(File file) {
	}
}
