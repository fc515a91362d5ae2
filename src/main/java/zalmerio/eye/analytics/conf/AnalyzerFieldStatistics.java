/*
 * Maps the keys AVG, MAX, MIN and TOTAL to statistics classes, which Configurator creates by
 * reflection. It also merges two AnalyzerInfo values by copying the first and letting the subclass
 * fold the second into the copy.
 */
package zalmerio.eye.analytics.conf;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.analyzer.impl.statistics.AvgStatistics;
import zalmerio.eye.analytics.analyzer.impl.statistics.MaxStatistics;
import zalmerio.eye.analytics.analyzer.impl.statistics.MinStatistics;
import zalmerio.eye.analytics.analyzer.impl.statistics.TotalStatistics;
import zalmerio.eye.util.Configurator;

public abstract class AnalyzerFieldStatistics {
    
    
    private static HashMap classes = new HashMap();
    
    static {
        classes.put("AVG", AvgStatistics.class.getName());
        classes.put("MAX", MaxStatistics.class.getName());
        classes.put("MIN", MinStatistics.class.getName());
        classes.put("TOTAL", TotalStatistics.class.getName());
    }
    
    /**
     * Returns a new instance for a known key and null for any other key, including null.
     */
    public static AnalyzerFieldStatistics getAnalyzerFieldStatistics(String key) {
        String classKey = (String)classes.get(key);
        if (classKey!=null && classKey.length()>0) {
            return (AnalyzerFieldStatistics)Configurator.createInstance(classKey);
        }
        return null;
    }

    /**
     * Works on a clone of info, so info itself is never handed to updateAnalyzerInfo. When only
     * one side is non-null, a clone of that side is returned; two nulls give null.
     */
    public AnalyzerInfo addAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd) {
        if (info==null && infoToAdd==null) {
            return null;
        } else if (info==null) {
            return (AnalyzerInfo)infoToAdd.clone();
        }
        AnalyzerInfo result = (AnalyzerInfo)info.clone();
        if (infoToAdd!=null) {
            updateAnalyzerInfo(result, infoToAdd);
        }
        return result;
    }
    
    protected abstract void updateAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd);
    
    /**
     * Adds infoToAdd's count to info's; for example, counts 3 and 5 leave info with 8.
     */
    protected void updateAnalyzerInfoCount(AnalyzerInfo info, AnalyzerInfo infoToAdd) {
        int infoCount = info.getCount();
        int infoToAddCount = infoToAdd.getCount();
        info.setCount(infoCount + infoToAddCount);
    }
    
    public abstract String getKey();

}
