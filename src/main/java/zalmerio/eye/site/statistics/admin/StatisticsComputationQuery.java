/*
 * Holds the parameters of one statistics computation as plain fields set one by one through
 * setters; nothing is checked or derived except the name fallback and the folder array. The
 * numeric fields start at -1, which marks a time, step or base result bound not set yet, so
 * readers must test for that before using them as times.
 */
package zalmerio.eye.site.statistics.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The query of a statistics computation of one id: its name and type, the statistics data
 * folders (File) computed from, the time range and step, and the first and last data of the base
 * result the computation adds to.
 */
public class StatisticsComputationQuery {

	protected String id;
	protected String name;
	protected String type;
	protected long startTime = -1;
	protected long endTime = -1;
	protected long steps = -1;
	/**
	 * A raw list whose elements are taken to be File objects; getStatisticsDirsArr copies them
	 * into a File array, so an element of any other type fails there with ArrayStoreException.
	 */
	protected List statisticsDirs = new ArrayList();
	protected long baseResultFirstData = -1;
	protected long baseResultLastData = -1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the name, the id when no name was set
	 */
	public String getName() {
		return name == null ? id : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public List getStatisticsDirs() {
		return statisticsDirs;
	}

	public void setStatisticsDirs(List statisticsDirs) {
		this.statisticsDirs = statisticsDirs;
	}

	public File[] getStatisticsDirsArr() {
		// A null list set through setStatisticsDirs gives an empty array instead of null.
		if (statisticsDirs == null) {
			return new File[0];
		}
		return (File[])statisticsDirs.toArray(new File[statisticsDirs.size()]);
	}

	public long getBaseResultFirstData() {
		return baseResultFirstData;
	}

	public void setBaseResultFirstData(long baseResultFirstData) {
		this.baseResultFirstData = baseResultFirstData;
	}

	public long getBaseResultLastData() {
		return baseResultLastData;
	}

	public void setBaseResultLastData(long baseResultLastData) {
		this.baseResultLastData = baseResultLastData;
	}

	public String toString() {
		return "id=" + id + ", type=" + type + ", start=" + startTime + ", end=" + endTime + ", steps=" + steps + ", dirs=" + statisticsDirs;
	}
}
