/*
 * Holds a context's identity and its data bounds as a serializable bean that also round-trips
 * through an XML element. setConfiguration reads the four attributes, falling back to null for
 * context and id and to -1 for the times. getConfiguration writes them back under the
 * StatisticsContextInfo tag.
 */
package zalmerio.eye.site.statistics.result;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * What is known of one statistics context (for example "allRowsByHost,host1"): its context and
 * id, and the times of its first and last data (-1 when none).
 */
public class StatisticsContextInfo implements Serializable {

	/**
	 * Kept fixed so that serialized instances still deserialize after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -5620473364912707711L;

	public static final String STATISTICS_CONTEXT_INFO_TAG = "StatisticsContextInfo";
	public static final String CONTEXT_ATT = "context";
	public static final String ID_ATT = "id";
	public static final String FIRST_DATA_ATT = "firstData";
	public static final String LAST_DATA_ATT = "lastData";

	protected String context;
	protected String id;
	protected long firstData = -1;
	protected long lastData = -1;

	/**
	 * Leaves context and id null and both times at -1 until setConfiguration or the setters fill
	 * them.
	 */
	public StatisticsContextInfo() {
	}

	public StatisticsContextInfo(String context, String id) {
		this.context = context;
		this.id = id;
	}

	public void setConfiguration(Element elem) {
		setContext(XMLUtil.getAttribute(elem, CONTEXT_ATT, null));
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setFirstData(XMLUtil.getAttribute(elem, FIRST_DATA_ATT, -1L));
		setLastData(XMLUtil.getAttribute(elem, LAST_DATA_ATT, -1L));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STATISTICS_CONTEXT_INFO_TAG);
		// A null context or id is left out rather than written, so reading the element back gives
		// null again; the two times are always written, -1 included.
		if (context != null)
			elem.setAttribute(CONTEXT_ATT, context);
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		elem.setAttribute(FIRST_DATA_ATT, String.valueOf(firstData));
		elem.setAttribute(LAST_DATA_ATT, String.valueOf(lastData));
		return elem;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getFirstData() {
		return firstData;
	}

	public void setFirstData(long firstData) {
		this.firstData = firstData;
	}

	public long getLastData() {
		return lastData;
	}

	public void setLastData(long lastData) {
		this.lastData = lastData;
	}
}
