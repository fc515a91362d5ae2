/*
 * Turns records of a records-mask model into SQL INSERT statements. Each field goes through a
 * converter chosen by its mask column type and is then filled into the insert pattern with
 * MessageFormat. Setup order matters: the converter factory and createTypesArray must come before
 * any transform. The insert pattern must be set before setMeta, because setMeta works out column
 * positions from it for length truncation. The header writers emit the create table statement.
 * Grid models give no statements.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.util.converters.MaskSqlTypeConverter;
import zalmerio.eye.data.util.converters.SqlColumnNameConverter;
import zalmerio.eye.data.util.converters.ZalmerioSqlConverterFactory;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SQLTransformer extends  TextTransformer
{
    protected HashMap strReplacments = new HashMap();
    private String valuesPattern = "";
    private String createTableStmt = "";
    private String insertStmtPattern = "";
    private String insertStmtHeader = "";
    /**
     * Mask column type names in column order, indexed by record field position; null until
     * createTypesArray fills it.
     */
    private String[] zalmerioTypes = null;
    private RecordMask masker = null;
    private  ZalmerioSqlConverterFactory sqlConvFactory;
    /**
     * Read as three rows: the length of meta[1] is the number of known columns, and meta[2] holds
     * each column's maximum length as an integer string.
     */
    private String [][] meta = null;
    /**
     * Maps each record field index to its index in meta, worked out from the insert pattern in
     * setMeta.
     */
    private int [] colPositions = null;


   private static Logger log = Logger.getLogger(SQLTransformer.class);


    public SQLTransformer() {
       // Output files of this transformer get the ".sql" suffix.
       setFilePostFix(".sql");
    }

    @Override
    public void setConfiguration(Element elem) {

    }

    @Override
    public Element getConfiguration(Document doc) {
        return  null;
    }

    /**
     * Leaves zalmerioTypes unchanged when there is no browsing manager or no record mask.
     */
    public void createTypesArray()
    {
        // When both exist, the array is replaced with one type per mask column.
        if(lbm != null)
        {
            masker = lbm.getRecordMask();
            if(masker != null)
            {
                String type = "";
                int number = masker.getCulomnsNumber();
                zalmerioTypes = new String[number];
                for(int i =0; i<number; i++)
                {
                    type = masker.getMaskColumn(i).getType();
                    zalmerioTypes[i] = type;
                }
            }
        }
    }

    public String[] getSqlTypes()
    {
        // Throws if createTypesArray has not filled zalmerioTypes yet.
        String result[] = new String[zalmerioTypes.length];
        // Gives one create type per mask type, in the same order.
        for(int i = 0; i<zalmerioTypes.length; i++)
        {
            String mask = zalmerioTypes[i];

            MaskSqlTypeConverter conv = sqlConvFactory.getConverterByType(mask);
            String sqlType = conv.getCreateType();
            result[i] = sqlType;
        }
        return result;
    }

    /**
     * Needs a browsing manager with a record mask and a converter factory.
     */
    public String[][] getColumnTypes()
    {
        HashMap colIndex = new HashMap();
        RecordMask masker = lbm.getRecordMask();
        int number = masker.getCulomnsNumber();
        // The local masker and zalmerioTypes hide the fields of the same name, so this method leaves
        // the fields untouched. Row 0 holds the column names and row 1 the types.
        String zalmerioTypes[][] = new String[2][number];

        String type = "";
        String name = "";
        SqlColumnNameConverter nameConv = sqlConvFactory.getColNameConv();

        for(int i =0; i<number; i++)
        {
            type = masker.getMaskColumn(i).getType();
            name = nameConv.getDBColName(masker.getMaskColumn(i).getName());
            // duplicate column names get a numeric suffix
            Integer ind = new Integer(0);
            if(colIndex.containsKey(name))
            {
                ind = new Integer(((Integer)colIndex.get(name)).intValue()+1);
            }
            colIndex.put(name,ind);
            if(ind.intValue() > 0)
            {
                name = name + "_" +ind.toString();
            }
            zalmerioTypes[0][i] = name;
            zalmerioTypes[1][i] = type;
        }
        return zalmerioTypes;
    }


    /**
     * Returns an empty list for a null or empty model. Records with a non-zero special type mask
     * are skipped, and a null statement is left out.
     */
    public List transformModel(RecordsMaskTableModel model)
    {
        LinkedList list  = new LinkedList();

        if(model ==  null)
        {
            return list;
        }
        if(model.getRowCount() ==  0)
        {
            return list;
        }
        int rowCount = model.getRowCount();

        Record rec = null;
        for(int ir = 0; ir < rowCount; ir++)
        {
            rec = model.getRecordAt(ir);
            if(rec.getSpecialTypeMask() != 0)
            {
                continue;
            }
            String stmt = transformRecToInsertStatement(rec);
            if(stmt != null)
            {
                list.add(stmt);
            }
        }
        return  list;
    }

       /**
        * Returns null for a null record or a record without fields. Otherwise it returns the
        * insert pattern formatted with one converted value per field, where placeholder {i} takes
        * field i.
        */
       public String transformRecToInsertStatement(Record rec)
                {
            if(rec == null || rec.getAllFields() == null)
            {
                return  null;
            }
            String sqlStringValue;
            SqlColumnNameConverter nameConv = sqlConvFactory.getColNameConv();
            int pos;
            int metaLength  =  meta != null && meta[1] != null ? meta[1].length : 0;
            int colCount = rec.getAllFields().length;


            MaskSqlTypeConverter conv;
            Object sqlValue;
            Object vals[] = new Object[colCount];

            for (int ic = 0; ic < colCount; ic++) {
                // zalmerioTypes must have at least as many entries as the record has fields.
                conv = sqlConvFactory.getConverterByType(zalmerioTypes[ic]);
                sqlValue = rec.getFieldAt(ic);
                if(sqlValue instanceof String)
                {
                    sqlStringValue = (String)sqlValue;
                    sqlValue = nameConv.replaceSpecialChars(sqlStringValue);

                    // truncate the value to the column length given in the meta data
                    if(meta != null && meta.length == 3 && colPositions != null && colPositions.length > ic &&
                              metaLength > 0)
                    {
                        pos = colPositions[ic];
                        if(pos >=0 && pos < metaLength)
                        {
                            pos = Integer.parseInt(meta[2][pos]);
                            if(pos < sqlStringValue.length())
                            {
                                sqlValue = nameConv.replaceSpecialChars(sqlStringValue.substring(0,pos));
                            }
                        }
                    }


                }
                // Non-string fields skip the special character and length handling and go straight
                // to the converter.
                vals[ic] = conv.formatInsertValue(sqlValue);
            }
            StringBuffer sb = new StringBuffer();
            sb.append(MessageFormat.format(getInsertStmtPattern(),vals));

            return  sb.toString();
        }



    public List transformModel(GridTableModel model) {
        // Grid models give no statements.
        return  new LinkedList();
    }

    /**
     * Each converter's insert expression is written for placeholder {0} and is renumbered to its
     * column index before stmt is formatted. At index 2, "f({0})" becomes "f({2})", and it
     * replaces {2} in stmt, so the result still holds a placeholder for each column to fill later.
     */
    public String createDbSpecificInsertStmt(String stmt)
    {
        int n = zalmerioTypes.length;
        String insExp[] = new String[n];
        String exp = "";
        for(int i = 0; i<zalmerioTypes.length; i++)
        {
            MaskSqlTypeConverter conv = sqlConvFactory.getConverterByType(zalmerioTypes[i]);
             exp = conv.getInsertExpression();
            insExp[i] = exp.replaceAll("\\{0","\\{"+i);
        }

        return MessageFormat.format(stmt,insExp);
    }


  /**
   * Gives an empty list when there is no browsing manager or it returns no entries for this leap.
   */
  public List transformCurrentData(int leap)
  {
      LogBrowsingManager lb = getLogBrowsingManager();
      if(lb == null)
      {
          return  new ArrayList();
      }

      RecordsMaskTableModel model = lb.getCurrentEntries(leap);
      if(model != null)
      {
          return transformModel(model);
      }
      return new ArrayList();
  }


    /**
     * Same rules as the delimited transformer: key order follows the HashMap, and any failure
     * returns the value as replaced so far.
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
     * Writes the create table statement with a ";" appended only when it is non-empty. Write
     * failures are swallowed.
     */
    public void writeHeaderToFile(PrintWriter out,RecordsMaskTableModel model)
    {
       if(model ==  null)
       {
           return;
       }
        try
        {
            if(!createTableStmt.equals(""))
            {
                out.println(createTableStmt+";");
            }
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
         try
         {
             if(!createTableStmt.equals(""))
             {
                 out.println(createTableStmt+";");
             }
             out.flush();
         }
         catch (Exception e)
         {

         }
     }

     /**
      * Writes nothing; SQL output has no footer.
      */
     public void  writeFooterToFile(PrintWriter out)
     {
     }



    public String getValuesPattern() {
        return valuesPattern;
    }

    public String getCreateTableStmt() {
        return createTableStmt;
    }

    public String getInsertStmtHeader() {
        return insertStmtHeader;
    }

    public void setValuesPattern(String string) {
        valuesPattern = string;
    }

    public void setCreateTableStmt(String string) {
        createTableStmt = string;
    }

    public void setInsertStmtHeader(String string) {
        insertStmtHeader = string;
    }

    public ZalmerioSqlConverterFactory getSqlConvFactory() {
        return sqlConvFactory;
    }

    public void setSqlConvFactory(ZalmerioSqlConverterFactory sqlConvFactory) {
        this.sqlConvFactory = sqlConvFactory;
    }

    public String getInsertStmtPattern() {
        return insertStmtPattern;
    }

    public void setInsertStmtPattern(String insertStmtPattern) {
        this.insertStmtPattern = insertStmtPattern;
    }

    /**
     * Positions come from the insert pattern current at this call. If working them out fails, the
     * error is logged and the previous positions stay.
     */
    public void setMeta(String[][] meta) {
        this.meta = meta;
        try
        {
          colPositions = StringUtil.getCellPositions(insertStmtPattern);
        }
        catch (Exception e)
        {
            log.error("Could not determine columns position",e);
        }
    }


}
