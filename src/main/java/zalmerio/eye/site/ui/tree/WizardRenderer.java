package zalmerio.eye.site.ui.tree;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardRootNode;
import zalmerio.eye.admin.wizards.common.scanner.InfoNode;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerResult;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Renders a tree of wizard nodes in xTree xml format.
 */
public class WizardRenderer {
  // starting tag of the tree in xTree format
  public static final String XTREE_TAG = "tree";
  // starting tag of the treeItem in xTree format
  public static final String XTREE_ITEM_TAG = "item";
  // this attribute is used as ID,
  // it should have unique(!) value in a tree
  public static final String ID_ATT = "id";
  // text attribute
  public static final String TEXT_ATT = "text";
  // image of the node when closed
  public static final String IMAGE0_ATT = "im0";
  // image of the node when open
  public static final String IMAGE1_ATT = "im1";
  // second image of the node when closed
  public static final String IMAGE2_ATT = "im2";
  // attribute for the style of the node
  public static final String STYLE_ATT = "style";
  // this attribute contains "1" if node is expanded
  public static final String OPEN_ATT = "open";
  // callback attribute
  public static final String CALL_ATT = "call";
  // this attribute contains "1" if node has child nodes
  public static final String CHILD_ATT = "child";
  // name attribute
  public static final String NAME_ATT = "name";
  // this attribute contains "1" if node is checked
  public static final String CHECKED_ATT = "checked";
  // this attribute marks a node that has no checkbox
  public static final String NO_CHECKBOX_ATT = "nocheckbox";
  // this attribute contains "1" if child nodes are render as radio buttons
  public static final String ENABLE_RADIO_BUTTONS_ATT = "enableradiobuttons";
  // this attribute contains "1" if node is disabled
  public static final String DISABLED_ATT = "disabled";
  // this attribute contains image width in pixels
  public static final String IMAGE_WIDTH_ATT = "imwidth";
  // this attribute contains image height in pixels
  public static final String IMAGE_HEIGHT_ATT = "imheight";
  // this attribute contains "1" if node is selected/focused
  public static final String SELECTED_ATT = "select";
  // max count of child nodes which will be displayed
  public final int MAX_FILES_TO_SHOW = Configuration.getInstance().getPropertiesManager()
  .getPropertyAsInt("zalmerio.eye.site.ui.tree.maxFilesToShow", 500);

  // increment to initiate node ID
  private static int INNER_CNTR = 1;
  
  protected HashMap dirsMap = new HashMap();
  protected HashMap logsMap = new HashMap();
  protected HashMap scannerLogsMap = new HashMap();
  // base directory root
  protected String rootDir = "";
  // root node of the tree that we render
  protected WizardNode rootNode = null;
  // error message (filesystem or nodes absence, etc)
  protected String errorMsg = "";
  // select (or not) all checkboxes in tree
  protected boolean checktAll = false;
  // if true only the selected module node is rendered
  protected boolean treeNodeExists;
  // if true whole tree is created
  protected boolean createWholeTree = true;
  // selected module id if treeNodeExists is true
  protected String selectedModuleId = "";
  // total number of tree items
  protected int totalItems = 0;
  
  public WizardRenderer() {
  }
  
  public WizardRenderer(WizardNode _rootNode) {
    this.rootNode = _rootNode;  
  }
  
  /**
   * Builds the xTree XML for the current settings. It never returns null: an absent root, a root
   * with no children, an exception or a null element each yield a one-item tree holding errorMsg.
   */
  public String getTreeXML() {
    if(rootNode == null || rootNode.getChilds().size() == 0) {
      errorMsg = "No logs were found";
      StringBuffer document = new StringBuffer("<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"images/tree/close2.gif\" text=\"");
      document.append(errorMsg).append("\"").append("/></tree>");
      return document.toString();
    }
    
    Document doc = null;
    Element elem = null;
    
    try {
      doc = XMLUtil.buildXml();
      if(!treeNodeExists) {
        // the whole tree is created only when there are few items
        createWholeTree = (totalItems < MAX_FILES_TO_SHOW);
        elem = renderNodesList(doc);
      } 
      else {
        // If selectedModuleId matches no node, this yields null and the error tree below is
        // returned.
        elem = renderNode(getWizardNodeById(rootNode, selectedModuleId), doc, true, false);
      }
    } catch (Exception exc) {
      // A message already set in errorMsg is kept; only an empty one is replaced by the default.
      errorMsg = (errorMsg == null || errorMsg.length() == 0) ? 
        "Failed to generate logs." : errorMsg;
      StringBuffer document = new StringBuffer("<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" ");
      document.append("im0=\"images/tree/close2.gif\" text=\"").append(errorMsg).append("\"").append("/></tree>");
      return document.toString();
    }
    
    if(elem != null) {
      return XMLUtil.getXml(elem, true);
    }
    
    errorMsg = (errorMsg == null || errorMsg.length() == 0) ? 
      "Failed to generate logs" : errorMsg;
    StringBuffer _document = new StringBuffer("<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" ");
    _document.append("im0=\"images/tree/close2.gif\" text=\"").append(errorMsg).append("\"").append("/></tree>");
    
    return _document.toString();
  }
    
  /**
   * Builds the top "tree" element with id "0" and renders each root child under it. Children for
   * which renderNode returns null are skipped.
   */
  protected Element renderNodesList(Document doc) {
    Element elem = null;
    // create top-level element
    elem = doc.createElement(XTREE_TAG);
    // xTree needs main tag attribute id which will be the root id
    elem.setAttribute(ID_ATT, "0");
    // add information for directories and log files
    List childs = rootNode.getChilds();
    Element e = null;
    for (int i = 0; i < childs.size(); i++) {
      WizardNode node = (WizardNode)childs.get(i);
      e = renderNode(node, doc, false, createWholeTree);
      if(e != null) {
        elem.appendChild(e);
      }
    }
    return elem;
  }
  
  /**
   * This method creates xml tree elements which are needed by xTree.
   * 
   * @param node WizardNode instance - objects from site.
   * @param doc org.w3c.dom.Document instance
   * @param nodeExists if true we create only node and childs (not subchilds infos)
   * @param showFullTree if true we show full tree
   * @return org.w3c.dom.Element instance
   */
  protected Element renderNode(WizardNode node, Document doc, 
    boolean nodeExists, boolean showFullTree) {
    Element elem = null;
    // The root is never rendered as an item. The internal-nodes branch below is dropped together
    // with its whole subtree.
    if(node == null || (node instanceof WizardRootNode)) {
      return null;
    }
    
    String closeImg = "";
    String openImg = "";
    String id = node.getID();
    
    if(id != null && id.equals("ZalmerioInternalNodes")) {
      return null;
    }
    
    // The generated id is written back to the node, so later lookups by id see the same value.
    // With the clock at 1000 ms and the counter at 3, the id is "1003".
    if(id == null) {
      // create our own id as long offset
      String newId = String.valueOf(System.currentTimeMillis() + INNER_CNTR);
      INNER_CNTR++;
      node.setID(newId);
      id = newId;
    }
    
    // Ids use forward slashes, so "C:\logs\a.log" becomes "C:/logs/a.log". The lookup methods
    // below normalize the same way before comparing.
    id = id.replaceAll("\\\\", "/");
    // A node rendered on its own becomes the top "tree" element, so the result is a complete xTree
    // document rooted at that module.
    elem = doc.createElement(nodeExists ? XTREE_TAG : XTREE_ITEM_TAG);
    elem.setAttribute(ID_ATT, id);
    
    String name = node.getName();
      
    // FOR MODULES
    if(node instanceof WizardModuleNode) {
      elem.setAttribute(TEXT_ATT, name);
      
      if(checktAll && !treeNodeExists) {
        elem.setAttribute(CHECKED_ATT, "1");
      }

      closeImg = MenuUtil.imageFolderClose;
      openImg = MenuUtil.imageFolderOpen;
      List childs = node.getChilds();
      // Children are not emitted here. The child flag alone still marks the node as expandable.
      if(!treeNodeExists && !createWholeTree && isScannerNodeInChilds(childs)) {
        elem.setAttribute(CHILD_ATT, "1");
      }
      else {
        elem.setAttribute(CHILD_ATT, "1");
        // show at most MAX_FILES_TO_SHOW child nodes
        if(childs != null && childs.size() > MAX_FILES_TO_SHOW) {
          int size = childs.size();
          // With 1200 children and the default limit, only the first 500 are rendered, and the
          // text reads "name (showing 500 nodes out of 1200)".
          childs = childs.subList(0, MAX_FILES_TO_SHOW);
          elem.setAttribute(TEXT_ATT, name + 
            " (showing " + MAX_FILES_TO_SHOW + " nodes out of " + size + ")");
        }
        
        // Children of a module are only emitted, expanded, for the selected node or for a full
        // tree. They are rendered as items, because nodeExists is passed as false.
        if(nodeExists || showFullTree) {
          elem.setAttribute(OPEN_ATT, "1");
          // add child (if any) info
          Element e = null;
          WizardNode childNode = null;
          for (int i = 0; i < childs.size(); i++) {
            childNode = (WizardNode)childs.get(i);
            e = renderNode(childNode, doc, false, showFullTree);
            if(e != null) {
              elem.appendChild(e);
            }
          }
        }
      }
    }
    // FOR SCANNER RESULTS
    else if(node instanceof  WizardScannerResult) {
      closeImg = MenuUtil.imageDoc;
      openImg = MenuUtil.imageDoc;
      List childs = node.getChilds();
      // A scanner result with children gets no checkbox state. Its children are grouped under a
      // virtual "Templates" node instead of being attached directly.
      if(childs.size() > 0) {
        elem.setAttribute(TEXT_ATT, name);
        elem.setAttribute(CHILD_ATT, "1");
        elem.setAttribute(OPEN_ATT, "1");
        // at this point we must create virtual Templates node and add
        // TemplateInfo nodes as its childs
        Element templatesNodeElem = createTemplatesVirtualNode(doc, id);
        Element e = null;
        WizardNode childNode = null;
        for (int i = 0; templatesNodeElem != null && i < childs.size(); i++) {
          childNode = (WizardNode)childs.get(i);
          e = renderNode(childNode, doc, nodeExists, showFullTree);
          if(e != null) {
            templatesNodeElem.appendChild(e);
          }
        }
        if(templatesNodeElem != null) {
          elem.appendChild(templatesNodeElem);
        }
      }
      else {
        WizardScannerResult result = (WizardScannerResult)node;
        String txt = name;
        // For name "a.log" and description "3 templates", the text is "a.log (3 templates)". An
        // empty description leaves the name alone.
        txt += (result.getTxtDescription().length() == 0) ? "" :
          (" (" + result.getTxtDescription() + ")");
        elem.setAttribute(TEXT_ATT, txt);
        if(checktAll && !treeNodeExists) {
          elem.setAttribute(CHECKED_ATT, "1");
        }
      }
    }
    // FOR TEMPLATE INFO
    // ID is parent node ID followed by "#" and the node ID.
    else if(node instanceof InfoNode) {
      InfoNode _info = (InfoNode)node;
      String txt = name;
      if(_info.getTxtDescription() != null) {
        txt += " " + _info.getTxtDescription();
      }
      // Prefixing the parent id keeps template ids unique across scanner results that share one.
      // Parent "C:\logs\a.log" with id "t1" gives "C:/logs/a.log#t1".
      String parentId = _info.getParent().getID();
      String nodeId = parentId + "#" + id;
      elem.setAttribute(ID_ATT, nodeId.replaceAll("\\\\", "/"));
      elem.setAttribute(TEXT_ATT, txt);
      closeImg = MenuUtil.imageFilterClose;
      openImg = MenuUtil.imageFilterOpen;
    }
    else {
      // Any other node type is always checked, whatever checktAll is.
      elem.setAttribute(TEXT_ATT, name);
      elem.setAttribute(CHECKED_ATT, "1");
      closeImg = MenuUtil.imageDoc;
      openImg = MenuUtil.imageDoc;
    }

    elem.setAttribute(IMAGE0_ATT, closeImg);
    elem.setAttribute(IMAGE1_ATT, openImg);
    // The second closed image repeats the closed image.
    elem.setAttribute(IMAGE2_ATT, closeImg);
    
    return elem;
  }
  
  /**
   * Builds the expanded "Templates" group item, which has no checkbox and whose children are radio
   * buttons. Parent "C:/logs/a.log" gives the id "Templates_C:_logs_a.log".
   */
  protected Element createTemplatesVirtualNode(Document doc, String parentId) {
    Element elem = doc.createElement(XTREE_ITEM_TAG);
    String id = "Templates_" + parentId;
    id = id.replaceAll("/", "_");
    elem.setAttribute(ID_ATT, id);
    elem.setAttribute(TEXT_ATT, "Templates");
    // this node has no checkbox
    elem.setAttribute(NO_CHECKBOX_ATT, "true");
    elem.setAttribute(IMAGE0_ATT, MenuUtil.imageVerifierClose);
    elem.setAttribute(IMAGE1_ATT, MenuUtil.imageVerifierOpen);
    elem.setAttribute(IMAGE2_ATT, MenuUtil.imageVerifierClose);
    elem.setAttribute(CHILD_ATT, "1");
    elem.setAttribute(OPEN_ATT, "1");
    // child nodes are rendered as radio buttons
    elem.setAttribute(ENABLE_RADIO_BUTTONS_ATT, "1");
    return elem;
  }
  
  /**
   * Returns true as soon as one child is a scanner result. Returns false for a null or empty list.
   */
  protected boolean isScannerNodeInChilds(List childs) {
    boolean found = false;
    if(childs == null || childs.size() == 0) {
      return found;
    }
    for (int i = 0; !found && i < childs.size(); i++) {
      found = (childs.get(i) instanceof WizardScannerResult) ? true : false;
    }
    return found;
  }

  public void setRootDir(String rootDir) {
    this.rootDir = rootDir;
  }

  public void setChecktAll(boolean selectAll) {
    this.checktAll = selectAll;
  }
  
  public void setTotalItems(int totalItems) {
    this.totalItems = totalItems;
  }

  public boolean isTreeNodeExists() {
    return treeNodeExists;
  }

  public void setTreeNodeExists(boolean treeNodeExists) {
    this.treeNodeExists = treeNodeExists;
  }
  
  /**
   * Depth-first search, parent before children, where the first match wins. The given id must
   * already use forward slashes, since only the node's id is normalized. A null or empty id
   * returns null.
   */
  protected WizardNode getWizardNodeById(WizardNode node, String id) {
    if(node == null || id == null || id.length() == 0) {
      return null;
    }
    String nodeId = node.getID().replaceAll("\\\\", "/");
    if(nodeId.equals(id)) {
      return node;
    }
    WizardNode _node = null;
    List childs = node.getChilds();
    for (int i=0; childs != null && i < childs.size(); i++) {
      _node = getWizardNodeById((WizardNode)childs.get(i), id);
      if(_node != null) {
        return _node;
      }
    }
    
    return null;
  }
  
  public void setSelectedModuleId(String selectedModuleId) {
    this.selectedModuleId = selectedModuleId;
  }
  
  /**
   * Adds the normalized id of every descendant of parentId as both key and value. The parent's own
   * id is not added. A null map is created, and the same map is returned so recursive calls fill
   * it.
   */
  public static HashMap getChildrensIds(WizardNode rootNode, String parentId, HashMap childrens) {
    if(childrens == null) {
      childrens = new HashMap();
    }
    if(rootNode == null || parentId == null || parentId.length() == 0) {
      return childrens;
    }
    
    WizardNode parentNode = rootNode.getChildById(rootNode, parentId);
    if(parentNode == null) {
      return childrens;
    }
    
    String id = "";
    List list = parentNode.getChilds();
    for (int i=0; list != null && i < list.size(); i++) {
      WizardNode node = (WizardNode)list.get(i);
      if(node != null) {
        id = node.getID().replaceAll("\\\\", "/");
        childrens.put(id, id);
        childrens = WizardRenderer.getChildrensIds(node, id, childrens);
      }
    }
    
    return childrens;
  }
}
