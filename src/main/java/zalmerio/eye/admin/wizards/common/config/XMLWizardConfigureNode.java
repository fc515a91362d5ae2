/*
 * Turns the XML pattern info of a found log into a log browsing manager and registers it with the
 * wizard. updateCurrentData always runs updateXMLLogBrowser before updateNodeValues, because the
 * second reads the manager the first stores as the node's value. If the manager is missing, or
 * there is no wizard info, registration is skipped. The record pattern is split into fields, and
 * each field becomes one column element of the builder.
 */
package zalmerio.eye.admin.wizards.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;

/**
 * Node of an XML log a configurator found: the records are the elements with the info's tag
 * name and the columns the info's pattern fields, each read from the element of the same name
 * (for example "{string:user}" reads the text of the "user" element).
 */
public class XMLWizardConfigureNode extends WizardConfigureNode {

	protected WizardConfigurationXMLPatternInfo xmlInfo;

	public XMLWizardConfigureNode(WizardConfigurationXMLPatternInfo info) {
		super(info);
		this.xmlInfo = info;
	}

	/**
	 * The map is ignored; the node is rebuilt only from the info given at construction.
	 */
	protected void updateCurrentData(HashMap map) throws Exception {
		updateCurrentData();
	}

	protected void updateCurrentData() throws Exception {
		updateXMLLogBrowser();
		updateNodeValues();
	}

	/**
	 * Registers the built log as the node's value and with the wizard.
	 */
	protected void updateNodeValues() {
		LogBrowsingManager lbm = (LogBrowsingManager) getValue();
		if (lbm == null || wizardInfo == null) {
			return;
		}
		// An id set earlier is kept; the manager's id is used only when the node has none.
		if (id == null) {
			id = lbm.getId();
		}
		wizardInfo.addCreatedLog(lbm);
		// Both directions are recorded, log id to group id and group id to log id, so the wizard
		// can look up either side.
		wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
		wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());
	}

	protected void updateXMLLogBrowser() throws Exception {
		if (xmlInfo == null) {
			return;
		}
		XMLLogBrowserBuilder builder = new XMLLogBrowserBuilder();
		builder.setName(xmlInfo.getName());
		builder.setLogDescription(xmlInfo.getDescription());
		builder.setTagName(xmlInfo.getElementTagName());
		// A name expression is added only when a directory is known; the file name pattern is
		// still passed to the builder either way.
		if (xmlInfo.getFileDir() != null) {
			ArrayList nameExprList = new ArrayList();
			NameExpression nameExpr = new NameExpression();
			nameExpr.setDirectory(xmlInfo.getFileDir());
			nameExpr.setZalmerioNamePatternsStr(xmlInfo.getFileNamePattern());
			nameExprList.add(nameExpr);
			builder.setNameExprList(nameExprList);
		}
		builder.setLogsFileNamePattern(xmlInfo.getFileNamePattern());
		builder.setDynamicFiles(xmlInfo.isDynamicFile());
		builder.setRepositoryInfo(xmlInfo.getRepInfo());
		String pattern = xmlInfo.getPattern();
		ArrayList infos = new ArrayList();
		// Each "{...}" field of the pattern becomes one element. For "{date:time,yyyy}
		// {string:user}", the key "date:time,yyyy" loses the part up to the colon and the part
		// from the comma, giving "time"; the second field gives "user". A field with no colon,
		// such as "{user}", keeps its whole key. The scan stops at a '{' that has no closing '}'.
		int index = 0;
		while (pattern != null && (index = pattern.indexOf('{', index)) != -1) {
			int end = pattern.indexOf('}', index);
			if (end == -1) {
				break;
			}
			String field = pattern.substring(index, end + 1);
			String key = field.substring(1, field.length() - 1);
			int colon = key.indexOf(':');
			String name = colon != -1 ? key.substring(colon + 1) : key;
			int comma = name.indexOf(',');
			if (comma != -1) {
				name = name.substring(0, comma);
			}
			// The name is trimmed, and the full field text, braces included, is passed along with
			// it.
			infos.add(builder.new PatternElementInfo(name.trim(), null, null, new Properties(), field));
			index = end + 1;
		}
		// The elements keep the order of the fields in the pattern.
		builder.setElementsInfo((XMLLogBrowserBuilder.PatternElementInfo[]) infos.toArray(new XMLLogBrowserBuilder.PatternElementInfo[infos.size()]));
		builder.updateBuilder();
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		setValue(lbm);
	}
}
