/*
 * Manages the wizard step that locates a configuration file relative to a root directory and turns
 * it into wizard nodes through a helper. setConfiguration reads rootDir before configFilePath, and
 * that order matters because setConfigurationFile(String) resolves the path against the root
 * directory already set. Two forms of the path are kept: configFile, the File used for existence
 * checks and passed to the helper, and configFileStr, the path reported back and written out by
 * getConfiguration. doNext validates unless validation is disabled, passes the root, file and path
 * string to the helper, runs configure, and adds the helper's nodes to this view's data node.
 */
package zalmerio.eye.admin.wizards.common.controlers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.config.WizardCongurationHelper;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class WizardConfigurationViewControl extends WizardViewControl {

    public static final String WIZARD_CONF_ELE = "WizardConfiguration";

    public static final String CONFIG_FILE_PATH_ATT = "configFilePath";

    public static final String DISABLE_VALIDATION_ATT = "disableValidation";

    /**
     * File used for checks and given to the helper; a MediaFile when usingSshAccount() is true at
     * the time it is set.
     */
    protected File configFile;

    protected File rootDir;

    protected WizardCongurationHelper helper;


    /**
     * Path as reported and saved in the configuration; its form depends on the branch taken in
     * setConfigurationFile(String).
     */
    protected String configFileStr;

    protected boolean disableValidation = false;

    @Override
    protected void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        String attrValue = elem.getAttribute("rootDir");
        if ((attrValue != null) && (attrValue.length() > 0)) {
            setRootDirectory(attrValue);
        } else if (wizardInfo.getParentDirectory() != null) {
            setRootDirectory(wizardInfo.getParentDirectory());
        }

        attrValue = elem.getAttribute(CONFIG_FILE_PATH_ATT);
        if ((attrValue != null) && (attrValue.length() > 0)) {
            setConfigurationFile(attrValue);
        }

        // A missing attribute defaults to false, which leaves validation on.
        this.disableValidation = XMLUtil.getAttribute(elem, DISABLE_VALIDATION_ATT, false);


        Element helperElem = WizardUtil.getFirstElementByTagName(elem, WIZARD_CONF_ELE);
        if (helperElem != null) {
            initBuilder(helperElem);
        }

    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);

        // configFileStr takes precedence over configFile's path, so the saved attribute keeps the
        // form chosen when the path was set.
        if ((configFileStr != null) && (configFileStr.length() > 0)) {
            elem.setAttribute(CONFIG_FILE_PATH_ATT, configFileStr);
        } else if ((configFile != null)) {
            elem.setAttribute(CONFIG_FILE_PATH_ATT, configFile.getPath());
        }

        // The disableValidation attribute is written only when true; when it is absent, reading
        // gives false.
        if (elem != null && this.disableValidation) {
            elem.setAttribute(DISABLE_VALIDATION_ATT, "true");
        }

        if (elem != null && helper != null) {
            Element e = helper.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        return elem;

    }

    protected void initBuilder(Element elem) {
        // Loaded by class name through the wizard's class loader; the class must be a
        // WizardCongurationHelper.
        this.helper = (WizardCongurationHelper) WizardUtil.createWizardBuilder(
                elem.getAttribute("class"), wizardInfo.getClassLoader());
        helper.setConfiguration(elem, wizardInfo);

    }

    public void setConfigurationFile(File file) {

        if (file != null) {
            file = new File(ZalmerioUtil.replaceWithEnvVariables(file.getPath()));
        }

        // SSH wrapping mirrors setRootDirectory(File), except that the file is not flagged as a
        // directory.
        if (usingSshAccount()) {
            if (file != null) {
                this.configFile = new MediaFile(file.getPath());
            } else {
                this.configFile = file;
            }
        } else {
            this.configFile = file;
        }
    }

    public void setConfigurationFile(String file) {

        if (file != null) {
            file = ZalmerioUtil.replaceWithEnvVariables(file);
        }

        // The root path is read up front so the branches below can compare or join against it.
        String rootDirString =
                (getRootDirectory() != null) ? getRootDirectory().getPath() : null;

        // A $CONFIG_PATH$ token is replaced by the wizard's external property of that name; if the
        // property is unset, the token stays in the string.
        String configPath = wizardInfo.getExternalProperty("$CONFIG_PATH$");
        if (configPath != null) {
            file = ZalmerioUtil.replaceAll(file, "$CONFIG_PATH$", configPath);
        }

        File configFileObj = null;


        // With no root directory, or when the path is still just the unreplaced token, the path is
        // used unchanged for both the File and configFileStr.
        if (getRootDirectory() != null && !file.equals("$CONFIG_PATH$")) {
            if (usingSshAccount()) {
                // A path that already starts with the root path is not prefixed again: with root
                // "/opt/app", "conf/x.xml" is combined with the root, while "/opt/app/conf/x.xml"
                // is used as is.
                if ((rootDirString != null) && !file.startsWith(rootDirString)) {
                    configFileObj = new MediaFile(rootDirString, file);
                } else {
                    configFileObj = new MediaFile(file);
                }
                this.configFileStr = configFileObj.getPath();
            } else {
                if (!ZalmerioSystemInfo.isWindows()) {
                    // On non-Windows local systems the File comes from FileUtil.getFile with the
                    // root, but configFileStr keeps only the path as given, not joined with the
                    // root.
                    configFileObj = FileUtil.getFile(getRootDirectory(), file);
                    File mediaFile = new MediaFile(file);
                    this.configFileStr = mediaFile.getPath();
                } else {
                    configFileObj = FileUtil.getFile(getRootDirectory(), file);
                    // On Windows, configFileStr is the root path, plus a '/' if it lacks a
                    // trailing separator, plus the file: "C:\app" and "conf.xml" give
                    // "C:\app/conf.xml".
                    if ((rootDirString != null) && !rootDirString.endsWith("\\")
                            && !rootDirString.endsWith("/")) {
                        rootDirString += "/";
                    }
                    this.configFileStr = rootDirString + file;
                }
            }
        } else {
            if (usingSshAccount()) {
                configFileObj = new MediaFile(file);
            } else {
                configFileObj = new File(file);
            }
            this.configFileStr = file;
        }

        // The File overload expands environment variables once more and applies the SSH wrapping.
        setConfigurationFile(configFileObj);

    }

    public File getConfigurationFile() {
        return this.configFile;
    }

    public void setRootDirectory(File file) {
        if (file != null) {
            file = new File(ZalmerioUtil.replaceWithEnvVariables(file.getPath()));
        }

        if (usingSshAccount()) {
            if (file != null) {
                // Under SSH the root is a MediaFile marked as a directory; null passes through
                // unchanged.
                this.rootDir = new MediaFile(file.getPath());
                ((MediaFile) this.rootDir).setIsDirectory(true);
            } else {
                this.rootDir = file;
            }
        } else {
            this.rootDir = file;
        }
    }

    public void setRootDirectory(String file) {
        if (file != null) {
            file = ZalmerioUtil.replaceWithEnvVariables(file);
        }

        if (usingSshAccount()) {

            File rootDirectory = null;
            // A relative root is joined with the wizard's parent directory when one is set, in
            // both the SSH and the local branch.
            if (wizardInfo.getParentDirectory() == null) {
                rootDirectory = new MediaFile(file);
            } else {
                rootDirectory = new MediaFile(wizardInfo.getParentDirectory().getPath(), file);
            }

            setRootDirectory(rootDirectory);

        } else {
            setRootDirectory(wizardInfo.getParentDirectory() == null ? new File(file) : new File(
                    wizardInfo.getParentDirectory(), file));
        }

    }

    public File getRootDirectory() {
        return this.rootDir;
    }

    @Override
    public boolean doNext() {

        // The wizard's account, if any, is copied onto this view before validation runs.
        if (wizardInfo != null && wizardInfo.getAccount() != null) {
            this.account = wizardInfo.getAccount();
        }

        clearErrorModel();

        try {
            // Validation sits inside the try, so an exception thrown while checking is reported
            // like a build failure.
            if (!this.disableValidation && !doValidation()) {
                return false;
            }

            // Root directory, resolved file path and display path must be given to the helper
            // before configure is called.
            this.helper.setRootDirectory(getRootDirectory());
            this.helper.setConfigurationFile(this.configFile.getPath());
            this.helper.setActualFilePath(this.configFileStr);

            this.helper.configure();

            List list = helper.getWizardNodes();

            WizardNode node = getData();

            // An imported view keeps its existing children and appends the new nodes; otherwise
            // the children are replaced.
            if (!isImported()) {
                node.clearChilds();
            }

            for (int i = 0; i < list.size(); i++) {
                node.addChild((WizardNode) list.get(i));
            }


            return true;
        } catch (Exception e) {

            // The exception message is added to the error model and the stack trace is logged; the
            // step fails.
            errorModel.addError("Configuration wizard encountered building problems:");
            errorModel.addError(e.getMessage());

            log.error("Configuration wizard encountered building problems:", e);

            return false;
        }



    }

    @Override
    public boolean doValidation() {

        boolean result = super.doValidation();

        // An empty path counts the same as no file.
        if ((this.configFile == null) || (this.configFile.getPath().length() == 0)) {
            errorModel.addError("No configuration file was specified");
            if (wizardInfo.getWizardMode() != 1) {
                errorModel.addError("Please specify the configuration file");
            }
            result = false;
        } else if (usingSshAccount()) {

            // Over SSH the parent directory is listed remotely and the file's name must appear in
            // that list; a null listing is treated as empty, so the file is then reported as
            // missing.
            MediaFile configFilePath = new MediaFile(this.configFile.getParent());
            String[] fileList = getFileListOverSsh(configFilePath.getPath());

            List files = new ArrayList();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    files.add(fileList[i]);
                }
            }

            if (!files.contains(configFile.getName())) {
                errorModel.addError("The file " + configFile.getPath() + " does not exist");
                if (wizardInfo.getWizardMode() != 1) {
                    errorModel.addError("Please verify that the specified file exists");
                }

                // This branch returns false at once instead of setting result.
                return false;
            }

        } else if (!this.configFile.exists()) {
            errorModel.addError("The file " + configFile.getPath() + " does not exist");
            if (wizardInfo.getWizardMode() != 1) {
                errorModel.addError("Please verify that the specified file exists");
            }
            result = false;
        }

        return result;
    }

    @Override
    protected boolean prepareExportData() {
        // Export runs the whole doNext, including validation unless it is disabled.
        return doNext();
    }

    public String getConfigFileStr() {
        return configFileStr;
    }

    public void setConfigFileStr(String configFileStr) {
        this.configFileStr = configFileStr;
    }

    public WizardCongurationHelper getHelper() {
        return helper;
    }

    @Override
    public void setWizardInfo(WizardInfo wizardInfo) {
        super.setWizardInfo(wizardInfo);

        // A helper that already exists gets the new wizard info too; a helper created later
        // receives it in initBuilder.
        if (this.helper != null) {
            this.helper.setWizardInfo(wizardInfo);
        }
    }

    public boolean isDisableValidation() {
        return disableValidation;
    }

    public void setDisableValidation(boolean disableValidation) {
        this.disableValidation = disableValidation;
    }

}
