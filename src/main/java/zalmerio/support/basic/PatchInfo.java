/*
 * Describes one patch by version, build, description and a millisecond timestamp, rendering it as
 * a "Patch" element or a one-line summary. Both renderers branch on the inherited exists flag: an
 * existing patch adds description and date, while a missing one gets only version, build and an
 * absence marker.
 */
package zalmerio.support.basic;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class PatchInfo extends SupportInfo{

	public static final String PATCH_TAG = "Patch";
	public static final String VERSION_ATT = "version";
	public static final String BUILD_ATT = "build";
	private static final long serialVersionUID = 6843834467343382528L;

	protected String version;
	protected String build;
	/**
	 * Milliseconds since the epoch, as passed to new Date; zero is not treated specially and
	 * formats as the epoch instant.
	 */
	protected long date;
	
	public PatchInfo(){}
	
	public PatchInfo( String version, String build, String description, long date, boolean exists){
		this.version = version;
		this.build = build;
		this.description = description;
		this.date = date;
		this.exists = exists;
	}

	public String getBuild() {
		return build;
	}
	public void setBuild(String build) {
		this.build = build;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	
	public Element getAsXml(Document doc){
		Element elem = doc.createElement(PATCH_TAG);

		if (version != null){
			elem.setAttribute(VERSION_ATT, version);
		}
		if (build != null){
			elem.setAttribute(BUILD_ATT, build);
		}
		if (exists) {
			if (description != null){
				elem.setAttribute("description", description);
			}
			// Both the raw millisecond value and its text form from the inherited dateFormat are
			// written, so consumers can pick either.
			elem.setAttribute("date", String.valueOf(date));
			elem.setAttribute("formatedDate", dateFormat.format(new Date(date)));
			
		} else {
			elem.setAttribute("exists", "false");
		}
		return elem;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();	
		sb.append("version: " + version + ", build: " + build);
		if (exists) {
			if (description != null){
				sb.append(", description: " + description);
			}
			sb.append(", date: " + dateFormat.format(new Date(date)));
		} else {
			// For a missing patch the summary reads, for example, "version: 2.1, build: 17, DOES
			// NOT EXIST".
			sb.append(", DOES NOT EXIST");
		}
	
		return sb.toString();
	}
	
	public String getTagName(){
		return PATCH_TAG;
	}

}
