/*
 * Builds the XML for a two-level tree: one root report item whose children are its runtimes, each
 * checked when its id is in the selected set. The constructor sorts the runtimes newest first,
 * then getTreeXML builds a DOM through renderReportRuntimesList, which calls renderRootReport once
 * and renderReportRuntime per runtime, and serializes it with XMLUtil. Missing input, a thrown
 * exception or a null tree all yield a fixed single-item error tree with red text. Runtime labels
 * use the date pattern from the "htmlInputDateFormat" property, defaulting to "MM/dd/yyyy
 * HH:mm:ss".
 */
package zalmerio.eye.site.ui.tree;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class ReportRuntimesRenderer {

	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");

	/**
	 * Field initializers run in source order, so format is already set when this formatter is
	 * built.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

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

	public static final String ENABLE_RADIO_BUTTONS_ATT = "enableradiobuttons";

	public static final String DISABLED_ATT = "disabled";

	public static final String IMAGE_WIDTH_ATT = "imwidth";

	public static final String IMAGE_HEIGHT_ATT = "imheight";

	public static final String SELECTED_ATT = "select";

	/**
	 * The closed-folder image is used for im0 and im2 and the open one for im1, on both the root
	 * and runtime items.
	 */
	String closeImg = MenuUtil.imageFolderClose;
	String openImg = MenuUtil.imageFolderOpen;

	protected Report root = null;
	protected ReportRuntime[] runtimes = null;
	protected HashSet selectedReportRuntimesSet = new HashSet();
	protected boolean treeNodeExists = false;
	protected String selectedRootId = "";
	protected String errorMsg = "";
	protected ReportRuntimesComparator comp = new ReportRuntimesComparator();

	/**
	 * Creates an instance.
	 */
	public ReportRuntimesRenderer (Report root, ReportRuntime[] runtimes, HashSet selectedReportRuntimesSet){
		this.root = root;
		this.runtimes = runtimes;
		// The sort reorders the caller's array itself, and runtimes must not be null or this call
		// throws before getTreeXML can report it.
		Arrays.sort(this.runtimes,comp);
		this.selectedReportRuntimesSet = selectedReportRuntimesSet;
	}

	/**
	 * Returns the tree XML of the report and its runtimes,
	 * or an error tree if it could not be built.
	 */
	public String getTreeXML(){
		// The error tree is written as a literal string instead of through the DOM, so it does not
		// depend on XMLUtil.
		if (this.root == null || this.runtimes == null || this.runtimes.length == 0) {
			this.errorMsg = "No report runtimes were found.";
			return new StringBuilder().append("<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"images/tree/close2.gif\" text=\"").append(errorMsg).append("\"").append("/></tree>").toString();
		}

		Document doc = null;
		Element elem = null;
		try {
			doc = XMLUtil.buildXml();
			// When treeNodeExists is true nothing is rendered, elem stays null and the method
			// falls through to the error tree below.
			if (!treeNodeExists){
				elem = renderReportRuntimesList(doc);
			}
			}catch (Exception exc){
				// A message already set in errorMsg is kept; only an empty or null one is replaced
				// by the default text.
				errorMsg = errorMsg == null || errorMsg.length() == 0 ? "Failed to generate logs." : errorMsg;
				return new StringBuilder().append("<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"images/tree/close2.gif\" text=\"").append(errorMsg).append("\"").append("/></tree>").toString();
			}
		if (elem != null){
			return XMLUtil.getXml(elem,true);
		}
		errorMsg = errorMsg == null || errorMsg.length() == 0 ? "Failed to generate logs" : errorMsg;
		return new StringBuilder().append("<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"images/tree/close2.gif\" text=\"").append(errorMsg).append("\"").append("/></tree>").toString();
	}

	protected Element renderRootReport(Document doc) {
		Element elem = null;
		elem =  doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(ID_ATT, this.root.getId());
		elem.setAttribute(TEXT_ATT, root.getReportName());
		// The root is marked as having children and opened, and has no checkbox, so only runtime
		// items can be checked.
		elem.setAttribute(CHILD_ATT,"1");
		elem.setAttribute(OPEN_ATT,"true");
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		elem.setAttribute(NO_CHECKBOX_ATT,"1");
		return elem;
	}

	/**
	 * Renders the root report with its runtimes as children.
	 */
	protected Element renderReportRuntimesList(Document doc) {
		Element elem = null;
		elem =  doc.createElement(XTREE_TAG);
		elem.setAttribute(ID_ATT, "0");
		Element rootElem = renderRootReport(doc);
		for (int i = 0; i < this.runtimes.length; i++) {
			ReportRuntime runtime = runtimes[i];
			Element e = renderReportRuntime(runtime,doc);
			if (e != null){
				rootElem.appendChild(e);
			}
		}
		elem.appendChild(rootElem);
		return elem;
	}

	protected Element renderReportRuntime(ReportRuntime runtime, Document doc) {
		Element elem = null;

	   if (runtime == null){
		   return null;
	   }
	   String id = runtime.getId();
	   // A time of -1 marks a missing value: running time becomes an empty string, start and end
	   // become "N/A".
	   String generationTime = ((runtime.getRunningTime() == -1l) ? "" : dateFormat.format(new Date(runtime.getRunningTime())));
	   String startTime = ((runtime.getStartTime() == -1l) ? "N/A" : dateFormat.format(new Date(runtime.getStartTime())));
	   String endTime = ((runtime.getEndTime()  == -1l) ? "N/A" : dateFormat.format(new Date(runtime.getEndTime() )));
	   String name = null;
	   // If either bound is missing the label is the running time alone, e.g. start 09:00, end -1
	   // gives the formatted running time (or an empty label if that is also -1); with both set it
	   // reads "start - end".
	   if (startTime.equals("N/A") || endTime.equals("N/A")){
		   name = generationTime;
	   }else {
		   name = new StringBuilder().append(startTime).append(" - ").append(endTime).toString();
	   }

		elem =  doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(ID_ATT, id);
		elem.setAttribute(TEXT_ATT, name);
		// Membership is tested on the runtime's id string, so the set must hold ids, not
		// ReportRuntime objects.
		if (selectedReportRuntimesSet != null && selectedReportRuntimesSet.contains(id)){
			elem.setAttribute(CHECKED_ATT, "1");
		}
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);


		return elem;
	}


	/**
	 * @param selectedRootId The selectedRootId to set.
	 */
	public void setSelectedRootId(String selectedRootId) {
		this.selectedRootId = selectedRootId;
	}

	/**
	 * @param treeNodeExists The treeNodeExists to set.
	 */
	public void setTreeNodeExists(boolean treeNodeExists) {
		// Setting this to true makes getTreeXML return the error tree instead of the runtimes.
		this.treeNodeExists = treeNodeExists;
	}


	// Orders runtimes by running time, newest first
	private class ReportRuntimesComparator implements Comparator {
		ReportRuntimesComparator(){}
		public int compare(Object o1, Object o2) {
			// The difference is o2 minus o1, so a later running time sorts first; e.g. o1=100,
			// o2=300 gives 200, mapped to 1, placing o1 after o2. Mapping the sign avoids
			// truncating the long difference to an int.
			long diff = ((ReportRuntime)o2).getRunningTime() - ((ReportRuntime)o1).getRunningTime();
			return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
		}
	}

}
