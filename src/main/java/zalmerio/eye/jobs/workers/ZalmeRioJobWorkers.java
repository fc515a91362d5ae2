/*
 * Keeps working units in a map keyed by id, so adding a unit with an id already present replaces
 * the earlier unit.
 */
package zalmerio.eye.jobs.workers;

import java.util.HashMap;

/**
 * The main JOB workers centeralized manager
 *
 */
public class ZalmeRioJobWorkers {
    protected HashMap workersMap = new HashMap();

    public synchronized void addWorker(ZalmeRioJobWorkingUnit workingUnit) throws Exception {
        // Units that are null or have no id are ignored.
        if (workingUnit == null || workingUnit.getId() == null)
            return;
        workersMap.put(workingUnit.getId(), workingUnit);
    }

    public synchronized ZalmeRioJobWorkingUnit removeWorker(String id) throws Exception {
        // Returns null when no unit has this id.
        ZalmeRioJobWorkingUnit unit = (ZalmeRioJobWorkingUnit) workersMap.get(id);
        if (unit != null)
            workersMap.remove(id);
        return unit;
    }

    public ZalmeRioJobWorkingUnit getWorkeringUnit(String id) {
        return (ZalmeRioJobWorkingUnit) workersMap.get(id);
    }
}
