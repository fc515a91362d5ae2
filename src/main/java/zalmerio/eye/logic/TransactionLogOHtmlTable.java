/*
 * Renders log rows as HTML table rows. Cells of columns whose name contains TransactionId or
 * TransactionName become links that call goToTransDetails with the row's transaction id. That id
 * is the real value of column 0, escaped for a JavaScript string literal. A cell spanning several
 * columns advances the column index by its span.
 */
package zalmerio.eye.logic;

import java.util.Properties;

import omega.ui.html.table.OHtmlTable;
import omega.ui.html.table.data.OLinkedCellData;

import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;

import zalmerio.config.Configuration;
import zalmerio.eye.logview.LogEyeModel;

public class TransactionLogOHtmlTable extends OHtmlTable {
    private String baseDir;
    /**
     * Field initializers run before the constructor body, so prop is already loaded when the image
     * paths are built from it.
     */
    Properties prop = Configuration.getInstance().getUIData();
    String okImg = "";
    String errorImg = "";

    public TransactionLogOHtmlTable(LogEyeModel _model, String baseDir) {
        super(_model);
        _model.setWrapHeader(true);
        this.baseDir = baseDir;
        okImg = baseDir + prop.getProperty("logview.checked.image");
        errorImg = baseDir + prop.getProperty("logview.warning.image");
    }

    protected void addCells(TR trow, int row, int colcount) {
        TD dcell = null;


        String transId = "";
        if (model instanceof LogEyeModel && colcount > 0) {
            transId = (String) ((LogEyeModel) model).getRecordsMaskTableModel().getRealValueAt(row, 0);
        }

        int i = 0;
        while (i < colcount) {
            String colName = model.getColumnName(i);
            Object colVal = model.getValueAt(row, i);
            if (colName.indexOf("TransactionId") != -1 || colName.indexOf("TransactionName") != -1) {
                OLinkedCellData olcd = new OLinkedCellData("javascript:goToTransDetails('" + jsStringEscape(transId) + "')", colVal.toString(), "");
                dcell = crender.createTableCell(row, i, olcd);
            } else {
                dcell = crender.createTableCell(row, i, colVal);
            }
            trow.addElement(dcell);
            // A cell with a colspan covers the following columns, so those are skipped rather than
            // rendered again; for example, colspan 3 at column 1 moves on to column 4.
            String str = dcell.getAttribute("colspan");
            if (str != null && str.length() > 0) {
                int span = Integer.parseInt(str);
                i += span;
            } else {
                i++;
            }
        }
    }

    private static String jsStringEscape(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

}
