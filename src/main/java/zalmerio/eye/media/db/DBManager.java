/*
 * Copies the rows of a log browser into a database table over a DBMedia connection, and builds the
 * SQL text for that copy. updateDefaultStatements builds a generic INSERT pattern from the
 * customized column order and derives the CREATE TABLE text from it. It then stores a
 * database-specific INSERT pattern and reloads tableDesc through the media. updateTransformer or
 * updateTransStatements pushes those patterns and tableDesc into the SQLTransformer, which
 * executeInsertStatement uses to turn pages of records into statements. setMedia, setTrans and
 * setLogBrowsingManager must come first. Each execute method connects only when not already
 * connected and then closes only the connection it opened.
 */
package zalmerio.eye.media.db;

import java.sql.Connection;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.transform.SQLTransformer;
import zalmerio.eye.data.util.converters.SqlColumnNameConverter;
import zalmerio.eye.data.util.converters.SqlStatmentsConverter;
import zalmerio.eye.data.util.converters.ZalmerioSqlConverterFactory;
import zalmerio.eye.util.ZalmerioUtil;

public class DBManager {
    static Logger                                 log            = Logger.getLogger(DBManager.class);
    DBMedia                                       media;
    LogBrowsingManager                            lbm;
    SQLTransformer                                sqlTrans;
    ZalmerioSqlConverterFactory                  sqlConvFactory;
    String                                        tableName;
    String                                        insertStmtHdr  = "";
    String                                        insertStmtPattern = "";
    /**
     * Holds the CREATE template after its placeholders are filled. It is null until
     * createCreateStatement or setCreateTableStmt runs, and while null executeCreateTable returns
     * -1.
     */
    SqlStatmentsConverter.StatmentConverter       createTableStmt = null;
    /**
     * Messages from the last insert run, readable through getErrors; each batch in
     * runInsertStatement first replaces it with a fresh ten-slot array.
     */
    String[]                            errors;
    /**
     * Column description from media.getTableDescription, handed to the transformer as its meta.
     */
    String[][]                                    tableDesc      = null;
    /**
     * Selects the temp-table templates for create and drop, and makes getTableName return the
     * converted temp-table name.
     */
    boolean                                       isTempTable    = false;
    /**
     * Set from media.isUpdateVerification after a create, and to its inverse after a drop.
     */
    boolean                                       isTableCreated = false;
    /**
     * When true, inserts page through lbm itself instead of a manager looked up again by id.
     */
    protected boolean                             useOrigLbm = false;

    public DBManager() {
        // Starts with the default converters; setMedia may load database-specific ones into this
        // factory.
        sqlConvFactory = new ZalmerioSqlConverterFactory();
    }

    /**
     * Full transformer setup: binds the browser, rebuilds the types array, then hands over the
     * factory, both patterns and tableDesc. sqlTrans must already be set.
     */
    public void updateTransformer() {
        sqlTrans.setLogBrowsingManager(lbm);
        sqlTrans.createTypesArray();
        sqlTrans.setSqlConvFactory(sqlConvFactory);
        sqlTrans.setInsertStmtPattern(getInsertStmtPattern());
        sqlTrans.setCreateTableStmt(getCreateTableStmt());
        sqlTrans.setMeta(tableDesc);
    }

    /**
     * Refreshes only the patterns and metadata, leaving the transformer's browser and types array
     * as they are.
     */
    public void updateTransStatements() {
        sqlTrans.setInsertStmtPattern(getInsertStmtPattern());
        sqlTrans.setCreateTableStmt(getCreateTableStmt());
        sqlTrans.setMeta(tableDesc);
    }

    public int executeInsertStatement() {
        return executeInsertStatement(Integer.MAX_VALUE);
    }

    
    /**
     * Returns the number of batched statements sent. It returns 0 when there is no browser, when
     * setup throws or when no connection can be made, and -1 when interrupted. On other errors it
     * returns the count reached so far.
     */
    public int executeInsertStatement(int limitNumber) {
        int result = 0;
        LogBrowsingManager lb = getLogBrowsingManager();
        LogBrowsingManager lbn = null;
        List list = null;
        if (lb == null) {
            return result;
        }
        String id = lb.getId();
        boolean usingProxy = lb.isUsingProxy();
        try {
            // Unless useOrigLbm is set, the pages come from the manager that SiteManagment holds
            // under the same id.
            if (!isUseOrigLbm()){
                lbn = SiteManagment.getInstance().getLogBrowserManager(id);
            }
            else {
                lbn = lb;
            }
        }catch (Exception e) {
        	// Falls back to lb only when the lookup threw before assigning.
        	if(lbn == null)
        		lbn = lb;
		}
        try {
            // Copies the active filter so the looked-up manager pages over the same filtered rows.
            if (!isUseOrigLbm()) {
                String fid = lb.getFilterManager().getActiveFilterId();
                lbn.getFilterManager().setActiveFilterId(fid);
            }
            // Proxy use is switched off on lbn, which can be lb itself. That is why lb's proxy
            // flag is restored on every exit path.
            lbn.setUsingProxy(false);
            lbn.getLinearDataBuilder().getLinearDataSource()
                    .setAllowUseInBackground(false);
        }catch (Exception e) {
			lb.setUsingProxy(usingProxy);
			return result;
		}
        // Remembers whether the connection was already open, so the finally block closes only a
        // connection opened here.
        boolean isCon = media.isConnected();
        if (!isCon && !media.connect()) {
            lb.setUsingProxy(usingProxy);
            return result;
        }
        // Page size. With limitNumber 1200 the pages asked for are 500, 500, then 200, and the
        // loop stops once totalRowCount reaches 1200.
        int leap = 500;
        int rowCount = 0;
        int totalRowCount = 0;
        try {
            int extraRows = limitNumber - totalRowCount;
            RecordsMaskTableModel model = lbn
                    .getFirstEntries(extraRows > leap ? leap : extraRows);
            // An empty page ends the loop.
            while ((rowCount = model.getRowCount()) > 0) {
                sqlTrans.setLogBrowsingManager(lbn);
                list = sqlTrans.transformModel(model);
                int n = runInsertStatement(list);
                // A zero count, from a null connection or an empty statement list, stops paging.
                if (n == 0) {
                    break;
                }
                result += n;
                // Counts model rows for the limit, while result counts statements executed.
                totalRowCount += rowCount;
                if (totalRowCount >= limitNumber) {
                    break;
                }
                extraRows = limitNumber - totalRowCount;
                model = lbn
                        .getNextEntries(extraRows > leap ? leap : extraRows);
            }
        } catch (InterruptedException e) {
            return -1;
        } catch (Exception e) {
            // The message depends on whether the connection is still open; rows already inserted
            // stay counted in result.
            if (media.isConnected()) {
                log.error("Failed to executeInsertStatement", e);
                errors = new String[]{
                        "Error - " + e.getMessage(),
                        "Please check that columns are big enough for columns"};
            } else {
                errors = new String[]{"Database connection was closed while insert data."};
            }
        } finally {
            if (!isCon)
                media.close();
            lb.setUsingProxy(usingProxy);
        }
        return result;
    }

    /**
     * Sends one page's statements as a single batch and returns the length of the batch result
     * array, or 0 when the media has no connection.
     */
    private int runInsertStatement(List list) throws Exception {
        Iterator it = list.iterator();
        errors = new String[10];
        DBMedia db = getMedia();
        Connection conn = db.getConnection();
        if (conn == null) {
            return 0;
        }
        Statement st = conn.createStatement();
        while (it.hasNext()) {
            String stmt = (String) it.next();
            st.addBatch(stmt);
        }
        int[] results = st.executeBatch();
        st.close();
        return results.length;
    }

    /**
     * Builds CREATE TABLE text from an INSERT pattern. Each placeholder after VALUES is replaced
     * by "column TYPE", using the SQL type list and the first row of the transformer's column
     * types.
     */
    public String createCreateStatement(String insertStmt) {
        String[] sqlTypes = sqlTrans.getSqlTypes();
        String[][] zalmerioColumns = sqlTrans.getColumnTypes();
        // The table name is the third space-separated token, so the text must begin "INSERT INTO
        // name " with a name free of spaces.
        String tbl = insertStmt.split(" ")[2];
        String[] arr = new String[sqlTypes.length];
        SqlColumnNameConverter nameConv = sqlConvFactory.getColNameConv();
        String colName;
        // arr is indexed by type position, so a placeholder {2} picks the third column's name and
        // type.
        for (int i = 0; i < sqlTypes.length; i++) {
            colName = zalmerioColumns[0][i];
            colName = nameConv.replaceSpecialChars(colName, true);
            arr[i] = (colName + " " + sqlTypes[i]);
        }

        // The text after VALUES, for example "({0}, {2})", becomes "(colA TYPE, colC TYPE)"
        // through MessageFormat.
        int ind = insertStmt.toUpperCase().indexOf("VALUES");
        String s = insertStmt.substring(ind + 6).trim();
        // The template comes from the factory and has its [TABLE_NAME] and [DATA] markers
        // replaced. The result is also kept in createTableStmt for executeCreateTable.
        createTableStmt = sqlConvFactory.getSqlStatmentsConverter()
                .getStatmentConverter(
                        isTempTable ? "createTempTable" : "createTable");
        createTableStmt.value = ZalmerioUtil.replaceAll(createTableStmt.value, 
                "[TABLE_NAME]", tbl);
        createTableStmt.value = ZalmerioUtil.replaceAll(createTableStmt.value, 
                "[DATA]", MessageFormat.format(s, arr));

        return createTableStmt.value;
    }

    /**
     * Does nothing until lbm and its id are set. It uses the browser name as the table name when
     * none is set.
     */
    public void updateDefaultStatements() {
        String table_name = getTableName();
        RecordMask mask = null;
        CustomizationManager cuman = null;

        if (lbm == null || lbm.getId() == null) {
            return;
        }

        if (table_name == null) {
            table_name = lbm.getName();
            setTableName(table_name);
        }
        cuman = lbm.getCustomizationManager();
        mask = lbm.getRecordMask();
        StringBuffer zalmerioSelColsPattern = new StringBuffer();
        int[] zalmerioColumnMap = new int[mask.getCulomnsNumber()];
        int ic = -1;
        boolean isFirst = true;
        zalmerioSelColsPattern.append('(');
        // Columns whose customized index is negative are left out. If the indices come back 0, -1
        // and 2, the pattern is "({0}, {2})" and the insert is "INSERT INTO logs VALUES ({0},
        // {2})".
        for (int i = 0; i < mask.getCulomnsNumber(); i++) {
            ic = cuman.getIndexFromCustomizedCol(i);
            if (ic >= 0) {
                zalmerioColumnMap[i] = ic;
                if (!isFirst) {
                    zalmerioSelColsPattern.append(", ");
                }
                zalmerioSelColsPattern.append("{" + String.valueOf(ic) + "}");
                isFirst = false;
            }
        }
        zalmerioSelColsPattern.append(')');
        String createPattern = "INSERT INTO {0} {1}VALUES {2}";
        String[] arrInsert = new String[]{table_name, "",
                zalmerioSelColsPattern.toString()};
        String insert = MessageFormat.format(createPattern, arrInsert);
        // CREATE is derived from the generic pattern before it is rewritten for the database.
        // setInsertStmtPattern then reloads tableDesc and updates the transformer.
        createCreateStatement(insert);
        insert = createInsertStatement(insert);
        setInsertStmtPattern(insert);
    }

    public String[] getSqlTypes() {
        return sqlTrans.getSqlTypes();
    }

    /**
     * Returns -1 when no CREATE statement exists or no connection can be made; otherwise it
     * returns the media's update result.
     */
    public int executeCreateTable() {
        int result = -1;
        if (createTableStmt == null) {
            return result;
        }
        boolean isCon = media.isConnected();
        if (!isCon && !media.connect()) {
            return result;
        }
        try {
            result = media.executeUpdate(createTableStmt.getStametnts());
            isTableCreated = media.isUpdateVerification();
        } finally {
            if (!isCon)
                media.close();
        }
        return result;
    }

    /**
     * Returns -1 without a table name. It returns 0 without connecting when a temp table's drop
     * template is blank.
     */
    public int executeDropTable() {
        int result = -1;
        SqlStatmentsConverter.StatmentConverter stmt = getDropTableStmtConv();
        if (stmt == null) {
            return result;
        }
        if (isTempTable && (stmt.value == null || stmt.value.trim().length() == 0)) {
            return 0;
        }
        boolean isCon = media.isConnected();
        if (!isCon && !media.connect()) {
            return result;
        }
        try {
            result = media.executeUpdate(stmt.getStametnts());
            isTableCreated = !media.isUpdateVerification();
        } finally {
            if (!isCon)
                media.close();
        }

        return result;
    }

    /**
     * Returns null for a blank table name. getTableName supplies the converted name for temp
     * tables.
     */
    protected SqlStatmentsConverter.StatmentConverter getDropTableStmtConv() {
        String tableName = getTableName();
        if (tableName != null && tableName.trim().length() > 0) {
            SqlStatmentsConverter.StatmentConverter stmt = sqlConvFactory
                    .getSqlStatmentsConverter().getStatmentConverter(
                            isTempTable ? "dropTempTable" : "dropTable");
            stmt.value = ZalmerioUtil.replaceAll(stmt.value, 
                    "[TABLE_NAME]", tableName);
            return stmt;
        }
        return null;
    }

    public String getDropTableStmt() {
        SqlStatmentsConverter.StatmentConverter result = getDropTableStmtConv();
        return (result == null) ? null : result.value;
    }

    /**
     * The transformer produces the database-specific text, while tableDesc is derived from the
     * generic stmt passed in.
     */
    public String createInsertStatement(String stmt) {
        String s = sqlTrans.createDbSpecificInsertStmt(stmt);
        createSelectStatement(stmt);
        return s;
    }

    /**
     * Takes the word after "INSERT INTO" as the table, and any parenthesized list directly before
     * VALUES as the columns, then reloads tableDesc. "INSERT INTO logs (a, b) VALUES" gives "logs"
     * and "(a, b)". The default pattern has no such list, so cols stays null.
     */
    private void createSelectStatement(String stmt) {
        Pattern p = Pattern.compile("(\\([^\\(]+\\))\\s+VALUES");
        Matcher m = p.matcher(stmt);
        Pattern p1 = Pattern.compile("INSERT INTO \\w+");
        Matcher m1 = p1.matcher(stmt);
        String cols = null;
        String t = "";
        if (m1.find()) {
            String s = m1.group();
            // Adding 12 skips "INSERT INTO" and the following space. Only word characters are
            // matched, so a dotted name yields the part before the dot.
            int ind = s.indexOf("INSERT INTO") + 12;
            t = s.substring(ind, s.length());
            if (m.find()) {
                cols = m.group(1);
            }
        } else {
            return;
        }

        tableDesc = media.getTableDescription(t, cols, true);
    }

    /**
     * Reloads tableDesc for a named table. When no connection can be made it returns null and
     * leaves tableDesc unchanged.
     */
    public String[][] updateTableDesc(String tableName) {
        boolean isCon = media.isConnected();
        if (!isCon && !media.connect()) {
            return null;
        }
        String[][] result = null;
        try {
            result = media.getTableDescription(tableName, null, false, true,
                    true);
        } finally {
            if (!isCon)
                media.close();
        }
        tableDesc = result;
        return tableDesc;
    }

    public String transformRecordToInsertStatement(Record rec) {
        return sqlTrans.transformRecToInsertStatement(rec);
    }

    public LogBrowsingManager getLbm() {
        return lbm;
    }

    public LogBrowsingManager getLogBrowsingManager() {
        return lbm;
    }

    public DBMedia getMedia() {
        return media;
    }

    public SQLTransformer getSqlTrans() {
        return sqlTrans;
    }

    /**
     * Temp tables report the converted name, while setTableName stores the raw one.
     */
    public String getTableName() {
        if (isTempTable()) {
            return sqlConvFactory.getSqlStatmentsConverter().convertTempTable(tableName);
        }
        return tableName;
    }

    public String getInsertStmtHdr() {
        return insertStmtHdr;
    }

    public String getInsertStmtPattern() {
        return insertStmtPattern;
    }

    /**
     * Returns an empty string rather than null before any CREATE statement exists.
     */
    public String getCreateTableStmt() {
        return createTableStmt == null ? "" : createTableStmt.value;
    }

    public void setLogBrowsingManager(LogBrowsingManager logBrowsingManager) {
        this.lbm = logBrowsingManager;
    }

    /**
     * Loads database-specific converters only for a DBAccount that has a database type. media must
     * not be null.
     */
    public void setMedia(DBMedia media) {
        this.media = media;
        if (media.getAccount() instanceof DBAccount) {
            if (media.getAccount().getDatabaseType() != null) {
                sqlConvFactory.loadSqlConverterFactory(media.getAccount().
                        getDatabaseType());
            }
        }
    }

    public void setTrans(SQLTransformer trans) {
        this.sqlTrans = trans;
    }

    public void setTableName(String name) {
        this.tableName = name;
    }

    public void setTableName(String tableName, boolean isTempTable) {
        setTableName(tableName);
        setTempTable(isTempTable);
    }

    public void setInsertStmtHdr(String hdr) {
        this.insertStmtHdr = hdr;
    }

    /**
     * Also reloads tableDesc through media, so media must be set first. The transformer gets the
     * pattern only if one is already set.
     */
    public void setInsertStmtPattern(String pattern) {
        this.insertStmtPattern = pattern;
        createSelectStatement(pattern);
        if (sqlTrans != null) {
            sqlTrans.setInsertStmtPattern(pattern);
        }
    }

   /**
    * Replaces any statement built by createCreateStatement.
    */
   public void setCreateTableStmt(String stmt) {
        this.createTableStmt = sqlConvFactory.getSqlStatmentsConverter().
                createStatmentConverter(stmt);
    }

	public ZalmerioSqlConverterFactory getSqlConvFactory() {
		return sqlConvFactory;
	}

	/**
	 * Converters that setMedia loaded belong to the previous factory and are not carried over.
	 */
	public void setSqlConvFactory(ZalmerioSqlConverterFactory sqlConvFactory) {
		this.sqlConvFactory = sqlConvFactory;
	}

	/**
	 * Null until an insert has run.
	 */
	public String[] getErrors() {
		return errors;
	}

	public boolean isTempTable() {
		return isTempTable;
	}

	public void setTempTable(boolean isTempTable) {
		this.isTempTable = isTempTable;
	}

	public boolean isTableCreated() {
		return isTableCreated;
	}

	public boolean isUseOrigLbm() {
		return useOrigLbm;
	}

	public void setUseOrigLbm(boolean useOrigLbm) {
		this.useOrigLbm = useOrigLbm;
	}
	
	
}
