/*
 * Adds an hours-to-keep value to the SQL script, read from and written to the same element.
 */
package zalmerio.logic.data.cleaners;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.data.SqlScript;

/**
 * The SQL statements a sweeper runs, with the hours of data it keeps.
 */
public class SweeperSqlScript extends SqlScript {

	private static final long serialVersionUID = -2391563322963880474L;

	/**
	 * -1 marks that no valid value is set. It is both the default and the result of an unparsable
	 * attribute.
	 */
	protected long hoursToKeep = -1;

	public SweeperSqlScript() {
		className = "zalmerio.logic.data.cleaners.SweeperSqlScript";
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String hours = elem.getAttribute(Sweeper.HOURS_TO_KEEP_ATT);
		// A blank or missing attribute keeps the current value, and surrounding spaces are
		// trimmed. A bad number such as "12h" resets the value to -1.
		if (hours != null && hours.trim().length() > 0) {
			try {
				hoursToKeep = Long.parseLong(hours.trim());
			} catch (NumberFormatException e) {
				hoursToKeep = -1;
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Always written, so -1 appears in the output when nothing valid was set.
		elem.setAttribute(Sweeper.HOURS_TO_KEEP_ATT, String.valueOf(hoursToKeep));
		return elem;
	}

	public long getHoursToKeep() {
		return hoursToKeep;
	}

	public void setHoursToKeep(long hoursToKeep) {
		this.hoursToKeep = hoursToKeep;
	}
}
