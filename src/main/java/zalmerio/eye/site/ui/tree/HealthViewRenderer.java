/*
 * Extends ModuleMemberRenderer to add tree items below a Log module member in a health view. For a
 * member of type "Log", it fetches that log's computation results from the model, splits the
 * member results into Filter and Subject groups, and adds a "filters" and a "subjects" folder item
 * that hold rendered children. renderComputationResults recurses through MultiComputationResults,
 * building node ids from parent id, counter and type. While renderChildren stays false it returns
 * null, so the folders are added without children.
 */
package zalmerio.eye.site.ui.tree;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.reports.health.ui.HealthViewModel;

public class HealthViewRenderer extends ModuleMemberRenderer {

	/**
	 * Gates all child rendering; it starts false.
	 */
	boolean renderChildren = false;
	HealthViewModel model;
	String type;
	
	public HealthViewRenderer(HealthViewModel model) {
    	this.model = model;
    }

    public void renderModuleMember(Element elem, ModuleMember member, Document doc, boolean treeNodeExists, ModuleMember parent, String appIdToAppend) {
    	// Shadows the type field; the member's own type drives rendering.
    	String type = member.getType();
    	String id = member.getId();
    	
    	// Members lacking a type or id get nothing added.
    	if (type == null || id == null) {
    		return;
    	}
    	
    	if (type.equals("Log")) {
    		// The result is cast to LogComputationResults below and throws ClassCastException if
    		// it is another kind.
    		ComputationResults compResults = model.getComputationResultsByTypeAndId(type, id);
    		
    		if (compResults == null) {
    			return;
    		}
    		
    		LogComputationResults logCompResults = (LogComputationResults)compResults;
    		
    		//group member results into filters and subjects
    		List filters = new ArrayList();
    		List subjects = new ArrayList();
    		
    		// Results of types other than Filter and Subject are dropped, and a null array here
    		// would throw.
    		ComputationResults[] results = logCompResults.getMembersResults();
    		for (int i = 0; i < results.length; i++) {
    			if (results[i].getType().equals("Filter")) {
    				filters.add(results[i]);
    			} else if (results[i].getType().equals("Subject")) {
    				subjects.add(results[i]);
    			}
    		}
    		    		
    		ComputationResults[] filtersCompResults = (ComputationResults[])filters.toArray(new ComputationResults[filters.size()]);
    		ComputationResults[] subjectsCompResults = (ComputationResults[])subjects.toArray(new ComputationResults[subjects.size()]);
    		
    		boolean hasMembers = false;

    		//add root element for filters
    		if (filtersCompResults.length > 0) {
    			hasMembers = true;
    			Element filterRoot = doc.createElement("item");
    			filterRoot.setAttribute("text", "filters");
    			// The group-plus-log-id form, e.g. "Filter-42", keeps the two folders' ids
    			// distinct.
    			filterRoot.setAttribute("id", "Filter-" + id);
    			filterRoot.setAttribute("im0", MenuUtil.imageFilterClose);
	    		filterRoot.setAttribute("im1", MenuUtil.imageFilterOpen);
	    		filterRoot.setAttribute("im2", MenuUtil.imageFilterClose);
    			elem.appendChild(filterRoot);
    			for (int i = 0; i < filtersCompResults.length; i++) {
    				ComputationResults child = filtersCompResults[i];
    				// renderComputationResults also rejects these cases itself, so this check only
    				// skips the call.
    				if (renderChildren || child instanceof MultiComputationResults) {
    					Element e = renderComputationResults(child, doc, false, logCompResults, appIdToAppend);
    					if (e != null) {
    						filterRoot.appendChild(e);
    					}
    				}
    			}
    		}
    		//add root element for subjects
    		if (subjectsCompResults.length > 0) {
    			hasMembers = true;
    			Element subjectsRoot = doc.createElement("item");
    			subjectsRoot.setAttribute("text", "subjects");
    			subjectsRoot.setAttribute("id", "Subject-" + id);
    			subjectsRoot.setAttribute("im0", MenuUtil.imageFilterClose);
	    		subjectsRoot.setAttribute("im1", MenuUtil.imageFilterOpen);
	    		subjectsRoot.setAttribute("im2", MenuUtil.imageFilterClose);
    			elem.appendChild(subjectsRoot);
    			for (int i = 0; i < subjectsCompResults.length; i++) {
    				ComputationResults child = subjectsCompResults[i];
    				if (renderChildren || child instanceof MultiComputationResults) {
	    				Element e = renderComputationResults(child, doc, false, logCompResults, appIdToAppend);
	    				if (e != null) {
	    					subjectsRoot.appendChild(e);
	    				}
    				}
    			}
    		}
    		// Marks the log as expandable when either folder was added.
    		if (hasMembers) {
    			elem.setAttribute("child", "1");
    		}
    	} else {
    		return;
    	}
    }
    
    public Element renderComputationResults(ComputationResults member, Document doc, 
            boolean treeNodeExists, ComputationResults parent, String appIdToAppend) {
		
		// Only multi-results nodes are rendered, and only while renderChildren is true.
		if (member == null || !(member instanceof MultiComputationResults) || !renderChildren) {
			return null;
		}
		
        String name = member.getName();
        String type = member.getType();
        
        String closeImg = MenuUtil.imageDoc;
        String openImg = MenuUtil.imageDoc;
        
        String widgetId = member.getId();
        
        // Id parts are applied in order: parent prefix, counter suffix, type prefix, e.g. parent
        // "p", id "x", counter 5, type "Filter" give "Filter-p$x[5]".
        if (parent != null && addParentIdToNodeId) {
        	widgetId = parent.getId() + "$" + widgetId;
        } 
        
        if (isUseUniqueIds()) {
    		// The counter is shared across calls, so each rendered node gets a different suffix.
    		widgetId += "[" + counter + "]";
    		counter++;
    	}
        
        if (addTypeToId && type != null && type.length() > 0) {
        	widgetId = type + "-" + widgetId;
        }
        
        // Double quotes become single quotes, then each backslash is doubled, e.g. a"b\c becomes
        // a'b\\c.
        name = (name == null ? "" : name.replaceAll("\"", "'"));
        name = name.replaceAll("\\\\", "\\\\\\\\");
        String extraText = null;
		
		Element elem = null;
		
        if (!treeNodeExists) {
        	elem = doc.createElement("item");
            elem.setAttribute("text", name + (extraText != null ? extraText : ""));
            elem.setAttribute("id", widgetId);
        	 
            elem.setAttribute("im0", closeImg);
            elem.setAttribute("im1", openImg);
            elem.setAttribute("im2", closeImg);
        }
	
        MultiComputationResults multi = null;
        ComputationResults[] members = null;
        if (member instanceof MultiComputationResults) {
        	multi = (MultiComputationResults)member;
        	members = multi.getMembersResults();
        	if (members != null) {
        		for (int i = 0; i < members.length; i++) {
        			ComputationResults child = members[i];
        			// This node is passed as parent so children's ids can carry its id, and false
        			// is passed so children always get elements.
        			Element e = renderComputationResults(child, doc, false, multi, appIdToAppend);
        			if (e != null) {
        				elem.appendChild(e);
        			}
        		}
        	}
        }
        if (hasModuleMembers(mod, appIdToAppend)) {
    		elem.setAttribute("child", "1");
    	}
        
        return elem;
    }
    
    public String getType() {
    	return type;
    }
    
    public void setType(String type) {
    	this.type = type;
    }

}
