/*
 * Adds a directory location to the base account and carries it through the XML configuration round
 * trip, tagging the element with this class's name. Two FS accounts have the same settings when
 * their locations are equal, two nulls counting as equal. Against an account of another type the
 * base comparison decides.
 */
package zalmerio.eye.media.fs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

/**
 * A location (directory) on the local file system, used by FSManager to store files.
 */
public class FSAccount extends Account {
	public static final String TYPE_FS = "fs";
	public static final String ATT_LOCATION = "Location";

	protected String location = null;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The DOM getAttribute gives an empty string for a missing attribute, so an unset location
		// reads back as empty rather than null.
		setLocation(elem.getAttribute(ATT_LOCATION));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", FSAccount.class.getName());
		if (location != null)
			elem.setAttribute(ATT_LOCATION, location);
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_FS;
	}

	@Override
	public String getTypeForDisplay() {
		return "File System";
	}

	@Override
	public boolean hasSameSettings(Account acc) {
		if (acc instanceof FSAccount) {
			String other = ((FSAccount) acc).getLocation();
			return location == null ? other == null : location.equals(other);
		}
		return super.hasSameSettings(acc);
	}
}
