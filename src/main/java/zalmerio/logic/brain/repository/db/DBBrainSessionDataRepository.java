package zalmerio.logic.brain.repository.db;

public class DBBrainSessionDataRepository extends zalmerio.logic.brain.BrainSessionDataRepository {
}
