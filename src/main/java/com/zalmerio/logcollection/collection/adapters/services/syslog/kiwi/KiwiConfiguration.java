/*
 * Reads the Kiwi Syslog rules from the Windows registry into a map keyed by rule sequence string,
 * and keeps that map in step with the registry when rules are added or removed. The constructor
 * runs load, which lists the value names under the rules path chosen by KiwiConfigurationManager,
 * keeps those matching the rule-info regexp and builds one KiwiRule per match. lastRuleSeq tracks
 * the highest sequence number, so new rules get the next one. Removing a rule renumbers every
 * later rule down by one and restarts the daemon.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.tools.WinRegistryReader;

public class KiwiConfiguration extends SyslogConfiguration {

    public static final String KIWI_8_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Kiwi Enterprises\\Syslogd";

    public static final String KIWI_8_RULES_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Kiwi Enterprises\\Syslogd\\RULES";

    public static final String KIWI_9_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\SolarWinds\\Syslogd";

    public static final String KIWI_9_RULES_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\SolarWinds\\Syslogd\\RULES";

    protected static final Logger log = Logger
            .getLogger(KiwiConfiguration.class);

    /**
     * Keyed by sequence string such as "3"; getRules returns the rules in numeric order, while
     * printConfiguration uses string order.
     */
    protected HashMap rules = new HashMap();

    protected int lastRuleSeq;

    public KiwiConfiguration() {
        load();
    }

    public boolean load() {
        // Only confData is replaced here; rules and lastRuleSeq are kept. A second load therefore
        // overwrites entries with the same sequence, and lastRuleSeq never drops.
        confData = new SyslogConfData();

        KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();

        KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();

        // Without a keys configuration nothing is read, yet load still reports true, as it does on
        // every path.
        if (keysConf != null) {
            setRunCommand(keysConf.getProperty("startKiwiSyslogDeamonService",
                    "sc start \"Kiwi Syslog Daemon\""));
            setStopCommand(keysConf.getProperty("stopKiwiSyslogDeamonService",
                    "sc stop \"Kiwi Syslog Daemon\""));
            String ruleRegexp = keysConf.getProperty("ruleFullInfoKey",
                    "R(\\d+)\\-RuleInfo");

            WinRegistryReader winRegReader = new WinRegistryReader();
            winRegReader.setLogRegistryCalls(false);

            Map.Entry[] entries = getValueFromRegistryByRegExp(winRegReader,
                    mgr.getKiwiRulesRegPath(), ruleRegexp);

            if (entries != null) {

                // The same regexp extracts the sequence: with the default, the value name
                // "R12-RuleInfo" gives group 1 "12".
                Pattern p = Pattern.compile(ruleRegexp);

                for (int i = 0; i < entries.length; i++) {

                    Map.Entry entry = entries[i];
                    String k = (String) entry.getKey();
                    String ruleId = (String) entry.getValue();

                    Matcher m = p.matcher(k);

                    if (m.matches()) {
                        String seq = m.group(1);

                        if (ruleId != null && seq != null) {

                            int seqInt = -1;

                            // The default regexp only captures digits, but a number beyond int
                            // range still fails to parse. seqInt then stays -1, lastRuleSeq is not
                            // raised, and the rule is still added with its string sequence.
                            try {
                                seqInt = Integer.parseInt(seq);
                            } catch (Exception e) {
                                log
                                        .error((new StringBuilder()).append(
                                                "Failed to parse action seq ")
                                                .append(seq).toString(), e);
                            }

                            if (seqInt > lastRuleSeq) {
                                lastRuleSeq = seqInt;
                            }

                            KiwiRule rule = new KiwiRule();

                            // The rule reads its own values using the sequence, so addRule keeps
                            // that sequence instead of assigning a new one.
                            rule.update(winRegReader, seq);
                            addRule(rule);
                        }
                    }
                }
                return true;
            }
        }
        return true;
    }

    public static boolean checkInRegistry(String kiwiRegPath) {
        WinRegistryReader winRegReader = new WinRegistryReader();
        winRegReader.setLogRegistryCalls(false);

        // Present means at least one value exists under the path; an empty or missing key counts
        // as absent.
        HashMap keys = winRegReader.readAllRegistryKeyDatas(null, kiwiRegPath);

        if (keys != null && keys.size() > 0) {
            return true;
        }
        return false;
    }

    public static String getInstallationPath(KiwiKeysConfiguration keysConf,
            String kiwiRegPath) {
        WinRegistryReader winRegReader = new WinRegistryReader();
        winRegReader.setLogRegistryCalls(false);

        String instPathKey = keysConf.getProperty("instllationPathKey",
                "instpath");
        // Callers treat a null result as Kiwi not being installed at that path.
        return winRegReader.readRegistryValue(null, kiwiRegPath, instPathKey);
    }

    protected static Map.Entry[] getValueFromRegistryByRegExp(
            WinRegistryReader winRegReader, String registryPath, String regExp) {

        List list = new LinkedList();

        HashMap keys = winRegReader.readAllRegistryKeyDatas(null, registryPath);

        if (keys != null) {

            for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {

                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();

                // A null or empty regexp keeps every value; otherwise the whole value name must
                // match. When nothing is read the result is an empty array, never null.
                if (regExp != null && regExp.length() > 0) {
                    if (Pattern.matches(regExp, key)) {
                        list.add(entry);
                    }
                } else {
                    list.add(entry);
                }
            }
        }
        return (Map.Entry[]) list.toArray(new Map.Entry[list.size()]);

    }

    public void addRule(KiwiRule rule) {
        if (rule == null) {
            return;
        }
        String seq = rule.getSeq();

        // Only rules without a sequence get one: with lastRuleSeq 5, the rule becomes "6". An
        // explicit sequence does not raise lastRuleSeq, and a sequence already in the map replaces
        // the earlier rule.
        if (seq == null || seq.length() == 0) {
            seq = getNextSeq();

            rule.setSeq(seq);
        }

        rules.put(rule.getSeq(), rule);

        addSyslogConfEntry(rule);

    }

    public void removeRule(String seq) {
        KiwiRule rule = getRule(seq);

        if (rule != null) {
            removeRule(rule);
        }
    }

    public void removeRule(KiwiRule rule) {
        if (rule == null) {
            return;
        }
        String seq = rule.getSeq();

        if (seq != null) {
            this.rules.remove(seq);

            // Sequences are taken to be numeric; a non-numeric one throws here, before the rule is
            // removed from the registry.
            int seqInt = Integer.parseInt(rule.getSeq());

            rule.remove();

            // Renumbering relies on sequences 1..n with no gaps, so index seqInt-1 of the sorted
            // remaining rules is the first rule after the removed one. For rules 1 to 5 with 3
            // removed, the loop moves 4 to 3 and 5 to 4. Removing 5 leaves 4 rules, fewer than 5,
            // so nothing moves.
            KiwiRule[] rules = getRules();

            // Shift the following rules down by one sequence number
            if (rules != null && rules.length >= seqInt) {
                for (int i = seqInt - 1; i < rules.length; i++) {
                    String rSeq = rules[i].getSeq();

                    try {
                        int newSeqInt = Integer.parseInt(rSeq) - 1;

                        // Registry values are deleted under the old sequence before updateSeq
                        // changes it, then saved under the new one; the map key is swapped the
                        // same way. A failure is logged and the loop continues with the next rule.
                        rules[i].remove();
                        this.rules.remove(rSeq);
                        rules[i].updateSeq(String.valueOf(newSeqInt));
                        this.rules.put(rules[i].getSeq(), rules[i]);

                        rules[i].save();

                    } catch (Exception e) {
                        log.error((new StringBuilder()).append(
                                "Failed to update rule with seq ").append(rSeq)
                                .toString(), e);
                    }

                }
            }

        }
        // Runs even when the rule had no sequence and nothing was removed.
        KiwiHelper.restartKiwi();

    }

    public KiwiRule getRule(String seq) {
        return (KiwiRule) rules.get(seq);
    }

    protected String getNextSeq() {
        // Pre-increment: lastRuleSeq is raised first, so the returned value is one above the
        // previous highest.
        return String.valueOf(++lastRuleSeq);
    }

    public int getLastRuleSeq() {
        return lastRuleSeq;
    }

    public void setLastRuleSeq(int lastRuleSeq) {
        this.lastRuleSeq = lastRuleSeq;
    }

    public void printConfiguration() {
        List list = new LinkedList(rules.keySet());

        // Plain string sort, so "10" prints before "2", unlike getRules.
        Collections.sort(list);

        for (int i = 0; i < list.size(); i++) {
            KiwiRule rule = (KiwiRule) rules.get((String) list.get(i));
            System.out.println(rule.getSummary());
        }
    }

    /**
     * Keys are sorted by numeric value, so "2" comes before "10".
     */
    public KiwiRule[] getRules() {

        List rulesList = new LinkedList();
        List seqList = new LinkedList(rules.keySet());

        Collections.sort(seqList, new Comparator() {
            public int compare(Object a, Object b) {
                String sa = (String) a;
                String sb = (String) b;
                try {
                    int ia = Integer.parseInt(sa);
                    int ib = Integer.parseInt(sb);
                    return ia < ib ? -1 : (ia == ib ? 0 : 1);
                } catch (NumberFormatException e) {
                    // If either key is not numeric, both keys are compared as strings.
                    return sa.compareTo(sb);
                }
            }
        });

        for (int i = 0; i < seqList.size(); i++) {
            KiwiRule r = getRule((String) seqList.get(i));
            rulesList.add(r);
        }

        return (KiwiRule[]) rulesList.toArray(new KiwiRule[rulesList.size()]);
    }

    /**
     * Does nothing and reports success; the registry is written by each rule's own save, as in
     * removeRule.
     */
    public boolean save() {
        return true;
    }
}
