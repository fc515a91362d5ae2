/*
 * Builds handlers on demand from the unit configuration held by CollectionUnitsManager, and caches
 * results in memory in front of one results file per handler. getResult reads the file lazily and
 * fills the cache only after a successful parse, so a missing or broken file is read again on the
 * next call. saveResult updates the cache before writing, so readers see the new result even when
 * the write fails. Both result methods synchronize on this manager, which guards the cache map.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.LogCollectionManager;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

/**
 * Finds collection handlers by id among the collection units, and keeps the last result of each
 * handler, saved as infos/results/[handler id].xml so it survives a restart.
 */
public class CollectionHandlersManager {

	protected static final Logger log = Logger.getLogger(CollectionHandlersManager.class);

	protected HashMap results = new HashMap();

	/**
	 * A new handler built from the stored configuration of the unit that holds it, so a run
	 * never shares its flow with another. Null for an unknown id.
	 */
	public CollectionHandler getCollectionHandler(String chId) {
		// The element is found by scanning all units; a null id reaches
		// getCollectionHandlerElement, which returns null for it.
		Element chElem = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionHandlerElement(chId);
		if (chElem == null) {
			return null;
		}
		CollectionHandler ch = new CollectionHandler();
		ch.setConfiguration(chElem);
		return ch;
	}

	/**
	 * The last saved result of the handler, read from its results file the first time. Null when
	 * the handler never ran.
	 */
	public synchronized CollectionResult getResult(String chId) {
		if (chId == null) {
			return null;
		}
		CollectionResult result = (CollectionResult) results.get(chId);
		if (result == null) {
			File file = getResultFile(chId);
			if (file.exists()) {
				try {
					Document doc = XMLUtil.parseXML(file);
					Element elem = doc != null ? doc.getDocumentElement() : null;
					if (elem != null) {
						result = new CollectionResult();
						result.setConfiguration(elem);
						// The handler id is set after setConfiguration, so the cached result
						// carries the id it was asked for whatever the file holds.
						result.setCollectionHandlerId(chId);
						results.put(chId, result);
					}
				} catch (Exception e) {
					// A parse failure leaves the cache empty for this id, and null is returned.
					log.error("Failed to read collection result " + file, e);
				}
			}
		}
		return result;
	}

	public synchronized void saveResult(CollectionResult result) {
		if (result == null || result.getCollectionHandlerId() == null) {
			return;
		}
		// Cached first, so the in-memory result is current even if the file write below fails.
		results.put(result.getCollectionHandlerId(), result);
		File file = getResultFile(result.getCollectionHandlerId());
		try {
			file.getParentFile().mkdirs();
			Document doc = XMLUtil.buildXml();
			doc.appendChild(result.getConfiguration(doc));
			XMLUtil.saveXml(doc, file);
		} catch (Exception e) {
			log.error("Failed to save collection result " + file, e);
		}
	}

	protected File getResultFile(String chId) {
		// For example chId "h1" gives [infos dir]results/h1.xml.
		return new File(Configuration.LOG_COLLECTION_INFOS_DIR + "results", chId + ".xml");
	}
}
