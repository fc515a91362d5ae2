/*
 * Defines the security report. It owns the list of cases and an optional time rule, and it builds
 * two sub-reports, one for cases and one for IPs, driven by its own generator. Its XML form adds
 * each case and then the time rule after the base report's content. Reading the XML back rebuilds
 * the cases, parses the time rule with a single date column, and hands the same case array to both
 * sub-reports.
 */
package zalmerio.ext.tehila.reports;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

public class TehilaSecurityReport extends Report
{
    protected TehilaSecuirtyIPSubReport ipReport;
    protected TehilaSecurityCasesSubReport csReport;
    protected TehilaCase[] thilaCases;

    public TehilaSecurityReport()
    {
        this(null);
    }

    /**
     * Starts with no cases. The sub-report order set here, cases first and IP second, is what
     * setConfiguration relies on when it reads subReports back.
     */
    public TehilaSecurityReport(FilterCollection _timeRule)
    {
        timeRule = _timeRule;
        thilaCases = new TehilaCase[0];
        ipReport = new TehilaSecuirtyIPSubReport();
        csReport = new TehilaSecurityCasesSubReport(thilaCases);
        setSubreports(new SubReport[]{csReport, ipReport});
        setGenerator(new TehilaSecurityReportGenerator());
        getGenerator().setReport(this);
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        TehilaCase[] cases = getThilaCases();
        for (int i = 0; i < cases.length; i++)
        {
            Element e = cases[i].getConfiguration(doc);
            elem.appendChild(e);
        }

        if (timeRule != null)
        {
            elem.appendChild(timeRule.getConfiguration(doc));
        }

        return elem;

    }

    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // A case without an id gets its position as its id, so the third case gets "2"; this lets
        // the id-keyed result maps still tell cases apart.
        List cases = XMLUtil.getElementsByTagName(elem, "Case");
        thilaCases = new TehilaCase[cases.size()];
        for (int i = 0; i < cases.size(); i++)
        {
            TehilaCase tcase = new TehilaCase();
            tcase.setConfiguration((Element) cases.get(i));
            if (tcase.getId() == null)
                tcase.setId(String.valueOf(i));
            thilaCases[i] = tcase;
        }
        // The time rule is parsed against a record mask holding one date column in "MM/dd/yyyy
        // HH:mm:ss" form, plus a new filter manager. With no FilterCollection element, the
        // existing time rule stays.
        Element filterElem = XMLUtil.getFirstElementByTagName(elem, "FilterCollection");
        if (filterElem != null)
        {
            FilterCollection fc = new FilterCollection();
            RecordMask mask = new RecordMask();
            DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
            MaskColumn[] cols = {dateMask};
            mask.setColumns(cols);
            FilterManager fman = new FilterManager();
            fc.setConfiguration(filterElem, mask, fman);
            setTimeRule(fc);
        }

        // Assumes the base configuration has left the cases sub-report at index 0 and the IP
        // sub-report at index 1. Both sub-reports then share the one case array.
        csReport = (TehilaSecurityCasesSubReport) subReports[0];
        ipReport = (TehilaSecuirtyIPSubReport) subReports[1];

        csReport.setTcases(thilaCases);
        ipReport.setTehilaCases(thilaCases);

    }

    public ReportRuntime createReportRuntime()
    {
        return new TehilaSecurityReportRuntime();
    }

    public TehilaCase[] getThilaCases()
    {
        return thilaCases;
    }

    /**
     * Replaces only this report's array; the sub-reports keep the array they were given until
     * setConfiguration runs again.
     */
    public void setThilaCases(TehilaCase[] thilaCases)
    {
        this.thilaCases = thilaCases;
    }

    public static void main(String args[])
    {

    }

    public TehilaSecurityCasesSubReport getCsReport()
    {
        return csReport;
    }

    public void setCsReport(TehilaSecurityCasesSubReport csReport)
    {
        this.csReport = csReport;
    }

    public TehilaSecuirtyIPSubReport getIpReport()
    {
        return ipReport;
    }

    public void setIpReport(TehilaSecuirtyIPSubReport ipReport)
    {
        this.ipReport = ipReport;
    }
}
