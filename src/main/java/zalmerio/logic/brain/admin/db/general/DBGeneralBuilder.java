/*
 * Reads the status dimensions from the database. The query is the one SQLManager holds under the
 * generalConfiguration module and the getStatusDimensions name. The rows go into the shared
 * configuration repository as one map. The repository's map is replaced only after every row has
 * been read.
 */
package zalmerio.logic.brain.admin.db.general;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;

/**
 * Loads the general part of the brain configuration: the status dimensions (status type id to its
 * display name) the repository names statuses by.
 */
public class DBGeneralBuilder extends DBConfigurationBuilder {

	protected static final String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";

	public DBGeneralBuilder() {
		super();
	}

	/**
	 * Columns: 1 dimension id, 2 name. A failure is logged and leaves the dimensions already
	 * loaded.
	 */
	public void loadConfiguration(DBMedia db) {
		PreparedStatement ps = null;
		try {
			ps = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getStatusDimensions"));
			ResultSet rs = ps.executeQuery();
			HashMap dimensions = new HashMap();
			while (rs.next()) {
				// Ids are turned into strings, so dimension 3 is looked up as "3". A repeated id
				// keeps the name from the last row.
				dimensions.put(String.valueOf(rs.getInt(1)), rs.getString(2));
			}
			rs.close();
			BrainConfigurationRepository.getRepository().setStatusDimensions(dimensions);
		} catch (Exception e) {
			log.error("Failed to load the status dimensions", e);
		} finally {
			// The statement is closed in every case. A failure on close is ignored so it doesn't
			// replace the outcome of the load.
			if (ps != null) try { ps.close(); } catch (Exception e) {}
		}
	}

	public void saveConfiguration(DBMedia db) {
	}
}
