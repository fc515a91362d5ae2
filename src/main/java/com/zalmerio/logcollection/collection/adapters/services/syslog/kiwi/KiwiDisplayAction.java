/*
 * A Kiwi action that sends messages to a numbered display, carrying that display number alongside
 * the id and name KiwiAction handles. Each registry override calls the KiwiAction version first
 * and then handles the display number under displayActionDisplayNumberKey, default "03".
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import zalmerio.eye.tools.WinRegistryReader;

public class KiwiDisplayAction extends KiwiAction {

    protected String displayNumber;

    public KiwiDisplayAction() {
        KiwiKeysConfiguration keysConf = KiwiConfigurationManager
                .getInstance().getKiwiKeysConf();
        // The whole displayActionIdData value becomes the entry id, even though KiwiAction splits
        // that same value at commas for its id table.
        setEntryId(keysConf.getProperty("displayActionIdData", "03011"));

        updateKeyRegExp();
    }

    protected void update(WinRegistryReader winRegReader, String ruleSeq,
            String seq) {
        super.update(winRegReader, ruleSeq, seq);
        KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance()
                .getKiwiKeysConf();

        String displayActionDisplayNumberKey = keysConf.getProperty(
                "displayActionDisplayNumberKey", "03");

        setDisplayNumber(getValueFromRegistry(winRegReader,
                displayActionDisplayNumberKey));
    }

    protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
        super.writeToRegistry(winRegReader);
        writeToRegistry(winRegReader, "displayActionDisplayNumberKey",
                getDisplayNumber());
    }

    protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
        super.removeFromRegistry(winRegReader);
        removeFromRegistry(winRegReader, "displayActionDisplayNumberKey");
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getSummary() {
        String sum = super.getSummary();
        sum += ("\ndisplayNumber = " + getDisplayNumber());
        return sum;
    }

    /**
     * One-line form for listings, such as "Display to display 2"; getSummary gives the full
     * multi-line form.
     */
    public String getShortSummary() {
        return (new StringBuilder()).append("Display to display ").append(
                getDisplayNumber()).toString();
    }

    public String getType() {
        // The same fixed type string for every instance, whatever the display number.
        return "LogToUsersScreen";
    }
}
