/*
 * Serializable result of one date detection: the pattern token, date format and locale as strings,
 * plus an untyped list of extra response data.
 */
package zalmerio.eye.knowledge.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One detected date field: its pattern token, date format and locale.
 */
public class DetectionLogAdminResponse implements Serializable {

	static final long serialVersionUID = 1L;

	protected String zalmerioPattern;

	protected String dateFormat;

	protected String locale;

	/**
	 * The list is created with the object and never replaced. getResponseData hands out this same
	 * list, so changes made through it show up here, and addResponseData accepts any object,
	 * including null.
	 */
	protected List responseData = new ArrayList();

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public List getResponseData() {
		return responseData;
	}

	public void addResponseData(Object data) {
		responseData.add(data);
	}
}
