/*
 * Holds one search hit: a score, a source name, a host name and id, and two timestamps, ordered by
 * indexing timestamp through compareTo. toXml writes the source name, host name, score and
 * indexing timestamp as attributes of one element, and fromXml reads the same four back with
 * defaults, so sourceDate and hostId do not survive the round trip. clone gives a field-by-field
 * copy, or null if cloning fails.
 */
package zalmerio.eye.data.index;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SearchResult   
implements  java.lang.Comparable, java.io.Serializable, Cloneable  {

	private static final long serialVersionUID = -7956440946400742490L;

	public static final String SEARCH_RESULT_TAG =     "SearchResult";
	/**
	 * The attribute name is used exactly as spelled here for both writing and reading, so changing
	 * it stops existing XML from being read back.
	 */
	public static final String SOURCE_NAME_ATT   =     "sourceNmae";
	public static final String HOSTNAME_ATT      =     "hostname";
	public static final String HITS_ATT          =     "hits";
	public static final String INDEX_TIMESTAMP_ATT=    "indexTimestamp";

	protected float hit;
	protected String sourceName;
	protected long indexingDate;
	protected long sourceDate;
	protected String hostName = "";
	protected String hostId;
	protected static final Logger log = Logger.getLogger(SearchResult.class);

	public SearchResult() {
	}

	public SearchResult(String sourceName) {
		this.sourceName = sourceName;
	}

	public int compareTo(Object o) {
		SearchResult search2 =(SearchResult) o;
		// Only the sign of the difference is returned: 1000 against 400 gives 600 and so 1, and
		// equal timestamps give 0 whatever the other fields hold.
		long result = this.indexingDate - search2.indexingDate;
		return result>0 ? 1 : (result<0 ? -1:0);
	}

	public Element toXml(Document doc){
		Element e = doc.createElement(SEARCH_RESULT_TAG);      
		if(sourceName!=null){
			e.setAttribute(SOURCE_NAME_ATT, sourceName);
		}
		if(hostName!=null){
			e.setAttribute(HOSTNAME_ATT, hostName);
		}
		// hit starts at 0, so it is written unless set negative; indexingDate below is written
		// only when positive, and fromXml then defaults it to 0.
		if(hit>=0){
			e.setAttribute(HITS_ATT, String.valueOf(hit));
		}
		if(indexingDate>0){
			e.setAttribute(INDEX_TIMESTAMP_ATT, String.valueOf(indexingDate));
		}
		return e;
	}

	public void fromXml(Element e){
		sourceName = XMLUtil.getAttribute(e,SOURCE_NAME_ATT,null);
		hostName = XMLUtil.getAttribute(e,HOSTNAME_ATT,"");
		hit = XMLUtil.getAttribute(e,HITS_ATT,0.0F);
		indexingDate = XMLUtil.getAttribute(e,INDEX_TIMESTAMP_ATT,0L);
	}

	public Object clone() {
		SearchResult result = null;
		try{
			result = (SearchResult) super.clone();
		}catch(CloneNotSupportedException e){
			log.error("Failed to clone search result",e);
		}
		return result;
	}

	public float getHit() {
		return hit;
	}

	public void setHit(float hit) {
		this.hit = hit;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public long getIndexingDate() {
		return indexingDate;
	}

	public void setIndexingDate(long indexingDate) {
		this.indexingDate = indexingDate;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public long getSourceDate() {
		return sourceDate;
	}

	public void setSourceDate(long sourceDate) {
		this.sourceDate = sourceDate;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

}
