/*
 * Turns table rows into one delimited text line each, for records-mask models and grid models
 * alike. Each cell is turned into text with toString and run through the string replacements; a
 * null cell becomes the empty value. Every column except the last is wrapped in the pre and post
 * values and followed by the delimiter. Header writers build one line of column names in the same
 * way and print it to a writer. The XML configuration methods do nothing.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class DelimitedTextTransformer  extends  TextTransformer
{
    /**
     * Defaults to a single space.
     */
    protected String delim = " ";
    /**
     * Maps search strings to replacements applied to every cell and header name. While it is
     * empty, values pass through unchanged.
     */
    protected HashMap strReplacments = new HashMap();
    protected String preVal = "";
    protected String  postVal  = "";
    /**
     * Written in place of null cells. It is not passed through the replacements.
     */
    protected String emptyVal = "";

    public DelimitedTextTransformer() {
    }

    public void setPreValue(String pv) {
      this.preVal = pv;
    }

    public void setPostValue(String pv) {
      this.postVal = pv;
    }

    public String getPreValue(String pv) {
      return preVal;
    }

    public String getPostValue() {
      return postVal;
    }

    public void setDelimiter(String _delim)
    {
        delim = _delim;
    }

    public String getDelimiter()
    {
        return delim;
    }

    public String getEmptyValue() {
      return emptyVal;
    }

    public void setEmptyValue(String _emptyVal) {
      this.emptyVal = _emptyVal;
    }

    @Override
    public void setConfiguration(Element elem) {

    }

    @Override
    public Element getConfiguration(Document doc) {
        return  null;
    }

    /**
     * Returns an empty list for a null or empty model. Otherwise it returns one string per row, in
     * row order. Example with pre "[", post "]", delimiter ";" and empty value "": the row a,
     * null, c becomes "[a];[];c".
     */
    public List transformModel(RecordsMaskTableModel model)
    {
        LinkedList list = new LinkedList();
        StringBuffer buf =  new StringBuffer();
        if(model ==  null)
        {
            return list;
        }
        if(model.getRowCount() ==  0)
        {
            return list;
        }
        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();
        String value = null;
        Object data = null;

        for(int ir = 0; ir < rowCount; ir++)
        {
            // Stops one column short, because the last column is appended below without pre, post
            // or delimiter.
            for(int ic = 0; ic < colCount - 1; ic++)
            {
                data = model.getValueAt(ir, ic);
                if(data != null)
                {
                    value = data.toString();
                    value = replaceStrings(value);
                }
                else
                {
                    value = getEmptyValue();
                }
                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);
                buf.append(delim);
            }
            // last column is written without pre/post values and delimiter
            data = model.getValueAt(ir, colCount -1);
            if(data != null)
            {
                value = data.toString();
                value  = replaceStrings(value);
            }
            else
            {
                value = getEmptyValue();
            }
            buf.append(value);
            list.add(buf.toString());
            // Clears the buffer so the next list entry holds only the next row.
            buf = buf.delete(0,buf.length() );
        }
        return  list;
    }


    /**
     * Replacements run one after another in HashMap key order, so when keys overlap the result
     * depends on that order. Any exception or error stops further replacements and returns the
     * value as replaced so far.
     */
    protected String replaceStrings(String value)
    {
        if(value ==  null || strReplacments.size() == 0)
        {
            return  value;
        }
        Set set = strReplacments.keySet();
        Iterator iter  = set.iterator();
        String key;
        String val;

        try
        {
            while(iter.hasNext())
            {
                key = (String)iter.next();
                val = (String) strReplacments.get(key);
                value =  ZalmerioUtil.replaceAll(value,key,val);
            }
        }
        catch (Exception e)
        {

        }
        catch (Throwable e)
        {

        }
        return  value;
    }

    /**
     * Same row layout as the records-mask version, reading sizes through getRowsCount and
     * getColumnsCount.
     */
    public List transformModel(GridTableModel model) {
        LinkedList list = new LinkedList();
        StringBuffer buf = new StringBuffer();
        if (model == null) {
            return list;
        }
        if (model.getRowsCount() == 0) {
            return list;
        }
        int rowCount = model.getRowsCount();
        int colCount = model.getColumnsCount();
        String value = null;
        Object data = null;

        for (int ir = 0; ir < rowCount; ir++) {
            for (int ic = 0; ic < colCount - 1; ic++) {
                data = model.getValueAt(ir, ic);
                if (data != null) {
                    value = data.toString();
                    value = replaceStrings(value);
                } else {
                    value = getEmptyValue();
                }
                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);
                buf.append(delim);
            }
            data = model.getValueAt(ir, colCount - 1);
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else {
                value = getEmptyValue();
            }
            buf.append(value);
            list.add(buf.toString());
            buf = buf.delete(0, buf.length());
        }
        return list;
    }


     /**
      * Unlike data rows, every column here is followed by the delimiter, the last one included.
      * Columns a and b with pre "[", post "]" and delimiter ";" give "[a];[b];". Write failures,
      * including a null writer, are swallowed and nothing is reported.
      */
     public void writeHeaderToFile(PrintWriter out,RecordsMaskTableModel model)
     {
        if(model ==  null)
        {
            return;
        }
        int colCount = model.getColumnCount();
        String value = null;
        StringBuffer buf  = new StringBuffer();

        for(int ic = 0; ic < colCount;  ic++)
        {
            value =  model.getColumnName(ic);
            value = replaceStrings(value);
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);
            buf.append(delim);
        }
        try
        {
            out.println(buf.toString());
            out.flush();
        }
        catch (Exception e)
        {

        }
     }


      public void writeHeaderToFile(PrintWriter out,GridTableModel model)
      {
         if(model ==  null)
         {
             return;
         }
         int colCount = model.getColumnsCount();
         String value = null;
         StringBuffer buf  = new StringBuffer();

         for(int ic = 0; ic < colCount;  ic++)
         {
             // A missing grid column is written as "N/A".
             value = model.getColumnAt(ic) == null ? "N/A" : model.getColumnAt(ic).getName();
             value = replaceStrings(value);
             buf.append(preVal);
             buf.append(value);
             buf.append(postVal);
             buf.append(delim);
         }
         try
         {
             out.println(buf.toString());
             out.flush();
         }
         catch (Exception e)
         {

         }
      }

    /**
     * Writes nothing; delimited output has no footer.
     */
    public void  writeFooterToFile(PrintWriter out)
    {
    }


    /**
     * Builds a two-column grid (status, count) with two data rows and prints each line a
     * CSVTransformer produces for it.
     */
    public static void main(String args[])
    {
        DelimitedTextTransformer dtt = new CSVTransformer();

        GridTableModel model = new GridTableModel();

        GridColumn cols[] = new GridColumn[2];
        cols[0] =  GridTableHelper.createGridColumn(
            1,"status",-1);
        cols[1] =  GridTableHelper.createGridColumn(
            1,"count",-1);
        model.setColumns(cols);
        GridValue data[][] = new GridValue[2][cols.length];
        GridRow rows[] = new GridRow[data.length];
        rows[0] = new GridRow(String.valueOf(System.currentTimeMillis()));
        data[0][0]  = new GridValue("200");
        data[0][1] = new GridValue("220");

        data[1][0]  = new GridValue("404");
        data[1][1] = new GridValue("7");

        model.setData(data);
        model.setRows(rows);
        List result = dtt.transformModel(model);
        for(int i = 0; i< result.size(); i++)
        {
            System.out.println(result.get(i));
        }

    }

}
