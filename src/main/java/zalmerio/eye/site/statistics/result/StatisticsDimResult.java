/*
 * Keeps one dimension's time unit results in memory and writes them to, or reads them from, one
 * text file per time frame type. save writes one line per unit in key order and gathers each
 * context's values from all units into one line per context, which is written afterwards. load
 * reverses this: it creates units on demand through getDimTimeUnitResult and adds each parsed
 * context result to the unit of its key. contextInfos and contextKeys are only stored and returned
 * here.
 */
package zalmerio.eye.site.statistics.result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The statistics of one dimension (column) for one time frame type: one
 * StatisticsDimTimeUnitResult per time unit, each holding a StatisticsContextResult per context
 * (dimension value). It is kept in the text file "timeFrameType.stt" of its folder: a line
 * "#key>mean:weight:sd:q" per time unit, then a line per context "context::key>values|key>values".
 */
public class StatisticsDimResult extends StatisticsResult {

	public static final String FILE_EXTENSION = ".stt";

	protected HashMap contextInfos = new HashMap();
	protected Properties contextKeys = new Properties();

	public HashMap getContextInfos() {
		return contextInfos;
	}

	public void setContextInfos(HashMap contextInfos) {
		this.contextInfos = contextInfos;
	}

	public Properties getContextKeys() {
		return contextKeys;
	}

	public void setContextKeys(Properties contextKeys) {
		this.contextKeys = contextKeys;
	}

	/**
	 * Returns the file of the result in the given folder
	 */
	protected File getFile(File dir) {
		return new File(dir, getTimeFrameType() + FILE_EXTENSION);
	}

	/**
	 * Writes the result to its file in the given folder
	 */
	public void save(File dir) {
		// If the folder cannot be created, the failure is logged and the save is skipped, leaving
		// any earlier file as it was.
		if (!dir.exists() && !dir.mkdirs()) {
			log.error("Failed to create statistics dim result directory " + dir);
			return;
		}
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(getFile(dir)));
			// Sorting by key puts the unit lines, and the entries inside each context line, in
			// time order; the context lines themselves follow HashMap iteration order, which is
			// unspecified.
			List list = new LinkedList(timeUnitResults.values());
			Collections.sort(list, StatisticsTimeUnitResult.keyComp);
			HashMap contextsLines = new HashMap();
			for (int i = 0; i < list.size(); i++) {
				StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)list.get(i);
				pw.println("#" + tur.getResultKey() + ">" + tur.getStringRepresentation());
				if (tur instanceof StatisticsDimTimeUnitResult) {
					StatisticsDimTimeUnitResult dimTur = (StatisticsDimTimeUnitResult)tur;
					String[] contexts = dimTur.getContexts();
					for (int j = 0; contexts != null && j < contexts.length; j++) {
						StatisticsContextResult contextResult = dimTur.getResultByContext(contexts[j]);
						// Entries for one context are collected across all units. The first entry
						// starts the line with the context and '::', and each later entry adds '|'
						// before its key>values, giving for example host1::H:1>values|H:2>values.
						StringBuffer sb = (StringBuffer)contextsLines.get(contexts[j]);
						if (sb == null) {
							sb = new StringBuffer(contexts[j]).append("::");
							contextsLines.put(contexts[j], sb);
						} else {
							sb.append("|");
						}
						sb.append(tur.getResultKey()).append(">").append(contextResult.getStringRepresentation());
					}
				}
			}
			for (Iterator it = contextsLines.values().iterator(); it.hasNext();) {
				pw.println(it.next().toString());
			}
		} catch (Exception e) {
			log.error("Failed to save statistics dim result to " + dir, e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Reads the result from the given file, or from its file in the given folder
	 */
	public void load(File file) {
		if (file.isDirectory()) {
			file = getFile(file);
		}
		// A missing file leaves the result unchanged. load never clears results already held, so
		// reading into a filled result merges into it.
		if (!file.exists()) {
			return;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("#")) {
					int ind = line.indexOf(">");
					if (ind == -1) {
						continue;
					}
					StatisticsDimTimeUnitResult tur = getDimTimeUnitResult(line.substring(1, ind));
					String[] values = line.substring(ind + 1).split(":");
					// A unit line with fewer than four values still creates its unit with default
					// values. An unparsable number ends the whole read through the catch, keeping
					// the lines read up to that point.
					if (values.length >= 4) {
						tur.setMean(Double.parseDouble(values[0]));
						tur.setWeight(Double.parseDouble(values[1]));
						tur.setStandardDeviation(Double.parseDouble(values[2]));
						tur.setQ(Double.parseDouble(values[3]));
					}
				} else if (line.indexOf("::") > 0) {
					HashMap map = StatisticsContextResult.readFromString(getTimeFrameType(), line);
					if (map == null) {
						continue;
					}
					for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry)it.next();
						getDimTimeUnitResult((String)entry.getKey()).addStatisticsContextResult((StatisticsContextResult)entry.getValue());
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to load statistics dim result from " + file, e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}

	protected StatisticsDimTimeUnitResult getDimTimeUnitResult(String key) {
		// Missing units are created with this result's id and name, so units added while loading
		// share its identity.
		StatisticsDimTimeUnitResult tur = (StatisticsDimTimeUnitResult)timeUnitResults.get(key);
		if (tur == null) {
			tur = new StatisticsDimTimeUnitResult();
			tur.setResultKey(key);
			tur.setId(getId());
			tur.setName(getName());
			timeUnitResults.put(key, tur);
		}
		return tur;
	}
}
