/*
 * Holds the cases sub-report's output: an overall result and an hourly result list per case, both
 * keyed by case id, plus the cases in sorted order. Writing to XML emits every sorted case first,
 * then one CaseResults element per case holding its overall result and an HourlyResult list.
 * Reading rebuilds the case list from the Case children in document order and restores both maps
 * by the id attribute, so the sort order survives a round trip.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class TehilaSecurityCasesSubReportRuntime extends SubReportRuntime
{
    public static final String HOURLY_RESULT = "HourlyResult";
    public static final String CASE_RESULTS = "CaseResults";
    /**
     * Maps case id to the overall CaseResult; two cases with the same id share one entry, and the
     * later put wins.
     */
    protected HashMap caseToResult = new HashMap();
    /**
     * Maps case id to the array of hourly CaseResults, in frame order.
     */
    protected HashMap caseToResultHourly;
    protected List sortedCase = new ArrayList();

    public TehilaSecurityCasesSubReportRuntime()
    {
        caseToResultHourly = new HashMap();
    }

    public void putCaseResult(TehilaCase _case, CaseResult result)
    {
        caseToResult.put(_case.getId(), result);
    }

    public void putCaseResultHourly(TehilaCase _case, CaseResult[] results)
    {
        caseToResultHourly.put(_case.getId(), results);
    }

    public CaseResult getCaseResult(TehilaCase _case)
    {
        return (CaseResult) caseToResult.get(_case.getId());
    }

    public CaseResult[] getCaseResultHourly(TehilaCase _case)
    {
        return (CaseResult[]) caseToResultHourly.get(_case.getId());
    }

    /**
     * A null list is ignored and the current order stays. A non-null list is kept as given, not
     * copied.
     */
    public void setSortedCase(List listCases)
    {
        if (listCases == null)
            return;
        sortedCase = listCases;
    }

    public List getSortedCase()
    {
        return sortedCase;
    }

    /**
     * Returns a new array in sorted order, so changing the array does not reorder the list.
     */
    public TehilaCase[] getTehilaSortedCases()
    {
        return (TehilaCase[]) sortedCase.toArray(new TehilaCase[sortedCase.size()]);
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        // All Case elements are written before all CaseResults elements; the reader tells them
        // apart by tag name, not by position.
        if (sortedCase != null)
        {
            for (int i = 0; i < sortedCase.size(); i++)
            {
                TehilaCase tcase = (TehilaCase) sortedCase.get(i);
                elem.appendChild(tcase.getConfiguration(doc));
            }

            for (int i = 0; i < sortedCase.size(); i++)
            {
                TehilaCase result = (TehilaCase) sortedCase.get(i);
                Element e = getCaseConfiguration(doc, result);
                if (e != null)
                    elem.appendChild(e);
            }
            return elem;
        }
        return elem;
    }

    /**
     * Always returns an element carrying the case id, even when the case has no stored results.
     * The hourly list is added only when it is non-empty.
     */
    public Element getCaseConfiguration(Document doc, TehilaCase tcase)
    {
        Element elem = doc.createElement(CASE_RESULTS);
        elem.setAttribute("id", tcase.getId());
        CaseResult result = getCaseResult(tcase);
        if (result != null)
        {
            Element e = result.getConfiguration(doc);
            if (e != null)
                elem.appendChild(e);
        }
        CaseResult[] results = getCaseResultHourly(tcase);
        if (results != null && results.length > 0)
        {
            Element hourlyElem = doc.createElement(HOURLY_RESULT);
            for (int i = 0; i < results.length; i++)
            {
                Element e = results[i].getConfiguration(doc);
                if (e != null)
                    hourlyElem.appendChild(e);
            }
            elem.appendChild(hourlyElem);
            return elem;
        }
        return elem;
    }

    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // The order of the Case elements becomes the sorted order. The list built by Arrays.asList
        // has a fixed size, so it cannot later be grown in place.
        List list = XMLUtil.getChildsElementsByTagName(elem, "Case");
        TehilaCase cases[] = new TehilaCase[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            Element element = (Element) list.get(i);
            cases[i] = new TehilaCase();
            cases[i].setConfiguration(element);
        }
        setSortedCase(Arrays.asList(cases));
        list = XMLUtil.getChildsElementsByTagName(elem, CASE_RESULTS);
        for (int i = 0; i < list.size(); i++)
        {
            Element element = (Element) list.get(i);

            setCaseConfiguration(element);

        }
    }

    /**
     * Elements without an id are ignored. Results are stored under the id text, the same key the
     * put methods use, so lookups work once the cases are restored with the same ids.
     */
    public void setCaseConfiguration(Element elem)
    {
        String id = XMLUtil.getAttribute(elem, "id", null);
        if (id == null)
            return;

        Element caseElem = XMLUtil.getFirstElementByTagName(elem, "CaseResult");

        if (caseElem != null)
        {
            CaseResult result = new CaseResult();
            result.setConfiguration(caseElem);
            caseToResult.put(id, result);
        }
        // A missing overall part or a missing hourly part leaves the matching map without an entry
        // for this id.
        Element hourlyElem = XMLUtil.getFirstElementByTagName(elem, HOURLY_RESULT);
        if (hourlyElem != null)
        {
            List list = XMLUtil.getChildsElementsByTagName(hourlyElem, "CaseResult");
            CaseResult[] results = new CaseResult[list.size()];
            for (int i = 0; i < list.size(); i++)
            {
                Element element = (Element) list.get(i);
                results[i] = new CaseResult();
                results[i].setConfiguration(element);
            }
            caseToResultHourly.put(id, results);
        }
    }
}
