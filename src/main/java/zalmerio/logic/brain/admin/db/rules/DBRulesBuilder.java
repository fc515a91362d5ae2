/*
 * Reads rule rows using the inherited counter, builds each rule through the builder class named in
 * its stored XML, and adds the rule to the shared repository or removes it by id. saveNewRule goes
 * the other way: it serialises a rule to XML and inserts it with a counter one above the
 * database's current maximum.
 */
package zalmerio.logic.brain.admin.db.rules;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLLifeCycleRuleBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRuleBuilder;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.util.LogicDBUtil;

public class DBRulesBuilder extends DBConfigurationBuilder {

	protected static final String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";
	/**
	 * saveNewRule is static and cannot reach the inherited instance log, so it logs through this
	 * one.
	 */
	private static Logger staticLog = Logger.getLogger(DBRulesBuilder.class);

	public void loadConfiguration(DBMedia db) {
		AbstractRule[] rules = createRules(db);
		if(rules != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
			for(int i=0; i<rules.length; i++) {
				// system state 1 marks a deleted rule
				if(rules[i].getSystemState() != 1)
					repository.addRule(rules[i]);
				else
					repository.removeRule(rules[i].getId());
			}
		}
	}

	public void saveConfiguration(DBMedia db) {
	}

	public AbstractRule[] createRules(DBMedia db) {
		boolean more = true; 
		ArrayList rulesList = new ArrayList();
		XMLRuleBuilder builder = null;
		// The starting counter is kept for the error message because the loop may raise it.
		int oldCounter = counter;
		String message = "";
		PreparedStatement ps = null;
		try {
			ps = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getRules"));
			ps.setLong(1, counter);
			ResultSet rs = ps.executeQuery();
			while(more = rs.next()) {
				int id = rs.getInt(1);
				int newCounter = rs.getInt(7);
				// The counter is raised before the XML is parsed, so a row that then throws has
				// already advanced it, and the loop stops at that row.
				if(newCounter > counter) counter = newCounter;
				String name = rs.getString(2);
				String desc = rs.getString(3);
				String type = rs.getString(4);
				String xmlStr = rs.getString(5);
				Element dataElem = XMLUtil.parseString(xmlStr);
				String className = dataElem.getAttribute("ruleBuilderKey");
				if(className != null) {
					// Remembers the last builder class tried, so the error log can name it.
					message = className;
					builder = (XMLRuleBuilder)ClassResourceManager.createObject(className);
					AbstractRule rule = builder.createRule(dataElem);
					// A row whose builder returns null is dropped.
					if(rule != null) {
						rule.setId(String.valueOf(id));
						rule.setName(name);
						rule.setDescription(desc);
						rule.setRuleType(type);
						rule.setSystemState(rs.getInt(6));
						rulesList.add(rule);
					}
				}
			}
			rs.close();
		} catch(Exception e) {
			log.error("Failed to create rules with counter "+oldCounter, e);
			log.error("builder class name = "+message);
		} finally {
			// Closing the statement also closes its result set.
			try { if(ps != null) ps.close(); } catch(Exception e) {}
		}
		// Returns the rules built before any failure, never null.
		return (AbstractRule[]) rulesList.toArray(new AbstractRule[rulesList.size()]);
	}

	public static void saveNewRule(DBMedia db, AbstractRule rule) {
		try {
			String data = ""; 
			Element elem = null;
			// A null rule group throws here and is only logged. The timeGroup branch casts, so the
			// rule must be a LifeCycleRule.
			if(rule.getRuleGroup().equals("timeGroup"))
				elem = new XMLLifeCycleRuleBuilder().getElementForRule(null, (LifeCycleRule)rule);
			else
				elem = new XMLRuleBuilder().getElementForRule(null, rule);
			// With no element, an empty string is stored as the rule data.
			if(elem != null)
				data = XMLUtil.getXml(elem, true);
			// The counter comes from the database maximum rather than the instance field, because
			// this method is static.
			int counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxRuleCounter");
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewRule"));
			stat.setString(1, rule.getName() != null ? rule.getName() : "");
			stat.setString(2, rule.getDescription());
			stat.setString(3, rule.getRuleType());
			stat.setString(4, data);
			stat.setInt(5, ++counter);
			stat.setLong(6, System.currentTimeMillis());
			int result = stat.executeUpdate();
			stat.close();
			// The id is filled in from the last-id query only when a row was inserted.
			if(result > 0)
				rule.setId(LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastRuleId")); 
		} catch(Exception e) {
			staticLog.error("Failed to save new rule - "+rule, e);
		}
	}

	public boolean isConfigurationChanged(DBMedia db) {
		return isConfigurationChanged(db, GENERAL_CONFIG_SQL_MODULE, "isRuleConfigurationChanged");
	}

}
