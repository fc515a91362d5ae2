package zalmerio.logic.brain.repository.files;

public class FileBrainSessionDataRepository extends zalmerio.logic.brain.BrainSessionDataRepository {
}
