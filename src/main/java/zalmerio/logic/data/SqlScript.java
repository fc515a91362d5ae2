/*
 * A SqlScript is a job description whose SQL comes from XML configuration. In setConfiguration,
 * each SqlStatment child names either a key in the SQL module or a script file. Those names are
 * resolved through SQLManager into SQL text and stored in statements, in document order. The key
 * or script names are kept alongside, so getConfiguration can rebuild the same XML from them.
 */
package zalmerio.logic.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.SQLUtil;

/**
 * The expanded statements are read through getStatements, for example when SQLScriptExecution runs
 * the job.
 */
public class SqlScript extends DataServiceJobInfo implements Serializable {
	private static final long serialVersionUID = -3212743391316939145L;
	
	public static final String      SQL_SCRIPT_ELE = "SQLScript";
	public static final String      SQL_STATEMENT_ELE = "SqlStatment";
	public static final String      KEY_ATT = "key";
	public static final String      SCRIPT_ATT = "script";
	public static final String      RUNNER_CLASS_ATT = "runnerClass";
	public static final String      SQL_MODULE_ATT = "module";
	
	/**
	 * Holds the resolved SQL text in document order; one script entry can add several statements.
	 */
	private String[] statements; 
	/**
	 * Has one slot per SqlStatment child, at that child's index; a slot stays null when the child
	 * has neither a key nor a script attribute.
	 */
	private SqlStatementEntry[] statementKeys;
	private String runnerClass;
	private String module;
	
	protected String className = "zalmerio.logic.data.SqlScript";
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		module = elem.getAttribute(SQL_MODULE_ATT);
		// save a list of statement (keys or scripts names,
		// save the statements to reconstruct the XML tree if one wants
		// serialize this object
		List list = XMLUtil.getChildsElementsByTagName(elem,SQL_STATEMENT_ELE);
		LinkedList stmtList = new LinkedList();
		DBMedia db = null;
		try {
			db = DataServicesConfiguration.getInstance().getMedia();
			// When no medium is available, no entries are recorded and the loop does not run, so
			// nothing gets resolved.
			statementKeys = (db == null? new SqlStatementEntry[0] : new SqlStatementEntry[list.size()]);
			for (int i = 0; db != null && i < list.size(); i++) {
				Element te = (Element)list.get(i);
				// A child that has both attributes adds both its key statement and its script
				// statements, and its slot ends up holding the script entry.
				if (te.hasAttribute(KEY_ATT)) {
					String key = te.getAttribute(KEY_ATT);
					String stmt = SQLManager.getInstance().getSql(db,module,key);
					stmtList.add(stmt);
					statementKeys[i] = new SqlStatementEntry(KEY_ATT,key);
				}
				if (te.hasAttribute(SCRIPT_ATT)) {
					String script = te.getAttribute(SCRIPT_ATT);
					// The script name is resolved under SQLUtil.DEFAULT_DB_DIR, and the file can
					// yield any number of statements.
					List l = SQLManager.getInstance().getSqlScript(db,SQLUtil.DEFAULT_DB_DIR + script);
					stmtList.addAll(l);
					statementKeys[i] = new SqlStatementEntry(SCRIPT_ATT,script);
				}
			}
			// If no statements were collected, toArray fills the given one-slot array, which
			// leaves statements as a single null entry.
			statements = (String[]) stmtList.toArray(new String[1]);
		} finally {
			if (db != null) {
				// The medium is used only to look up the SQL, so it is closed once all lookups are
				// done.
				db.close();
			}
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", className);
		elem.setAttribute(SQL_MODULE_ATT,this.getModule());
		for (int i = 0; i < statementKeys.length; i++) {
			Element e = doc.createElement(SQL_STATEMENT_ELE);
			// Null slots and untyped entries are skipped, and their created element is never
			// appended, so those children do not appear in the output.
			if (statementKeys[i] == null || statementKeys[i].type == null) {
				continue;
			}
			if (statementKeys[i].type.equals(KEY_ATT)) {
				e.setAttribute(KEY_ATT,statementKeys[i].value);
			} else if (statementKeys[i].type.equals(SCRIPT_ATT)) {
				e.setAttribute(SCRIPT_ATT,statementKeys[i].value);
			} else {
				// ignore
				continue;
			}
			elem.appendChild(e);
		}
		return elem;
	}
	
	/**
	 * @return Returns the statements.
	 */
	public String[] getStatements() {
		return statements;
	}
	/**
	 * @param statements The statements to set.
	 */
	public void setStatements(String[] statements) {
		this.statements = statements;
	}
	/**
	 * @return Returns the runnerClass.
	 */
	public String getRunnerClass() {
		return runnerClass;
	}
	/**
	 * @param runnerClass The runnerClass to set.
	 */
	public void setRunnerClass(String runnerClass) {
		this.runnerClass = runnerClass;
	}
	/**
	 * @return the module
	 */
	public String getModule() {
		return module;
	}
	/**
	 * @param module the module to set
	 */
	public void setModule(String module) {
		this.module = module;
	}
	
	class SqlStatementEntry {
		String type;
		String value;
		
		SqlStatementEntry () {
		}
		
		SqlStatementEntry (String type, String value) {
			this.type = type;
			this.value = value;
		}
		
	}
	
	
}
