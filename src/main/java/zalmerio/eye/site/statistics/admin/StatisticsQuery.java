/*
 * Holds the three strings that select a set of statistics results, with no checks or defaults:
 * every field is null until set, and toString shows all three for logging.
 */
package zalmerio.eye.site.statistics.admin;

/**
 * The query of the statistics results of one id (a log, a computation member): the type of the
 * results and the time frame type (the computation logic) asked for.
 */
public class StatisticsQuery {

	protected String id;
	protected String type;
	protected String timeFrameType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimeFrameType() {
		return timeFrameType;
	}

	public void setTimeFrameType(String timeFrameType) {
		this.timeFrameType = timeFrameType;
	}

	public String toString() {
		return "id=" + id + ", type=" + type + ", timeFrameType=" + timeFrameType;
	}
}
