/*
 * Holds the settings of a Kiwi log-to-file rule action and moves them between this object and the
 * Windows registry. The settings are the target path, file format, rotation switch, file count,
 * size and age limits with their unit codes, and whether rotation is by size. Field defaults come
 * from the KiwiConfigurationManager singleton, and the constructor picks the entry id and name
 * from the keys configuration. update first lets the superclass store the rule and seq numbers,
 * then reads each setting through getValueFromRegistry using key names from that configuration.
 * writeToRegistry and removeFromRegistry handle the same nine properties after the superclass
 * handles the common action fields.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import zalmerio.eye.tools.WinRegistryReader;

/**
 * This class is a wrapper for the Kiwi "log to file" action in the registry.
 */
public class KiwiLogToFileAction extends KiwiAction {
	
	protected String logFilePath;
	/**
	 * Each default is read from the KiwiConfigurationManager singleton when the object is built.
	 * The numeric defaults stay in place whenever update finds no usable registry value for them.
	 */
	protected int logFileFormat = KiwiConfigurationManager.getInstance().DEFAULT_LOG_FILE_FORMAT;
	protected boolean enableLogFileRotation = KiwiConfigurationManager.getInstance().DEFAULT_ENABLE_LOG_FILE_ROTATION;
	protected int totalNumberOfLogFiles = KiwiConfigurationManager.getInstance().DEFAULT_TOTAL_NUMBER_OF_LOG_FILES;
	protected int maxLogFileSize = KiwiConfigurationManager.getInstance().DEFAULT_MAXIMUM_LOG_FILE_SIZE;
	protected int maxLogFileSizeUnitType = KiwiConfigurationManager.getInstance().DEFAULT_MAXIMUM_LOG_FILE_SIZE_UNIT_TYPE;
	protected int maxLogFileAge = KiwiConfigurationManager.getInstance().DEFAULT_MAXIMUM_LOG_FILE_AGE;
    protected int maxLogFileAgeUnitType =  KiwiConfigurationManager.getInstance().DEFAULT_MAXIMUM_LOG_FILE_AGE_UNIT_TYPE;
    protected boolean rotateByFileSize = KiwiConfigurationManager.getInstance().DEFAULT_ROTATE_BY_FILE_SIZE;
    
    /**
     * Constructs the Kiwi Log To File action with its default values
     */
    public KiwiLogToFileAction() {
        // The entry id depends on the rule seq seen at construction time. "001" selects the
        // logToFileActionIdData0 property (fallback "03021"); null or any other value selects
        // newLogToFileActionIdData (fallback "11021"). This class sets the id nowhere else.
        KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
        
        if ((getRuleSeq() != null) && (getRuleSeq().equals("001"))) {
            setEntryId(keysConf.getProperty("logToFileActionIdData0", "03021"));
        } else {
            setEntryId(keysConf.getProperty("newLogToFileActionIdData", "11021"));
        }
        setEntryName(keysConf.getProperty("logToFileActionNameData", "Log to file"));
        // Rebuilt after the id and name are assigned, because every registry lookup matches key
        // names against this pattern.
        updateKeyRegExp();
    }

    /**
     * Updates the Log To File action configuration from the registry
     * 
     * @param winRegReader
     *            An instance to ZalmeRio's WinRegistryReader
     * @param ruleSeq
     *            The rule seq number for the action
     * @param seq
     *            The seq number for the action
     */
    protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
        // Runs first because each lookup below keeps only registry keys whose captured rule and
        // seq numbers equal the ones stored by this call.
        super.update(winRegReader, ruleSeq, seq);

        KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
        
        // Key names come from the keys configuration with fixed fallbacks. The path is stored
        // exactly as read, so a missing key leaves it null.
        String logToFileActionFilePathKey = keysConf.getProperty("logToFileActionFilePathKey", "L03");
        setLogFilePath(getValueFromRegistry(winRegReader, logToFileActionFilePathKey));
        
        String logToFileActionFileFormatKey= keysConf.getProperty("logToFileActionFileFormatKey", "L04");
        String logFileFormatStr = getValueFromRegistry(winRegReader, logToFileActionFileFormatKey);
        // Missing, empty or non-numeric text keeps the current value. For example "abc" makes
        // parseInt throw, and the catch leaves the default format; the same pattern repeats for
        // each numeric setting below.
        if ((logFileFormatStr != null) && (logFileFormatStr.length() > 0)) {
            try {
                setLogFileFormat(Integer.parseInt(logFileFormatStr));
            } catch (Exception e) {
                // leave the default value
            }
        }
        
        String logToFileActionEnableLogFileRotationKey = keysConf.getProperty("logToFileActionEnableLogFileRotationKey", "L05");
        String enableRotationStr = getValueFromRegistry(winRegReader, logToFileActionEnableLogFileRotationKey);
        // Only the exact text "1" turns rotation on. A missing key or any other text turns it off,
        // so here the configured default is not kept.
        setEnableLogFileRotation((enableRotationStr != null) && (enableRotationStr.equals("1")));
        
        String logToFileActionTotalNumberOfLogFilesKey = keysConf.getProperty("logToFileActionTotalNumberOfLogFilesKey", "L06");
        String totalNumberOfLogFilesStr = getValueFromRegistry(winRegReader, logToFileActionTotalNumberOfLogFilesKey);
        if ((totalNumberOfLogFilesStr != null) && (totalNumberOfLogFilesStr.length() > 0)) {
            try {
                setTotalNumberOfLogFiles(Integer.parseInt(totalNumberOfLogFilesStr));
            } catch (Exception e) {
                // leave the default value
            }
        }
        
        String logToFileActionMaximumLogFileSizeKey = keysConf.getProperty("logToFileActionMaximumLogFileSizeKey", "L07");
        String maxLogFileSizeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileSizeKey);
        if ((maxLogFileSizeStr != null) && (maxLogFileSizeStr.length() > 0)) {
            try {
                setMaxLogFileSize(Integer.parseInt(maxLogFileSizeStr));
            } catch (Exception e) {
                // leave the default value
            }
        }
        
        String logToFileActionMaximumLogFileSizeUnitKey = keysConf.getProperty("logToFileActionMaximumLogFileSizeUnitKey", "L08");
        String maxLogFileSizeUnitTypeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileSizeUnitKey);
        if ((maxLogFileSizeUnitTypeStr != null) && (maxLogFileSizeUnitTypeStr.length() > 0)) {
            try {
                setMaxLogFileSizeUnitType(Integer.parseInt(maxLogFileSizeUnitTypeStr));
            } catch (Exception e) {
                // leave the default value
            }
        }
        
        String logToFileActionMaximumLogFileAgeKey = keysConf.getProperty("logToFileActionMaximumLogFileAgeKey", "L09");
        String maxLogFileAgeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileAgeKey);
        if ((maxLogFileAgeStr != null) && (maxLogFileAgeStr.length() > 0)) {
            try {
                setMaxLogFileAge(Integer.parseInt(maxLogFileAgeStr));
            } catch (Exception e) {
                // leave the default value
            }
        }
        
        String logToFileActionMaximumLogFileAgeUnitKey = keysConf.getProperty("logToFileActionMaximumLogFileAgeUnitKey", "L10");
        String maxLogFileAgeUnitTypeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileAgeUnitKey);
        if ((maxLogFileAgeUnitTypeStr != null) && (maxLogFileAgeUnitTypeStr.length() > 0)) {
            try {
                setMaxLogFileAgeUnitType(Integer.parseInt(maxLogFileAgeUnitTypeStr));
            } catch (Exception e) {
                // leave the default value
            }
        }
        
        String logToFileActionMaximumLogFileTypeKey = keysConf.getProperty("logToFileActionMaximumLogFileTypeKey", "L11");
        String rotateByFileSizeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileTypeKey);
        // Inverted encoding: a missing key or "0" means rotate by size, while "1" or any other
        // text means not. writeToRegistry writes the same inverse.
        setRotateByFileSize((rotateByFileSizeStr == null) || (rotateByFileSizeStr.equals("0")));
    }

    /**
     * Writes the Log To File action configuration to the Kiwi registry
     * 
     * @param winRegReader An instance of the <code>zalmerio.eye.tools.WinRegistryReader</code> 
     */
    protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
        // The superclass writes the common action fields first. Each call below passes the
        // keys-configuration property name that update resolves to a key, not the resolved key
        // itself.
        super.writeToRegistry(winRegReader);
        writeToRegistry(winRegReader, "logToFileActionFilePathKey", getLogFilePath());
        writeToRegistry(winRegReader, "logToFileActionFileFormatKey", String.valueOf(getLogFileFormat()));
        // Booleans are written as the text update expects back. Rotation is "1"/"0", and
        // rotate-by-size is inverted, so true is written as "0".
        writeToRegistry(winRegReader, "logToFileActionEnableLogFileRotationKey", isEnableLogFileRotation() ? "1" : "0");
        writeToRegistry(winRegReader, "logToFileActionTotalNumberOfLogFilesKey", String.valueOf(getTotalNumberOfLogFiles()));
        writeToRegistry(winRegReader, "logToFileActionMaximumLogFileSizeKey", String.valueOf(getMaxLogFileSize()));
        writeToRegistry(winRegReader, "logToFileActionMaximumLogFileSizeUnitKey", String.valueOf(getMaxLogFileSizeUnitType()));
        writeToRegistry(winRegReader, "logToFileActionMaximumLogFileAgeKey", String.valueOf(getMaxLogFileAge()));
        writeToRegistry(winRegReader, "logToFileActionMaximumLogFileAgeUnitKey", String.valueOf(getMaxLogFileAgeUnitType()));
        writeToRegistry(winRegReader, "logToFileActionMaximumLogFileTypeKey", isRotateByFileSize() ? "0" : "1");
    }
    
    /**
     * Removes the Log To File action configuration from the Kiwi registry
     * 
     * @param winRegReader An instance of the <code>zalmerio.eye.tools.WinRegistryReader</code> 
     */
    protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
        // Removes the same nine properties that writeToRegistry writes, after the superclass
        // removes the common ones.
        super.removeFromRegistry(winRegReader);
        removeFromRegistry(winRegReader, "logToFileActionFilePathKey");
        removeFromRegistry(winRegReader, "logToFileActionFileFormatKey");
        removeFromRegistry(winRegReader, "logToFileActionEnableLogFileRotationKey");
        removeFromRegistry(winRegReader, "logToFileActionTotalNumberOfLogFilesKey");
        removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileSizeKey");
        removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileSizeUnitKey");
        removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileAgeKey");
        removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileAgeUnitKey");
        removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileTypeKey");
	}

    /**
     * Returns the full file name with the path for the log file created by this action
     * 
     * @return the full log file name with path 
     */
    public String getLogFilePath() {
		return logFilePath;
	}

    /**
     * Sets the full log file name with path
     * 
     * @param logFilePath
     */
	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public int getLogFileFormat() {
		return logFileFormat;
	}

	public void setLogFileFormat(int logFileFormat) {
		this.logFileFormat = logFileFormat;
	}

	public boolean isEnableLogFileRotation() {
		return enableLogFileRotation;
	}

	public void setEnableLogFileRotation(boolean enableLogFileRotation) {
		this.enableLogFileRotation = enableLogFileRotation;
	}

	public int getTotalNumberOfLogFiles() {
		return totalNumberOfLogFiles;
	}

	public void setTotalNumberOfLogFiles(int totalNumberOfLogFiles) {
		this.totalNumberOfLogFiles = totalNumberOfLogFiles;
	}

	public int getMaxLogFileSize() {
		return maxLogFileSize;
	}

	public void setMaxLogFileSize(int maxLogFileSize) {
		this.maxLogFileSize = maxLogFileSize;
	}

    public int getMaxLogFileSizeUnitType() {
        return maxLogFileSizeUnitType;
    }

    public void setMaxLogFileSizeUnitType(int maxLogFileSizeUnitType) {
        this.maxLogFileSizeUnitType = maxLogFileSizeUnitType;
    }

    public int getMaxLogFileAge() {
		return maxLogFileAge;
	}

	public void setMaxLogFileAge(int maxLogFileAge) {
		this.maxLogFileAge = maxLogFileAge;
	}

    public int getMaxLogFileAgeUnitType() {
        return maxLogFileAgeUnitType;
    }

    public void setMaxLogFileAgeUnitType(int maxLogFileAgeUnitType) {
        this.maxLogFileAgeUnitType = maxLogFileAgeUnitType;
    }

    public boolean isRotateByFileSize() {
        return rotateByFileSize;
    }

    public void setRotateByFileSize(boolean rotateByFileSize) {
        this.rotateByFileSize = rotateByFileSize;
    }

    public String getSummary() {
        // Extends the superclass summary with one "name = value" line per setting, in the same
        // order writeToRegistry writes them.
        String sum = super.getSummary();
		sum += "\nlogFilePath = " + getLogFilePath();
		sum += "\nlogFileFormat = " + String.valueOf(getLogFileFormat());
		sum += "\nenableLogFileRotation = " + String.valueOf(isEnableLogFileRotation());
		sum += "\ntotalNumberOfLogFiles = " + String.valueOf(getTotalNumberOfLogFiles());
		sum += "\nmaxLogFileSize = " + String.valueOf(getMaxLogFileSize());
		sum += "\nmaxLogFileSizeUnit = " + String.valueOf(getMaxLogFileSizeUnitType());
		sum += "\nmaxLogFileAge = " + String.valueOf(getMaxLogFileAge());
		sum += "\nmaxLogFileAgeUnit = " + String.valueOf(getMaxLogFileAgeUnitType());
		sum += "\nrotateByFileSize = " + String.valueOf(isRotateByFileSize());
	    return sum;
	}

    public String getShortSummary() {
        // The short summary and getValue both reduce the action to its log file path, which is
        // null until a path is set or read.
        return getLogFilePath();
    }
  
    public String getType() {
        return "LogToFile";
    }

    public String getValue() {
       return getLogFilePath();
    }
}
