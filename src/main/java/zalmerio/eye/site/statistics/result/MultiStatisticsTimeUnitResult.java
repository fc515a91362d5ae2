/*
 * Holds an ordered list of time-unit results whose means can be summed into this result's mean,
 * and carries them through XML. setConfiguration rebuilds the members from a Results child
 * element, and getConfiguration writes them back under one. getUpdatedResult merges every member's
 * updated result into one, and getBaseResult defers to the first member.
 */
package zalmerio.eye.site.statistics.result;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**Represents a collection of results.*/
public class MultiStatisticsTimeUnitResult extends StatisticsTimeUnitResult {

    public static final String RESULTS_TAG = "Results";
    
    protected List members = new LinkedList();
    
    public void addResult(StatisticsTimeUnitResult result){
        addResult(result, true);
    }
    
    public void addResult(StatisticsTimeUnitResult result, boolean updateMean){
        if(result != null){
            members.add(result);
            // Passing false adds the member without touching the mean, so a mean of 4 stays 4
            // after adding a member whose mean is 3.
            if(updateMean) setMean(getMean()+ result.getMean());
        }
    }
    
    public StatisticsTimeUnitResult[] getAllResults(){
        return (StatisticsTimeUnitResult[])members.toArray(new StatisticsTimeUnitResult[members.size()]);
    }
    
    public  StatisticsTimeUnitResult getFirstResult(){
        if(members.isEmpty())return null;
        return (StatisticsTimeUnitResult)(members.get(0)); 
    }
    
    public  StatisticsTimeUnitResult getLastResult(){
        if(members.isEmpty())return null;
        return (StatisticsTimeUnitResult)(members.get(members.size()-1)); 
    }
    
    public StatisticsTimeUnitResult getUpdatedResult(){
        StatisticsTimeUnitResult[] turs = getAllResults();
        StatisticsTimeUnitResult tur = null ;
        for(int i=0; i<turs.length; i++){
            // The first member's updated result seeds the merge, and each later one is added with
            // addTimeUnitResult and no weight function. With no members the result is null.
            if(tur == null)tur = turs[i].getUpdatedResult() ;
            else tur = tur.addTimeUnitResult(turs[i].getUpdatedResult(), null) ;
        }
        return tur ;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        Element srvElem = XMLUtil.getFirstElementByTagName(elem, RESULTS_TAG);
        if (srvElem == null) return;
        List list = XMLUtil.getChildsElementsByTagName(srvElem, "TimeUnitResult");
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            // Only elements with a classKey attribute are handed to Configurator.createInstance.
            // Those elements, and created objects that are not time-unit results, are skipped.
            if (!e.hasAttribute("classKey"))
                continue;
            Object o = Configurator.createInstance(e); 
            if (o instanceof StatisticsTimeUnitResult) {
            	StatisticsTimeUnitResult r = (StatisticsTimeUnitResult) o;;
                r.setConfiguration(e);
                // Members restored from XML do not add their means to this result's mean.
                addResult(r, false);
            }
        }
    } 
    
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc); 
        StatisticsTimeUnitResult[] results = getAllResults();
        if (results == null || results.length <= 0) return elem;
        // The Results element is attached only if at least one member returned a non-null element,
        // so an empty Results element is never written.
        boolean appendResultsElem = false;
        Element resultsElem = doc.createElement(RESULTS_TAG);
        for (int i = 0; i < results.length; i ++) {
        	Element e = results[i].getConfiguration(doc);
            if (e != null) {
                appendResultsElem = true;
                resultsElem.appendChild(e);
            }
        } 
        if (appendResultsElem) elem.appendChild(resultsElem);
        return elem;
    }  

    public StatisticsTimeUnitResult getBaseResult(HashMap baseTimeUnitResults) {
        StatisticsTimeUnitResult result = getFirstResult();
        if (result == null) return null;
        return result.getBaseResult(baseTimeUnitResults);
    }
}
