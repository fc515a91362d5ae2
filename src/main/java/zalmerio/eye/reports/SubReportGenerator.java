package zalmerio.eye.reports;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.util.XMLUtil;

/**
 * Генератор подотчета.
 * Стартует и останавливает описанные задачи отчета
 * 
 * 
 */
public class SubReportGenerator {

    /**
     * Тэг xml для SubReportGenerator
     */
    public static final String SUB_REPORT_GENERATOR_TAG = "SubReportGenerator";
    /**
     * Ключ для поиска имени класса
     */
    public static final String ATT_CLASS_KEY = "classKey";
    /**
     * Класс времени выполнения
     */
    public static final String ATT_RUNTIME_CLASS = "runtimeClass";
    protected static final Logger log = Logger.getLogger(SubReportGenerator.class);

    protected SubReport subReport = null;
    /**
     * Список всех задач которые необходимо выполнить
     */
    protected ReportTask[] reportTask = null;
    /**
     * описание времени выполнения
     * класс, который наследуется от SubReportRuntime
     */
    protected String runtimeClass = null;
    /**
     * определяет стоит ли остановить генерацию ветки
     */
    protected boolean isCanceled;
    /**
     * Текущая выполняемая задача
     */
    protected ReportTask currentTask;

    public SubReportGenerator() {
    }

    public SubReportGenerator(SubReport subReport) {
        this.subReport = subReport;
    }

    /**
     * A null element leaves the task list unchanged.
     */
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        runtimeClass = XMLUtil.getAttribute(elem, ATT_RUNTIME_CLASS, null);
        List list = XMLUtil.getChildsElementsByTagName(elem, "ReportTask");
        // The array length equals the number of ReportTask elements; a slot stays null when its
        // classKey is empty or creation fails.
        reportTask = new ReportTask[list.size()];
        for (int i = 0; i < reportTask.length; i++) {
            Element e = (Element) list.get(i);
            String reportTaskClass = e.getAttribute(ATT_CLASS_KEY);
            if (reportTaskClass != null && reportTaskClass.length() > 0) {
                reportTask[i] = (ReportTask) ClassResourceManager.createObject(reportTaskClass);
                if (reportTask[i] != null) {
                    // The generator is set before the task reads its element.
                    reportTask[i].setGenerator(this);
                    reportTask[i].setConfiguration(e);
                }
            }
        }
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SUB_REPORT_GENERATOR_TAG);
        elem.setAttribute(ATT_CLASS_KEY, getClass().getName());
        if (getRuntimeClass() != null) {
            // Left out when null, so reading it back gives null again and the default runtime is
            // used.
            elem.setAttribute(ATT_RUNTIME_CLASS, getRuntimeClass());
        }
        // The task list must already be set, through setConfiguration or setReportTask.
        for (int i = 0; i < reportTask.length; i++) {
            // задачи без класса или с несозданным классом остаются пустыми
            if (reportTask[i] != null) {
                elem.appendChild(reportTask[i].getConfiguration(doc));
            }
        }
        return elem;
    }

    public SubReport getSubReport() {
        return subReport;
    }

    public void setSubReport(SubReport subReport) {
        this.subReport = subReport;
    }

    /**
     * Создать пустое хранилище ветки
     * если существет класс хранилище, то создать его, иначе обычное
     * @return runtima
     */
    protected SubReportRuntime createEmprtySubReportRuntime() {
        // Falls back to the plain SubReportRuntime when no runtime class is given or it cannot be
        // created.
        SubReportRuntime result = runtimeClass == null ? null : (SubReportRuntime) ClassResourceManager
                .createObject(runtimeClass);
        if (result == null) {
            result = new SubReportRuntime();
        }
        return result;
    }

    /**
     * Создать подотчет на основе отчета (runtime)
     * @param reportRuntime родительский отчет
     * @return подотчет
     */
    protected SubReportRuntime createSubReportRuntime(ReportRuntime reportRuntime) {
        // Copies id, name and execution info from the definition and the parent run.
        SubReportRuntime subReportRuntime = createEmprtySubReportRuntime();
        subReportRuntime.setId(getSubReport().getId());
        subReportRuntime.setSubReportName(getSubReport().getSubReportName());
        subReportRuntime.setExecutionInfo(reportRuntime.getExecutionInfo());
        if (isCreateDirectory()) {
            // The directory is named by the sub-report id under the parent's base directory, e.g.
            // "out/r1" and id "s2" give "out/r1/s2".
            File runtimeDir = new File(reportRuntime.getBaseFile(), subReport.getId());
            if (!runtimeDir.isDirectory() && !runtimeDir.mkdirs()) {
                log.error("Failed to create runtime directory " + runtimeDir.getParent());
                // When the directory cannot be made, the runtime is returned with its base file
                // still unset.
                return subReportRuntime;
            }
            subReportRuntime.setBaseFile(runtimeDir);
        }
        else {
            subReportRuntime.setBaseFile(reportRuntime.getBaseFile());
        }
        return subReportRuntime;
    }

    /**
     * Создавать ли поддиректорию
     * @return да, нет
     */
    protected boolean isCreateDirectory() {
        // Subclasses return false to write into the parent's directory.
        return true;
    }

    public SubReportRuntime generateSubReport(ReportRuntime reportRuntime, JobStatus jobStatus) {
        // Only asks the JVM for a collection before the tasks start; it may be ignored.
        Runtime.getRuntime().gc();
        // The flag is reset so a generator stopped earlier can run again.
        isCanceled = false;
        SubReportRuntime subReportRuntime = createSubReportRuntime(reportRuntime);
        runTasks(subReportRuntime, jobStatus);
        if (isCanceled) {
            // A cancelled run gives null and no status is computed.
            return null;
        }
        updateStatus(subReportRuntime);
        synchronized (this) {
            currentTask = null;
        }
        return subReportRuntime;
    }

    /**
     * Запустить все описанные команды ветки
     * @param subReportRuntime
     * @param jobStatus
     */
    protected void runTasks(SubReportRuntime subReportRuntime, JobStatus jobStatus) {
        // Tasks run one after another in array order; cancellation is checked before each one, and
        // the running task is interrupted only through stopGenerating.
        for (int i = 0; !isCanceled && i < reportTask.length; i++) {
            runTasks(subReportRuntime, jobStatus, reportTask[i]);
        }
    }

    /**
     * Запустить на выполнение ветку
     * @param subReportRuntime runtima подотчета
     * @param jobStatus запущенная работа
     * @param task конкретная команда
     */
    protected void runTasks(SubReportRuntime subReportRuntime, JobStatus jobStatus, ReportTask task) {
        // Null slots from failed creation are skipped.
        if (task != null) {
            task.setSubReportRuntime(subReportRuntime);
            task.setGenerator(this);
            // Set under the lock so that stopGenerating sees and stops the task that is actually
            // running.
            synchronized (this) {
                currentTask = task;
            }
            task.run(jobStatus);
        }
    }

    /**
     * После выполнения всех заданий в подотчете, на основе правила (преобладание SUCCESS, EROR),
     * выбрать общий статус
     * @param subReportRuntime runtime
     */
    protected void updateStatus(SubReportRuntime subReportRuntime) {
        //заполнить статус
        int status = subReportRuntime.getStatus();
        // Rule 0 lets status 2 win over all; rule 1 lets status 1 win over all. Any other rule
        // leaves the start status as it is.
        int statusType = getSubReport().getStatusRuleType();
        //определить правило по которому определяется статус
        DataReportRuntime[] dataReports = subReportRuntime.getDataReportRuntime();
        if (dataReports != null) {
            for (int i = 0; !isCanceled && i < dataReports.length; i++) {
                switch (statusType) {
                case 0: {
                    if (dataReports[i].getStatus() == 2) {
                        status = 2;
                        // This break leaves the switch only; the loop goes on to the next data
                        // report.
                        break;
                    }
                    // Status 1 applies only while nothing has been set yet, e.g. [1, 2] gives 1,
                    // then 2.
                    if (dataReports[i].getStatus() == 1 && status == 0) {
                        status = 1;
                    }
                    break;
                }
                case 1: {
                    // Under rule 1, e.g. [2, 1] gives 2, then 1.
                    if (dataReports[i].getStatus() == 2 && status == 0) {
                        status = 2;
                        break;
                    }
                    if (dataReports[i].getStatus() == 1) {
                        status = 1;
                    }
                    break;
                }
                }
            }
        }
        //вернуть данные
        subReportRuntime.setStatus(status);
    }

    /**
     * Остановить выполнение генератора
     */
    public void stopGenerating() {
        // Set before taking the lock so that the task loop does not start another task.
        isCanceled = true;
        synchronized (this) {
            if (currentTask != null) {
                currentTask.stop();
            }
        }
    }

    public String getRuntimeClass() {
        return runtimeClass;
    }

    public void setRuntimeClass(String runtimeClass) {
        this.runtimeClass = runtimeClass;
    }

    public ReportTask[] getReportTask() {
        return reportTask;
    }

    public void setReportTask(ReportTask[] reportTask) {
        this.reportTask = reportTask;
    }

}
