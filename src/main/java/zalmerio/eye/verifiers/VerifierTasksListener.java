/*
 * Turns verifier results into queued automation tasks, and keeps the failure state that decides
 * when each group of tasks runs. Each event passes through handleVerifierEvent to handleSuccess or
 * handleFailure. These resolve ids from the listener's id lists through getTask, prepare each task
 * with a TaskAdapter and hand it to TasksExecutionManager. Failure mode, the time of the last
 * failure and the successive-failure counter are shared by both handlers: a failure enters failure
 * mode, and a later success leaves it once the positive-alert interval has passed, queuing the
 * clearing tasks. getConfiguration and setConfiguration write and read both the id lists and this
 * runtime state as XML, and update copies the runtime state from another listener.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.adapters.TaskAdapter;
import zalmerio.eye.automation.tasks.adapters.TaskAdapterFactory;
import zalmerio.eye.util.XMLUtil;

public class VerifierTasksListener implements VerifierListener, XmlCofingFile,
        Cloneable {

    /**
     * Element names of the four task-id sections written by getConfiguration and read back by
     * setConfiguration; each section holds Task children whose taskId attribute is one id.
     */
    public static final String    SUCCES_TASKS                       = "SuccesTasks";
    public static final String    FAIL_TASKS                         = "FailTasks";
    public static final String    AGGREGATION_TASKS                  = "AggregationTasks";
    public static final String    CLEARING_TASKS                     = "ClearingTasks";

    public static final String    TASK                               = "Task";
    public static final String    TASK_ID_ATT                        = "taskId";

    /**
     * Attribute names on the Listener element; the last several carry runtime state (failure mode,
     * last failure time, counters), so that state survives a save and reload.
     */
    public static final String    FAIL_COUNT_FOR_AGG                 = "failCountForAggTasks";
    public static final String    EVENT_EXECUTION                    = "eventExecution";
    public static final String    MAX_AGG_TASKS_EXECS                = "maxAggTasksExecutions";
    public static final String    POSITIVE_ALERT_INTERVAL            = "postivieAlertInterval";
    public static final String    INTERVAL_TIME_UNIT                 = "intervalTimeUnit";
    public static final String    FAILURE_MODE_ATT                   = "failureMode";
    public static final String    LAST_FAILURE_ATT                   = "lastFailure";
    public static final String    CURR_FAIL_COUNT                    = "currentFailureCount";
    public static final String    FAILED_TO_EXECUTE_FAILURE_TASKS_ATT        = "failureTasksFailed";
    public static final String    FAILED_TO_EXECUTE_SUCCESS_TASKS_ATT        = "successTasksFailed";
    public static final String    MAX_FAIL_TASKS_EXECS_ATT           = "maxFailTasksExecutions";

    /**
     * Verifier enable a vector of time unites.
     * in use for example , positive alerting configuration.
     * since this vec can be exposed to user Names , we require to map user names to time unit value.
     * */
    public static final int       NA                                 = 0;
    public static final int       SEC                                = 1;
    public static final int       MIN                                = 2;
    public static final int       HOUR                               = 3;
    public static final int       DAY                                = 4;

    /**
     * Default for maxFailTasksExecutions, both at construction and when the attribute is absent
     * from the configuration.
     */
    public static final int       MAX_FAIL_TASKS_EXECUTIONS          = 100;

    protected static Logger       log                                = Logger.getLogger(VerifierTasksListener.class);
    /**
     * Maps each user-facing unit name to its unit constant as a string, with the same names
     * getTimeUnits returns at the matching indexes.
     */
    private static HashMap        timeUnitMap                        = new HashMap();

    /**
     * Example: getTimeUnitValue("minutes") finds "2" here, and getTimeUnits()[2] is "minutes".
     */
    static
    {
        timeUnitMap.put("", String.valueOf(VerifierTasksListener.NA));
        timeUnitMap.put("seconds", String.valueOf(VerifierTasksListener.SEC));
        timeUnitMap.put("minutes", String.valueOf(VerifierTasksListener.MIN));
        timeUnitMap.put("hours", String.valueOf(VerifierTasksListener.HOUR));
        timeUnitMap.put("days", String.valueOf(VerifierTasksListener.DAY));
    }

    /**
     * Tasks that executed on success
     **/
    protected ArrayList           successTasks                       = null;

    /**
     * Tasks that executed on failure
     **/
    protected ArrayList           failTasks                          = null;

    /**
     * Tasks that executed by handleAggregation
     **/
    protected ArrayList           aggregationTasks                   = null;

    /**
     * Tasks that executed when status turn from failure to success
     **/
    protected ArrayList           clearingTasks                      = null;

    /** TODO : implement failover tasks logic!!! */
    protected ArrayList           failoverTasks                      = null;

    /**
     * Listener in failure mode, wait when failure goes away
     **/
    protected boolean             inFailureMode                      = false;

    /**
     * Timestamp represents last failure happens
     **/
    protected long                lastFailureTime                    = -1l;

    /**
     * Cuurent number of successive failures happens
     **/
    protected int                 currentFailuresCount               = 0;

    /**
     * Number of successive failures while in failure mode after which the
     * failure tasks are executed again
     **/
    protected int                 failCountForAggregationTasks       = -1;

    /**
     * Specifies how many assosiated event will be notified
     **/
    protected String              eventExecution                     = null;

    /**
     * Maximum aggregation tasks execution since last clearing
     **/
    protected int                 maxAggTasksExecutions              = -1;

    /**
     * Time, in intervalTimeUnit units, that must pass since the last failure
     * before a success turns the verifier out of failure mode and the
     * "Clearing" tasks are executed
     * */
    protected int                 positiveAlertInterval              = -1;

    /**
     * Specify the positiveAlertInterval time units
     * */
    protected int                 intervalTimeUnit                   = NA;

    /**
     * Indicates that executing the fail tasks failed
     * */
    protected boolean             failedToExeFailureTasks            = false;

    /**
     * Indicates that executing the success tasks failed
     * */
    protected boolean             failedToExeSuccessTasks            = false;

    protected Verifier            verifier;

    /**
     * Specify maximum number of execution for each task on failure tasks
     */
    protected int                 maxFailTasksExecutions             = MAX_FAIL_TASKS_EXECUTIONS;

    static Class                  listenerClass;

    /**
     * All five lists start empty rather than null, so the handlers and tag builders can iterate
     * them without null checks unless a setter replaces them.
     */
    public VerifierTasksListener() {
        super();
        successTasks = new ArrayList();
        failTasks = new ArrayList();
        aggregationTasks = new ArrayList();
        clearingTasks = new ArrayList();
        failoverTasks = new ArrayList();
    }

    /**
     * Same as the two-argument form with failures processed.
     */
    public void handleVerifierEvent(VerifierEvent event)
    {
        handleVerifierEvent(event, true);
    }

    /**
     * 
     * @param event
     * @param handleFailure - false skips processing of a failure event
     */
    public void handleVerifierEvent(VerifierEvent event, boolean handleFailure)
    {
        // A null event or a null result is ignored, and so is a result that reports neither
        // success nor failure, since only those two branches act.
        if (event == null)
            return;
        VerifierResult result = event.getVerifierResult();
        if (result == null)
            return;
        if (result.isSuccess())
            handleSuccess(event);
        else if (result.isFailure())
        {
            if (handleFailure)
                handleFailure(event);
        }
    }

    /**
     * Returns the list object itself, not a copy, so changes made by a caller change which ids the
     * handlers run.
     */
    public List getSuccessTasksId()
    {
        return successTasks;
    }

    public List getFailTasksId()
    {
        return failTasks;
    }

    public List getAggregationTasksId()
    {
        return aggregationTasks;
    }

    public List getClearingTasksId()
    {
        return clearingTasks;
    }

    /**
     * Handles SUCCESS , here we practically check is verifier in failure mode
     * and turns if from failure mode into success mode by executing clearing
     * tasks,if in failure mode execed the time interval required for transit
     * from failure into success. Then the success tasks are executed.
     */
    public void handleSuccess(final VerifierEvent event)
    {
        // Example: unit MIN with interval 5 gives 300000 ms; after a failure at time T, a success
        // at T+200000 leaves failure mode on, and one at T+300000 clears it.
        long interval = getPositiveAlertIntervalMS();
        if (inFailureMode)
        {
            // A result of -1 means no interval, so the first success clears. An interval of zero
            // or below also passes, since subtracting it from the current time cannot go below a
            // past lastFailureTime.
            if (interval == -1 || (System.currentTimeMillis() - interval) >= lastFailureTime)
            {
                currentFailuresCount = 0;
                inFailureMode = false;
                // Clearing tasks are queued before the success tasks below, and only on the
                // success that ends failure mode.
                handleClearing(event);
            }
        }
        String str = null;
        // Success tasks are queued on every success, whether or not failure mode was just cleared,
        // and without the final-execution filter that failures use.
        for (int i = 0; i < successTasks.size(); i++)
        {
            str = (String) successTasks.get(i);
            XpoTask task = getTask(str);
            if (task == null)
            {
                // Ids that no longer resolve to a task are dropped from the list, so later events
                // stop looking them up; the next id then moves into this index.
                removeTaskFromSuccess(str);
                if (!successTasks.contains(str))
                    i--;
                continue;
            }
            TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
            adapter.initalizeTask(task, event);
            TasksExecutionManager.getInstance().addTaskToExecution(task);
        }
    }

    /**
     * Handles failure case , here we increase failure counter. If verifier is
     * already in failure mode and an aggregation count is set, the failure
     * tasks are executed again only once the counter reaches that count.
     */
    public void handleFailure(final VerifierEvent event)
    {
        // The time and counter are updated even when this failure is suppressed below, so the
        // positive-alert interval counts from the latest failure, not from the last task run.
        lastFailureTime = System.currentTimeMillis();
        currentFailuresCount++;
        // Example with an aggregation count of 3 from a clear state: failure 1 is outside failure
        // mode, so tasks run; failure 2 returns early; failure 3 resets the count and runs; then
        // runs happen on failures 6, 9 and so on. A count of zero or below runs the tasks on every
        // failure.
        if (failCountForAggregationTasks > 0 && inFailureMode)
        {
            if (currentFailuresCount < failCountForAggregationTasks)
            {
                return;
            } else
            {
                currentFailuresCount = 0;
            }
        }
        inFailureMode = true;
        String str = null;
        for (int i = 0; i < failTasks.size(); i++)
        {
            str = (String) failTasks.get(i);
            XpoTask task = getTask(str);
            if (task == null)
            {
                // Pruned the same way as in handleSuccess, so the index stays on the id that
                // shifted into this slot.
                removeTaskFromFail(str);
                if (!failTasks.contains(str))
                    i--;
                continue;
            }
            TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
            adapter.initalizeTask(task, event);
            // Tasks are prepared by the adapter before this filter, but only queued if they pass
            // it.
            if (checkTask(task, event))
            {
                TasksExecutionManager.getInstance().addTaskToExecution(task);
            }
        }
    }

    /**
     * Returns false only when the event carries "[FINAL_EXECUTION]" set to exactly "true" and the
     * task has no final execution; a null event, no properties or any other value lets the task
     * through. Only handleFailure consults it here.
     */
    protected boolean checkTask(final XpoTask task, final VerifierEvent event)
    {

        // on the verifier's final execution only tasks that have final
        // execution are executed
        if (event != null)
        {
            Properties prop = event.getEventProperties();
            if (prop != null)
            {
                String finalExecutionStr = prop.getProperty("[FINAL_EXECUTION]");
                if (finalExecutionStr != null && finalExecutionStr.equals("true"))
                {
                    return task.hasFinalExecution();
                }
            }

        }
        return true;
    }

    /**
     * Queues every resolvable aggregation task on each call, with no failure-mode, counter or
     * final-execution check in this method.
     */
    public void handleAggregation(final VerifierEvent event)
    {
        String str = null;
        for (int i = 0; i < aggregationTasks.size(); i++)
        {
            str = (String) aggregationTasks.get(i);
            XpoTask task = getTask(str);
            if (task == null)
            {
                removeTaskFromAggregation(str);
                if (!aggregationTasks.contains(str))
                    i--;
                continue;
            }
            TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
            adapter.initalizeTask(task, event);
            TasksExecutionManager.getInstance().addTaskToExecution(task);
        }
    }

    public void handleClearing(VerifierEvent event)
    {
        String str = null;
        for (int i = 0; i < clearingTasks.size(); i++)
        {
            str = (String) clearingTasks.get(i);
            XpoTask task = getTask(str);
            if (task == null)
            {
                removeTaskFromClearing(str);
                if (!clearingTasks.contains(str))
                    i--;
                continue;
            }
            // When the event has a non-empty properties directory, the task is fanned out once per
            // properties file inside that call, and the single execution below is skipped.
            boolean handleEventForMultipleProperties =
                    handleClearingForMultipleProperties(event, task);
            if (!handleEventForMultipleProperties)
            {
                TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
                adapter.initalizeTask(task, event);
                TasksExecutionManager.getInstance().addTaskToExecution(task);
            }

        }
    }

    /**
     * Looks the id up in the global XpoTaskManager first and falls back to the verifier's own
     * tasks, so a global task shadows a verifier task with the same id. The fallback needs
     * setVerifier to have been called. Null from both means the id is pruned by the callers.
     */
    public XpoTask getTask(String id)
    {
        XpoTaskManager mgr = XpoTaskManager.getInstance();
        XpoTask task = mgr.getXpoTaskById(id);
        if (task == null)
        {
            task = verifier.getTask(id);
        }
        return task;
    }

    /**
     * When verifier need to handle clearing for multiple properties
     * 
     * @param event -
     *            origin event that contains properties dir
     * @param task -
     *            task to be executed , must be cloned not expose to the same
     *            task to different threads
     * 
     * @return true if needed to clear for multiple properties
     * */
    protected boolean handleClearingForMultipleProperties(VerifierEvent event, XpoTask task)
    {
        // Returns false, meaning run the task once normally, when there is no event, no properties
        // directory, or a missing or empty one.
        if (event == null)
            return false;
        File propsDir = event.getPropertiesDir();
        if (propsDir == null || !propsDir.exists())
            return false;
        // The event is cloned once and its properties are replaced per file, so the caller's event
        // keeps its own properties.
        event = (VerifierEvent) event.clone();
        File[] propFiles = propsDir.listFiles();
        if (propFiles != null && propFiles.length != 0)
        {
            // Files are processed in ascending name order, so each clearing task queues its copies
            // in the same sequence.
            Arrays.sort(propFiles, new Comparator() {

                public int compare(Object o1, Object o2)
                {
                    File f1 = (File) o1;
                    File f2 = (File) o2;
                    return f1.getName().compareTo(f2.getName());
                }
            });
            for (int i = 0; i < propFiles.length; i++)
            {
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(propFiles[i]);
                    Properties prop = new Properties();
                    prop.load(fis);
                    // Each file's properties become the event properties with "[VERIFIER_STATUS]"
                    // forced to "0" for the clearing run.
                    prop.setProperty("[VERIFIER_STATUS]", "0");
                    event.setEventProperties(prop);
                    // A fresh clone per file keeps the queued copies separate, since each one is
                    // initialized with different properties.
                    task = (XpoTask) task.clone();
                    TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
                    adapter.initalizeTask(task, event);
                    TasksExecutionManager.getInstance().addTaskToExecution(task);
                } catch (Exception e)
                {
                    log.error("Failed to load verifier event properties from "
                            + propFiles[i].getName(), e);
                } finally
                {
                    if (fis != null)
                        try
                        {
                            fis.close();
                        } catch (Exception e)
                        {
                        }
                }

                // The file is deleted after the last clearing task's attempt, including when
                // loading or queuing failed, so each clearing task handles it and none twice.
                if (clearingTasks.get(clearingTasks.size() - 1).equals(task.getId()))
                    propFiles[i].delete();
            }
        } else
            return false;
        return true;
    }

    /**
     * Null ids are ignored, and an id already present is not added twice.
     */
    public void addTaskOnSuccess(String id)
    {
        if (id != null && !successTasks.contains(id))
        {
            successTasks.add(id);
        }
    }

    /**
     * Removes only the first occurrence of the id; a null id or an empty list leaves the list
     * unchanged.
     */
    public void removeTaskFromSuccess(String id)
    {
        if (id != null && !successTasks.isEmpty())
        {
            if (successTasks.contains(id))
                successTasks.remove(id);
        }
    }

    public void clearTasksOnSuccess()
    {
        if (successTasks != null && !successTasks.isEmpty())
            successTasks.clear();
    }

    public void addTaskOnFail(String id)
    {
        if (id != null && !failTasks.contains(id))
        {
            failTasks.add(id);
        }
    }

    public void removeTaskFromFail(String id)
    {
        if (id != null && !failTasks.isEmpty())
        {
            if (failTasks.contains(id))
                failTasks.remove(id);
        }
    }

    public void clearTasksOnFail()
    {
        if (failTasks != null && !failTasks.isEmpty())
            failTasks.clear();
    }

    public void addTaskOnClearing(String id)
    {
        if (id != null && !clearingTasks.contains(id))
        {
            clearingTasks.add(id);
        }
    }

    public void removeTaskFromAggregation(String id)
    {
        if (id != null && !aggregationTasks.isEmpty())
        {
            if (aggregationTasks.contains(id))
                aggregationTasks.remove(id);
        }
    }

    public void removeTaskFromClearing(String id)
    {
        if (id != null && !clearingTasks.isEmpty())
        {
            if (clearingTasks.contains(id))
                clearingTasks.remove(id);
        }
    }

    /**
     * Writes both configuration and runtime state; a null eventExecution is written as the text
     * "null", and the id sections keep list order.
     */
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement("Listener");
        elem.setAttribute("classKey", "zalmerio.eye.verifiers.VerifierTasksListener");
        elem.setAttribute(POSITIVE_ALERT_INTERVAL, String.valueOf(positiveAlertInterval));
        elem.setAttribute(INTERVAL_TIME_UNIT, String.valueOf(intervalTimeUnit));
        elem.setAttribute(FAIL_COUNT_FOR_AGG, String.valueOf(failCountForAggregationTasks));
        elem.setAttribute(EVENT_EXECUTION, String.valueOf(eventExecution));
        elem.setAttribute(MAX_AGG_TASKS_EXECS, String.valueOf(maxAggTasksExecutions));
        elem.setAttribute(FAILURE_MODE_ATT, String.valueOf(inFailureMode));
        elem.setAttribute(LAST_FAILURE_ATT, String.valueOf(lastFailureTime));
        elem.setAttribute(CURR_FAIL_COUNT, String.valueOf(currentFailuresCount));
        elem.setAttribute(FAILED_TO_EXECUTE_FAILURE_TASKS_ATT, String
                .valueOf(failedToExeFailureTasks));
        elem.setAttribute(FAILED_TO_EXECUTE_SUCCESS_TASKS_ATT, String
                .valueOf(failedToExeSuccessTasks));
        elem.setAttribute(MAX_FAIL_TASKS_EXECS_ATT, String.valueOf(maxFailTasksExecutions));
        elem.appendChild(createSucessTag(doc));
        elem.appendChild(createFailTag(doc));
        elem.appendChild(createAggregationTag(doc));
        elem.appendChild(createClearingTag(doc));
        return elem;
    }

    /**
     * Each id becomes one Task child in list order; an empty list still yields an empty
     * SuccesTasks element.
     */
    public Element createSucessTag(Document doc)
    {
        Element e = doc.createElement(SUCCES_TASKS);
        String str = "";
        Element et = null;
        for (int i = 0; i < successTasks.size(); i++)
        {
            str = (String) successTasks.get(i);
            et = doc.createElement(TASK);
            et.setAttribute(TASK_ID_ATT, str);
            e.appendChild(et);
        }
        return e;
    }

    public Element createFailTag(Document doc)
    {
        Element e = doc.createElement(FAIL_TASKS);
        String str = "";
        Element ef = null;
        for (int i = 0; i < failTasks.size(); i++)
        {
            str = (String) failTasks.get(i);
            ef = doc.createElement(TASK);
            ef.setAttribute(TASK_ID_ATT, str);
            e.appendChild(ef);
        }
        return e;
    }

    public Element createAggregationTag(Document doc)
    {
        Element e = doc.createElement(AGGREGATION_TASKS);
        String str = "";
        Element ef = null;
        for (int i = 0; i < aggregationTasks.size(); i++)
        {
            str = (String) aggregationTasks.get(i);
            ef = doc.createElement(TASK);
            ef.setAttribute(TASK_ID_ATT, str);
            e.appendChild(ef);
        }
        return e;
    }

    public Element createClearingTag(Document doc)
    {
        Element e = doc.createElement(CLEARING_TASKS);
        String str = "";
        Element ef = null;
        for (int i = 0; i < clearingTasks.size(); i++)
        {
            str = (String) clearingTasks.get(i);
            ef = doc.createElement(TASK);
            ef.setAttribute(TASK_ID_ATT, str);
            e.appendChild(ef);
        }
        return e;
    }

    /**
     * Missing numeric attributes fall back to -1, including intervalTimeUnit, which
     * getPositiveAlertIntervalMS also treats as no interval; a missing lastFailure is -1 and a
     * missing failure count is 0.
     */
    public void setConfiguration(Element elem)
    {
        positiveAlertInterval = XMLUtil.getAttribute(elem, POSITIVE_ALERT_INTERVAL, -1);
        intervalTimeUnit = XMLUtil.getAttribute(elem, INTERVAL_TIME_UNIT, -1);
        failCountForAggregationTasks = XMLUtil.getAttribute(elem, FAIL_COUNT_FOR_AGG, -1);
        eventExecution = XMLUtil.getAttribute(elem, EVENT_EXECUTION, "");
        maxAggTasksExecutions = XMLUtil.getAttribute(elem, MAX_AGG_TASKS_EXECS, -1);
        inFailureMode = XMLUtil.getAttribute(elem, FAILURE_MODE_ATT, false);
        lastFailureTime = XMLUtil.getAttribute(elem, LAST_FAILURE_ATT, -1l);
        currentFailuresCount = XMLUtil.getAttribute(elem, CURR_FAIL_COUNT, 0);
        // A missing attribute comes back from the DOM as an empty string, so each flag is true
        // only for the exact text "true".
        String str = elem.getAttribute(FAILED_TO_EXECUTE_FAILURE_TASKS_ATT);
        failedToExeFailureTasks = (str != null && str.equals("true"));
        str = elem.getAttribute(FAILED_TO_EXECUTE_SUCCESS_TASKS_ATT);
        failedToExeSuccessTasks = (str != null && str.equals("true"));
        maxFailTasksExecutions = XMLUtil.getAttribute(elem, MAX_FAIL_TASKS_EXECS_ATT,
                MAX_FAIL_TASKS_EXECUTIONS);

        // Only the first matching section is read, and getElementsByTagName also finds Task
        // elements nested deeper inside it. Ids are appended to whatever the lists already hold,
        // without the duplicate check the addTaskOn methods apply.
        List list = XMLUtil.getChildsElementsByTagName(elem, SUCCES_TASKS);
        NodeList nodesList = null;
        Element e = null;
        String id = null;
        if (list.size() > 0)
        {
            e = (Element) list.get(0);
            nodesList = e.getElementsByTagName(TASK);
            for (int i = 0; i < nodesList.getLength(); i++)
            {
                e = (Element) nodesList.item(i);
                id = e.getAttribute(TASK_ID_ATT);
                successTasks.add(id);
            }
        }

        list = XMLUtil.getChildsElementsByTagName(elem, FAIL_TASKS);
        if (list.size() > 0)
        {
            e = (Element) list.get(0);
            nodesList = e.getElementsByTagName(TASK);
            for (int i = 0; i < nodesList.getLength(); i++)
            {
                e = (Element) nodesList.item(i);
                id = e.getAttribute(TASK_ID_ATT);
                failTasks.add(id);
            }
        }

        list = XMLUtil.getChildsElementsByTagName(elem, AGGREGATION_TASKS);
        if (list.size() > 0)
        {
            e = (Element) list.get(0);
            nodesList = e.getElementsByTagName(TASK);
            for (int i = 0; i < nodesList.getLength(); i++)
            {
                e = (Element) nodesList.item(i);
                id = e.getAttribute(TASK_ID_ATT);
                aggregationTasks.add(id);
            }
        }

        list = XMLUtil.getChildsElementsByTagName(elem, CLEARING_TASKS);
        if (list.size() > 0)
        {
            e = (Element) list.get(0);
            nodesList = e.getElementsByTagName(TASK);
            for (int i = 0; i < nodesList.getLength(); i++)
            {
                e = (Element) nodesList.item(i);
                id = e.getAttribute(TASK_ID_ATT);
                clearingTasks.add(id);
            }
        }
    }

    /**
     * Copies only the failure mode, last failure time and failure counter from another
     * VerifierTasksListener; task lists and settings stay as they are, and other listener types
     * are ignored.
     */
    public void update(VerifierListener listener)
    {
        if (listener instanceof VerifierTasksListener)
        {
            VerifierTasksListener l = (VerifierTasksListener) listener;
            setInFailureMode(l.isInFailureMode());
            setLastFailureTime(l.getLastFailureTime());
            setCurrentFailuresCount(l.getCurrentFailuresCount());
        }
    }

    public int getPositiveAlertInterval()
    {
        return positiveAlertInterval;
    }

    public void setPositiveAlertInterval(int positiveAlertInterval)
    {
        this.positiveAlertInterval = positiveAlertInterval;
    }

    public long getLastFailureTime()
    {
        return lastFailureTime;
    }

    public void setLastFailureTime(long lastTasksExecution)
    {
        this.lastFailureTime = lastTasksExecution;
    }

    public int getFailCountForAggregationTasks()
    {
        return failCountForAggregationTasks;
    }

    public void setFailCountForAggregationTasks(int failCountForAggregationTasks)
    {
        this.failCountForAggregationTasks = failCountForAggregationTasks;
    }

    public String getEventExecution()
    {
        return eventExecution;
    }

    public void setEventExecution(String eventExecution)
    {
        this.eventExecution = eventExecution;
    }

    /**
     * Converts the interval to milliseconds in long arithmetic, so large day counts do not
     * overflow int. Example: HOUR with 2 gives 3600000 * 2 = 7200000. NA, -1 and any unknown unit
     * return -1.
     */
    public long getPositiveAlertIntervalMS()
    {
        if (intervalTimeUnit == -1)
        {
            return -1l;
        }
        switch (intervalTimeUnit)
        {
        case NA:
            return -1l;
        case SEC:
            return 1000l * positiveAlertInterval;
        case MIN:
            return 60000l * positiveAlertInterval;
        case HOUR:
            return 3600000l * positiveAlertInterval;
        case DAY:
            return 86400000l * positiveAlertInterval;
        default:
            return -1l;
        }
    }

    public int getIntervalTimeUnit()
    {
        return intervalTimeUnit;
    }

    public void setIntervalTimeUnit(int intervalTimeUnit)
    {
        this.intervalTimeUnit = intervalTimeUnit;
    }

    /**
     * The array is indexed by the unit constants, so the index of a name is its unit value.
     */
    public static String[] getTimeUnits()
    {
        String[] result = new String[5];
        result[VerifierTasksListener.NA] = "";
        result[VerifierTasksListener.SEC] = "seconds";
        result[VerifierTasksListener.MIN] = "minutes";
        result[VerifierTasksListener.HOUR] = "hours";
        result[VerifierTasksListener.DAY] = "days";
        return result;
    }

    /**
     * Returns the unit constant for a user-facing name as a string, or null for a name not in the
     * map.
     */
    public static String getTimeUnitValue(String tu)
    {
        return (String) timeUnitMap.get(tu);
    }

    public int getCurrentFailuresCount()
    {
        return currentFailuresCount;
    }

    public void setCurrentFailuresCount(int currentFailuresCount)
    {
        this.currentFailuresCount = currentFailuresCount;
    }

    public boolean isInFailureMode()
    {
        return inFailureMode;
    }

    public void setInFailureMode(boolean inFailureMode)
    {
        this.inFailureMode = inFailureMode;
    }

    public int getMaxAggTasksExecutions()
    {
        return maxAggTasksExecutions;
    }

    public void setMaxAggTasksExecutions(int maxAggTasksExecutions)
    {
        this.maxAggTasksExecutions = maxAggTasksExecutions;
    }

    public boolean isFailedToExeFailureTasks()
    {
        return failedToExeFailureTasks;
    }

    public void setFailedToExeFailureTasks(boolean prevStatusIsFailed)
    {
        this.failedToExeFailureTasks = prevStatusIsFailed;
    }

    public boolean isFailedToExeSuccessTasks()
    {
        return failedToExeSuccessTasks;
    }

    public void setFailedToExeSuccessTasks(boolean failedToExeSuccessTasks)
    {
        this.failedToExeSuccessTasks = failedToExeSuccessTasks;
    }

    public void setAggregationTasks(ArrayList aggregationTasks)
    {
        this.aggregationTasks = aggregationTasks;
    }

    public void setClearingTasks(ArrayList clearingTasks)
    {
        this.clearingTasks = clearingTasks;
    }

    public void setFailoverTasks(ArrayList failoverTasks)
    {
        this.failoverTasks = failoverTasks;
    }

    public void setFailTasks(ArrayList failTasks)
    {
        this.failTasks = failTasks;
    }

    public void setSuccessTasks(ArrayList successTasks)
    {
        this.successTasks = successTasks;
    }

    public void setVerifier(Verifier verifier)
    {
        this.verifier = verifier;
    }

    public int getMaxFailTasksExecutions()
    {
        return maxFailTasksExecutions;
    }

    public void setMaxFailTasksExecutions(int maxFailTasksExecutions)
    {
        this.maxFailTasksExecutions = maxFailTasksExecutions;
    }

    /**
     * super.clone is Object's field-by-field copy, so the clone shares the same task lists and
     * verifier as this listener; if cloning throws, the error is logged and null is returned.
     */
    public Object clone()
    {

        VerifierTasksListener listener = null;
        try
        {
            listener = (VerifierTasksListener) super.clone();
        } catch (Exception e)
        {
            log.error("Failed to clone VerifierTasksListener", e);
        }

        return listener;
    }

}
