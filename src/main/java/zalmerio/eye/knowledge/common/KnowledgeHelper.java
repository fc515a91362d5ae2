/*
 * Static helpers shared by knowledge code: turning a request data object into text, building an
 * "unknown" result, ordering results by confidence then risk, and deriving a computation def unit
 * from a result's risk level using the default HealthConfig.
 */
package zalmerio.eye.knowledge.common;

import java.util.Comparator;
import java.util.Date;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;

/**
 * Helper class
 */
public class KnowledgeHelper {

    /**
    * Joins the parsed values with spaces, or returns the original data if present
    * @param data
    * @param addDates
    * @return
    */
    public static String getFullText(KnowledgeRequestData data, boolean addDates) {
        if (data == null) {
            return null;
        }

        // Original data wins whenever present, so addDates has no effect in that case.
        if (data.getOrigData() != null) {
            return data.getOrigData().toString();
        }

        Object[] objects = data.getParsedData();

        if (objects == null) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        // Null entries are skipped and Dates dropped unless addDates; parsed {"ORA-600", null, a
        // Date, 42} with addDates false gives "ORA-600 42".
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                if (!addDates && objects[i] instanceof Date) {
                    continue;
                }
                // The separator goes only between written values, so there is no leading or
                // trailing space.
                if (result.length() > 0) {
                    result.append(" ");
                }

                result.append(objects[i].toString());
            }
        }

        return result.toString();
    }

    /**
    * 
    * @param name
    * @param desc
    * @param message
    * @return
    */
    public static KnowledgeResult createUnknownResult(String name, String desc,
            String message) {
        KnowledgeResult result = new KnowledgeResult();

        // The result is typed "unknown" and both named and keyed by the given name.
        result.setType("unknown");
        result.setName(name);
        result.setKey(name);
        result.setDescription(desc);
        result.addMessage(message, true);

        return result;
    }

    /**
     * Knowledge comparator
     * 
     */
    public static class KnowledgeResultComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }

            // Nulls sort before any result.
            if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            KnowledgeResult result1 = (KnowledgeResult) o1;
            KnowledgeResult result2 = (KnowledgeResult) o2;

            // Higher confidence sorts first, ties broken by higher risk; confidence 80 for o1 and
            // 60 for o2 gives 60 - 80 = -20, so o1 comes first.
            int result = result2.getConfidenceLevel() - result1.getConfidenceLevel();
            if (result == 0) {
                result = result2.getRiskLevel() - result1.getRiskLevel();
            }

            // The difference is reduced to its sign.
            return result > 0 ? 1 : (result == 0 ? 0 : -1);
        }

    }

    //*** comparatorfor knowledge results based on confidence and risk */
    public static final Comparator knowledgeResultComparator = new KnowledgeResultComparator();

    
    /**
    * Computes def unit for this knowledge result based on the default HealthConfig
    * @param result
    * @return
    */
    public static FilterComputationDefUnit createComputationDefUnit(KnowledgeResult result) {
        
        HealthConfig defHealthConfig = ComputationConfiguration.getInstance()
            .getDefaultHealthConfig();
        
        // Without a default health config there is no def unit and callers get null.
        if (defHealthConfig == null) {
            return null;
        }
        
        String type = defHealthConfig.getType();
        FilterComputationDefUnit defUnit = new FilterComputationDefUnit();

        defUnit.setType(type);
        // Amount is fixed at 0 and amount type at 1; only the weight comes from the result, so
        // risk level 5 gives weight 5 and an unset risk gives -1.
        defUnit.setAmount(0);
        defUnit.setAmountType(1);
        defUnit.setWeight(result.getRiskLevel());

        return defUnit;
    }

    
}
