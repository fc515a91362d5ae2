/*
 * Finds the online database parts of a log by walking from the manager down to its record builder
 * or data source. A part is kept only when it has the database type. Every step allows for null,
 * so a log of another kind gives null rather than an exception.
 */
package zalmerio.eye.admin.helpers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.db.OnlineDBRecordBuilder;

/**
 * Reads the settings of a database log (one defined by OnlineDBSimpleLogBuilder) through its
 * LogBrowsingManager.
 */
public class DatabaseAdminHelper {

	/**
	 * The record builder of an online database log, or null for other logs.
	 */
	public static OnlineDBRecordBuilder getOnlineRecordBuilder(LogBrowsingManager manager) {
		// Reuses LogAdminHelper to reach the records builder. That is null unless the manager's
		// default data builder is a DefaultLinearDataBuilder.
		LinearRecordsBuilder recordsBuilder = LogAdminHelper.getLinearRecordsBuilder(manager);
		LinearRecordBuilder builder = recordsBuilder != null ? recordsBuilder.getLinearRecordBuilder() : null;
		if (builder instanceof OnlineDBRecordBuilder) {
			return (OnlineDBRecordBuilder) builder;
		}
		return null;
	}

	public static OnlineDBDataSource getOnlineDBDataSource(LogBrowsingManager manager) {
		// Looks at the linear data source of getLinearDataBuilder, while the record builder lookup
		// above goes through getDefaultLinearDataBuilder.
		if (manager != null && manager.getLinearDataBuilder() != null
				&& manager.getLinearDataBuilder().getLinearDataSource() instanceof OnlineDBDataSource) {
			return (OnlineDBDataSource) manager.getLinearDataBuilder().getLinearDataSource();
		}
		return null;
	}
}
