/*
 * Fills one column of a row with the result of an SQL query built from that row. setAccount
 * resolves an account, by id or else by name, to a DBMedia, and setSql stores the query as a
 * ZalmerioMessageFormat pattern. transformDataPattern connects on demand, formats the pattern with
 * the row array, runs it and keeps the first column of the first result row. Missing setup, a
 * failed connection, a failed query or an empty result all leave an empty string in the target
 * column; the DBMedia is held until finalize closes it.
 */
package zalmerio.eye.data.util.transformers;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;

/**
 * Runs an SQL query, formatted from the row data, on the configured database
 * account and writes the first column of the first result row to colIndex.
 * 
 * @see zalmerio.eye.data.util.DataPatternTransformer
 */
public class SqlDataTransformer extends DataPatternTransformer
{
    protected static final Logger log =
        Logger.getLogger (SqlDataTransformer.class);

    public static final String COL_INDEX_ATT = "colIndex"; //$NON-NLS-1$
    public static final String ACCOUNT_ATT = "account"; //$NON-NLS-1$
    public static final String SQL_ATT = "sql"; //$NON-NLS-1$
    protected ZalmerioMessageFormat sql;
    protected int colIndex;
    protected String account = ""; //$NON-NLS-1$
    protected DBMedia dbMedia;
    /**
     * Lets only the first query failure of this instance reach the log, so a query that fails on
     * every row is reported once.
     */
    private boolean errorFirst = true;

    /**
     * Constructor
     */
    public SqlDataTransformer () {
        super ();
    }

    /**
     * @param account
     *            account id or name
     * @param sql
     *            SQL query pattern
     * @param colIndex
     */
    public SqlDataTransformer(
            final String account,
            final String sql, final int colIndex)
    {
        // setAccount runs last and looks up the DBMedia through AddressBook at construction time.
        setSql (sql);
        this.colIndex = colIndex;
        setAccount (account);
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#setConfiguration(org.w3c.dom.Element)
     */
    public void setConfiguration(final Element elem) {
        super.setConfiguration (elem);

        setColIndex (XMLUtil.getAttribute (elem, COL_INDEX_ATT, -1));
        // A missing account attribute passes null. When no account matches, dbMedia keeps whatever
        // it held before.
        setAccount (XMLUtil.getAttribute (
            elem, ACCOUNT_ATT, null));
        setSql (XMLUtil.getAttribute (
            elem, SQL_ATT, null));
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#getConfiguration(org.w3c.dom.Document)
     */
    public Element getConfiguration(final Document doc) {
        final Element e = super.getConfiguration (doc);
        e.setAttribute (COL_INDEX_ATT, String.valueOf (getColIndex ()));
        e.setAttribute (ACCOUNT_ATT, getAccount ());
        // sql is null only on an instance built by the default constructor and never configured,
        // because setSql always creates a format object.
        if (sql != null) {
            e.setAttribute (SQL_ATT, sql.toPattern ());
        }
        return e;
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#transformDataPattern(java.lang.Object[])
     */
    public Object[] transformDataPattern(Object[] data) {
        Object obj = null;
        if ((sql != null) && (data != null) && (dbMedia != null)
            && (colIndex >= 0))
        {
            // Connects lazily on first use. If connecting fails, the column gets "" and no query
            // is attempted.
            if (!dbMedia.isConnected ()) {
                if (!dbMedia.connect ()) {
                    data[colIndex] = ""; //$NON-NLS-1$
                    return data;
                }
            }
            // The row array supplies the format arguments, so the query text changes per row. The
            // formatted text is prepared as-is, with no bound parameters.
            final String query = sql.format (data);
            if (query != null) {
                PreparedStatement stmt = null;
                try {
                    stmt =
                        dbMedia.getConnection ().prepareStatement (query);

                    // execute returns false for an update count, in which case obj stays null and
                    // the column gets "".
                    if (stmt.execute ()) {
                        final ResultSet rs = stmt.getResultSet ();
                        if (rs != null) {
                            // Only the first row and first column are read; any further rows are
                            // ignored.
                            if (rs.next ()) {
                                obj = rs.getObject (1);
                            }
                        }
                        rs.close ();
                    }
                }
                catch (Exception e) {
                    // The exception is swallowed so one bad row does not stop processing, and obj
                    // stays null.
                    if (errorFirst) {
                        log.error (
                            new StringBuilder ("Failed to execute query ") //$NON-NLS-1$
                                .append (query).toString (), e);
                        errorFirst = false;
                    }
                }
                finally {
                    // The statement is closed on every path, success or exception, and an error
                    // while closing is ignored.
                    if (stmt != null) {
                        try {
                            stmt.close ();
                        }
                        catch (SQLException e) {
                            // do nothing
                        }
                    }
                }
            }

        }
        // Also reached when sql or dbMedia is missing, so those cases write "" as well.
        data[colIndex] =
            obj == null ? "" : obj.toString (); //$NON-NLS-1$
        return data;
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#getExtraColumns()
     */
    public int getExtraColumns() {
        // Always reports one extra column, which holds the query result.
        return 1;
    }

    /**
     * @return colIndex Returns the colIndex.
     */
    public int getColIndex() {
        return colIndex;
    }

    /**
     * @param colIndex
     *            The colIndex to set.
     */
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /**
     * @return account Returns the account.
     */
    public String getAccount() {
        return account;
    }

    /**
     * @param account
     *            The account to set.
     */
    public void setAccount(String account) {
        this.account = account;
        // Lookup by id comes first. Failing that, the first account whose name matches
        // case-insensitively is used, and the result is cast to DBAccount.
        final AddressBook addresses = AddressBook.getInstance ();
        DBAccount acc =
            (DBAccount) addresses.getAccountById (account);
        if (acc == null) {
            final List list = addresses.getAllAccountList ();
            for (int i = 0; i < list.size (); i++) {
                final Account addAcc =
                    (Account) list.get (i);
                if (addAcc
                    .getAccountName ()
                    .equalsIgnoreCase (account))
                {
                    acc = (DBAccount) addAcc;
                    break;
                }
            }
        }
        if (acc != null) {
            // The media handed out by MediaManager gets the resolved account set explicitly.
            dbMedia =
                (DBMedia) MediaManager.newInstace ().getMediaByAccount (acc);
            dbMedia.setAccount (acc);
        }
    }

    /**
     * @return sql Returns the sql.
     */
    public String getSql() {
        // Returns the pattern text, or "" before any SQL has been set.
        return sql == null ? "" : sql.toPattern (); //$NON-NLS-1$
    }

    /**
     * @param sql
     *            The sql to set.
     */
    public void setSql(String sql) {
        this.sql = new ZalmerioMessageFormat (sql);
    }

    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        super.finalize ();
        // Releases the database media when the transformer is garbage collected; nothing else in
        // this class closes it.
        if (dbMedia != null) {
            dbMedia.close ();
        }
    }

 
}
