/*
 * Keeps an editable copy of a verifier's identity, schedule and four ordered task lists, and turns
 * it into a configured Verifier. A subclass supplies the empty verifier through
 * createEmptyBuilder, which the constructor calls. updateFromVerifier loads the builder from an
 * existing verifier and its first listener. updateBuilder goes the other way: it fills in the
 * verifier with initVerifier, then replaces its listeners with one fresh VerifierTasksListener
 * from createTasksListener. Each task list is a HashMap from task id to a VerifierTaskWrapper,
 * whose pos sets the order in which the task getters return the tasks.
 */
package zalmerio.eye.verifiers.admin;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierTasksListener;

public abstract class VerifierBuilder
{
    /**
     * Holds no state, so one instance sorts the wrappers for every builder.
     */
    protected static VerifierTaskWrapperComparator comp = new VerifierTaskWrapperComparator();
    
    protected Verifier verifier;
    protected String id;
    protected String name;
    protected String description;
    /**
     * Keyed by task id. A task whose id is null is stored under the null key, which HashMap
     * allows.
     */
    protected HashMap successTaskWrappers = new HashMap();
    protected HashMap failTaskWrappers = new HashMap();
    protected HashMap aggregationTaskWrappers = new HashMap();
    protected HashMap clearingTaskWrappers = new HashMap();
    /**
     * Starting values that createTasksListener hands to the listener, unless updateFromListener or
     * a setter replaces them first.
     */
    protected int failCountForAggregationTasks = -1;
    protected int maxAggTasksExecutions = -1;
    protected int positiveAlertInterval = -1;
    protected int intervalTimeUnit = 0;
    protected int maxFailTasksExecutions = 100;
    protected XpoScheduledOperation schedOp;
    protected String[] applicationsIds = null;
    protected int ruleType = 0;
    

    protected abstract void createEmptyBuilder();
    
    public VerifierBuilder()
    {
        // The subclass override runs before the subclass's own field initializers, so it should
        // only assign the verifier.
        createEmptyBuilder();
    }
    
    public void updateBuilder()
    {
        // An id is made from the name only when none is set, so an id loaded by updateFromVerifier
        // or setId is kept across rebuilds.
        if (id == null)
        {
            id = ZalmerioUtil.generateID(name);
        }
        // The id is written before the listeners are touched. clearAllListeners drops earlier
        // listeners, so only the listener built here from the current task maps is added
        // afterwards.
        initVerifier();
        verifier.clearAllListeners();
        VerifierTasksListener listener = createTasksListener();
        verifier.addListener(listener);
        verifier.setSchedOp(schedOp);
    }

    protected void initVerifier()
    {
        verifier.setId(id);
        verifier.setName(name);
        verifier.setDescription(description);
    }
    
    public void updateFromVerifier()
    {
        if (verifier != null)
        {
            String verId;
            // A null or empty id on the verifier leaves the builder's id as it is, so
            // updateBuilder can still generate one from the name.
            if ( (verId = verifier.getId()) != null && verId.length() > 0) {
                setId(verifier.getId());
            }
            setName(verifier.getName());
            setDescription(verifier.getDescription());
            Vector listeners = verifier.getListeners();
            // Only the first listener is read, and it must be a VerifierTasksListener or the cast
            // fails. With no listeners, the task maps and counts keep their current values.
            if (listeners != null && listeners.size() > 0)
            {
                VerifierTasksListener listener = (VerifierTasksListener)listeners.get(0);
                if (listener != null)
                {
                    updateFromListener(listener);
                }
            }
            // Copied even when null, which clears any schedule the builder held.
            setSchedOp(verifier.getSchedOp());
        }
    }

    protected void updateFromListener(VerifierTasksListener listener)
    {
        // The maps are emptied first, so the result mirrors only the listener and not tasks added
        // earlier.
        clearMaps();
        XpoTask task;
        List successTasks = listener.getSuccessTasksId();
        if (successTasks != null)
        {
            for (int i = 0; i < successTasks.size(); i++)
            {
                // Ids the listener cannot resolve to a task are skipped. Each task goes in with
                // pos -1, which places it after the tasks already in its map: ids a, b, c get pos
                // 0, 1 and 2, keeping the listener's order. A repeated id finds its existing
                // wrapper, which takes the new task but keeps its first pos.
                task = listener.getTask( (String)successTasks.get(i));
                if (task != null)
                {
                    addSuccessTask(task);
                }
            }
        }
        List failTasks = listener.getFailTasksId();
        if (failTasks != null)
        {
            for (int i = 0; i < failTasks.size(); i++)
            {
                task = listener.getTask( (String)failTasks.get(i));
                if (task != null)
                {
                    addFailTask(task);
                }
            }
        }
        List aggregationTasks = listener.getAggregationTasksId();
        if (aggregationTasks != null)
        {
            for (int i = 0; i < aggregationTasks.size(); i++)
            {
                task = listener.getTask( (String)aggregationTasks.get(i));
                if (task != null)
                {
                    addAggregationTask(task);
                }
            }
        }
        List clearingTasks = listener.getClearingTasksId();
        if (clearingTasks != null)
        {
            for (int i = 0; i < clearingTasks.size(); i++)
            {
                task = listener.getTask( (String)clearingTasks.get(i));
                if (task != null)
                {
                    addClearingTask(task);
                }
            }
        }
        // These five values are taken even when every task list is null.
        setFailCountForAggregationTasks(listener.getFailCountForAggregationTasks());
        setPositiveAlertInterval(listener.getPositiveAlertInterval());
        setMaxAggTasksExecutions(listener.getMaxAggTasksExecutions());
        setIntervalTimeUnit(listener.getIntervalTimeUnit());
        setMaxFailTasksExecutions(listener.getMaxFailTasksExecutions());
    }
    
    /**
     * Builds a listener holding the ids of the success, fail, aggregation and clearing tasks, plus
     * the counts and intervals. The verifier's own task list is cleared first, so tasks from an
     * earlier build do not stay on it.
     */
    public VerifierTasksListener createTasksListener()
    {
        verifier.clearTasks();
        VerifierTasksListener listener = new VerifierTasksListener();
        XpoTaskManager taskMgr = XpoTaskManager.getInstance();
        XpoTask task = null, mgrTask = null;
        XpoTask[] successTasks = getSuccessTasks();
        if (successTasks != null)
        {
            for (int i = 0; i < successTasks.length; i++)
            {
                task = successTasks[i];
                listener.addTaskOnSuccess(task.getId());
                // tasks unknown to the task manager are kept by the verifier itself
                mgrTask = taskMgr.getXpoTaskById(task.getId());
                if (mgrTask == null) {
                    verifier.addTask(task);
                }
            }
        }
        XpoTask[] failTasks = getFailTasks();
        if (failTasks != null)
        {
            for (int i = 0; i < failTasks.length; i++)
            {
                task = failTasks[i];
                listener.addTaskOnFail(task.getId());
                mgrTask = taskMgr.getXpoTaskById(task.getId());
                if (mgrTask == null) {
                    verifier.addTask(task);
                }
            }
        }
        XpoTask[] aggregationTasks = getAggregationTasks();
        if (aggregationTasks != null)
        {
            for (int i = 0; i < aggregationTasks.length; i++)
            {
                task = aggregationTasks[i];
                // Aggregation ids are appended directly to the list the listener returns, in the
                // same pos order as the other lists.
                listener.getAggregationTasksId().add(task.getId());
                mgrTask = taskMgr.getXpoTaskById(task.getId());
                if (mgrTask == null) {
                    verifier.addTask(task);
                }
            }
        }
        XpoTask[] clearingTasks = getClearingTasks();
        if (clearingTasks != null)
        {
            for (int i = 0; i < clearingTasks.length; i++)
            {
                task = clearingTasks[i];
                listener.addTaskOnClearing(task.getId());
                mgrTask = taskMgr.getXpoTaskById(task.getId());
                if (mgrTask == null) {
                    verifier.addTask(task);
                }
            }
        }
        // These settings travel with the listener, and updateFromListener reads the same five
        // back.
        listener.setFailCountForAggregationTasks(getFailCountForAggregationTasks());
        listener.setPositiveAlertInterval(getPositiveAlertInterval());
        listener.setMaxAggTasksExecutions(getMaxAggTasksExecutions());
        listener.setIntervalTimeUnit(getIntervalTimeUnit());
        listener.setMaxFailTasksExecutions(getMaxFailTasksExecutions());
        return listener;
    }
    
    protected void clearMaps()
    {
        successTaskWrappers.clear();
        failTaskWrappers.clear();
        aggregationTaskWrappers.clear();
        clearingTaskWrappers.clear();
    }
    
    /**
     * Tasks come out sorted by ascending pos. An empty map gives an empty array, not null.
     */
    public XpoTask[] getSuccessTasks()
    {
        List list = new LinkedList();
        VerifierTaskWrapper[] wrappers = getWrappers(successTaskWrappers);
        if (wrappers != null)
        {
            for (int i = 0; i < wrappers.length; i++)
            {
                list.add(wrappers[i].task);
            }
        }
        return (XpoTask[])list.toArray(new XpoTask[list.size()]);
    }
    
    public XpoTask[] getFailTasks()
    {
        List list = new LinkedList();
        VerifierTaskWrapper[] wrappers = getWrappers(failTaskWrappers);
        if (wrappers != null)
        {
            for (int i = 0; i < wrappers.length; i++)
            {
                list.add(wrappers[i].task);
            }
        }
        return (XpoTask[])list.toArray(new XpoTask[list.size()]);
    }
    
    public XpoTask[] getAggregationTasks()
    {
        List list = new LinkedList();
        VerifierTaskWrapper[] wrappers = getWrappers(aggregationTaskWrappers);
        if (wrappers != null)
        {
            for (int i = 0; i < wrappers.length; i++)
            {
                list.add(wrappers[i].task);
            }
        }
        return (XpoTask[])list.toArray(new XpoTask[list.size()]);
    }
    
    public XpoTask[] getClearingTasks()
    {
        List list = new LinkedList();
        VerifierTaskWrapper[] wrappers = getWrappers(clearingTaskWrappers);
        if (wrappers != null)
        {
            for (int i = 0; i < wrappers.length; i++)
            {
                list.add(wrappers[i].task);
            }
        }
        return (XpoTask[])list.toArray(new XpoTask[list.size()]);
    }

    public VerifierTaskWrapper[] getWrappers(HashMap taskWrappersMap)
    {
        // A null map gives null, and the task getters then return an empty array.
        if (taskWrappersMap == null)
        {
            return null;
        }
        // Collections.sort is stable, so wrappers that share a pos stay in HashMap iteration
        // order, which has no defined sequence.
        List wrappers = new LinkedList(taskWrappersMap.values());
        Collections.sort(wrappers, comp);
        return (VerifierTaskWrapper[])wrappers.toArray(new VerifierTaskWrapper[wrappers.size()]);
    }
    
    public void addSuccessTask(XpoTask task)
    {
        addSuccessTask(task, -1);
    }
    
    public void addSuccessTask(XpoTask task, String taskIdToReplace)
    {
        addSuccessTask(task, -1, taskIdToReplace);
    }
    
    public void addSuccessTask(XpoTask task, int pos, String taskIdToReplace)
    {
        addTask(task, pos, successTaskWrappers, taskIdToReplace);
    }
    
    public void addSuccessTask(XpoTask task, int pos)
    {
        addTask(task, pos, successTaskWrappers);
    }
    
    public void addFailTask(XpoTask task)
    {
        addFailTask(task, -1);
    }
    
    public void addFailTask(XpoTask task, String taskIdToReplace)
    {
        addFailTask(task, -1, taskIdToReplace);
    }
    
    public void addFailTask(XpoTask task, int pos, String taskIdToReplace)
    {
        addTask(task, pos, failTaskWrappers, taskIdToReplace);
    }
    
    public void addFailTask(XpoTask task, int pos)
    {
        addTask(task, pos, failTaskWrappers);
    }
    
    public void addAggregationTask(XpoTask task)
    {
        addAggregationTask(task, -1);
    }
    
    public void addAggregationTask(XpoTask task, String taskIdToReplace)
    {
        addAggregationTask(task, -1, taskIdToReplace);
    }
    
    public void addAggregationTask(XpoTask task, int pos, String taskIdToReplace)
    {
        addTask(task, pos, aggregationTaskWrappers, taskIdToReplace);
    }
    
    public void addAggregationTask(XpoTask task, int pos)
    {
        addTask(task, pos, aggregationTaskWrappers);
    }
    
    public void addClearingTask(XpoTask task)
    {
        addClearingTask(task, -1);
    }
    
    public void addClearingTask(XpoTask task, String taskIdToReplace)
    {
        addClearingTask(task, -1, taskIdToReplace);
    }
    
    public void addClearingTask(XpoTask task, int pos, String taskIdToReplace)
    {
        addTask(task, pos, clearingTaskWrappers, taskIdToReplace);
    }
    
    public void addClearingTask(XpoTask task, int pos)
    {
        addTask(task, pos, clearingTaskWrappers);
    }

    public void addTask(XpoTask task, int pos, HashMap taskWrappersMap)
    {
        addTask(task, pos, taskWrappersMap, null);
    }
    
    public void addTask(XpoTask task, int pos, HashMap taskWrappersMap, String taskIdToReplace)
    {
        // A null task or a null map makes the call do nothing.
        if (task != null && taskWrappersMap != null)
        {
            // an existing wrapper (by the task's id or the id to replace) just gets the new task
            VerifierTaskWrapper wrapper = null;
            // When the task's own id is already in the map, that wrapper is reused and
            // taskIdToReplace is never looked at, so any entry under taskIdToReplace stays.
            if (task.getId() != null) {
                wrapper = getTaskWrapper(task.getId(), taskWrappersMap);
            }
            if (wrapper == null && taskIdToReplace != null) {
                wrapper = getTaskWrapper(taskIdToReplace, taskWrappersMap);
                if (wrapper != null) {
                    taskWrappersMap.remove(taskIdToReplace);
                    taskWrappersMap.put(task.getId(), wrapper);
                }
            }
            if (wrapper != null)
            {
                // The wrapper keeps its pos. When it was found through taskIdToReplace it is
                // stored again under the new task's id, which wrapper.getId() returns.
                wrapper.task = task;
                return;
            }
            // A pos of -1 appends at the current map size: with wrappers at 0 and 1, the new one
            // gets 2. After a removal the size can equal a pos still in use; with 0 and 2 left,
            // the new wrapper also gets 2, and the two tie in the sort.
            if (pos == -1)
            {
                pos = taskWrappersMap.size();
            }
            wrapper = new VerifierTaskWrapper(task, pos);
            // Keyed by wrapper.getId(), which is the task's id, so later lookups by that id find
            // this wrapper.
            taskWrappersMap.put(wrapper.getId(), wrapper);
        }
    }
    
    public VerifierTaskWrapper getSuccessTaskWrapper(String id)
    {
        return getTaskWrapper(id, successTaskWrappers);
    }
    
    public VerifierTaskWrapper getFailTaskWrapper(String id)
    {
        return getTaskWrapper(id, failTaskWrappers);
    }
    
    public VerifierTaskWrapper getAggregationTaskWrapper(String id)
    {
        return getTaskWrapper(id, aggregationTaskWrappers);
    }
    
    public VerifierTaskWrapper getClearingTaskWrapper(String id)
    {
        return getTaskWrapper(id, clearingTaskWrappers);
    }
    
    public VerifierTaskWrapper getTaskWrapper(String id, HashMap taskWrappersMap)
    {
        // Returns null for an id that is not in the map.
        return (VerifierTaskWrapper)taskWrappersMap.get(id);
    }
    
    public VerifierTaskWrapper removeSuccessTaskWrapper(String id)
    {
        return removeTaskWrapper(id, successTaskWrappers);
    }
    
    public VerifierTaskWrapper removeFailTaskWrapper(String id)
    {
        return removeTaskWrapper(id, failTaskWrappers);
    }
    
    public VerifierTaskWrapper removeAggregationTaskWrapper(String id)
    {
        return removeTaskWrapper(id, aggregationTaskWrappers);
    }
    
    public VerifierTaskWrapper removeClearingTaskWrapper(String id)
    {
        return removeTaskWrapper(id, clearingTaskWrappers);
    }
    
    public VerifierTaskWrapper removeTaskWrapper(String id, HashMap taskWrappersMap)
    {
        // The remaining wrappers keep their pos values, so gaps can open in the order.
        return (VerifierTaskWrapper)taskWrappersMap.remove(id);
    }
    
    public int getFailCountForAggregationTasks()
    {
        return failCountForAggregationTasks;
    }

    public void setFailCountForAggregationTasks(int failCountForAggregationTasks)
    {
        this.failCountForAggregationTasks = failCountForAggregationTasks;
    }
    
    public int getMaxAggTasksExecutions()
    {
        return maxAggTasksExecutions;
    }

    public void setMaxAggTasksExecutions(int maxAggTasksExecutions)
    {
        this.maxAggTasksExecutions = maxAggTasksExecutions;
    }
    
    public int getPositiveAlertInterval()
    {
        return positiveAlertInterval;
    }

    public void setPositiveAlertInterval(int positiveAlertInterval)
    {
        this.positiveAlertInterval = positiveAlertInterval;
    }

    public int getIntervalTimeUnit()
    {
        return intervalTimeUnit;
    }

    public void setIntervalTimeUnit(int intervalTimeUnit)
    {
        this.intervalTimeUnit = intervalTimeUnit;
    }
    
    public Verifier getVerifier()
    {
        return verifier;
    }

    public void setVerifier(Verifier verifier)
    {
        this.verifier = verifier;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Pairs a task with its sort position. Both fields are public, and changing pos changes where
     * getWrappers places the wrapper.
     */
    public static class VerifierTaskWrapper
    {
        public XpoTask task;
        public int pos;
        
        public VerifierTaskWrapper(XpoTask task, int pos)
        {
            this.task = task;
            this.pos = pos;
        }
        
        /**
         * Returns null when no task is set.
         */
        protected String getId() {
            if (task != null) {
                return task.getId();
            }
            return null;
        }
    
    }
    
    public XpoScheduledOperation getSchedOp()
    {
        return schedOp;
    }

    public void setSchedOp(XpoScheduledOperation schedOp)
    {
        this.schedOp = schedOp;
    }
    
    static class VerifierTaskWrapperComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            // Nulls sort before any wrapper. The pos values are compared directly rather than
            // subtracted, so extreme values such as Integer.MIN_VALUE cannot overflow the result.
            if (o1 == o2) return 0;
            if (o1 == null) return -1;
            if (o2 == null) return 1;
            VerifierTaskWrapper w1 = (VerifierTaskWrapper)o1;
            VerifierTaskWrapper w2 = (VerifierTaskWrapper)o2;
            if (w1.pos == w2.pos)
            {
                return 0;
            }
            if (w1.pos < w2.pos)
            {
                return -1;
            }
            return 1;
        }
    }

    public int getMaxFailTasksExecutions()
    {
        return maxFailTasksExecutions;
    }

    public void setMaxFailTasksExecutions(int maxFailTasksExecutions)
    {
        this.maxFailTasksExecutions = maxFailTasksExecutions;
    }

    public String[] getApplicationsIds()
    {
        return applicationsIds;
    }

    public void setApplicationsIds(String[] applicationsIds)
    {
        this.applicationsIds = applicationsIds;
    }

    public int getRuleType()
    {
        return ruleType;
    }

    public void setRuleType(int ruleType)
    {
        this.ruleType = ruleType;
    }
}
