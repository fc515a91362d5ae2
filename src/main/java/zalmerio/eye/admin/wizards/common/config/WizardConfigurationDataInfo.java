/*
 * Abstract base that holds the settings of one wizard configuration entry: a file directory and
 * file-name pattern, a template path, an account, parent module details and repository info. The
 * type starts as SIMPLE_TYPE. Subclasses supply getParser. getParsers wraps that single parser,
 * and getHeadConverter runs parse on each parser before it reads the parser's head converter.
 * isValid accepts an entry that has a template path, or one that has both a non-empty directory
 * and a non-empty file-name pattern. Equality compares names only.
 */
package zalmerio.eye.admin.wizards.common.config;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.media.Account;
import zalmerio.eye.repository.RepositoryInfo;

public abstract class WizardConfigurationDataInfo {

    public static final String SIMPLE_TYPE = "Simple";

    public static final String XML_TYPE = "Xml";
    
    public static final String WIN_EVENT_TYPE = "WinEvent";    

    protected String name;

    protected String fileDir;

    protected String fileNamePat;

    protected String desc;

    protected String type;

    protected String templatePath;

    protected String actualFilePath;

    protected Account account;
    
    protected String parentModuleId;

    protected String parentModuleName;
    
    /**
     * Both this flag and allowLogPatternOverride start as true, so a caller only has to call the
     * setter to turn either one off.
     */
    protected boolean dynamicFile = true;
    
    protected RepositoryInfo repInfo;
    
    protected boolean allowLogPatternOverride = true;
    
    public WizardConfigurationDataInfo() {
    	// Every new instance starts as SIMPLE_TYPE. Subclasses or callers may replace it with
    	// setType, for example with XML_TYPE or WIN_EVENT_TYPE.
    	setType(WizardConfigurationDataInfo.SIMPLE_TYPE);
    }
    
    public void setType(String type) {
    	this.type = type;
    }
    
    public String getType() {
    	return type;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    public String getDescription() {
        // An explicitly set description wins, even an empty one. Only null falls back to
        // createDescription.
        return (desc != null) ? desc : createDescription();
    }

    /**
     * Hook for subclasses to build a description from their own fields. This base version yields
     * an empty string.
     */
    protected String createDescription() {
        return "";
    }

    public void setFileDir(String filedir) {
        fileDir = filedir;
    }

    public String getFileDir() {
        return fileDir;
    }

    public void setFileNamePattern(String filepat) {
        fileNamePat = filepat;
    }

    public String getFileNamePattern() {
        return fileNamePat;
    }

    public abstract ZalmerioParser getParser();

    /**
     * Base defaults are no header pattern and -1 records to check. WizardConfigurationPatternInfo
     * overrides both to return its stored values.
     */
    public String getHeaderPattern() {
    	return null;
    }
    
    public int getRecordsToCheck() {
    	return -1;
    }
    
    /**
     * A null parser gives an empty array instead of an array that holds null. Loops such as
     * getHeadConverter can then run without null checks and simply do nothing.
     */
    public ZalmerioParser[] getParsers() {
    	ZalmerioParser parser = getParser();
    	return parser == null ? new ZalmerioParser[0] : new ZalmerioParser[]{parser};
    }
    
    /**
     * Each parser must be parsed before getHead is read. The result lines up index by index with
     * getParsers. The first ZalmerioParserException stops the loop and propagates, so no partial
     * array is returned.
     */
    public ZalmerioConverter[] getHeadConverter() throws ZalmerioParserException {
    	ZalmerioParser[] parsers = getParsers();
    	ZalmerioConverter[] result = new ZalmerioConverter[parsers.length];
    	for(int i = 0; i < parsers.length; i++) {
    		parsers[i].parse();
    		result[i] = parsers[i].getHead();
    	}
    	return result;
    }
    
    /**
     * Uses the single parser from getParser, not getParsers, so only that one parser's pattern is
     * converted.
     */
    public String getConvertPattern() throws ZalmerioParserException {
        ZalmerioParser parser = getParser();
        return parser.convertPattern();
    }

    /**
     * A template path alone is enough. Otherwise both fields must be non-empty: fileDir "logs"
     * with fileNamePat null or "" gives false.
     */
    public boolean isValid() {
        if (templatePath != null)
            return true;

        if (fileDir != null && fileDir.length() > 0)
            if (fileNamePat != null && fileNamePat.length() > 0)
                return true;

        return false;
    }

    public String toString() {
        return name + " [" + getParametersList() + "]";
    }

    /**
     * Subclasses extend this text by appending to the super result, so toString shows every
     * level's fields.
     */
    public String getParametersList() {
        return "File=" + fileNamePat;
    }

    /**
     * Two entries are equal when their names match, regardless of subclass or any other field.
     */
    public boolean equals(Object obj) {
    	if ((obj == null) || (! (obj instanceof WizardConfigurationDataInfo)))
    		return false;
    	
    	WizardConfigurationDataInfo tmp = (WizardConfigurationDataInfo)obj;
    	return getName().equals(tmp.getName());
    }
    
    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getActualFilePath() {
        return actualFilePath;
    }

    public void setActualFilePath(String actualFilePath) {
        this.actualFilePath = actualFilePath;
    }

    public String getParentModuleId() {
        return parentModuleId;
    }

    public void setParentModuleId(String parentModuleId) {
        this.parentModuleId = parentModuleId;
    }

    public String getParentModuleName() {
        return parentModuleName;
    }

    public void setParentModuleName(String parentModuleName) {
        this.parentModuleName = parentModuleName;
    }

	public boolean isDynamicFile() {
		return dynamicFile;
	}

	public void setDynamicFile(boolean dynamicFile) {
		this.dynamicFile = dynamicFile;
	}

	public RepositoryInfo getRepInfo() {
		return repInfo;
	}

	public void setRepInfo(RepositoryInfo repInfo) {
		this.repInfo = repInfo;
	}

	public boolean isAllowLogPatternOverride() {
		return allowLogPatternOverride;
	}

	public void setAllowLogPatternOverride(boolean allowLogPatternOverride) {
		this.allowLogPatternOverride = allowLogPatternOverride;
	}
}
