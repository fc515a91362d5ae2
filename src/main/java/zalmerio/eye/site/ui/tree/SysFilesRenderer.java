package zalmerio.eye.site.ui.tree;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.util.XMLUtil;

/**
 * This class represent XPTree data provider, which is using {@link Document}
 * class for representing nodes in response XML , in the follow way:
 * 
 * <pre>
 *         &lt;tree id=&quot;0&quot;&gt;
 *             &lt;item id=&quot;1&quot; 
 *             text=&quot;sample node1&quot; 
 *             call=&quot;1&quot; 
 *             open=&quot;1&quot; 
 *             select = &quot;true&quot;  
 *             im0=&quot;folderClosed.gif&quot; im1=&quot;folderOpen.gif&quot; im2=&quot;folderClosed.gif&quot;&gt;
 *               &lt;item id=&quot;11&quot;  text=&quot;sample-child1&quot; im0=&quot;leaf.gif&quot; im1=&quot;leaf.gif&quot; im2=&quot;leaf.gif&quot;/&gt;
 *               &lt;item id=&quot;12&quot;  text=&quot;sample-child2&quot; im0=&quot;leaf.gif&quot; im1=&quot;leaf.gif&quot; im2=&quot;leaf.gif&quot;/&gt;
 *             &lt;/item&gt;
 *             &lt;item 
 *             id=&quot;2&quot; 
 *             text=&quot;sample node2&quot; 
 *             call=&quot;1&quot; 
 *             open=&quot;1&quot; 
 *             select = &quot;false&quot; 
 *             im0=&quot;folderClosed.gif&quot; 
 *             im1=&quot;folderOpen.gif&quot;
 *             im2=&quot;folderClosed.gif&quot;
 *             &gt;
 *               &lt;item id=&quot;21&quot; child = &quot;1&quot; text=&quot;another-leaf&quot; im0=&quot;leaf.gif&quot; im1=&quot;leaf.gif&quot; im2=&quot;leaf.gif&quot;/&gt;
 *             &lt;/item&gt;
 *           &lt;/tree&gt;
 * </pre>
 * 
 * 
 * This class updates tree with files that exist on the file system starting
 * from root (for example C:/) or, for ssh accounts, from the remote root
 * with the user home dir selected.
 */
public class SysFilesRenderer {

    public static final String XTREE_TAG = "tree";
    public static final String XTREE_ITEM_TAG = "item";
    public static final String ID_ATT = "id";
    public static final String TEXT_ATT = "text";
    public static final String IMAGE0_ATT = "im0";
    public static final String IMAGE1_ATT = "im1";
    public static final String IMAGE2_ATT = "im2";
    public static final String STYLE_ATT = "style";
    public static final String OPEN_ATT = "open";
    public static final String CALL_ATT = "call";
    public static final String CHILD_ATT = "child";
    public static final String NAME_ATT = "name";
    public static final String CHECKED_ATT = "checked";
    public static final String NO_CHECKBOX_ATT = "nocheckbox";
    public static final String DISABLED_ATT = "disabled";
    public static final String IMAGE_WIDTH_ATT = "imwidth";
    public static final String IMAGE_HEIGHT_ATT = "imheight";
    public static final String SELECTED_ATT = "select";

    public static final String IS_FOLDER_ATT = "isFolder";

    /** Map of all visited dirs */
    HashMap visitedDir = new HashMap();

    /** Map of selected dirs */
    HashMap selectedDir = new HashMap();

    /** Map of selected files */
    HashMap selectedFiles = new HashMap();

    /** List of file that contains the root Dirs */
    List rootDirs = new ArrayList();

    protected boolean isDefaultPath = false;
    /** flag for existing tree node in xml */
    protected boolean treeNodeExists;
    /** users current active dir */
    protected String currDir = null;
    /** current active ID of the active element in the tree */
    protected String treeRootId = "0";
    /** Flag that indicates if indicated path is legal */
    protected boolean legalPath = true;
    /**
     * Full input path for the file system that will be use as the expanded
     * branch base on the ID of the input String filter
     */
    protected String selectedId = null;
    /** Indication if the request if for tree expantion or submit action */
    protected boolean isSubmitAction = false;
    /**
     * Type of the current file, relevant for ssh account only. <br>
     * -1: unknown, 0: Directory, 1: File
     */
    protected int fileType = -1;
    /** Error message for when get fileList cannot carry out */
    protected String message = "";
    /** File filter for filtering files and dirs */
    protected FileFilter fileFilter = null;
    /** Filter string, "dirOnly" shows directories only */
    protected String fileFilterStr = "";
    /** File name filter */
    protected FilenameFilter fileNameFilter = null;
    /**
     * File comparator that puts directories before files and compares by name
     */
    protected DirsFirstComparator comp = new DirsFirstComparator();
    /** File comparator for comparing Dir and File by names */
    protected DirsRootsFirstComparator rootsComp = new DirsRootsFirstComparator();
    /** The logger to write to log files */
    protected static Logger log = Logger.getLogger(SysFilesRenderer.class);
    /** Helper that handles the file system and ssh tasks */
    protected SysFilesRendererHelper helper = new SysFilesRendererHelper();

    /**
     * Set the account id for ssh connection
     * 
     * @param accountId
     *            ssh account id
     */
    public void setAccountId(String accountId) {
        helper.setAccountId(accountId);
    }
    
    /**
     * Verify the input path
     * 
     * @param path
     *            input path to verify
     * @return String
     */
    public String verifyPath(String path, boolean openBrowser) {

        // legalPath and message are copied from the helper. getTreeXML checks them, so verifyPath
        // must run before it for a bad path to produce the error node.
        String dir = helper.verifyPath(path, openBrowser);
        message = helper.message;
        legalPath = helper.legalPath;
        return dir;
    }
    
    
    /**
     * Update the file finder tree with dynamic branches based on the configID,
     * accountID and all other user input
     * 
     * @return String represent valid XML tree as String
     */
    public String getTreeXML() {

        String debugMsg = "Opening browser for path ";
        // We use the as it represent the most updated path
        // from user input
        debugMsg += (currDir == null) ? selectedId : currDir;
        if (log.isDebugEnabled()) {
            if (helper.isUseSsh() && helper.getSshAccount() != null) {
                debugMsg += " using "
                        + helper.getSshAccount().getAccountName() + " account.";
            }
            log.debug(debugMsg);
        }
        // if not legal path we do not want to display anything
        // and we should return message XML with the ERROR
        if (!legalPath) {
            // A default text is used when the helper left no message.
            message = (message == null || message.length() == 0) ? "Failed to get files list. Please check your path."
                    : message;
            return "<" + XTREE_TAG + " id=\"0\">"
                    + "<item id=\"error\" "
                    + "aCol=\"#FF0000\" "
                    + "nocheckbox=\"1\" "
                    + "im0=\"images/tree/close2.gif\" "
                    + "text=\""
                    + message
                    + "\"" + "/>" + "</" + XTREE_TAG + ">";

        }// if !legalpath

        // Only the first request, with nothing visited and no expansion, loads the roots. Later
        // requests reuse rootDirs as filled then.
        if (visitedDir.isEmpty() && !treeNodeExists) {
            // on refresh root dirs
            initRootDirs();
            isDefaultPath = true;
            treeNodeExists = false;
        }

        Document doc = null;
        Element elem = null;
        Element e = null;
        
        HashMap fileTypes = new HashMap();

        try {
            // Three modes: a first load lists the roots; a selected path renders from its root (or
            // from its parent on submit); an existing tree node expands currDir only.
            doc = XMLUtil.buildXml();
            // on refresh root dirs
            if (!treeNodeExists) {
                elem = doc.createElement(XTREE_TAG);
                elem.setAttribute(ID_ATT, treeRootId);
                if (isDefaultPath) {
                    // on Settings refresh
                    createRootDirsTree(doc, elem);
                } else if (selectedId != null) {
                    // on selecting new path
                    File selectedFile = new File(selectedId);
                    String filePath = null;
                    String localPath = "";
                    // when saving file path need to show
                    // the parent level of the selected
                    // file, if the selected is a folder need
                    // to show the folder content too
                    if (isSubmitAction) {
                        if (helper.isUseSsh()) {
                            // Over ssh the local File cannot tell file from directory. The type
                            // comes from fileType, which renderFiles overwrites on every ssh call,
                            // so it must be read here before any rendering. A file shows its
                            // parent folder; a folder shows itself.
                            filePath = (fileType == 1) ? selectedFile.getParentFile()
                                    .getPath()
                                    : selectedFile.getPath();
                        } else {
                            filePath = selectedFile.isFile() ? selectedFile
                                    .getParentFile().getAbsolutePath()
                                    : selectedFile.getAbsolutePath();
                        }
                    }// if is submit action
                    else {
                        // when not save action start rendering
                        // from the root of the selected path
                        localPath = (helper.isUseSsh()) ? selectedFile.getPath()
                                : selectedFile.getAbsolutePath();
                        // A plain tree request renders from the root of the selected path. For
                        // example, c:/logs/app/x.log renders from c:/, and over ssh always from
                        // "/".
                        filePath = getRoot(localPath);
                    }// else !submit Action

                    // build a new XML doc form parsing through all the files
                    // at that pointed location starting at the selectedId
                    e = renderFiles(filePath, doc, fileTypes);
                    if (e != null) {
                        elem.appendChild(e);
                    }

                }// else if selectedId
            } else {
                // on tree expand
                elem = renderFiles(currDir, doc, fileTypes);
            }// if tree node exists

            // A null element, from a missing path or a dropped node, is turned into the same
            // error-item XML used for illegal paths.
            String elemStr = (elem != null) ? XMLUtil.getXml(elem, true)
                    : "<" + XTREE_TAG + " id=\"0\">"
                            + "<item id=\"error\" "
                            + "aCol=\"#FF0000\" "
                            + "nocheckbox=\"1\" "
                            + "im0=\"images/tree/close2.gif\" "
                            + "text=\"Failed to get files list. " + "\"" + "/>"
                            + "</" + XTREE_TAG + ">";

            return elemStr;

        } catch (Exception exce) {
            log.error("Failed to get tree xml", exce);
            message = (message == null || message.length() == 0) ? "Failed to get files list. Please check your path."
                    : message;
            return "<" + XTREE_TAG + " id=\"0\">"
                    + "<item id=\"error\" "
                    + "aCol=\"#FF0000\" "
                    + "nocheckbox=\"1\" "
                    + "im0=\"images/tree/close2.gif\" "
                    + "text=\""
                    + message + "\"" + "/>" + "</" + XTREE_TAG + ">";

        }

    }// method: update file

    /**
     * Update the tree with all expented files recourdly and on one File object
     * 
     * @param filePath
     *            the input filePath that need to be expanded
     * @param doc
     *            , XML Document object
     * @return Element, XML representation of the next level content of the
     *         input file path
     */
    public Element renderFiles(String filePath, Document doc, HashMap fileTypes) {
        Element elem = null;
        String fullPath = "";
        
        // Local paths are wrapped in ZalmeRioFileWrapper. For ssh the File only carries the path;
        // existence and type come from the helper, not from File methods.
        File f = (helper.isUseSsh()) ? new File(filePath) : new ZalmeRioFileWrapper(
                new File(filePath));

        try {
            boolean isDirectory = false;
            if (helper.isUseSsh()) {
                String unixStylePath = helper.getUnixStylePath(f);
                boolean foundFileType = false;
                if (fileTypes != null) {
                    Integer fileTypeInteger = (Integer) fileTypes
                            .get(unixStylePath);
                    if (fileTypeInteger != null) {
                        fileType = fileTypeInteger.intValue();
                        foundFileType = true;
                    }
                }
                if (!foundFileType) {
                    // fileTypes caches types per request, keyed by the unix-style path, so each
                    // path is looked up over ssh at most once. The helper also receives the map. A
                    // type of -1 (unknown) drops the node from the tree.
                    fileType = helper.getSshFileType(unixStylePath, fileTypes);
                    if (fileTypes != null) {
                        fileTypes.put(unixStylePath, new Integer(fileType));
                    }
                }
                // An unknown type ends rendering for this path; the caller skips null.
                if (fileType == -1) {
                    return null;
                }
                isDirectory = (fileType == 0);
            } else {
                if (f == null) {
                    return null;
                }
                if (!f.exists()) {
                    elem = doc.createElement(XTREE_TAG);
                    elem.setAttribute(ID_ATT, filePath);
                    // The text gets the path plus a suffix; the node is marked as an open folder
                    // with children so the client still shows it.
                    String txtAtt = ((filePath + fileFilter) == null) ? " (empty)"
                            : "";
                    elem.setAttribute(TEXT_ATT, filePath + txtAtt);
                    elem.setAttribute(OPEN_ATT, "true");
                    elem.setAttribute(CHILD_ATT, "1");
                    elem.setAttribute(IS_FOLDER_ATT, "1");
                    return elem;
                }
                isDirectory = f.isDirectory();
            }

            String closeImg = null;
            String openImg = null;

            closeImg = (isDirectory) ? "images/tree/folderClosed.gif"
                    : "images/tree/leaf.gif";
            openImg = (isDirectory) ? "images/tree/folderOpen.gif"
                    : "images/tree/leaf.gif";

            fullPath = (helper.isUseSsh()) ? f.getPath()
                    : f.getAbsolutePath();
            // Ids always use forward slashes, so they can be compared with selectedId, which is
            // normalised the same way below.
            fullPath = (fullPath == null) ? "" : fullPath.replaceAll("\\\\",
                    "/");

            String name = f.getName();

            // The first render produces an "item" node. An expansion request, when treeNodeExists
            // is true, produces a "tree" element whose id is the expanded path and whose children
            // are the directory content.
            if (!treeNodeExists) {
                elem = doc.createElement(XTREE_ITEM_TAG);
                // we don't show files that start with '.'
                // (unless this is the selected id)
                if (helper.isUseSsh() && name != null && name.startsWith(".")
                        && !fullPath.equals(selectedId)) {
                    return null;
                }
                elem.setAttribute(ID_ATT, fullPath);

                elem.setAttribute(TEXT_ATT,
                        (name == null || name.equals("")) ? fullPath : name);
                elem.setAttribute(IMAGE0_ATT, closeImg);
                elem.setAttribute(IMAGE1_ATT, openImg);
                elem.setAttribute(IMAGE2_ATT, closeImg);
                elem.setAttribute(IS_FOLDER_ATT, (isDirectory) ? "1" : "0");

            } else {
                // this means this is the tree expansion
                elem = doc.createElement(XTREE_TAG);
                elem.setAttribute(ID_ATT, fullPath);
                elem.setAttribute(IS_FOLDER_ATT, (isDirectory) ? "1" : "0");

                // Read permission is checked only on expansion. A node that cannot be read is
                // returned with its label marked and no children.
                if (!helper.checkSelectedNodePermissiom(fullPath)) {
                    name = (name == null || name.equals("")) ? fullPath : name;
                    elem.setAttribute(TEXT_ATT, name + " (no read permissions)");
                    elem.setAttribute(CHILD_ATT, "1");
                    return elem;
                }
                elem.setAttribute(OPEN_ATT, "true");
            }

            // selectedId is normalised on every call because it may arrive with backslashes. The
            // equals check against the slash-form fullPath would otherwise never match on Windows
            // paths.
            selectedId = selectedId != null ? selectedId.replaceAll("\\\\",
                    "/") : null;
            if (selectedId != null && selectedId.equals(fullPath)) {
                elem.setAttribute(SELECTED_ATT, "true");
            }

            if (helper.isUseSsh()) {
                // An unvisited directory on a first render gets only the child marker ("+"). Its
                // content is fetched later, when the node is expanded.
                if (isDirectory
                        && !visitedDir.containsKey(fullPath)
                        && !treeNodeExists) {
                    elem.setAttribute(CHILD_ATT, "1");

                } else { // the branch is already visited
                    // and this is an expanded directory
                    if (!isDirectory) {
                        // if this is a file and not directory
                        // return with no children
                        return elem;
                    }

                    XFileInfo[] filesInfoList = helper.getSshFileList(fullPath,
                            fileTypes);
                    if (filesInfoList != null
                            && filesInfoList.length > helper.MAX_FILES_TO_SHOW) {
                        int filesCntr = filesInfoList.length;
                        filesInfoList = helper.updateFileListSize(filesInfoList);

                        elem.setAttribute(TEXT_ATT, name + " (showing "
                                + helper.MAX_FILES_TO_SHOW + " out of "
                                + filesCntr + " files)");
                    }
                    if (filesInfoList != null) {
                        Arrays.sort(filesInfoList, helper.sshComp);
                    }
                    // Without children, CHILD_ATT stays unset, so the node shows no "+".
                    if (filesInfoList != null && filesInfoList.length > 0) {
                        // if the files exists then there are children to
                        // this node, else there are no children and we
                        // need to prevent '+'
                        elem.setAttribute(CHILD_ATT, "1");

                        // Only visited directories, or the node being expanded, are opened and
                        // filled; others keep just the "+" marker.
                        if (visitedDir.containsKey(fullPath) || treeNodeExists) {
                            // if is visited dir we can expand the node
                            // and add the content
                            elem.setAttribute(OPEN_ATT, "true");

                            // Resetting the flag before the loop makes every recursive call build
                            // an "item" child instead of another "tree" wrapper. It also keeps the
                            // children from being expanded unless they are in visitedDir. Moving
                            // this below the loop would nest whole trees inside the expanded node.
                            treeNodeExists = false;
                            for (int i = 0; i < filesInfoList.length; i++) {
                                String fileId = new File(filesInfoList[i].getDirectory(),
                                        filesInfoList[i].getName()).getPath();
                                Element e = renderFiles(fileId, doc, fileTypes);
                                if (e != null) {
                                    elem.appendChild(e);
                                }
                            }
                            return elem;
                        }// if is visited
                    } else if (isDirectory) {
                        // dir has no tree children but need to show
                        // that the permissions does not allow access
                        SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(
                                fullPath, true, true, false);
                        SSHFilePermissionsResult result = helper.getSshMedia()
                                .checkDirectoryPermissions(request);
                        if (result != null) {
                            if (!result.canRead()) {
                                name = (name == null || name.equals("")) ? fullPath
                                        : name;
                                name = name + " (no read permissions)";
                                elem.setAttribute(TEXT_ATT, name);
                            } else {
                                name = (name == null || name.equals("")) ? fullPath
                                        : name;
                                // "(empty)" is added only when no filter is set. With the
                                // "dirOnly" filter, a directory holding only files lists nothing
                                // but is not empty.
                                name = name
                                        + ((fileFilter == null) ? " (empty)"
                                                : "");
                                elem.setAttribute(TEXT_ATT, name);
                            }// else !canRead
                        }// if result !=null
                    }// is visited and children == 0
                      
                }// else !visited
            } else {
                if (isDirectory
                        && !visitedDir.containsKey(f.getAbsolutePath())
                        && !treeNodeExists) {
                    elem.setAttribute(CHILD_ATT, "1");
                } else {
                    if (!f.isDirectory()) {
                        // if this is a file and not directory
                        // return with no children
                        return elem;
                    }
                    // listFiles returns null when the directory cannot be read. Every later step
                    // checks for null, so such a directory falls through without children.
                    File[] filesList = (fileFilter == null) ? f.listFiles()
                            : f
                                    .listFiles(fileFilter);
                    if (filesList != null
                            && filesList.length > helper.MAX_FILES_TO_SHOW) {
                        int filesCntr = filesList.length;
                        filesList = updateFileListSize(filesList);
                        elem.setAttribute(TEXT_ATT, name + " (showing "
                                + helper.MAX_FILES_TO_SHOW + " out of "
                                + filesCntr + " files)");
                    }
                    if (filesList != null) {
                        Arrays.sort(filesList, comp);
                    }
                    if (filesList != null && filesList.length > 0) {
                        elem.setAttribute(CHILD_ATT, "1");
                        // the branch is already visited
                        // and this is an expanded directory
                        if (visitedDir.containsKey(f.getAbsolutePath())
                                || treeNodeExists) {
                            elem.setAttribute(OPEN_ATT, "true");
                            // Same as the ssh branch: the flag must be cleared before recursing so
                            // children render as items and only visited directories open further.
                            treeNodeExists = false;
                            for (int i = 0; i < filesList.length; i++) {
                                Element e = renderFiles(
                                        filesList[i].getPath(), doc, fileTypes);
                                if (e != null) {
                                    elem.appendChild(e);
                                }
                            }
                            return elem;
                        }// if visited
                    } else if (isDirectory) {
                        name = (name == null || name.equals("")) ? fullPath
                                : name;
                        name = name
                                + ((fileFilter == null) ? " (empty)" : "");
                        elem.setAttribute(TEXT_ATT, name);
                    }// is visited and children == 0

                }// else !isVisited
            }// else !isUseSSH

        } catch (Exception e) {
            log.error("Failed to render files", e);
        }

        return elem;
    }// method: FillTree

    /**
     * Add the root dirs to the tree XML returned to dhtmlxtree
     * 
     * @param doc
     *            , current available tree XML
     * @param e
     *            , parent Elemnt XML of the tree XML
     */
    protected void createRootDirsTree(Document doc, Element e) {
        // With no roots, the parent element is left without children.
        if (rootDirs.isEmpty()) {
            return;
        }
        String closeImg = null;
        String openImg = null;

        closeImg = "images/tree/folderClosed.gif";
        openImg = "images/tree/folderOpen.gif";
        HashMap fileTypes = new HashMap();
        for (int i = 0; (rootDirs != null && i < rootDirs.size()); i++) {
            String driver = (String) rootDirs.get(i);
            Element elem = doc.createElement(XTREE_ITEM_TAG);
            elem.setAttribute(TEXT_ATT, driver);
            elem.setAttribute(ID_ATT, driver);

            elem.setAttribute(IMAGE0_ATT, closeImg);
            elem.setAttribute(IMAGE1_ATT, openImg);
            elem.setAttribute(IMAGE2_ATT, closeImg);
            elem.setAttribute(IS_FOLDER_ATT, "1");

            // Over ssh every root's first level is fetched immediately and rendered through
            // renderFiles, which honours visitedDir and the selected path.
            if (helper.isUseSsh()) {
                // get the live data
                elem.setAttribute(CHILD_ATT, "1");
                XFileInfo[] filesInfoList = helper.getSshFileList(driver,
                        fileTypes);
                if (filesInfoList != null) {
                    Arrays.sort(filesInfoList, helper.sshComp);
                }
                if (filesInfoList != null && filesInfoList.length > 0) {
                    elem.setAttribute(OPEN_ATT, "true");
                    for (int j = 0; j < filesInfoList.length; j++) {
                        String fileId = filesInfoList[j].getDirectory()
                                + filesInfoList[j].getName();
                        Element el = renderFiles(fileId, doc, fileTypes);
                        if (el != null) {
                            elem.appendChild(el);
                        }// if el
                    }// for
                }// if exists
            } else {
                // show the "+" sign
                elem.setAttribute(CHILD_ATT, "1");

                // With one root, such as "/" on Unix, its first level is listed right away. With
                // several drive roots, each stays collapsed, so no drive is read until it is
                // expanded.
                if (rootDirs.size() == 1) {
                    // if not ssh then bring the files only when there is a
                    // single root
                    File f = new ZalmeRioFileWrapper(new File(driver));
                    // get the files list based on the current filter
                    File[] filesList = (fileFilter == null) ? f.listFiles() : f
                            .listFiles(fileFilter);
                    if (filesList != null
                            && filesList.length > helper.MAX_FILES_TO_SHOW) {
                        int filesCntr = filesList.length;
                        filesList = updateFileListSize(filesList);
                        elem.setAttribute(TEXT_ATT, driver + " (showing "
                                + helper.MAX_FILES_TO_SHOW + " out of "
                                + filesCntr + " files)");
                    }
                    // sort the files, directories first, by name
                    if (filesList != null) {
                        Arrays.sort(filesList, comp);
                    }
                    if (filesList != null && filesList.length > 0) {

                        elem.setAttribute(OPEN_ATT, "true");

                        for (int k = 0; k < filesList.length; k++) {

                            Element ele = renderFiles(filesList[k].getPath(),
                                    doc, fileTypes);
                            if (ele != null) {
                                elem.appendChild(ele);
                            }
                        }// for

                    }// filesList exists
                }// if has a single root
            }
            e.appendChild(elem);
        }

    }// method: create tree

    /**
     * Initialize the roots directories for the tree into the Lis of String
     * rootDirs;
     */
    private void initRootDirs() {

        if (!helper.isUseSsh()) {
            File[] rootDirList = File.listRoots();

            ArrayList list = new ArrayList();

            for (int j = 0; j < rootDirList.length; j++) {
                String driver = rootDirList[j].getAbsolutePath();
                // The roots "A:\" and "B:\" are never offered in the tree.
                if (!driver.equals("A:\\") && !driver.equals("B:\\")) {
                    list.add(rootDirList[j]);
                }
            }// for all root dirs

            File[] sortedRoots = (File[]) list.toArray(new File[list.size()]);

            Arrays.sort(sortedRoots, rootsComp);

            if (sortedRoots != null) {
                for (int i = 0; i < sortedRoots.length; i++) {
                    String driver = (sortedRoots[i].getAbsolutePath());
                    driver = (driver == null) ? "" : driver.replaceAll(
                            "\\\\", "/");
                    // Roots are stored as slash-form strings in the order produced by rootsComp.
                    rootDirs.add(i, driver);
                }
            }// if roots exist

        } else {
            // Over ssh, an absolute selected path (leading "/" or "\") becomes the only root.
            // Otherwise the remote home dir becomes selectedId, is marked in the visited/selected
            // maps so its branch opens, and "/" is the root.
            if (selectedId != null
                    && (selectedId.indexOf("\\") == 0 || selectedId
                            .indexOf("/") == 0)) {
                // an absolute selected path is used as the root
                selectedId = selectedId.replaceAll("\\\\", "/");
                rootDirs.add(selectedId);
            } else {
                selectedId = helper.getSshMedia().getHomeDir();
                helper.updateVisitedDirAndFiles(visitedDir, selectedDir,
                        selectedId);
                rootDirs.add("/");
            }
        }

    }// initialize

    /**
     * Return the root part of the input path.
     * <p>
     * For example: <br>
     * input: c:/dir1/dir2 return c:/ <br>
     * input: c:\dir1\dir2 return c:\ <br>
     * input: c:/dir1 return c:/ <br>
     * input: c:\dir1 return c:\ <br>
     * input: com1/dir1/dir2/dir3 return com1/ <br>
     * input: \\com1\dir1\dir2 return \\com1\dir1 <br>
     * 
     * @param path
     *            input path
     * @return new path that represents the root of the input path
     */
    private String getRoot(String path) {

        // Returns null for a null or empty path; over ssh the root is always "/".
        if (path == null || path.equals("")) {
            return null;
        }

        if (helper.isUseSsh()) {
            return "/";
        }

        if (path.startsWith("\\\\")) { // is remote directory
            return getRemoteDir(path);
        }

        int indx = path.indexOf("/");
        if (indx < 0) {
            indx = path.indexOf("\\");
        }
        // The first separator must sit past index 1 to cut there, e.g. "c:\dir1" gives "c:\" and
        // "com1/dir1" gives "com1/". A path whose first separator is at index 0 or 1 comes back
        // unchanged.
        if (indx > 1) {
            path = path.substring(0, indx + 1);
            return path;
        }

        return path;

    }// method: get root

    /**
     * First level node for remote dirs shows the host server name and the
     * first directory
     * <p>
     * For example: \\com1\dir1\dir2 return \\com1\dir1
     * 
     * @param path
     *            , input path
     * @return String as the root of the input remote path
     */
    private String getRemoteDir(String path) {
        if (path == null || path.equals("")) {
            return null;
        }
        // Drops the two leading backslashes of the UNC prefix.
        String remainder = path.substring(2, path.length());
        if (remainder == null || remainder.length() == 0) {
            return null;
        }
        int indx = remainder.indexOf("\\");
        if (indx < 0) {
            indx = remainder.indexOf("/");
        }
        // With no separator after the host, the host name is returned without the leading
        // backslashes.
        if (indx < 0) {
            return remainder;
        } else {
            // Worked example: for "\\com1\dir1\dir2", indx is 4. host becomes "\\com1", dir
            // becomes "\dir1\dir2", then "dir1", and the result is "\\com1\dir1".
            String host = path.substring(0, indx + 2);
            String dir = path.substring(indx + 2, path.length());
            if (dir == null || dir.length() == 0) {
                return host;
            } else {
                if (dir.charAt(0) == '\\' || dir.charAt(0) == '/') {
                    dir = dir.substring(1, dir.length());
                }
                indx = dir.indexOf("\\");
                if (indx < 0) {
                    indx = dir.indexOf("/");
                }
                if (indx > 0) {
                    dir = dir.substring(0, indx);
                }
                // The host and first directory are always joined with a backslash, whichever
                // separator the input used.
                host = host + "\\" + dir;

                return host;
            }
        }

    }

    public void updateVisitedDirAndFiles(HashMap visitedDir,
            HashMap selectedFiles, String path) {
        helper.updateVisitedDirAndFiles(visitedDir, selectedFiles, path);
    }

    /**
     * For tree filder set the wrapper files to be 'offline', meaning they were
     * already listed and no need to go and retrieve the childrens or info again
     * 
     * @param list
     *            File[], list of files to wrap
     * @return File[], the same array holding the wrapped files
     */
    protected File[] getListFiles(File[] list) {
        // The array is changed in place: each element is replaced by an offline ZalmeRioFileWrapper,
        // and the same array is returned. Null comes back as null.
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ZalmeRioFileWrapper wrapper = new ZalmeRioFileWrapper(list[i]);
                list[i] = wrapper;
                // mark files as offline
                wrapper.setOffline(true, false);
            }
            return (list);
        }
        return list;
    }

    /**
     * Compares two <code>File</code> objects by name. Directories are always
     * sorted before files.
     */
    private class DirsFirstComparator implements Comparator {
        DirsFirstComparator() {
        }

        /**
         * This method guaranties that directories will be always come before
         * files.
         */
        public int compare(Object o1, Object o2) {
            // Nulls sort first. Directories come before files, and names compare
            // case-insensitively. Each call asks the file system for isDirectory on both files.
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            File file1 = (File) o1;
            File file2 = (File) o2;

            if (file1.isDirectory()) {
                return (!file2.isDirectory()) ? -1 : file1.getName()
                        .toLowerCase().compareTo(
                                (file2.getName()).toLowerCase());
            } else {
                return (file2.isDirectory()) ? 1 : file1.getName()
                        .toLowerCase().compareTo(
                                (file2.getName()).toLowerCase());
            }
        }
    }

    /**
     * Compares two <code>File</code> objects by name.
     */
    private class DirsRootsFirstComparator implements Comparator {
        DirsRootsFirstComparator() {
        }

        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            File file1 = (File) o1;
            File file2 = (File) o2;

            // Only names are compared, case-insensitively; type is not considered.
            return file1.getName().toLowerCase().compareTo(
                    (file2.getName()).toLowerCase());
        }
    }

    public HashMap getSelectedDir() {
        return selectedDir;
    }

    public void setSelectedDir(HashMap selectedDir) {
        this.selectedDir = selectedDir;
    }

    public HashMap getSelectedFiles() {
        return selectedFiles;
    }

    public void setSelectedFiles(HashMap selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public HashMap getVisitedDir() {
        return visitedDir;
    }

    public void setVisitedDir(HashMap visitedDir) {
        this.visitedDir = visitedDir;
    }

    public List getRootDirs() {
        return rootDirs;
    }

    public void setRootDirs(List rootDirs) {
        this.rootDirs = rootDirs;
    }

    public boolean isTreeNodeExists() {
        return treeNodeExists;
    }

    public void setTreeNodeExists(boolean treeNodeExists) {
        this.treeNodeExists = treeNodeExists;
    }

    public String getCurrDir() {
        return currDir;
    }

    public void setCurrDir(String currDir) {
        this.currDir = currDir;
    }

    public String getTreeRootId() {
        return treeRootId;
    }

    public void setTreeRootId(String treeRootId) {
        this.treeRootId = treeRootId;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public boolean isSubmitAction() {
        return isSubmitAction;
    }

    public void setSubmitAction(boolean isSubmitAction) {
        this.isSubmitAction = isSubmitAction;
    }

    public void setUseSsh(boolean isUseSsh) {
        helper.setUseSsh(isUseSsh);
    }

    /**
     * Closing the connection with the server if is ssh.
     */
    public void closeConnection() {
        helper.closeConnection();
    }

    /**
     * Set the file filter. If the filter string is "dirOnly" only directories
     * are listed, otherwise no filter is used.
     * 
     * @param filterStr
     *            current String filter that will be use for this file provider
     *            dp
     */
    
    public void setFileFilter(String filterStr) {
         // The raw string goes to the helper for ssh listings. Locally, only "dirOnly" installs a
         // filter; any other value, including null, clears it.
         fileFilterStr = filterStr;
         helper.setFileFilter(fileFilterStr);
        if (filterStr != null && filterStr.equals("dirOnly")) {
            FileFilter ff = new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };
            fileFilter = ff;
        } else {
            fileFilter = null;
        }
    }

    
    public void setFileNameFilter(String fileNameFilter) {

      
    }

   
    /**
     * Precondition: callers use this only when filesList.length exceeds MAX_FILES_TO_SHOW. With a
     * shorter list, the sizes below can exceed the sublists and subList throws. Directories and
     * files are split, each part is ordered by helper.compFilesTime, and the first entries of each
     * are kept up to the cap.
     */
    protected File[] updateFileListSize(File[] filesList) {
        if (filesList == null) {
            return filesList;
        }
        List dirList = new ArrayList();
        List fList = new ArrayList();
        for (int i = 0; i < filesList.length; i++) {
            if (filesList[i].isDirectory()) {
                dirList.add(filesList[i]);
            } else {
                fList.add(filesList[i]);
            }
        }
        // sort all directories and files by time stamp
        Collections.sort(dirList, helper.compFilesTime);
        Collections.sort(fList, helper.compFilesTime);
        int dirSize;
        int fSize;
        // Integer half of the cap; each list is compared against it to decide which side gets
        // trimmed.
        int midSize = helper.MAX_FILES_TO_SHOW / 2;
        // Worked example with a cap of 100 (midSize 50). 80 dirs and 300 files keep 50 of each. 30
        // dirs and 200 files keep all 30 dirs and 70 files. 120 dirs and 20 files keep 80 dirs and
        // all 20 files.
        if (fList.size() > midSize && dirList.size() > midSize) {
            // if both dir and files size are greater than the max then we
            // cut both using the midSize so each will get half of the
            // max
            dirSize = midSize;
            fSize = midSize;
        } else if (fList.size() > midSize) {
            // else we can give directories the number they have and
            // cut file list to be equal to the difference between the
            // max and the dirSize
            fSize = helper.MAX_FILES_TO_SHOW - dirList.size();
            dirSize = dirList.size();
        } else {
            // if even the file list is less then the max then we can
            // cut the directories to be equal to the difference between
            // the max and fList size
            dirSize = helper.MAX_FILES_TO_SHOW - fList.size();
            fSize = fList.size();
        }
        // subList returns a view, so it is copied into a new list before the files are appended.
        // Appending to the view would write into the backing directory list.
        dirList = new ArrayList(dirList.subList(0, dirSize));
        dirList.addAll(fList.subList(0, fSize));
        // Directories come first in the result, then files, each in compFilesTime order; callers
        // sort by name afterwards.
        return (File[]) dirList.toArray(new File[dirList.size()]);
    }
    
}
