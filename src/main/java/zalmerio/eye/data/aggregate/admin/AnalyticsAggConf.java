/*
 * Wraps the analytics meta data that the analytics unit uses for a log aggregation; it can be
 * passed to the constructor or set later, and the class holds no other state.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;

import zalmerio.eye.analytics.common.AnalyticsMetaData;

/**
 * The analytics part of a log aggregation: the meta data the analytics unit analyzes the records
 * with.
 */
public class AnalyticsAggConf implements Serializable, Cloneable {
	private static final long serialVersionUID = 5587291338012367617L;

	/**
	 * Stays null when the no-argument constructor is used and nothing sets it.
	 */
	protected AnalyticsMetaData analyticsMetaData;

	public AnalyticsAggConf() {
	}

	public AnalyticsAggConf(AnalyticsMetaData analyticsMetaData) {
		this.analyticsMetaData = analyticsMetaData;
	}

	public AnalyticsMetaData getAnalyticsMetaData() {
		return analyticsMetaData;
	}

	public void setAnalyticsMetaData(AnalyticsMetaData analyticsMetaData) {
		this.analyticsMetaData = analyticsMetaData;
	}
}
