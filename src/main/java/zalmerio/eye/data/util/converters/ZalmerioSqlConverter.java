/*
 * Works out SQL column types for the columns of a log view by sampling its records. getSqlTypes
 * gets a second browsing manager with the same active filter and the proxy switched off, then
 * reads up to 200 new entries. Text-like columns track their longest value, and number columns
 * become FLOAT once any value contains a decimal point. Column kinds come from the record mask via
 * getColumnTypes, and masksMap gives the base SQL name for each kind. matchTypes separately tests
 * whether an existing SQL type fits a column kind.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;

public class ZalmerioSqlConverter {
    /**
     * Column kind to base SQL type. The empty entry for number is never used, because getSqlTypes
     * puts INTEGER or FLOAT in its place.
     */
    public static HashMap masksMap = new HashMap(); // mask-sql
    // type

    static {
        masksMap.put("string", "VARCHAR");
        masksMap.put("date", "DATETIME");
        masksMap.put("priority", "VARCHAR");
        masksMap.put("ip", "VARCHAR");
        masksMap.put("number", "");
        masksMap.put("choice", "VARCHAR");
    }

    public static final int MAX_PRECISION = 255;

    public static String[] getSqlTypes(LogBrowsingManager lbm) {
        // The flag is saved because getNewLbm may return lbm itself with its proxy switched off;
        // it is restored right after sampling.
        boolean usingProxy = lbm.isUsingProxy();
        LogBrowsingManager lbn = getNewLbm(lbm);
        if (lbn == null)
            return null;
        // A null model or zero rows makes the whole result null.
        RecordsMaskTableModel model = lbn.getNewEntries(200);
        lbm.setUsingProxy(usingProxy);
        if (model == null)
            return null;
        if (model.getRowCount() == 0)
            return null;
        String[] zalmerioTypes = getColumnTypes(lbm)[1];
        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();
        String result[] = new String[colCount];
        int varCharPrecision[] = new int[colCount]; // string, priority,
        // choice, ip
        String numericType[] = new String[colCount]; // number
        resetNumberValue(numericType);
        String value = "";
        Record rec = null;

        for (int ir = 0; ir < rowCount; ir++) {
            rec = model.getRecordAt(ir);
            // Records with a non-zero special type mask are skipped and do not affect any column.
            if (rec.getSpecialTypeMask() != 0)
                continue;
            for (int ic = 0; ic < colCount; ic++) {
                value = model.getValueAt(ir, ic).toString();
                // This is a substring test against the space-separated list, so a kind matches
                // whenever its lowercase name appears within it.
                if ("string priority choice ip".indexOf(zalmerioTypes[ic].toLowerCase()) != -1) {
                    updatePrecision(varCharPrecision, ic, value);
                }
                // Once a column has become FLOAT it is no longer checked.
                if (zalmerioTypes[ic].equals("number") && numericType[ic].equals("INTEGER")) {
                    updateNumericType(numericType, ic, value);
                }
            }
        }
        for (int i = 0; i < colCount; i++) {
            String type = zalmerioTypes[i];
            String sqlType = (String) masksMap.get(type);
            if ("string priority choice ip".indexOf(zalmerioTypes[i].toLowerCase()) != -1) {
                // Example: a longest sampled value of 40 characters gives VARCHAR(52), since 40 *
                // 1.3 = 52. A 200-character value would give 260, which is capped to 255.
                sqlType = sqlType + "(" + Math.min((int) (varCharPrecision[i] * 1.3), MAX_PRECISION) + ")";
            }
            if (zalmerioTypes[i].equals("number")) {
                sqlType = numericType[i];
            }
            result[i] = sqlType;
        }
        return result;
    }

    /**
     * Looks up the manager registered under lbm's id and falls back to lbm itself if the lookup
     * throws. It then copies lbm's active filter id onto that manager and turns its proxy off. Any
     * failure in this step, including a null lookup result, makes it return null.
     */
    private static LogBrowsingManager getNewLbm(LogBrowsingManager lbm) {
        LogBrowsingManager lbn = null;
        String id = lbm.getId();
        try {
            lbn = SiteManagment.getInstance().getLogBrowserManager(id);
        } catch (Exception e) {
            if (lbn == null) {
                lbn = lbm;
            }
        }
        try {
            String fid = lbm.getFilterManager().getActiveFilterId();
            lbn.getFilterManager().setActiveFilterId(fid);
            lbn.setUsingProxy(false);
        } catch (Exception e) {
            return null;
        }
        return lbn;
    }

    public static String[][] getColumnTypes(LogBrowsingManager lbm) {
        RecordMask masker = lbm.getRecordMask();
        int number = masker.getCulomnsNumber();
        // Row 0 holds the column names with an underscore appended and row 1 holds each column's
        // mask type, both indexed by column position.
        String[][] zalmerioTypes = new String[2][number];
        for (int i = 0; i < number; i++) {
            zalmerioTypes[0][i] = masker.getMaskColumn(i).getName() + "_";
            zalmerioTypes[1][i] = masker.getMaskColumn(i).getType();
        }
        return zalmerioTypes;
    }

    private static void updatePrecision(int[] precision, int index, String value) {
        int length = value.length();
        if (precision[index] < length) {
            // The stored length never exceeds 255, even before the 1.3 factor is applied.
            precision[index] = Math.min(length, MAX_PRECISION);
        }
    }

    private static void resetNumberValue(String[] numericType) {
        for (int i = 0; i < numericType.length; i++) {
            numericType[i] = "INTEGER";
        }
    }

    private static void updateNumericType(String[] numType, int index, String value) {
        // Any dot in the text is enough: "3.5" switches the column to FLOAT, while "35" leaves it
        // INTEGER.
        if (value.indexOf('.') != -1)
            numType[index] = "FLOAT";

    }

    /**
     * Text-like kinds need an SQL type containing char. Number needs one of the numeric names
     * within the upper-cased type. Date needs date, timestamp or datetime. Null or empty inputs
     * give false.
     */
    public static boolean matchTypes(String zalmerioType, String sqlType) {
        if (zalmerioType == null || zalmerioType.equals("") || sqlType == null || sqlType.equals(""))
            return false;
        String sqlL = sqlType.toLowerCase();
        String zalmerioL = zalmerioType.toLowerCase();
        if ("string priority choice ip".indexOf(zalmerioL) != -1 && sqlL.indexOf("char") != -1
                || zalmerioL.equals("number") && isSqlNumType(sqlType.toUpperCase()) || zalmerioL.equals("date")
                && (sqlL.equals("date") || sqlL.equals("timestamp") || sqlL.equals("datetime"))) {
            return true;
        } else
            return false;
    }

    private static boolean isSqlNumType(String sqlType) {
        String[] numTypes = { "DATE", "BIGINT", "DECIMAL", "INTEGER", "FLOAT", "DOUBLE", "TINYINT", "SMALLINT",
                "NUMERIC", "LONG" };
        for (int i = 0; i < numTypes.length; i++) {
            // Substring match, so a type such as DECIMAL(10,2) matches DECIMAL.
            if (sqlType.indexOf(numTypes[i]) != -1)
                return true;
        }
        return false;
    }
}
