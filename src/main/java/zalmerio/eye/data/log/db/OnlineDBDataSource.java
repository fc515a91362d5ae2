/*
 * Presents the rows of a SQL query, run against a database account, as a navigable log source.
 * Settings are read from and written back to an XML element, and each one is pushed into an
 * OnlineDBInputSource that createInputSource rebuilds. The connection is opened lazily: navigation
 * and size calls go through connectDbMedia, which connects once and runs the query again whenever
 * the input has been rebuilt. Each navigation result wraps the input's row, reference and pointer
 * in a LogDataSourceResult.
 */
package zalmerio.eye.data.log.db;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class OnlineDBDataSource extends LogDataSource {
	static final long serialVersionUID = -4850012111257608706L;
	public static final String SQL_ATT = "sql";
	public static final String SEQ_INDEXES_ATT = "seqIndexes";
	public static final String FORWARD_ATT = "isForward";
	public static final String MAX_ROWS_ATT = "maxRows";
    public static final String DATE_INDEX_ATT = "dateIndex";
    public static final String UNIQUE_ATT = "isUnique";
	public static final String ADD_DB_OID_ATT = "addOID";

	protected AbstractDbInputSource input;
	protected DBMedia dbMedia;
	protected DBAccount dbAcc;

	protected String sql = "";
	/**
	 * False when the configured Account element had no id attribute, so getConfiguration drops the
	 * id and writes the account back inline.
	 */
	protected boolean useAccountId = true;
	protected boolean connected = false;
	/**
	 * Together with connected, lets connectDbMedia attempt the connection only once; after a
	 * failed attempt the source keeps reporting not connected until dispose (when media exists) or
	 * setDbMedia resets it.
	 */
	protected boolean isFirstConnect = true;
	/**
	 * Cleared by createInputSource so the next connectDbMedia call runs the query on the fresh
	 * input.
	 */
	protected boolean isQueryExecute = false;
	protected int[] sequenceIndexes = null;
	protected boolean isQueryForward = true;
	protected int maxRows = -1;
	protected DateFilter dateFilter = null;
	protected int dateIndex = -1; // not valid
    protected boolean isUnique = false;
	protected boolean addDataBaseOID = false;

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setSql(XMLUtil.getAttribute(elem,SQL_ATT,""));
		setSequenceIndexes(XMLUtil.getAttribute(elem, SEQ_INDEXES_ATT,""));
		setQueryForward(XMLUtil.getAttribute(elem, FORWARD_ATT, "true").equals("true"));
		// A missing attribute means a 100-row limit here, unlike the field's own default of -1.
		setMaxRows(XMLUtil.getAttribute(elem, MAX_ROWS_ATT, 100));
		setDateIndex(XMLUtil.getAttribute(elem, DATE_INDEX_ATT, -1));
        setUnique(XMLUtil.getAttribute(elem,UNIQUE_ATT,false));
		setAddDataBaseOID(XMLUtil.getAttribute(elem, ADD_DB_OID_ATT, false));

		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		dbAcc = null;
		Account acc = null;
		if (accountElem != null) {
			// An account with an id is looked up in the address book; if the id is unknown or not
			// a DBAccount, the block below builds one from the element itself.
			if (accountElem.hasAttribute("id")) {
				acc = AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
				if (acc instanceof DBAccount) {
					dbAcc = (DBAccount) acc;
				}
			} else {
				useAccountId = false;
			}

			// Fallback: instantiate the account class the element describes and configure it from
			// the same element; useAccountId stays true here when the element had an unresolved
			// id.
			if (dbAcc == null) {
				acc = (Account) Configurator.createInstance(accountElem);
				if (acc instanceof DBAccount) {
					dbAcc = (DBAccount) acc;
				}
				if (dbAcc != null) {
					dbAcc.setConfiguration(accountElem);
				}
			}
		}

		// setSql above may already have built an input before the later settings were read;
		// rebuilding here lets every setting reach the input, including isUnique and addOID, whose
		// setters do not forward.
		createInputSource();
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);

		if (sql != null) {
			e.setAttribute(SQL_ATT, sql);
		}

		String indexes = getSequenceIndexesAsStr();
		if (indexes != null) {
			e.setAttribute(SEQ_INDEXES_ATT, indexes);
		}

		e.setAttribute(FORWARD_ATT, String.valueOf(isQueryForward()));
		e.setAttribute(MAX_ROWS_ATT, String.valueOf(getMaxRows()));
		e.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
		e.setAttribute(UNIQUE_ATT, String.valueOf(isUnique()));
		e.setAttribute(ADD_DB_OID_ATT, String.valueOf(isAddDataBaseOID()));
		if (dbAcc != null) {
			Element authAccElem = dbAcc.getConfiguration(doc);
			if (authAccElem != null) {
				// Accounts that were inline when read are written without an id so that a reload
				// takes the inline path again.
				if (!useAccountId) {
					authAccElem.removeAttribute("id");
				}
				e.appendChild(authAccElem);
			}
		}
		return e;
	}

	/**
	 * Closes any previous input and builds a new one carrying the current SQL, media, direction,
	 * view mode, date filter, row limit and unique/OID flags; the query is not run here but marked
	 * pending for connectDbMedia.
	 */
	public void createInputSource() {
		if (input != null) {
			input.close();
		}
		input = new OnlineDBInputSource();
		isQueryExecute = false;
		input.setSql(sql);
		input.setDb(dbMedia);
		// Column indexes are passed only when maxRows is negative; any row limit, including 0,
		// clears them.
		input.setColumnIndexes(maxRows >= 0 ? null : sequenceIndexes);
		input.setForward(isQueryForward);
		input.setDataViewMode(getDataViewMode());
		if(dateFilter!=null){
			Date minDate = dateFilter.getMinDate();
			Date maxDate = dateFilter.getMaxDate();
			DBInputFilter inputFilter = new DBInputFilter();
			inputFilter.setMinDate(minDate);
			inputFilter.setMaxDate(maxDate);
			inputFilter.setDateIndex(getDateIndex());
			input.setFilter(inputFilter);	
		}
		// In view mode 1 a non-negative limit is replaced by 1000: maxRows 100 gives 1000, while
		// maxRows -1 stays -1. setMaxRows and setDataViewMode apply the same rule.
		if (maxRows >= 0 && getDataViewMode() == 1) {
			input.setMaxRows(1000);
		} else {
			input.setMaxRows(maxRows);
		}
        ((OnlineDBInputSource)input).setUnique(isUnique());
		((OnlineDBInputSource)input).setAddDataBaseOID(isAddDataBaseOID());
	}

	/**
	 * Returns whether the media is connected and makes sure the query has run on the current
	 * input. The first branch runs once per connection cycle: it fetches the media for dbAcc from
	 * MediaManager, connects, hands the media to the input, then closes or creates the input and
	 * executes the query. Later calls re-execute only when createInputSource has reset
	 * isQueryExecute, closing the old input first.
	 */
	protected boolean connectDbMedia() {
		if (!connected && dbAcc != null && isFirstConnect) {
			MediaManager mgr = MediaManager.newInstace();
			dbMedia = (DBMedia) mgr.getMediaByAccount(dbAcc);
			if (dbMedia != null) {
				connected = dbMedia.connect(dbAcc);
			}
			isFirstConnect = false;
			if (connected && input != null) {
				input.setDb(dbMedia);
			}
			if (input == null) {
				createInputSource();
			} else {
				input.close();
			}
			input.executeQuery();
			isQueryExecute = true;
			return connected;
		}
		if (!isQueryExecute) {
			if (input == null) {
				createInputSource();
			} else {
				input.close();
			}
			input.executeQuery();
			isQueryExecute = true;
		}
		return connected;
	}

	public LogDataSourceResult nextLogResult() throws Exception {
		if (input == null || !connectDbMedia()) {
			return null;
		}
		LogDataSourceResult result = null;
		DataReference ref = input.getDataRef();
		// Reference and pointer are read before next() moves the input, whereas prevLogResult
		// reads them after prev().
		long pos = input.pointer();
		Object[] data = input.next();
		if (data != null) {
			result = new LogDataSourceResult();
			result.setValue(data);
			result.setDataReference(ref);
			result.setID(getID());
			result.setPosition(pos);
			result.setLineNumber((int) input.getLineNumber());
			result.setLength(input.size());
			// Only one query is involved, so total position and length equal the local ones.
			result.setTotalPosition(result.getPosition());
			result.setTotalLength(result.getLength());
		}
		return result;
	}

	public LogDataSourceResult prevLogResult() throws Exception {
		if (input == null || !connectDbMedia()) {
			return null;
		}
		LogDataSourceResult result = null;
		Object[] data = input.prev();
		if (data != null) {
			DataReference ref = input.getDataRef();
			long pos = input.pointer();
			result = new LogDataSourceResult();
			result.setValue(data);
			result.setDataReference(ref);
			result.setID(getID());
			result.setPosition(pos);
			result.setLineNumber((int) input.getLineNumber());
			result.setLength(input.size());
			result.setTotalPosition(result.getPosition());
			result.setTotalLength(result.getLength());
		}
		return result;
	}

	public File[] getDataAsFiles() {
		return null;
	}

	public Comparator getDataRefComparator() {
		if (input != null) {
			return input.getDataRefComparator();
		}
		return AbstractDbInputSource.OnlineDBDataSourceComparator;
	}

	public DataReferenceBuilder getDataReferenceBuilder() {
		return null;
	}

	public JobStatus getJobStatus() {
		return null;
	}

	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		// Median lookup is refused only when maxRows is exactly -1; other negative values pass
		// through.
		if (input == null || maxRows == -1 || !connectDbMedia()) {
			return null;
		}
		return input.getMedianRef(from, to);
	}

	public DataReference getRef() throws Exception {
		if (input == null || !connectDbMedia()) {
			return null;
		}
		return input.getRef();
	}

	public DataReference getLimitRef() throws Exception {
		if (input == null || !connectDbMedia()) {
			return null;
		}
		return input.getLimitRef();
	}

	public void update() throws Exception {
		connectDbMedia();
		updateSize();
	}

	protected void updateSize() {
	}
	
	public long getSize() {
		// -1 means there is no input or no connection.
		if (input == null || !connectDbMedia()) {
			return -1;
		}
		return (input == null ? -1 : input.size());
	}

	public void goEnd() throws Exception {
		if (input == null || !connectDbMedia()) {
			return;
		}
		input.goToEnd();
	}

	public void goStart() throws Exception {
		if (input == null || !connectDbMedia()) {
			return;
		}
		input.goToStart();
	}

	public void goToByRef(DataReference ref) throws Exception {
		if (input == null || !connectDbMedia()) {
			return;
		}
		input.goToByRef(ref);
	}

	/**
	 * Resetting connected and isFirstConnect lets the next access reconnect through
	 * connectDbMedia; both flags stay unchanged when no media was ever set.
	 */
	public void dispose() {
		if (input != null) {
			input.close();
		}
		if (dbMedia != null) {
			try {
				if (dbMedia.isConnected()) {
					dbMedia.close();
				}
			} catch (Exception e) {
				log.error("Failed to close db media", e);
			}
			connected = false;
			isFirstConnect = true;
		}
	}

	public String getID() {
		return "OnlineDBDataSource";
	}

	public String getName() {
		return "Online database DataSource";
	}

	public DBAccount getDbAcc() {
		return dbAcc;
	}

	public void setDbAcc(DBAccount dbAcc) {
		this.dbAcc = dbAcc;
	}

	public DBMedia getDbMedia() {
		return dbMedia;
	}

	/**
	 * An already connected media is used as is; an unconnected one leaves isFirstConnect true, so
	 * connectDbMedia will fetch and connect media for dbAcc again, replacing this one.
	 */
	public void setDbMedia(DBMedia dbMedia) {
		this.dbMedia = dbMedia;
		if (dbMedia == null) {
			connected = false;
			isFirstConnect = true;
		} else {
			connected = dbMedia.isConnected();
			isFirstConnect = !connected;
		}
		if (input == null) {
			createInputSource();
		}
		if (input != null) {
			input.setDb(dbMedia);
		}
	}

	public AbstractDbInputSource getInput() {
		return input;
	}

	public void setInput(AbstractDbInputSource input) {
		this.input = input;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
		if (input == null) {
			createInputSource();
		}
		if (input != null) {
			input.setSql(sql);
		}
	}

	public int[] getSequenceIndexes() {
		return sequenceIndexes;
	}

	/**
	 * Inverse of the string setter: {2,5} becomes "2,5"; null or empty gives "".
	 */
	public String getSequenceIndexesAsStr() {
		StringBuffer result = new StringBuffer();
		if (sequenceIndexes != null && sequenceIndexes.length > 0) {
			for (int i = 0; i < sequenceIndexes.length; i++) {
				if (i > 0) {
					result.append(",");
				}
				result.append(sequenceIndexes[i]);
			}
		}
		return result.toString();
	}

	/**
	 * Parses a comma-separated list: "2,5" gives {2,5}, and null or "" gives an empty array. Any
	 * entry Integer.parseInt rejects, such as " 5" with a space or "x", logs an error and empties
	 * the whole list.
	 */
	public void setSequenceIndexes(String str) {
		if (str == null || str.length() == 0) {
			sequenceIndexes = new int[0];
		} else {
			String[] indexes = str.split(",");
			try {
				sequenceIndexes = new int[indexes.length];
				for (int i = 0; i < indexes.length; i++) {
					sequenceIndexes[i] = Integer.parseInt(indexes[i]);
				}
			} catch (Exception e) {
				log.error("Failed to setSequenceIndexes with string " + str, e);
				sequenceIndexes = new int[0];
			}
		}
		setSequenceIndexes(sequenceIndexes);
	}

	/**
	 * Forwarded to the input under the same maxRows rule as createInputSource.
	 */
	public void setSequenceIndexes(int[] sequenceIndexes) {
		this.sequenceIndexes = sequenceIndexes;
		if (input != null) {
			input.setColumnIndexes(maxRows >= 0 ? null : sequenceIndexes);
		}
	}

	public ZalmerioResultSetMetaData getZalmerioResultSetMetaData() {
		return (input == null ? null : input.getMetaData());
	}

	public boolean isQueryForward() {
		return isQueryForward;
	}

	public void setQueryForward(boolean isQueryForward) {
		this.isQueryForward = isQueryForward;
		if (input != null) {
			input.setForward(isQueryForward);
		}
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
		if (input != null) {
			if (maxRows >= 0 && getDataViewMode() == 1) {
				input.setMaxRows(1000);
			} else {
				input.setMaxRows(maxRows);
			}
		}
	}
	
	/**
	 * Pushes the mode to the input and recomputes the row limit, since the 1000-row override
	 * depends on the mode.
	 */
	public void setDataViewMode(int dataViewMode) {
		super.setDataViewMode(dataViewMode);
		if(input != null){
			input.setDataViewMode(dataViewMode);
			if (maxRows >= 0 && getDataViewMode() == 1) {
				input.setMaxRows(1000);
			} else {
				input.setMaxRows(maxRows);
			}
		}
	}

	/**
	 * Unlike the maxRows >= 0 checks elsewhere, a limit of 0 does not count here.
	 */
	public boolean isSupportQuickDate(){
		// more then 0 if maxRows takes into account 
		if(maxRows > 0){
			return true;
		}
		return false;
	}

	/* if maxRows is positive - ignoring filter */
	public void filterDataSource(RecordFilter filter){
		// The cases below: having no date filter before or now does nothing; losing the date
		// filter removes it from the input and clears its data; a new filter not equal to the
		// stored one is sent as a DBInputFilter using dateIndex. createInputSource also reapplies
		// the stored dateFilter whenever it rebuilds the input.
		if (maxRows > 0) {
			return;
		}
		DateFilter newFilter = (filter == null ? null : FilterHelper.getDateFilter(filter));
		if(dateFilter == null && newFilter == null){
			return;
		}
		if (newFilter == null) {
			dateFilter = null;
			if(input != null){
				input.setFilter(null);
				input.clearData();
			}
		} else {
			if(dateFilter !=null && dateFilter.equals(newFilter)){
				return;
			}
			dateFilter = newFilter;
			Date minDate = dateFilter.getMinDate();
			Date maxDate = dateFilter.getMaxDate();
			if (input != null) {
				DBInputFilter inputFilter = new DBInputFilter();
				inputFilter.setMinDate(minDate);
				inputFilter.setMaxDate(maxDate);
				inputFilter.setDateIndex(getDateIndex());
				input.setFilter(inputFilter);	
			}
		}
	}
	
	protected String getMetaDataDsName(){
		String dsName = null;
		if(sql != null && sql.length() > 0 ){
			// Each run of whitespace, *, ?, parentheses, brackets, % or : becomes one underscore,
			// so "select * from t" gives "select_from_t"; with no SQL the parent's name is used.
			dsName = sql.replaceAll("[\\s\\*\\?\\(\\)\\[\\]%:]+", "_");
			return dsName;
		}
		return super.getMetaDataDsName();
	}
	
	
	@Override
	public String getInfo() {
		String accName = "";
		if(dbAcc != null){
			accName = dbAcc.getAccountName()+": ";
		}
		// Yields "account: sql", or just the SQL when there is no account.
		return accName+sql;
	}

	public String getTableNameFromQuery(){
		if(sql != null){
			// The pattern must match the whole lowercased statement, and the greedy .* binds to
			// the last "from", so the result is the token after it: "SELECT * FROM Logs WHERE
			// id=1" gives "logs". Because . does not match line breaks, a break before FROM or
			// after the table token yields null.
			Pattern pat = Pattern.compile("\\s*select.*from(\\s)*(\\S+).*", Pattern.UNICODE_CASE);
			Matcher m = pat.matcher(sql.toLowerCase());
			if(m.matches()){
				return m.group(2);
			}
		}
		return null;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}

	/**
	 * Counts straight from the input without connecting; -1 when no input exists.
	 */
	public long count(DataReference from, DataReference to) {
		if(input != null){
			return input.count(from, to);
		}
		return -1;
	}

	public boolean isAddDataBaseOID() {
		return addDataBaseOID;
	}

	public void setAddDataBaseOID(boolean addDataBaseOID) {
		this.addDataBaseOID = addDataBaseOID;
	}

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }
}
