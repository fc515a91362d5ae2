/*
 * Renders the log model as one HTML events table for display. render() walks every model row, and
 * createRow() and addCells() turn each row into two cells. The first cell holds the leading
 * "extra" columns. The second holds the remaining columns as labelled spans, with search or filter
 * highlighting applied. The model's search and filter managers are read fresh on each render, and
 * the finished table is published to currentTable only at the end.
 */
package zalmerio.eye.logview;

import omega.ui.html.table.OHtmlTable;
import omega.ui.html.table.data.OLinkedCellData;

import org.apache.ecs.html.TBody;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

import zalmerio.eye.SearchManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.FilterManager;

public class EventsViewRenderer extends OHtmlTable 
{

    protected LogEyeModel logmodel;

    protected SearchManager searchManager = null;

    protected FilterManager filterManager = null;

    public EventsViewRenderer(LogEyeModel _model) 
    {
        super(_model);
        logmodel = _model;
    }

    public EventsViewRenderer(LogEyeModel _model,SearchManager _SearchManager)
    {
        super(_model);
        logmodel = _model;
        searchManager = _SearchManager;
    }

    
    public void render() 
    {
        Table table = createTable();
        if (getID() != null && getID().trim().length() > 0)
            table.setID(getID());
        
        table.addAttribute("class", "EVENETS_TABLE");
        
        int rowcount = model.getRowCount();
        int colcount = model.getColumnCount();
        
        // The filter manager is looked up again on every render, so a model whose records mask
        // changes between renders is picked up; any null link in the chain leaves it null, which
        // turns off filter highlighting.
        filterManager=logmodel==null||logmodel.getRecordsMaskTableModel()==null?null:logmodel.getRecordsMaskTableModel().getFilterManager();

        TBody tbody = brender.createTableBody();
        TR trow = null;

        for (int t = 0; t < rowcount; t++) 
        {
            trow = createRow(t);
            
            addCells(trow, t, colcount);

            tbody.addElement(trow);
        }

        table.addElement(tbody);

        // The completed table replaces currentTable in one step under this object's lock, so a
        // partly built table is never stored there.
        synchronized (this) {currentTable = table;}
    }

    protected Table createTable() 
    {
        Table tb = new Table();
        tb.setCellPadding(0);
        tb.setCellSpacing(0);
        tb.setWidth("100%");
        return tb;
    }

    protected TR createRow(int index) 
    {
        TR tr = new TR();
        
        // Row 0 gets the even class, so classes alternate starting with even.
        if(index%2==0)
            tr.addAttribute("class", "EVEN_EVENETS_ROW");
        else
            tr.addAttribute("class", "ODD_EVENTS_ROW");
            
        return tr;
    }

    protected void addCells(TR trow, int row, int colcount) 
    {
        int i = 0;
        
        // ADD EXTRA DATA COLUMN
        
        TD tdExtra = new TD();
        tdExtra.setWidth(10);
        
        StringBuffer extraBuffer = new StringBuffer();
        // Leading columns go into the extra cell until getCellExtraType returns -1; the break
        // leaves i at that first general column. If no column returns -1, i reaches colcount and
        // the general cell stays empty.
        for(i=0;i<colcount;i++)
        {
            int extraType = this.logmodel.getCellExtraType(i);
            
            if(extraType==-1) break;
            Object obj = model.getValueAt(row, i);
            // Type 3 marks a linked cell, and its value is cast to OLinkedCellData to build a
            // hidden element plus an anchor from its id, extra data and href.
            if(extraType==3&&obj!=null)
            {
                // linked cell: value holds OLinkedCellData
                String value = obj==null?"":escapeHtml(obj.toString());
                OLinkedCellData linkedData = (OLinkedCellData) obj;
                
                extraBuffer.append("&nbsp;");
                extraBuffer.append("<hidden id=\""+escapeHtml(String.valueOf(linkedData.getId()))+"\" name=\""+escapeHtml(String.valueOf(linkedData.getExtraData()))+"\" value=\""+escapeHtml(String.valueOf(linkedData.getExtraData()))+"\">");
                extraBuffer.append("<a class=\"SOURCE_LINK\" href=\""+escapeHtml(String.valueOf(linkedData.getHref()))+"\">").append(value).append("</a>");
    
            }
            else
            {
                String value = obj==null?"":escapeHtml(obj.toString());
                extraBuffer.append("&nbsp;").append(value);
            }
        }
        tdExtra.addElement(extraBuffer.toString()+"\n");
        tdExtra.addAttribute("class","EVENTS_EXTRA_COLUMN");
        trow.addElement(tdExtra);
        //END OF LOG EVENTS EXTRA DATA
        
        
        // column 1 - log -------------------------------------------------------
        
        TD td2 = new TD();
        // j records where the general columns start, so i-j numbers them from 0. For example, with
        // extra types 0 and 3 for columns 0 and 1 and -1 for column 2, j is 2 and column 4 gets
        // the span id d_<row>_2.
        int j = i;
        
        StringBuffer buffer = new StringBuffer();
        for (; i < colcount; i++) 
        {
            Object obj = model.getValueAt(row, i);
            String value = obj == null ? "" : obj.toString();
            
            // Empty values are skipped entirely, with no separator, name label or span, so span
            // ids can have gaps.
            if(value.length()==0) continue;
            
            value = escapeHtml(value);
            
            String name = model.getColumnName(i);

            if(buffer.length()>0)
                buffer.append("&nbsp;").append("|").append("&nbsp;");
            
            if(name!=null&&name.length()>0)
                buffer.append("<span class=\"EVENTS_COL_NAME\" ><nobr> [").append(name).append("]</nobr></span>");
            
            if(searchManager!=null)
            {
                if(searchManager.getSearchList()!=null&&searchManager.getSearchList().length>0)
                {
                    // Search highlighting is applied only to records whose special type is 8 or 1.
                    // Filter-term highlighting is used only when there is no search list.
                    Record rec = this.logmodel.getRecordsMaskTableModel().getRecordAt(row);
                    if(rec!=null&&(rec.isSpecialType(8)||rec.isSpecialType(1)))
                    {
                        searchManager.setFilterAction(false);
                        value = searchManager.updateStringWithSearch(value);
                    }
                }
                else if(filterManager!=null)
                {
                	value = searchManager.updateFilterTermStr(this.filterManager,this.searchManager,value,i-j);
                }
            }

            buffer.append("&nbsp;<span id=\"d_").append(row).append("_").append(i-j).append("\">").append(value).append("</span>");

        }

        td2.addElement(buffer.toString()+"\n");
        td2.addAttribute("class","EVENTS_GENERAL_COLUMN");
        trow.addElement(td2);
        
        // log body end -------------------------------------------------------

    }

    private static String escapeHtml(String s)
    {
        // Replaces the five HTML-significant characters with entities and copies all others
        // unchanged; for example "a<b" becomes "a&lt;b".
        StringBuffer sb = new StringBuffer(s.length());
        for (int k = 0; k < s.length(); k++)
        {
            char c = s.charAt(k);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
