/*
 * Carries the outcome of one sub-report run: its id, name, description, a status number, a
 * message, a base directory, execution info and DataReportRuntime branches. The generator creates
 * it, copies the id, name and execution info from the configuration and report runtime, sets the
 * base directory, and later folds branch statuses into status. setConfiguration and
 * getConfiguration round-trip it through XML, building one DataReportRuntime per child element and
 * linking each back to this instance. mergeRuntimes returns this unchanged and useParentBaseFile
 * returns false here; subclasses may override both.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * Runtime информация по подотчету
 * 
 * 
 */
public class SubReportRuntime implements XmlCofingFile {
    /**
     * The logger is per instance, named after the concrete class through getClass(), and
     * transient, so Java serialization skips it.
     */
    protected transient Logger log = Logger.getLogger(getClass());

    /**
     * Идентификатор подотчета
     */
    public static final String ATT_ID = "id";
    /**
     * Имя подотчета
     */
    public static final String ATT_NAME = "name";
    /**
     * Описание
     */
    public static final String ATT_DESC = "description";
    /**
     * Статус выполнения
     */
    public static final String STATUS = "Status";
    /**
     * сообщение результата
     */
    public static final String MESSAGE = "Message";

    /**
     * Тэг xml для SubReportRuntime
     */
    public static final String SUB_REPORT_RUNTIME_TAG = "SubReportRuntime";

    /**
     * Ключ для имени класса
     */
    public static final String CLASS_KEY = "classKey";
    /** 
     * Имя part
     */
    protected String subReportName = "";
    /**
     * Идентификатор
     */
    protected String id = null;
    /**
     * Описание
     */
    protected String description = "";
    /**
     * Список runtime веток данных
     */
    protected DataReportRuntime[] dataReportRuntime = null;
    /**
     * Текущий статус выполнения
     */
    protected int status = 0;
    /**
     * Информация
     */
    protected String message = "";
    /**
     * Базовая директория для сохранения файлов
     */
    protected File baseFile;
    /**
     * Информация о выполнении этого подотчета
     */
    protected ExecutionInfo executionInfo;

    public String getSubReportName() {
        return subReportName;
    }

    public String getId() {
        // Unlike the other strings, id starts as null until setId or setConfiguration assigns it.
        return id;
    }

    public void setSubReportName(String _name) {
        subReportName = _name;
    }

    public void setId(String _id) {
        id = _id;
    }

    public void setDescription(String _desc) {
        description = _desc;
    }

    public String getDescription() {
        return description;
    }

    public void setDataReportRuntime(DataReportRuntime[] dataReportRuntime) {
        this.dataReportRuntime = dataReportRuntime;
    }

    public DataReportRuntime[] getDataReportRuntime() {
        // This returns the internal array itself; the generator's updateStatus reads it and skips
        // the fold when it is null.
        return dataReportRuntime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setConfiguration(Element elem) {
        // Delegates with a null query.
        setConfiguration(elem, null);
    }

    public void setConfiguration(Element elem, ReportRuntimeQuery query) {
        if (elem == null) {
            return;
        }
        setId(elem.getAttribute(ATT_ID));
        setSubReportName(elem.getAttribute(ATT_NAME));
        setDescription(elem.getAttribute(ATT_DESC));
        // The status falls back to 0, the default passed to XMLUtil, when the attribute is absent.
        setStatus(XMLUtil.getAttribute(elem, STATUS, 0));
        // An absent Message attribute becomes "" through DOM.
        setMessage(elem.getAttribute(MESSAGE));
        List list = XMLUtil.getChildsElementsByTagName(elem, "DataReportRuntime");
        // Any previous branches are replaced; an element with no DataReportRuntime children gives
        // an empty array, so getConfiguration then writes no children.
        dataReportRuntime = new DataReportRuntime[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            dataReportRuntime[i] = new DataReportRuntime();
            // The back-link is set before each branch reads its own element.
            dataReportRuntime[i].setSubReportRuntime(this);
            dataReportRuntime[i].setConfiguration(e);
        }
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SUB_REPORT_RUNTIME_TAG);
        elem.setAttribute(ATT_ID, getId());
        elem.setAttribute(ATT_NAME, getSubReportName());
        elem.setAttribute(ATT_DESC, getDescription());
        elem.setAttribute(STATUS, String.valueOf(getStatus()));
        elem.setAttribute(MESSAGE, getMessage());
        // Records the concrete class name, which may be a subclass created from the generator's
        // runtimeClass.
        elem.setAttribute(CLASS_KEY, getClass().getName());
        if (dataReportRuntime != null) {
            for (int i = 0; i < dataReportRuntime.length; i++) {
                elem.appendChild(dataReportRuntime[i].getConfiguration(doc));
            }
        }
        return elem;
    }

    /**
     * Использовать ли базовый файл от "родителя"
     * @return да, нет
     */
    public boolean useParentBaseFile() {
        // Always false in this class.
        return false;
    }

    /**
     * Базовый файл
     * @return базовый файл
     */
    public File getBaseFile() {
        // The generator sets this to a subdirectory named by the sub-report id under the report's
        // base file, or to the report's own base file when no subdirectory is wanted; it stays
        // null when that subdirectory cannot be created.
        return baseFile;
    }

    public void setBaseFile(File baseFile) {
        this.baseFile = baseFile;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Объединить несколько runtimes подотчета
     * @param runtimes список настроек для объединения
     * @return сам актуальный экземпляр настроек
     */
    public SubReportRuntime mergeRuntimes(SubReportRuntime[] runtimes) {
        /*для реализации конкретной логики*/
        return this;
    }

    /**
     * Информация о выполнении этого подотчета
     * @return информация о запуске
     */
    public ExecutionInfo getExecutionInfo() {
        // The generator passes in the report runtime's own ExecutionInfo reference, so both refer
        // to the same object.
        return executionInfo;
    }

    public void setExecutionInfo(ExecutionInfo executionInfo) {
        this.executionInfo = executionInfo;
    }

}
