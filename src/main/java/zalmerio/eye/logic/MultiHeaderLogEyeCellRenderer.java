/*
 * Builds Apache ECS table cells for the multi-header log view. createTableCell sends OCellData
 * through its type string to the default, link, image or multi builders and renders any other
 * value as plain text. createSimpleTableCell0 HTML-encodes text, applies search markup, turns line
 * separators into <BR> and, when at least two <BR> remain, shows the first line with a plus image
 * that toggles a hidden table holding the rest. Data cells in column 0 also get an opener image
 * aimed at the hidden header row made by MultiHeaderLogEyeRowRenderer.
 */
package zalmerio.eye.logic;

import omega.ui.html.table.data.OCellData;
import omega.ui.html.table.data.OImageCellData;
import omega.ui.html.table.data.OLinkedCellData;
import omega.ui.html.table.data.OMultiCellData;

import org.apache.ecs.html.IMG;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

import zalmerio.eye.SearchManager;
import zalmerio.eye.SortingManager;
import zalmerio.eye.logview.LogEyeCellRenderer;
import zalmerio.eye.logview.LogEyeModel;
import zalmerio.eye.util.WebUtil;

public class MultiHeaderLogEyeCellRenderer extends LogEyeCellRenderer {

    public MultiHeaderLogEyeCellRenderer(LogEyeModel model) {
    	this(model, null, null);
    }
    
    public MultiHeaderLogEyeCellRenderer(LogEyeModel model,SearchManager _searchManager, 
    		SortingManager _sortManager){
        super(model, _searchManager, _sortManager);
    }
    
    public TD createTableCell( int rowIndex, int columnIndex, Object value, boolean isHeader) {
        if (value instanceof OCellData) {
            return createSimpleTableCell(rowIndex, columnIndex, (OCellData)value, isHeader);
        } else {
            return createSimpleTableCell(rowIndex, columnIndex, value, isHeader);
        }
    }

    public TD createSimpleTableCell( int rowIndex, int columnIndex, OCellData value, boolean isHeader) {
        TD t = new TD();
        t.setColSpan(value.getColumnSpan());
        String type = value.getType();
        // An unknown type returns a TD with only its colspan set.
        if (type.equals("default")) {
            createSimpleTableCell0(t, rowIndex, columnIndex, value.getValue(), isHeader);
        } else  if (type.equals("link")) {
            createLinkedTableCell(t, rowIndex, columnIndex, (OLinkedCellData) value, isHeader);
        } else  if (type.equals("image")) {
            createImageTableCell(t, rowIndex, columnIndex, (OImageCellData) value, isHeader);
        } else  if (type.equals("multi")) {
            createMultiTableCell(t, rowIndex, columnIndex, (OMultiCellData) value, isHeader);
        }
        return t;
    }
    
    public TD createSimpleTableCell( int rowIndex, int columnIndex, Object value, boolean isHeader) {
        TD t = new TD();
        // Non-OCellData values render through toString; null gives a cell with styling but no
        // text.
        createSimpleTableCell0(t, rowIndex, columnIndex, value == null ? null : value.toString(), isHeader);
        return t;
    }

    public void createImageTableCell(TD t, int rowIndex, int columnIndex, OImageCellData value, boolean isHeader) {
        // The isHeader flag is dropped here and in the two methods below, as the parent builders
        // take no such argument.
        super.createImageTableCell(t, rowIndex, columnIndex, value);
    }

    public  void createLinkedTableCell(TD t, int rowIndex, int columnIndex, OLinkedCellData value, boolean isHeader) {
        super.createLinkedTableCell(t, rowIndex, columnIndex, value);
    }

    public void createMultiTableCell(TD t, int rowIndex, int columnIndex, OMultiCellData value, boolean isHeader) {
        super.createMultiTableCell(t, rowIndex, columnIndex, value);
    }

    public void createSimpleTableCell0(TD t, int rowIndex, int columnIndex, String value, boolean isHeader) {
        t.setNoWrap(true);
        String rnum = String.valueOf(rowIndex);
        String rest = emptyStr;
        if (value != null) {
            String str = WebUtil.doHTMLEncoding(value.toString());
            if (str.trim().equals(emptyStr)){  str = nbsp; }
            // Search markup is inserted after encoding, so the tags it adds are not escaped.
            if (searchManager != null) { str = searchManager.updateStringWithSearch(str);   } //Modify str to insert Search images
            // Only data rows get the opener; header rows are themselves what it opens.
            if (columnIndex == 0 && !isHeader) {
            	IMG img = getHeaderOpenerImage(rowIndex, columnIndex);
                t.addElement(img);
            }
            str = turnLineSeparatorToBR(str);
            //Check for multi-lines entries
            int i = str.indexOf("<BR>");
            // "a<BR>b" has one <BR> and is rendered whole; "a<BR>b<BR>c" shows "a" with a plus
            // image and hides "b<BR>c".
            if(i<0 || str.indexOf("<BR>", i+"<BR>".length())<0) {
                i=-1;
            } //Use only for entries with at least two '<BR>'
            String sub = str;
            if (i != -1 && i < str.length()-1) {
                sub = str.substring(0, i); //Prefix before first <BR>
                IMG img = new IMG();
                img.setSrc(plusSrc);
                // The row comes before deid and the column is included, so each multi-line cell
                // gets its own toggle id, differing in form from the "ID"+row id of the header
                // opener.
                String uni = rnum + deid + String.valueOf(columnIndex) + model.getRecordAt(rowIndex).hashCode();
                img.setID(im+uni);  
                img.setOnClick(hideOrshow + "'" + uni + "'" + clsBr);
                t.addElement(img);
                t.addElement(sep + sub + "<BR>" + sep);  //Set prefix before <BR>
                Table blockTable = new Table();
                blockTable.setID(uni);
                blockTable.setStyle("display:none;position:block;");
                blockTable.setBorder(0);
                TR blockTR = new TR();
                // The hidden block is a separate table, so the record's font colour is set on it
                // again.
                String fontcolor= model.getColorForRecord(rowIndex);
                blockTR.setStyle("color:"+fontcolor);
                TD blockTD = new TD();
                blockTD.addElement(str.substring(i+"<BR>".length())); 
                blockTD.setStyle("font-size:8pt");
                blockTR.addElement(blockTD);
                blockTable.addElement(blockTR);
                t.addElement(blockTable);
            } else t.addElement(str+sep);  
        }
        
        // Extra type 1 takes precedence over header and record backgrounds;
        // MultiHeaderLogEyeModel.getCellExtraType always returns -1, so with that model this
        // branch is not taken.
        if (model.getCellExtraType(columnIndex) == 1) {
            t.setBgColor(LINE_NUMBER_COLOR);
            t.setWidth(10);
        } else if (isHeader) {
            t.setBgColor("#FFFFFF");
        } else {
            t.setBgColor(model.getBackgroundColorForRecord(rowIndex));
        }
        t.setVAlign("TOP");
        String style = "padding-left:5;padding-right:5";
        t.setStyle(style);
    }
    
    private IMG getHeaderOpenerImage(int row, int col) {
    	IMG img = new IMG();
        img.setSrc(plusSrc);
        // Must equal the header row id set by MultiHeaderLogEyeRowRenderer.createRow ("ID" + row +
        // record hash) for the click to reach that row.
        String uni = "ID" + String.valueOf(row) + model.getRecordAt(row).hashCode();
        img.setID(im+uni);  
        img.setOnClick(hideOrshow + "'" + uni + "'" + clsBr);
        return img;
    }
}
