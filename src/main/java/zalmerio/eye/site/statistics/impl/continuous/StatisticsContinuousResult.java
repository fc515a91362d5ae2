/*
 * Extends the time unit result with two spans, each kept as a from, a to and a length, that travel
 * with the result through XML and through combination. setConfiguration and getConfiguration call
 * the parent first and then read or write the six extra attributes on the same element, so the
 * spans round-trip with the base statistics. When results are combined, the parent builds the
 * combined clone and this class then copies in whichever span of the two ends later.
 */
package zalmerio.eye.site.statistics.impl.continuous;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

/**
 * A time unit result that also keeps the last span with data and the last span without data
 * (see ContinuousComputationLogic), and their lengths.
 */
public class StatisticsContinuousResult extends StatisticsTimeUnitResult {

	public static final String DATA_AVAILABLE_FROM_ATT = "dataAvailableFrom";
	public static final String DATA_AVAILABLE_TO_ATT = "dataAvailableTo";
	public static final String AVAILABLE_DATA_ATT = "availableData";
	public static final String DATA_MISSING_FROM_ATT = "dataMissingFrom";
	public static final String DATA_MISSING_TO_ATT = "dataMissingTo";
	public static final String MISSING_DATA_ATT = "missingData";

	/**
	 * From and to start at -1 for no span and lengths start at 0; these are also the values read
	 * when an attribute is missing.
	 */
	protected long dataAvailableFrom = -1;
	protected long dataAvailableTo = -1;
	protected long availableData = 0;
	protected long dataMissingFrom = -1;
	protected long dataMissingTo = -1;
	protected long missingData = 0;

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		dataAvailableFrom = XMLUtil.getAttribute(elem, DATA_AVAILABLE_FROM_ATT, -1L);
		dataAvailableTo = XMLUtil.getAttribute(elem, DATA_AVAILABLE_TO_ATT, -1L);
		availableData = XMLUtil.getAttribute(elem, AVAILABLE_DATA_ATT, 0L);
		dataMissingFrom = XMLUtil.getAttribute(elem, DATA_MISSING_FROM_ATT, -1L);
		dataMissingTo = XMLUtil.getAttribute(elem, DATA_MISSING_TO_ATT, -1L);
		missingData = XMLUtil.getAttribute(elem, MISSING_DATA_ATT, 0L);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// All six attributes are always written, including the -1 and 0 of an unset span, so
		// setConfiguration reads the same values back.
		elem.setAttribute(DATA_AVAILABLE_FROM_ATT, String.valueOf(dataAvailableFrom));
		elem.setAttribute(DATA_AVAILABLE_TO_ATT, String.valueOf(dataAvailableTo));
		elem.setAttribute(AVAILABLE_DATA_ATT, String.valueOf(availableData));
		elem.setAttribute(DATA_MISSING_FROM_ATT, String.valueOf(dataMissingFrom));
		elem.setAttribute(DATA_MISSING_TO_ATT, String.valueOf(dataMissingTo));
		elem.setAttribute(MISSING_DATA_ATT, String.valueOf(missingData));
		return elem;
	}

	/**
	 * The spans of the newer of the two results are kept
	 */
	protected StatisticsTimeUnitResult addSingleTimeUnitResult(StatisticsTimeUnitResult tur, zalmerio.eye.site.statistics.admin.WeightFactorFunction func) {
		// Spans are compared even when the parent returned its clone early with unchanged
		// statistics (zero weights or a NaN mean on tur's side).
		StatisticsContinuousResult result = (StatisticsContinuousResult)super.addSingleTimeUnitResult(tur, func);
		// A plain time unit result carries no spans, so in that case this result's spans are kept.
		if (tur instanceof StatisticsContinuousResult) {
			StatisticsContinuousResult other = (StatisticsContinuousResult)tur;
			// Only a strictly later end wins, so on a tie this result's span stays. Example: this
			// span ending at 100 and the other's ending at 200 gives the other's from, to and
			// length. Because an unset end is -1, any set span replaces an unset one.
			if (other.dataAvailableTo > result.dataAvailableTo) {
				result.dataAvailableFrom = other.dataAvailableFrom;
				result.dataAvailableTo = other.dataAvailableTo;
				result.availableData = other.availableData;
			}
			if (other.dataMissingTo > result.dataMissingTo) {
				result.dataMissingFrom = other.dataMissingFrom;
				result.dataMissingTo = other.dataMissingTo;
				result.missingData = other.missingData;
			}
		}
		return result;
	}

	public long getDataAvailableFrom() {
		return dataAvailableFrom;
	}

	public void setDataAvailableFrom(long dataAvailableFrom) {
		this.dataAvailableFrom = dataAvailableFrom;
	}

	public long getDataAvailableTo() {
		return dataAvailableTo;
	}

	public void setDataAvailableTo(long dataAvailableTo) {
		this.dataAvailableTo = dataAvailableTo;
	}

	public long getAvailableData() {
		return availableData;
	}

	public void setAvailableData(long availableData) {
		this.availableData = availableData;
	}

	public long getDataMissingFrom() {
		return dataMissingFrom;
	}

	public void setDataMissingFrom(long dataMissingFrom) {
		this.dataMissingFrom = dataMissingFrom;
	}

	public long getDataMissingTo() {
		return dataMissingTo;
	}

	public void setDataMissingTo(long dataMissingTo) {
		this.dataMissingTo = dataMissingTo;
	}

	public long getMissingData() {
		return missingData;
	}

	public void setMissingData(long missingData) {
		this.missingData = missingData;
	}
}
