/*
 * Manages the application-root step of a wizard. It resolves a root directory from the rootDir
 * attribute or from the wizard's parent directory, checks it, and hands it to a helper that builds
 * the application's nodes. setConfiguration must run before doNext, because that is where the
 * helper is created from the class attribute of the nested WizardApplication element. doNext
 * validates, gives the helper the resolved directory, the unjoined path string and a host, and
 * calls configure; on success it replaces this view's data children with those of the helper's
 * root node. A root path containing '{' switches the view to multi-directory mode, which skips the
 * local existence checks.
 */
package zalmerio.eye.admin.wizards.common.controlers;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.app.WizardApplicationHelper;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardApplicationViewControl extends WizardViewControl {

    public static final String WIZARD_APP_ELE = "WizardApplication";

    /**
     * Resolved root directory, joined with the wizard's parent directory when one exists; a
     * MediaFile flagged as a directory when usingSshAccount() is true.
     */
    protected File rootDir;

    protected WizardApplicationHelper helper;

    /**
     * Root path as given, after environment substitution and '{' truncation but before any join
     * with the parent directory; used in error messages and passed to the helper as the actual
     * root.
     */
    protected String rootDirString;

    protected String host;

    protected boolean isMultiDir = false;

    /**
     * Full path including the '{' part when isMultiDir is true, otherwise null.
     */
    protected String multiDirOrigRootDirString = null;


    @Override
    protected void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        String rootDirAttr = elem.getAttribute("rootDir");
        if ((rootDirAttr != null) && (rootDirAttr.length() > 0)) {
            setRootDirectory(rootDirAttr);
        } else {

            if (wizardInfo.getParentDirectory() != null) {
                setRootDirectory(wizardInfo.getParentDirectory());
                // The File overload does not set rootDirString, so it is filled here from the
                // resolved path; without it doValidation would report that no root path was
                // specified.
                this.rootDirString = this.rootDir.getPath();
            }
        }

        Element helperElem = WizardUtil.getFirstElementByTagName(elem, WIZARD_APP_ELE);
        if (helperElem != null) {
            initHelper(helperElem);
        }
    }

    protected void initHelper(Element elem) {
        // The helper class is loaded by name through the wizard's class loader and cast, so the
        // class attribute must name a WizardApplicationHelper.
        this.helper = (WizardApplicationHelper) WizardUtil.createWizardBuilder(
                elem.getAttribute("class"), wizardInfo.getClassLoader());
        helper.setConfiguration(elem, wizardInfo);
    }

    public void setRootDirectory(File file) {
        if (file != null) {
            // Environment variables are expanded in the path before it is stored, even when the
            // String overload has already expanded them.
            file = new File(ZalmerioUtil.replaceWithEnvVariables(file.getPath()));
        }

        // Under an SSH account the path is wrapped in a MediaFile and marked as a directory; a
        // null file is stored as is.
        if (usingSshAccount()) {
            if (file != null) {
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

        // a '{' marks a multi-directory pattern; the root is the part before it
        int index = file.indexOf("{");
        // For example "/srv/app/{a,b}" keeps the full string in multiDirOrigRootDirString and
        // continues with "/srv/app/" as the root.
        if (index != -1) {
            isMultiDir = true;
            multiDirOrigRootDirString = file;
            file = file.substring(0, index);
        } else {
            isMultiDir = false;
            multiDirOrigRootDirString = null;
        }

        // Two Files are built: one from the bare path, for rootDirString, and one joined with the
        // parent directory, for rootDir; with parent "/opt" and path "app" they give "app" and
        // "/opt/app".
        File rootDirStringFile = null, rootDirectoryFile = null;

        if (usingSshAccount()) {
            rootDirStringFile = new MediaFile(file);
            if (wizardInfo.getParentDirectory() == null) {
                rootDirectoryFile = new MediaFile(rootDirStringFile.getPath());
            } else {
                rootDirectoryFile = new MediaFile(wizardInfo.getParentDirectory().getPath(),
                        rootDirStringFile.getPath());
            }
        } else {
            rootDirStringFile = new File(file);
            if (wizardInfo.getParentDirectory() == null) {
                rootDirectoryFile = new File(file);
            } else {
                rootDirectoryFile = new File(wizardInfo.getParentDirectory(), file);
            }
        }

        this.rootDirString = rootDirStringFile.getPath();
        // The joined File goes through the File overload, which expands variables again and
        // applies the SSH wrapping.
        setRootDirectory(rootDirectoryFile);

    }

    public File getRootDirectory() {
        return this.rootDir;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRootDirString() {
        return rootDirString;
    }

    public void setRootDirString(String rootDirString) {
        this.rootDirString = rootDirString;
    }

    @Override
    public boolean doNext() {

        // Errors from a previous attempt are cleared so only this run's messages remain.
        clearErrorModel();

        if (!doValidation()) {
            return false;
        }

        try {

            helper.setApplicationRoot(this.rootDir);
            helper.setActualRootDir(this.rootDirString);

            // A null or empty host falls back to "localhost".
            if ((host != null) && (host.length() > 0)) {
                helper.setHost(host);
            } else {
                helper.setHost("localhost");
            }

            boolean success = helper.configure();

            // On failure the helper's errors, if any, are copied into this view's error model; the
            // step fails either way.
            if (!success) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to create wizard");
                }

                String[] errors = helper.getErrorModel().getErrors();
                if ((errors != null) && (errors.length > 0)) {
                    for (int i = 0; i < errors.length; i++) {
                        errorModel.addError(errors[i]);
                    }

                    return false;
                }

                return false;
            }

            WizardNode appNode = helper.getWizardRootNode();

            WizardNode node = getData();

            // With no data node the helper's result is not attached, but the step still succeeds.
            if (node != null) {

                // Existing children are cleared first, so repeating doNext replaces the nodes
                // rather than accumulating them.
                node.clearChilds();

                for (int i = 0; i < appNode.getChildsCount(); i++) {
                    node.addChild(appNode.getChildAt(i));
                }

                return true;

            } else {
                return true;
            }

        } catch (Exception e) {


            // Any exception from the helper calls becomes two error lines and a false result.
            errorModel.addError("Application wizard encountered building problems:");
            errorModel.addError(e.getMessage());

            System.out.println("e = " + e);
            e.printStackTrace();

            return false;
        }

    }

    /**
     * Walks the chain of views through getNext, running doNext on each view marked auto-run and
     * skipping the others; the walk stops at a null view.
     */
    protected void doNext(WizardViewControl view) {

        if (view == null) {
            return;
        }

        if (view.isAutoRun()) {
            view.doNext();
        }

        doNext(view.getNext());
    }

    @Override
    protected boolean doValidation() {

        boolean result = super.doValidation();

        if (rootDirString != null && rootDirString.length() != 0) {

            // Existence and directory checks apply only when no account is set and the view is not
            // in multi-directory mode, where rootDir holds only the part before '{'.
            if ((account == null) && !this.rootDir.exists() && !isMultiDir) {
                errorModel.addError("The directory " + rootDirString + " does not exist");
                // The extra hint line is added in every wizard mode except 1.
                if (wizardInfo.getWizardMode() != 1) {
                    errorModel.addError("Please verify that the specified path is correct");
                }
                result = false;
            } else if ((account == null) && !this.rootDir.isDirectory() && !isMultiDir) {
                errorModel.addError("The specified path " + rootDirString + " is not a directory");
                if (wizardInfo.getWizardMode() != 1) {
                    errorModel.addError("Please verify that the specified path is correct");
                }
                result = false;
            }
        } else {


            // A null or empty rootDirString fails validation whatever rootDir holds.
            errorModel.addError("No application root path was specified");
            if (wizardInfo.getWizardMode() != 1) {
                errorModel.addError("Please specify the application root path");
            }
            result = false;
        }

        return result;
    }

    @Override
    protected boolean prepareExportData() {
        // Exporting runs the full doNext, so the helper is reconfigured and the data node rebuilt.
        return doNext();
    }

    public WizardApplicationHelper getHelper() {
        return helper;
    }

    public void setHelper(WizardApplicationHelper helper) {
        this.helper = helper;
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // The helper's element is nested under this view's element; nothing is added when either
        // of them is null.
        if (elem != null && helper != null) {
            Element e = helper.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        return elem;
    }

    public boolean isMultiDir() {
        return isMultiDir;
    }

    public String getMultiDirOrigRootDirString() {
        return multiDirOrigRootDirString;
    }

}
