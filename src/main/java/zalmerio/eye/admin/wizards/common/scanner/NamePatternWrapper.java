package zalmerio.eye.admin.wizards.common.scanner;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.knowledge.log.LogAdminResult;

/**
 * The wrapper class for a log name expression.
 */
public class NamePatternWrapper {
	//the root directory of the files to match
	File directory;
	//the LBM element to use for parsing the log against
	Element lbmElem;
	/**
	 * Stays null when no name expression element is passed in.
	 */
	NameExpression nameExpression = null;
	//the lbm id
	String lbmId;
	//the top level result object
	LogAdminResult result;
	
	/**
	 * result is not set here.
	 */
	public NamePatternWrapper(File directory, Element nameExpressionElem, Element lbmElem, String lbmId) {
		this.directory = directory;
		this.lbmElem = lbmElem;
		if(nameExpressionElem != null) {
			nameExpression = new NameExpression();
			nameExpression.setConfiguration(nameExpressionElem);
		}
		this.lbmId = lbmId;
	}
}
