/*
 * Records which log columns supply each configured analyzer field, as lists of AnalyzerLogField
 * objects keyed by the field key. It also keeps the required fields that could not be mapped and a
 * flag telling whether the mapping is satisfied. addAnalyzerFieldMapping chooses the log-field
 * class from the analyzer field's exact runtime class and creates it by reflection. It fills in
 * the column index, the column name and the flattened dimension log fields, then lets the log
 * field read further settings from the analyzer field and the other fields' mappings. getAllFields
 * and toString read the collected state back.
 */
package zalmerio.eye.analytics.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.analytics.analyzer.impl.columnstatistics.RatioAnalyzerField;
import zalmerio.eye.util.Configurator;

public class AnalyzerFieldsMapping {

    /**
     * Only stored here; nothing in this class computes it, so callers set it through
     * setAnalyzerMappingSatisfied.
     */
    protected boolean isAnalyzerMappingSatisfied;

    /*
     * Map which contains the field key (as defined in the configuration) and
     * the List of log column fields mapped to it, i.e <key,
     * List<AnalyzerLogField>>. Each log field holds the index and name of the
     * log column and the list of its dimension log fields.
     */
    protected HashMap analyzerFieldsMapping = new HashMap();

    /*
     * ArrayList of required fields which are missing in the mapping.
     */
    protected ArrayList missingRequiredFields = new ArrayList();

    /*
     * map which keeps information about AnalyzerField class and corresponding
     * AnalyzerLogField class which should be used for mapping
     */
    protected static final HashMap analyzerFieldsToLogFields = new HashMap();
    static {
        analyzerFieldsToLogFields.put(AnalyzerField.class.getName(),
                AnalyzerLogField.class.getName());
        analyzerFieldsToLogFields.put(RatioAnalyzerField.class.getName(),
                RatioAnalyzerLogField.class.getName());
    }

    public boolean isAnalyzerMappingSatisfied() {
        return isAnalyzerMappingSatisfied;
    }

    public void setAnalyzerMappingSatisfied(boolean isAnalyzerMappingSatisfied) {
        this.isAnalyzerMappingSatisfied = isAnalyzerMappingSatisfied;
    }

    public HashMap getAnalyzerFieldsMapping() {
        return analyzerFieldsMapping;
    }

    /**
     * Appends one log field for analyzerField under its key and creates the key's list on first
     * use, so one key may map to several columns. fieldsMapping and dimensionFieldsMapping may be
     * null; then updateFromAnalyzerField receives a null map, and the log field gets null
     * dimension fields.
     */
    public void addAnalyzerFieldMapping(AnalyzerField analyzerField, int index, String name,
            AnalyzerFieldsMapping fieldsMapping, AnalyzerFieldsMapping dimensionFieldsMapping) {
        List analyzerFieldToIndex = (List) analyzerFieldsMapping.get(analyzerField
                .getKey());

        if (analyzerFieldToIndex == null) {
            analyzerFieldToIndex = new ArrayList();
            analyzerFieldsMapping.put(analyzerField.getKey(), analyzerFieldToIndex);
        }
        List dimensionLogFields = null;
        // All log fields of the dimension mapping are flattened into one list regardless of key;
        // for example, dimension keys a with two fields and b with one give a list of three.
        if (dimensionFieldsMapping != null) {
            dimensionLogFields = new ArrayList();
            HashMap map = dimensionFieldsMapping.getAnalyzerFieldsMapping();
            List l = null;
            AnalyzerLogField f = null;
            for (Iterator it = map.values().iterator(); it.hasNext();) {
                l = (List) it.next();
                for (int i = 0; i < l.size(); i++) {
                    f = (AnalyzerLogField) l.get(i);
                    dimensionLogFields.add(f);
                }
            }
        }

        HashMap filedsMappingMap = null;
        if (fieldsMapping != null) {
            filedsMappingMap = fieldsMapping.getAnalyzerFieldsMapping();
        }

        // Only the exact classes listed in analyzerFieldsToLogFields produce a log field. For any
        // other class the lookup yields null and nothing is added, although the list for the key
        // has already been created above.
        String analyzerLogFieldCls = getAnalyzerLogFieldClass(analyzerField);
        if (analyzerLogFieldCls != null && analyzerLogFieldCls.length() > 0) {
            Object o = Configurator.createInstance(analyzerLogFieldCls);
            if (o instanceof AnalyzerLogField) {
                AnalyzerLogField f = (AnalyzerLogField) o;
                f.setLogColumnIndex(index);
                f.setLogColumnName(name);
                f.setDimensionLogFields(dimensionLogFields);
                f.updateFromAnalyzerField(analyzerField, filedsMappingMap);
                // Equality is decided by AnalyzerLogField.equals, so a log field equal to one
                // already in the list is not added again.
                if (!analyzerFieldToIndex.contains(f)) {
                    analyzerFieldToIndex.add(f);
                }
            }
        }
    }

    protected String getAnalyzerLogFieldClass(AnalyzerField field) {
        return (String) analyzerFieldsToLogFields.get(field.getClass().getName());
    }

    /**
     * Flattens every key's list into one array; the order follows HashMap iteration and is
     * unspecified.
     */
    public AnalyzerLogField[] getAllFields() {
        ArrayList logFieldsList = new ArrayList();
        ArrayList analyzerFieldsList = null;
        AnalyzerLogField f = null;
        for (Iterator it = analyzerFieldsMapping.values().iterator(); it
                .hasNext();) {
            analyzerFieldsList = (ArrayList) it.next();
            for (int i = 0; i < analyzerFieldsList.size(); i++) {
                f = (AnalyzerLogField) analyzerFieldsList.get(i);
                logFieldsList.add(f);
            }
        }
        return (AnalyzerLogField[]) logFieldsList
                .toArray(new AnalyzerLogField[logFieldsList.size()]);
    }

    public List getMissingRequiredFields() {
        return missingRequiredFields;
    }

    /**
     * A field equal to one already listed is ignored, so each missing field is kept once.
     */
    public void addMissingRequiredFields(AnalyzerField analyzerField) {
        if (!missingRequiredFields.contains(analyzerField)) {
            missingRequiredFields.add(analyzerField);
        }
    }

    /**
     * Lists each key with its log fields, or says that none exist, then the keys of any missing
     * required fields.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AnalyzerFieldsMapping: isAnalyzerMappingSatisfied = ");
        buffer.append(isAnalyzerMappingSatisfied);
        buffer.append(", ");
        Set keys = analyzerFieldsMapping.keySet();
        if (keys.size() > 0) {
            buffer.append("Existing fields are: ");
            Iterator it = keys.iterator();
            String key = null;
            for (int i = 0; i < keys.size(); i++) {
                key = (String) it.next();
                buffer.append(key);
                buffer.append("=");
                buffer.append(analyzerFieldsMapping.get(key));
                if (i < keys.size() - 1) {
                    buffer.append(", ");
                }
            }
        } else {
            buffer.append("No fields exist");
        }
        if (missingRequiredFields.size() > 0) {
            buffer.append(", Missing fields are: ");
            AnalyzerField field = null;
            for (int i = 0; i < missingRequiredFields.size(); i++) {
                field = (AnalyzerField) missingRequiredFields.get(i);
                buffer.append(field.getKey());
                if (i < missingRequiredFields.size() - 1) {
                    buffer.append(", ");
                }
            }
        }

        return buffer.toString();
    }
}
