/*
 * Represents one syslog rule whose settings live in the Windows registry as values named like
 * "R005-RuleName", held under the rules path that KiwiConfigurationManager supplies. update()
 * loads the rule's info and name and then finds its action and filter keys by regular expression,
 * building KiwiAction and KiwiFilter objects kept in maps keyed by their own seq strings.
 * addAction and addFilter tie each child to this rule's seq and number any child that has no seq,
 * using counters that loading raises to the highest seq read. save() and remove() write or delete
 * the rule's own values and then cascade to every child, and the summary and selector methods
 * build text from the sorted children.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogRule;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.tools.WinRegistryReader;

public class KiwiRule extends KiwiRegistryEntry implements SyslogRule {

	protected static final Logger log = Logger.getLogger(KiwiRule.class);

	/**
	 * Regular expression for rule-level value names: group 1 is the rule seq and group 2 the
	 * attribute name, so "R005-MsgFormat" gives "005" and "MsgFormat".
	 */
	protected String keyRegExp = KiwiConfigurationManager.getInstance().getKiwiKeysConf().getProperty("ruleRegexp", "R(\\d+)\\-(.+)");//"R005-MsgFormat"

	/**
	 * Rule number as text; the registry form is zero-padded ("005"), and createRegKeyName needs it
	 * to parse as an integer.
	 */
	protected String seq;

	protected String ruleInfo;
	protected String ruleName;

	/**
	 * Children keyed by their seq string, so a registry seq "001" and a generated seq "1" are
	 * separate keys.
	 */
	protected HashMap actions = new HashMap();
	protected HashMap filters = new HashMap();

	/**
	 * Highest child seq seen so far; getNextActionSeq and getNextFilterSeq pre-increment these to
	 * number new children.
	 */
	protected int lastActionSeq;
	protected int lastFilterSeq;

	public KiwiRule() {

		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();
		// With the default pattern, seq "5" and id "RuleName" format to "R005-RuleName"; see
		// createRegKeyName.
		setKeyFormat(keysConf.getProperty("ruleMsgFormat", "R{0,number,000}-{1}"));

		if (getSeq() != null && getSeq().equals("001")) {
			setRuleInfo(keysConf.getProperty("ruleInfoData0", "00021"));
		} else {
			setRuleInfo(keysConf.getProperty("newRuleInfoData", "01011"));
		}

		setEntryType(3);
	}

	/**
	 * The seq must be set first, because the registry lookups and both load methods select entries
	 * by this.getSeq().
	 */
	public void update(WinRegistryReader winRegReader, String seq) {

		this.setSeq(seq);

		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();

		String ruleInfoKey = keysConf.getProperty("ruleInfoKey", "RuleInfo");
		this.setRuleInfo(getValueFromRegistry(winRegReader, mgr.getKiwiRulesRegPath(), seq, ruleInfoKey));

		String ruleNameKey = keysConf.getProperty("ruleNameKey", "RuleName");
		this.setRuleName(getValueFromRegistry(winRegReader, mgr.getKiwiRulesRegPath(), seq, ruleNameKey));

		// Actions and filters are only added to the maps, so calling update twice on the same rule
		// keeps entries from the first load under keys that are not seen again.
		loadActions(winRegReader);
		loadFilters(winRegReader);
	}

	protected void loadActions(WinRegistryReader winRegReader) {

		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();

		String actionRegexp = keysConf.getProperty("actionIdFullKey", "R(\\d+)\\-A(\\d+)\\-L01");// "R005-A001-L01"

		// Returns every value under the rules path whose name matches the action pattern; the
		// name's groups and the value (the action id) are read below.
		Map.Entry[] entries = KiwiConfiguration.getValueFromRegistryByRegExp(winRegReader, mgr.getKiwiRulesRegPath(), actionRegexp);
		if (entries == null) {
			return;
		}

		Pattern p = Pattern.compile(actionRegexp);

		for (int i=0; i<entries.length; i++) {

			Map.Entry entry = entries[i];
			String k = (String) entry.getKey();
			String actionId = (String) entry.getValue();

			Matcher m = p.matcher(k);
			if (!m.matches()) {
				continue;
			}

			String ruleSeq = m.group(1);
			// The match is an exact string comparison, so key "R005-A001-L01" belongs to a rule
			// whose seq is "005" but not to one whose seq is "5".
			if (ruleSeq == null || (!ruleSeq.equals(this.getSeq()))) {
				continue;
			}

			String actionSeq = m.group(2);
			if (actionId == null || actionSeq == null) {
				continue;
			}

			// If parsing fails the value stays -1, which never raises lastActionSeq, but the
			// action is still loaded.
			int actionSeqInt = -1;

			try {
				actionSeqInt = Integer.parseInt(actionSeq);
			} catch (Exception e) {
				log.error("Failed to parse action seq " + actionSeq, e);
			}

			// Keeping the maximum means a later getNextActionSeq goes past every loaded seq, e.g.
			// after "001" and "003" the next seq is "4".
			if (actionSeqInt > lastActionSeq) {
				lastActionSeq = actionSeqInt;
			}

			// Builds the action from its id stored as the registry value; ids it returns null for
			// are skipped.
			KiwiAction action = KiwiAction.getActionById(actionId);

			if (action != null) {
				action.setEntryId(actionId);
				// The action reads its own settings using this rule's seq and its action seq from
				// the key name.
				action.update(winRegReader, this.getSeq(), actionSeq);
				this.addAction(action);
			}
		}
	}

	protected void loadFilters(WinRegistryReader winRegReader) {

		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();


		String filterRegexp = keysConf.getProperty("filterIdFullKey", "R(\\d+)\\-F(\\d+)\\-L01");//"R005-F001-L01"

		// Same scan as loadActions, but against the filter key pattern, e.g. "R005-F001-L01" gives
		// rule "005" and filter "001".
		Map.Entry[] entries = KiwiConfiguration.getValueFromRegistryByRegExp(winRegReader, mgr.getKiwiRulesRegPath(), filterRegexp);
		if (entries == null) {
			return;
		}

		Pattern p = Pattern.compile(filterRegexp);

		for (int i=0; i<entries.length; i++) {

			Map.Entry entry = entries[i];
			String k = (String) entry.getKey();
			String filterId = (String) entry.getValue();

			Matcher m = p.matcher(k);
			if (!m.matches()) {
				continue;
			}

			String ruleSeq = m.group(1);
			if (ruleSeq == null || (!ruleSeq.equals(this.getSeq()))) {
				continue;
			}

			String filterSeq = m.group(2);
			if (filterId == null || filterSeq == null) {
				continue;
			}

			int filterSeqInt = -1;

			try {
				filterSeqInt = Integer.parseInt(filterSeq);
			} catch (Exception e) {
				log.error("Failed to parse filter seq " + filterSeq, e);
			}

			if (filterSeqInt > lastFilterSeq) {
				lastFilterSeq = filterSeqInt;
			}



			KiwiFilter filter = KiwiFilter.getFilterById(filterId);
			if (filter != null) {
				filter.update(winRegReader, this.getSeq(), filterSeq);
				this.addFilter(filter);
			}
		}
	}


	/**
	 * Scans all rule-level values and returns the first whose name carries exactly this seq and
	 * attribute name, or null when none matches or the lookup returns nothing.
	 */
	protected String getValueFromRegistry(WinRegistryReader winRegReader, String registryPath, String seq, String attName) {

		Map.Entry[] entries = KiwiConfiguration.getValueFromRegistryByRegExp(winRegReader, registryPath, keyRegExp);
		if (entries == null) {
			return null;
		}

		Pattern p = Pattern.compile(this.getKeyRegExp());

		for (int i=0; i<entries.length; i++) {
			Matcher m = p.matcher((String)entries[i].getKey());
			if (!m.matches()) {
				continue;
			}

			String ruleSeq = m.group(1);
			String ruleAttName = m.group(2);
			if (ruleSeq == null || ruleAttName == null) {
				continue;
			}

			if (!(ruleSeq.equals(seq) && ruleAttName.equals(attName))) {
				continue;
			}

			return (String)entries[i].getValue();
		}
		return null;
	}

	/**
	 * Ignores null and non-Kiwi actions, binds the action to this rule's seq, numbers it if it has
	 * no seq yet, and replaces any action already stored under the same seq.
	 */
	public void addAction(SyslogAction syslogAction) {
		if (syslogAction == null || (!(syslogAction instanceof KiwiAction))) {
			return;
		}

		KiwiAction action = (KiwiAction)syslogAction;

		action.setRuleSeq(this.getSeq());
		String seq = action.getSeq();

		if (seq == null || seq.length() == 0) {
			seq = getNextActionSeq();
			action.setSeq(seq);
		}

		this.actions.put(action.getSeq(), action);
	}

	public SyslogAction getSyslogAction(String seq) {
		return (KiwiAction)this.actions.get(seq);
	}

	/**
	 * Only a rule with exactly one LogToFile action has a default; with none or several this
	 * returns null.
	 */
	public SyslogAction getDefaultSyslogAction() {
		//Get action for LogToFile

		SyslogAction[] fileActions = getActionsByType("LogToFile");
		if (fileActions == null || fileActions.length != 1) {
			return null;
		}

		return fileActions[0];
	}

	/**
	 * Pre-increments, so with lastActionSeq 3 this returns "4" and leaves the counter at 4; the
	 * result is not zero-padded.
	 */
	protected String getNextActionSeq() {
		return String.valueOf(++lastActionSeq);
	}

	public SyslogAction[] getActions() {
		return getActionsByType(null);
	}

	/**
	 * A null or empty type returns every action; otherwise only actions whose getType() equals it.
	 */
	public KiwiAction[] getActionsByType(String type) {

		List rs = new LinkedList();
		List list = new LinkedList(this.actions.keySet());
		// Keys sort as strings, so "10" comes before "9" and "001" before "1".
		Collections.sort(list);

		KiwiAction action;

		for (int i=0; i<list.size(); i++) {
			action = (KiwiAction)this.actions.get((String)list.get(i));
			if (type != null && type.length() != 0) {
				if (!(action.getType().equals(type))) {
					continue;
				}
			}
			rs.add(action);
		}
		return (KiwiAction[])rs.toArray(new KiwiAction[rs.size()]);
	}

	public void addSelector(SyslogSelector selector) {
		if (selector != null && selector instanceof KiwiFilter) {
			addFilter((KiwiFilter)selector);
		}
	}

	public void addFilter(KiwiFilter filter) {

		if (filter == null) {
			return;
		}

		filter.setRuleSeq(this.getSeq());
		String seq = filter.getSeq();

		if (seq == null || seq.length() == 0) {
			seq = getNextFilterSeq();
			filter.setSeq(seq);
		}

		this.filters.put(filter.getSeq(), filter);
	}

	public SyslogSelector getSyslogSelector(String id) {
		return getFilter(id);
	}

	/**
	 * Returns the first PriorityFilter found while walking the HashMap values, whose order is not
	 * defined.
	 */
	public SyslogSelector getDefaultSyslogSelector() {
		if (filters != null) {
			Iterator it = filters.values().iterator();

			while(it.hasNext()) {
				SyslogSelector selector = (SyslogSelector)it.next();
				if (selector instanceof KiwiFilter) {
					KiwiFilter filter = (KiwiFilter)selector;
					if (filter.getType().equals("PriorityFilter")) {
						return filter;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A range string from an IP-range filter takes precedence; otherwise the simple filter's IPs
	 * are joined with commas, e.g. ["h1","h2"] gives "h1,h2", and null is returned when neither
	 * gives anything.
	 */
	public String getFilteredIps() {
		String filteredIps = getIpRangeString();
		if (filteredIps != null) {
			return filteredIps;
		}
		String[] ips = getIpsString();
		if (ips == null || ips.length == 0) {
			return filteredIps;
		}

		StringBuffer sb = new StringBuffer();

		for (int i=0; i<ips.length; i++) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(ips[i]);
		}
		return sb.toString();
	}

	public KiwiIpFilter getKiwiIpFilter() {
		if (filters != null) {
			Iterator it = filters.values().iterator();

			while(it.hasNext()) {
				SyslogSelector selector = (SyslogSelector)it.next();
				if (selector instanceof KiwiIpFilter) {
					return (KiwiIpFilter)selector;
				}
			}
		}
		return null;
	}

	public String getIpRangeString() {
		KiwiIpFilter ipFilter = getKiwiIpFilter();
		if (ipFilter != null) {
			return ipFilter.getIpRangeString();
		}
		return null;
	}

	public KiwiSimpleIpFilter getKiwiSimpleIpFilter() {
		if (filters != null) {
			Iterator it = filters.values().iterator();

			while(it.hasNext()) {
				SyslogSelector selector = (SyslogSelector)it.next();
				if (selector instanceof KiwiSimpleIpFilter) {
					return (KiwiSimpleIpFilter)selector;
				}
			}
		}
		return null;
	}

	public String[] getIpsString() {
		KiwiSimpleIpFilter ipFilter = getKiwiSimpleIpFilter();
		if (ipFilter != null) {
			return ipFilter.getIps();
		}
		return null;
	}

	public KiwiFilter getFilter(String seq) {
		return (KiwiFilter)this.filters.get(seq);
	}

	protected String getNextFilterSeq() {
		return String.valueOf(++lastFilterSeq);
	}

	public SyslogSelector[] getSelectors() {
		return getFilters();
	}
	public KiwiFilter[] getFilters() {
		return getFiltersByType(null);
	}

	public KiwiFilter[] getFiltersByType(String type) {
		List rs = new LinkedList();
		List list = new LinkedList(this.filters.keySet());
		Collections.sort(list);

		KiwiFilter filter;
		for (int i=0; i<list.size(); i++) {
			filter = (KiwiFilter)this.filters.get((String)list.get(i));
			if (type != null && type.length() != 0) {
				if (!(filter.getType().equals(type))) {
					continue;
				}
			}
			rs.add(filter);
		}

		return (KiwiFilter[])rs.toArray(new KiwiFilter[rs.size()]);
	}

	public boolean save() {
		return save(true);
	}

	/**
	 * Writes the rule's own values first, then saves each action and each filter in sorted seq
	 * order, and returns true in every case that does not throw.
	 */
	public boolean save(boolean updateRulesCount) {

		WinRegistryReader winRegReader = new WinRegistryReader();
		winRegReader.setLogRegistryCalls(false);

		writeToRegistry(winRegReader, updateRulesCount);

		SyslogAction[] kiwiActions = this.getActions();
		for (int i=0; i<kiwiActions.length; i++) {
			kiwiActions[i].save();
		}

		KiwiFilter[] kiwiFilters = this.getFilters();
		for (int i=0; i<kiwiFilters.length; i++) {
			kiwiFilters[i].save();
		}

		return true;
	}

	public boolean remove() {
		return remove(true);
	}

	public boolean remove(boolean updateRulesCount) {

		WinRegistryReader winRegReader = new WinRegistryReader();
		winRegReader.setLogRegistryCalls(false);

		removeFromRegistry(winRegReader, updateRulesCount);

		SyslogAction[] kiwiActions = this.getActions();
		for (int i=0; i<kiwiActions.length; i++) {
			kiwiActions[i].delete();
		}

		KiwiFilter[] kiwiFilters = this.getFilters();
		for (int i=0; i<kiwiFilters.length; i++) {
			kiwiFilters[i].delete();
		}

		return true;
	}

	/**
	 * Formats the registry value name for this rule; throws NumberFormatException when seq is null
	 * or not numeric.
	 */
	public String createRegKeyName(String id) {
		Object[] values = new Object[2];
		values[0] = new Integer(this.getSeq());
		values[1] = id;
		return MessageFormat.format(keyFormat, values);
	}

	protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
		writeToRegistry(winRegReader, true);
	}

	/**
	 * The two keys named here are configuration property names that the inherited writer is given,
	 * not the registry value names themselves.
	 */
	protected synchronized void writeToRegistry(WinRegistryReader winRegReader, boolean updateRulesCount) {
		writeToRegistry(winRegReader, "ruleInfoKey", this.getRuleInfo());
		writeToRegistry(winRegReader, "ruleNameKey", this.getRuleName());

		if (updateRulesCount) {
			//Also update rule count
			KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
			String ruleCountName = mgr.getKiwiKeysConf().getProperty("ruleCountKey");

			KiwiConfiguration kiwiConf = mgr.getKiwiConf();
			// Example: last rule seq 11 and this seq 12 writes "12"; this seq 5 writes "11"; this
			// seq 15 also writes "12", since the count rises by one only.
			int ruleCount = kiwiConf.getLastRuleSeq();
			
			int seqInt = Integer.parseInt(getSeq());
			String data = null;
			if (seqInt > ruleCount) {
				ruleCount++;
				data = String.valueOf(ruleCount);
			} else {
				data = String.valueOf(ruleCount);
			}
			winRegReader.writeRegistryKeyData(mgr.getKiwiRulesRegPath(), ruleCountName, data);
		}
	}

	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
		removeFromRegistry(winRegReader, true);
	}

	/**
	 * Deletes the info and name values, then writes the current last rule seq from
	 * KiwiConfiguration back into the rule-count value.
	 */
	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader, boolean updateRulesCount) {

		removeFromRegistry(winRegReader, "ruleInfoKey");
		removeFromRegistry(winRegReader, "ruleNameKey");

		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		String ruleCountName = mgr.getKiwiKeysConf().getProperty("ruleCountKey");

		KiwiConfiguration kiwiConf = mgr.getKiwiConf();
		int ruleCount = kiwiConf.getLastRuleSeq();

		String data = String.valueOf(ruleCount);

		winRegReader.writeRegistryKeyData(mgr.getKiwiRulesRegPath(), ruleCountName, data);
	}

	public int getLastActionsSeq() {
		return lastActionSeq;
	}

	public void setLastActionsSeq(int lastActionsSeq) {
		this.lastActionSeq = lastActionsSeq;
	}

	public String getKeyRegExp() {
		return keyRegExp;
	}

	public void setKeyRegExp(String keyRegExp) {
		this.keyRegExp = keyRegExp;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getRuleInfo() {
		return ruleInfo;
	}

	public void setRuleInfo(String ruleInfo) {
		this.ruleInfo = ruleInfo;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	/**
	 * One header line followed by one line per action in sorted order.
	 */
	public String getSummary() {
		String sum = "seq: " + getSeq() + ", ruleInfo = " + getRuleInfo() + ", ruleName = " + getRuleName();

		SyslogAction[] kiwiActions = this.getActions();

		for (int i=0; i<kiwiActions.length; i++) {
			sum += "\n" + kiwiActions[i].getSummary();
		}
		return sum;
	}

	public String getActionsSummary() {
		StringBuffer sb = new StringBuffer();
		SyslogAction[] kiwiActions = this.getActions();

		for (int i=0; i<kiwiActions.length; i++) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(kiwiActions[i].getShortSummary());
		}
		return sb.toString();
	}

	public String getSelectorsSummary() {
		return getFiltersSummary();
	}

	public String getFiltersSummary() {
		StringBuffer sb = new StringBuffer();
		KiwiFilter[] kiwiFilters = this.getFilters();

		for (int i=0; i<kiwiFilters.length; i++) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(kiwiFilters[i].getShortSummary());
		}
		return sb.toString();
	}

	/**
	 * Renumbers the rule and repoints every child's rule seq; the child map keys, which are the
	 * children's own seqs, stay as they are.
	 */
	public void updateSeq(String seq) {

		this.setSeq(seq);

		SyslogAction[] kiwiActions = this.getActions();

		if (kiwiActions != null) {
			for (int i=0; i<kiwiActions.length; i++) {
				if (kiwiActions[i] instanceof KiwiAction) {
					((KiwiAction)kiwiActions[i]).setRuleSeq(seq);
				}
			}
		}

		KiwiFilter[] kiwiFilters = this.getFilters();

		if (kiwiFilters != null) {
			for (int i=0; i<kiwiFilters.length; i++) {
				kiwiFilters[i].setRuleSeq(seq);
			}
		}
	}

	@Override
	public String getAction() {
		StringBuffer sb = new StringBuffer();
		KiwiAction[] kiwiActions = getActionsByType("LogToFile");
		if (kiwiActions == null) {
			return sb.toString();
		}
		for (int i = 0; i < kiwiActions.length; i++) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(kiwiActions[i].getShortSummary());
		}
		return sb.toString();
	}

	@Override
	public String getSelector() {
		StringBuffer sb = new StringBuffer();

		KiwiFilter[] kiwiFilters = getFilters();
		if (kiwiFilters != null) {
			for (int i = 0; i < kiwiFilters.length; i++) {

				String desc = kiwiFilters[i].getShortSummary();
				if (desc != null) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(desc);
				}
			}
		}
		if (sb.length() == 0) {
			sb.append("All");
		}
		return sb.toString();
	}

	@Override
	public String getKey() {
		return getSeq();
	}

	@Override
	public Object getData() {
		return this;
	}

	@Override
	public boolean isFromActionType(String actionType) {
		if (actionType == null) {
			return true;
		}

		if (this.getAction() == null || this.getDefaultSyslogAction() == null) {
			return false;
		}

		return actionType.equals(this.getDefaultSyslogAction().getType());
	}

	@Override
	public boolean isZalmerioEntry() {
		return true;
	}

}

/*
 This object represents a rule in kiwi syslog.

An example rule is:

R010-01011
R010-A001-L01
R010-F002-E00
R010-F002-L00
R010-F002-L01
R010-F002-L02
R010-F003-E00
R010-F003-L00
R010-F003-L02
R010-MsgFormat
R010-RuleInfo
R010-RuleName
 */
