/*
 * Holds one shared map from source patterns to target patterns, loaded when the class is
 * initialized from patternMappings.xml under the general configuration directory and written back
 * as a whole by save. Each PatternMap element carries a fromPattern and a toPattern attribute.
 * When a source pattern appears more than once, only its last target is kept. addPatternMap and
 * addPatternMapList change only the in-memory map, so the file changes only when save is called.
 */
package zalmerio.eye.smart.patternmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.smart.magicdir.MagicDirManager;
import zalmerio.eye.util.XMLUtil;

public class PatternMapManager extends ZalmerioNode {

	private static final long serialVersionUID = -3819168730643498947L;

	public static final String PATTERN_MAP_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/general/";

	public static final String PATTERN_MAPPINGS_TAG = "PatternMappings";

	public static final String PATTERN_MAP_TAG = "PatternMap";

	public static final String FROM_PATTERN_ATT = "fromPattern";

	public static final String TO_PATTERN_ATT = "toPattern";

	static Logger log = Logger.getLogger(MagicDirManager.class);

	private static PatternMapManager current = new PatternMapManager();

	private HashMap map;

	/**
	 * Read failures are logged inside loadManagerFromFile, so the instance still exists, possibly
	 * with an empty map.
	 */
	private PatternMapManager() {
		map = new HashMap();
		try {
			loadManagerFromFile();
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/**
	 * Only the first PatternMappings element under the document's first child is applied.
	 */
	private void loadManagerFromFile() throws IOException {
		FileInputStream fi = null;
		DocumentBuilder builder;
		File file = new File(PATTERN_MAP_CONF_DIR + "patternMappings.xml");
		try {
			fi = new FileInputStream(file);
			builder = XMLUtil.createDocumentBuilder();
			Document doc = builder.parse(fi);
			if (doc != null) {
				Element e = (Element) doc.getFirstChild();
				NodeList list = e.getElementsByTagName(PATTERN_MAPPINGS_TAG);
				setConfiguration((Element) list.item(0));
			}

		} catch (Exception e) {
			System.err.println(e);
			log.error(e);
		} finally {
			try {
				fi.close();
			} catch (Exception e) {
				log.error(e);

			}

		}

	}

	synchronized public static PatternMapManager getInstance() {
		return current;
	}

	/**
	 * Entries are added to the current map without clearing it, and a missing attribute is read as
	 * an empty string, as DOM getAttribute returns.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		LinkedList memList = new LinkedList();
		NodeList list = elem.getElementsByTagName(PATTERN_MAP_TAG);
		int number = list.getLength();
		Element e = null;
		String from = "";
		String to = "";
		for (int i = 0; i < number; i++) {
			e = (Element) list.item(i);

			from = e.getAttribute(FROM_PATTERN_ATT);
			to = e.getAttribute(TO_PATTERN_ATT);
			map.put(from, to);
		}
	}

	/**
	 * The order of the PatternMap elements follows the HashMap's iteration, so it can differ from
	 * the order in which the entries were loaded.
	 */
	public Element getConfiguration(Document doc) {
		Set entries = map.entrySet();
		Element elem = doc.createElement(PATTERN_MAPPINGS_TAG);
		updateBasicMemberConfiguration(doc, elem);
		String from = "";
		String to = "";
		Map.Entry entry;
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			from = (String) entry.getKey();
			to = (String) entry.getValue();
			Element entryElement = doc.createElement(PATTERN_MAP_TAG);
			entryElement.setAttribute(FROM_PATTERN_ATT, from);
			entryElement.setAttribute(TO_PATTERN_ATT, to);
			elem.appendChild(entryElement);
		}
		return elem;
	}

	public void save() throws Exception {
		String file = PATTERN_MAP_CONF_DIR + "patternMappings.xml";
		Document doc = XMLUtil.buildXml();
		Element elem = XMLUtil.createZalmerioElement(doc);
		Element elemx = getConfiguration(doc);
		elem.appendChild(elemx);
		doc.appendChild(elem);
		XMLUtil.saveXml(doc, new File(file));
	}

	

	public String getTagName() {
		return PATTERN_MAPPINGS_TAG;
	}

	public void addPatternMap(String from, String to) {

		map.put(from, to);
	}

	/**
	 * Each source except the literal "{string}" is mapped to the same target. An exception is
	 * logged, and it ends the loop, so the sources after it are skipped.
	 */
	public void addPatternMapList(List fromList, String to) {

		String from;
		Iterator it = fromList.iterator();
		try {
			while (it.hasNext()) {
				from = (String) it.next();
				if (from.equals("{string}")) {
					continue;
				}
				addPatternMap(from, to);
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Returns the live map itself, so changes made through it are what save writes.
	 */
	public HashMap getMap() {
		return map;
	}

	public void setMap(HashMap map) {
		this.map = map;
	}
}
