/*
 * Holds the configuration of one sub-report: its id, name, description, a selected flag, a status
 * rule number, an optional generator and an array of DataReport branches. setConfiguration fills
 * these from an XML element. It builds the generator by class name through ClassResourceManager
 * and makes one DataReport per "DataReport" child, linking each back to this instance before
 * configuring it. getConfiguration writes the same attributes and children back, adding the
 * concrete class name. The parent report and base directory are set only through the constructor
 * and setters.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * Определение части отчета, состоит из нескольких input-output на разных
 * уровнях, соединенные в определенном порядке.
 * 
 * 
 */
public class SubReport implements XmlCofingFile {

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
     * Выбран ли этот подотчет или нет
     */
    public static final String ATT_SELECTED = "selected";
    /**
     * Правило определения статуса
     */
    public static final String STATUS_RULE_TYPE = "statusRuleType";

    /**
     * Тэг xml для SubReport
     */
    public static final String SUB_REPORT_TAG = "SubReport";

    /**
     * Ключ для поиска имени класса
     */
    public static final String ATT_CLASS_KEY = "classKey";
    /** 
     * Имя part
     */
    protected String subReportName = "";
    /**
     * Id уникальный внутри отчета
     */
    protected String id = "";
    /**
     * Описание
     */
    protected String description = "";
    /**
     * Выбран или нет этот подотчет
     */
    protected boolean selected = true;
    /**
     * Так как в подотчете могу быть цепочки из поисковых запросов и других task, 
     * то необходим генератор ветки, который запускает весь процесс
     */
    protected SubReportGenerator generator = null;
    /**
     * Родительский отчет
     */
    protected Report report = null;
    /**
     * Базовая директория для сохранения файлов
     */
    protected File baseFile;
    /**
     * Ветки
     */
    protected DataReport[] dataReport = null;
    /**
     * Правило определения статуса
     */
    protected int statusRuleType = 0;

    public SubReport() {
    }

    /**
     * The no-argument constructor leaves report null until setReport is called.
     */
    public SubReport(Report report) {
        this.report = report;
    }

    public String getSubReportName() {
        return subReportName;
    }

    public String getId() {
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

    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        // A missing attribute comes back from DOM as an empty string, so absent id, name or
        // description become "" rather than null.
        setId(elem.getAttribute(ATT_ID));
        setSubReportName(elem.getAttribute(ATT_NAME));
        setDescription(elem.getAttribute(ATT_DESC));
        String selectedStr = elem.getAttribute(ATT_SELECTED);
        // Only the exact lowercase string "true" selects the sub-report, so a missing attribute or
        // "TRUE" gives false even though the field starts as true.
        setSelected(selectedStr != null && selectedStr.equals("true"));
        // When there is no generator element, the generator already held by this instance is kept
        // unchanged.
        Element genElem = XMLUtil.getElementByTagName(elem, SubReportGenerator.SUB_REPORT_GENERATOR_TAG);
        if (genElem != null) {
            String genratorClass = genElem.getAttribute(SubReportGenerator.ATT_CLASS_KEY);
            if (genratorClass != null && genratorClass.length() > 0) {
                // The generator is built only for a non-empty classKey; if createObject yields
                // null, the field becomes null and the configuration step is skipped.
                generator = (SubReportGenerator) ClassResourceManager.createObject(genratorClass);
                if (generator != null) {
                    // The back-link is set first so that it is already in place while the
                    // generator and its tasks are configured.
                    generator.setSubReport(this);
                    generator.setConfiguration(genElem);
                }
            }
        }
        List list = XMLUtil.getChildsElementsByTagName(elem, "DataReport");
        // The array is sized to the number of DataReport children, so an element without any gives
        // an empty array that replaces any earlier one.
        dataReport = new DataReport[list.size()];
        for (int i = 0; i < dataReport.length; i++) {
            Element e = (Element) list.get(i);
            dataReport[i] = new DataReport();
            dataReport[i].setSubReport(this);
            dataReport[i].setConfiguration(e);
        }
        // The rule falls back to 0 when the attribute is absent. In the generator's updateStatus,
        // rule 0 lets a branch status of 2 win over 1, since lists [2,1] and [1,2] both give 2.
        // Rule 1 lets 1 win over 2, since both give 1. Any other value keeps the runtime's own
        // status.
        statusRuleType = XMLUtil.getAttribute(elem, STATUS_RULE_TYPE, 0);
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SUB_REPORT_TAG);
        // getClass().getName() writes the concrete subclass name, which is not always SubReport.
        elem.setAttribute(ATT_CLASS_KEY, getClass().getName());
        elem.setAttribute(ATT_ID, getId());
        elem.setAttribute(ATT_NAME, getSubReportName());
        elem.setAttribute(ATT_DESC, getDescription());
        // The flag is written as "true" or "false", matching the exact comparison made on reading.
        elem.setAttribute(ATT_SELECTED, String.valueOf(isSelected()));
        elem.setAttribute(STATUS_RULE_TYPE, String.valueOf(getStatusRuleType()));
        // Generator first, then branches in array order, the same order in which setConfiguration
        // reads them.
        if (generator != null) {
            elem.appendChild(generator.getConfiguration(doc));
        }
        if (dataReport != null) {
            for (int i = 0; i < dataReport.length; i++) {
                elem.appendChild(dataReport[i].getConfiguration(doc));
            }
        }
        return elem;
    }

    /**
     * Генератор подотчета
     * @return генератор
     */
    public SubReportGenerator getGenerator() {
        return generator;
    }

    public void setGenerator(SubReportGenerator generator) {
        this.generator = generator;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public File getBaseFile() {
        return baseFile;
    }

    public void setBaseFile(File baseFile) {
        this.baseFile = baseFile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public DataReport[] getDataReport() {
        return dataReport;
    }

    public void setDataReport(DataReport[] dataReport) {
        this.dataReport = dataReport;
    }

    public int getStatusRuleType() {
        return statusRuleType;
    }

    public void setStatusRuleType(int statusRuleType) {
        this.statusRuleType = statusRuleType;
    }

}
