/*
 * Holds the outcome of one collection run for a handler: start and end times, the last successful
 * run and last alert time, an integer status code, per-adapter results keyed by adapter id, and an
 * optional flow status. setConfiguration reads these from an XML element and getConfiguration
 * writes them back in the same shape, nesting each adapter result under AdapterResults and
 * appending the flow status element when one is set. The status helpers set and test the codes,
 * and getStatusString turns the code into display text, pulling in the flow status messages for
 * the interrupted case.
 */
package com.zalmerio.logcollection.collection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class CollectionResult {

    public static final String COLLECTION_RESULT_TAG = "CollectionResult";
    public static final String COLLECTION_START_TIME_ATT = "startTime";
    public static final String COLLECTION_END_TIME_ATT = "endTime";
    public static final String LAST_SUCCESSFUL_RUN_ATT = "lastSuccessfulRun";
    public static final String LAST_ALERT_TIME_ATT = "lastAlertTime";
    public static final String STATUS_ATT = "status";

    public static final String ADAPTER_RESULTS_TAG = "AdapterResults";

    public final static String NA_DESC = "N/A";
    public final static String IDLE_DESC = "Idle";
    public final static String INIT_DESC = "Initialized";
    public final static String RUNNING_DESC = "Running";
    public final static String INTERRUPTED_DESC = "Interrupted";

    /**
     * Status codes are stored in status and written as the status attribute; getStatusString maps
     * codes 1 to 5 to texts and sends anything else, including NA, to N/A.
     */
    public final static int NA = 0;
    public final static int IDLE = 1;
    public final static int INIT = 2;
    public final static int RUNNING = 3;
    public final static int INTERRUPTED = 4;
    public final static int FILE_INTEGRITY_ERROR = 5;

    protected String collectionHandlerId;
    /**
     * Maps adapter id to CollectionAdapterResult, so a second result with the same id replaces the
     * first, and values come back in hash order rather than insertion order.
     */
    protected HashMap adapterResults = new HashMap();
    protected long collectionStartTime;
    protected long collectionEndTime;
    protected long lastSuccessfulRun;
    protected long lastAlertTime;
    /**
     * Starts at NA (0), so a fresh result reports N/A until a set method or setConfiguration
     * changes it.
     */
    protected int status = NA;

    /**
     * Set only through setCfStatus or when the read element has a CollectionFlowStatus child; it
     * is used for the interrupted text and for serialization.
     */
    protected CollectionFlowStatus cfStatus;

    public CollectionResult() {
    }

    /**
     * End time, last successful run and last alert time stay 0 after this constructor.
     */
    public CollectionResult(String collectionHandlerId, long startTime, int status) {
        this.collectionHandlerId = collectionHandlerId;
        this.collectionStartTime = startTime;
        this.status = status;
    }

    public String getCollectionHandlerId() {
        return collectionHandlerId;
    }
    public void setCollectionHandlerId(String collectionHandlerId) {
        this.collectionHandlerId = collectionHandlerId;
    }
    public long getCollectionStartTime() {
        return collectionStartTime;
    }
    public void setCollectionStartTime(long collectionStartTime) {
        this.collectionStartTime = collectionStartTime;
    }
    public long getCollectionEndTime() {
        return collectionEndTime;
    }
    public void setCollectionEndTime(long collectionEndTime) {
        this.collectionEndTime = collectionEndTime;
    }
    public CollectionAdapterResult[] getAdapterResults() {
        // Copies the map values into a new array sized to the map, so changing the returned array
        // leaves the map alone; element order follows the HashMap.
        return (CollectionAdapterResult[])adapterResults.values().toArray(new CollectionAdapterResult[adapterResults.size()]);
    }
    public void addCollectionAdapterResult(CollectionAdapterResult adapterResult) {
        // A null result is dropped without notice, and a result whose adapter id is already
        // present overwrites the stored one.
        if (adapterResult != null) {
            adapterResults.put(adapterResult.getAdapterId(), adapterResult);
        }
    }

    /**
     * Reads the five attributes, passing 0 as the fallback for each, then adds adapter results and
     * the flow status from child elements. Existing adapter results are not cleared first, so
     * calling this on a populated object merges into the map. When the element has no
     * CollectionFlowStatus child, cfStatus keeps its previous value.
     */
    public void setConfiguration(Element elem) {
        setCollectionStartTime(XMLUtil.getAttribute(elem, COLLECTION_START_TIME_ATT, 0L));
        setCollectionEndTime(XMLUtil.getAttribute(elem, COLLECTION_END_TIME_ATT, 0L));
        setLastSuccessfulRun(XMLUtil.getAttribute(elem, LAST_SUCCESSFUL_RUN_ATT, 0L));
        setLastAlertTime(XMLUtil.getAttribute(elem, LAST_ALERT_TIME_ATT, 0L));
        setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));
        Element resultsElem = XMLUtil.getFirstElementByTagName(elem, ADAPTER_RESULTS_TAG);
        if (resultsElem != null) {
            // Each CollectionAdapterResult child is parsed on its own and keyed by its id, so if
            // two children share an id only the later one survives.
            List list = XMLUtil.getChildsElementsByTagName(resultsElem, "CollectionAdapterResult");
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Element e = (Element)list.get(i);
                    CollectionAdapterResult r = new CollectionAdapterResult();
                    if (r != null) {
                        r.setConfiguration(e);
                        addCollectionAdapterResult(r);
                    }
                }
            }
        }
        Element cfElem = XMLUtil.getFirstElementByTagName(elem, "CollectionFlowStatus");
        if (cfElem != null) {
            CollectionFlowStatus cfs = new CollectionFlowStatus();
            cfs.setConfiguration(cfElem);
            setCfStatus(cfs);
        }
    }

    /**
     * Writes each scalar as a decimal string so setConfiguration can read it back; for example, a
     * start time of 1500 becomes startTime="1500". The AdapterResults element is appended even
     * when the map is empty, and any adapter result that serializes to null is skipped.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(COLLECTION_RESULT_TAG);
        elem.setAttribute(COLLECTION_START_TIME_ATT, String.valueOf(getCollectionStartTime()));
        elem.setAttribute(COLLECTION_END_TIME_ATT, String.valueOf(getCollectionEndTime()));
        elem.setAttribute(LAST_SUCCESSFUL_RUN_ATT, String.valueOf(getLastSuccessfulRun()));
        elem.setAttribute(LAST_ALERT_TIME_ATT, String.valueOf(getLastAlertTime()));
        elem.setAttribute(STATUS_ATT, String.valueOf(getStatus()));
        Element resultsElem = doc.createElement(ADAPTER_RESULTS_TAG);
        Iterator it = adapterResults.values().iterator();
        while (it.hasNext()) {
            CollectionAdapterResult r = (CollectionAdapterResult)it.next();
            Element e = r.getConfiguration(doc);
            if (e != null) {
                resultsElem.appendChild(e);
            }
        }
        elem.appendChild(resultsElem);
        if (cfStatus != null) {
            Element cfElem = cfStatus.getConfiguration(doc);
            if (cfElem != null) {
                elem.appendChild(cfElem);
            }
        }
        return elem;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIdle() {
        setStatus(IDLE);
    }

    public boolean isIdle() {
        return (status == IDLE) ? true : false;
    }

    public void setInitialized() {
        setStatus(INIT);
    }

    public boolean isInitialized() {
        return (status == INIT) ? true : false;
    }

    public void setRunning() {
        setStatus(RUNNING);
    }

    public boolean isRunning() {
        return (status == RUNNING) ? true : false;
    }

    public void setInterrupted() {
        setStatus(INTERRUPTED);
    }

    public boolean isInterrupted() {
        return (status == INTERRUPTED) ? true : false;
    }

    public void setFileIntegrityProblem() {
        setStatus(FILE_INTEGRITY_ERROR);
    }

    public boolean isFileIntegrityProblem() {
        return (status == FILE_INTEGRITY_ERROR) ? true : false;
    }

    /**
     * Tests the codes in a fixed order and falls back to N/A for NA or any unknown code, such as
     * 7.
     */
    public String getStatusString() {
        if (isIdle()) {
            return IDLE_DESC;
        } else if (isInitialized()) {
            return INIT_DESC;
        } else if (isRunning()) {
            return RUNNING_DESC;
        } else if (isFileIntegrityProblem()) {
            return "File Integrity Error";
        } else if (isInterrupted()) {
            // For the interrupted case the flow status messages are joined with a comma and a
            // space, so messages {"a", "b"} give "Interrupted - a, b". With no flow status, or a
            // null message array, the text is just "Interrupted", while an empty array gives
            // "Interrupted - ".
            String cfErrMsg = null;
            if (cfStatus != null) {
                String[] msgs = cfStatus.getMessages();
                if (msgs != null) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < msgs.length; i++) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(msgs[i]);
                    }
                    cfErrMsg = sb.toString();
                }
            }
            return INTERRUPTED_DESC + ((cfErrMsg != null) ? " - " + cfErrMsg : "");
        } else  {
            return NA_DESC;
        }
    }

    public CollectionFlowStatus getCfStatus() {
        return cfStatus;
    }

    public void setCfStatus(CollectionFlowStatus cfStatus) {
        this.cfStatus = cfStatus;
    }

    public long getLastSuccessfulRun() {
        return lastSuccessfulRun;
    }

    public void setLastSuccessfulRun(long lastSuccessfulRun) {
        this.lastSuccessfulRun = lastSuccessfulRun;
    }

    public long getLastAlertTime() {
        return lastAlertTime;
    }

    public void setLastAlertTime(long lastAlertTime) {
        this.lastAlertTime = lastAlertTime;
    }
}
