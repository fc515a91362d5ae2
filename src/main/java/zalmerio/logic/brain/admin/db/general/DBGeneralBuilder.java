package zalmerio.logic.brain.admin.db.general;

public class DBGeneralBuilder extends zalmerio.logic.brain.admin.db.DBConfigurationBuilder {
}
