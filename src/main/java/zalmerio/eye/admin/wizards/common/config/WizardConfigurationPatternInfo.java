/*
 * Extends the data entry with a line pattern, a header pattern and a records-to-check count, and
 * builds DefaultZalmerioParser instances from the pattern. getParsers is redirected to
 * getMultiParsers, which splits the pattern on newlines and makes one parser per piece through the
 * overridable getParser(String). getParser() still builds a single parser over the whole pattern
 * text, and getConvertPattern uses that one. isValid additionally demands a non-empty pattern
 * unless a template path is set.
 */
package zalmerio.eye.admin.wizards.common.config;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class WizardConfigurationPatternInfo extends WizardConfigurationDataInfo {

    protected String pattern;

    protected String headerPattern;
    
    /**
     * An int field, so it starts at 0 here, while the base getRecordsToCheck returns -1.
     */
    protected int recordsToCheck;

    protected static Logger log = Logger.getLogger(WizardConfigurationPatternInfo.class);
    
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getRealPattern() {
        return pattern;
    }

    /**
     * A template path short-circuits to true. Otherwise the directory and file-name checks of the
     * base must pass and the pattern must be non-empty.
     */
    public boolean isValid() {

        if (templatePath != null)
            return true;

        if (!super.isValid())
            return false;

        if (pattern != null && pattern.length() > 0)
            return true;

        return false;
    }

    public String getParametersList() {
        String result = super.getParametersList();
        return result + ", Pattern=" + pattern;
    }

    /**
     * Subclasses override this to make a different parser type per pattern piece while keeping the
     * splitting in getMultiParsers.
     */
    protected ZalmerioParser getParser(String pattern) {
        return new DefaultZalmerioParser(pattern);
    }
    
    public ZalmerioParser[] getMultiParsers() {
    	// A null pattern gives an empty array and therefore no parsers. Otherwise each piece that
    	// ZalmerioUtil.split returns for "\n" gets its own parser, in order.
    	String [] patterns = pattern == null ? new String[0] : ZalmerioUtil.split(pattern, "\n");
    	ZalmerioParser [] parsers = new ZalmerioParser[patterns.length];
    	for(int i = 0; i < parsers.length; i++) {
    		parsers[i] = getParser(patterns[i]);
    	}
    	return parsers;
    }
    
    public ZalmerioParser getParser() {
        return new DefaultZalmerioParser(pattern);
    }

    public ZalmerioParser[] getParsers() {
    	return getMultiParsers();
    }
    
    public String getHeaderPattern() {
    	return headerPattern;
    }
    
    public void setHeaderPattern(String headerPattern) {
    	this.headerPattern = headerPattern;
    }
    
    public int getRecordsToCheck() {
    	return recordsToCheck;
    }

    public void setRecordsToCheck(int recordsToCheck) {
        this.recordsToCheck = recordsToCheck;
    }    	
}
