/*
 * Builds the issue-tracking menu group. After the base configuration it appends a separator and
 * one item per configured tracker, each copied from the same element, with the tracker id added to
 * the item id and put into the link. With no trackers it stops, unless this is a "testing" build.
 * The per-user overload shows the group only to users with openIssue permission, and with no
 * trackers only to those who also hold issueTrackingSettings.
 */
package zalmerio.eye.issuetracking.ui;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingManager;
import zalmerio.eye.menu.MenuGroup;
import zalmerio.eye.menu.MenuItem;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserEnvironment;

public class IssueTrackingMenuItem extends MenuGroup {

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		//add a separator and one item per configured issue tracker
		
		IssueTrackingManager mgr = IssueTrackingManager.getInstance();
		IssueTracking[] tracking = mgr.getIssueTrackingList();
		
		if ((tracking == null || tracking.length == 0) && !SiteManagment.getInstance().isUsingBuildType("testing")) {
			return;
		}
		
		MenuItem item = new MenuItem();
		// The separator is configured from a new, empty MenuItem element rather than from elem.
		Element e = elem.getOwnerDocument().createElement("MenuItem");
		item.setConfiguration(e);
		item.name = "-";
		addItem(item);		
				
		for (int i = 0; i < tracking.length; i++) {
				
			IssueTracking issueTracking = tracking[i];
					
			item = new MenuItem();
			item.setConfiguration(elem);
					
			String id = issueTracking.getId();

			item.id = item.id + "_" + id;
					
			String trackerName = issueTracking.getName();
					
			// Names longer than 12 characters are cut to 10 plus "...", so "Project Tracker X"
			// becomes "Project Tr...".
			if (trackerName.length() > 12) {
				trackerName = trackerName.substring(0, 10) + "...";
			}
					
			item.name =  item.name + " in " + trackerName;
					
			// The [ISSUE_TRACKING_ID] placeholder in the copied link becomes this tracker's id;
			// the generic item below replaces it with an empty string.
			item.link = item.link.replaceAll("\\[ISSUE_TRACKING_ID\\]", id);
			
			addItem(item);
		}
				
		if (tracking.length == 0) {
			
			item = new MenuItem();
			item.setConfiguration(elem);
			item.link = item.link.replaceAll("\\[ISSUE_TRACKING_ID\\]", "");
			item.name =  item.name + "...";
			
			addItem(item);
		}
	}
	
	@Override
	public void setConfiguration(Element elem, UserSecurity user, UserEnvironment env) {
		
		if (WebSecurityManager.getInstance().isHavePermission(user, "openIssue")) {
			
			IssueTrackingManager mgr = IssueTrackingManager.getInstance();
			IssueTracking[] tracking = mgr.getIssueTrackingList();
	
			if ((tracking == null || tracking.length == 0) 
					&& !WebSecurityManager.getInstance().isHavePermission(user, "issueTrackingSettings")) {
				return;
			}
			
			this.setConfiguration(elem);
		}
	}
	
	
	@Override
	public void updateConfiguration(Document doc, Element elem) {
		super.updateConfiguration(doc, elem);
		elem.setAttribute("classKey", getClass().getName());
	}
}
