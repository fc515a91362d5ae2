/*
 * Writes log records into a database table as SQL insert statements, buffering them and sending
 * them in JDBC batches. init gets a DBManager for the location's account, wraps its media in
 * DBMediaWrapper and connects. If the table description cannot be read, init creates the table.
 * writePacket turns each record into an insert string through the DBManager and flushes once the
 * buffer reaches batchSize. When auto-commit is off, commit commits after commitEventsInterval
 * inserted rows, and close flushes what remains, commits and closes the media. The statement
 * buffer is shared and is touched only through the synchronized addStatement and getStatements.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBHelper;
import zalmerio.eye.media.db.DBManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.DBMediaWrapper;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DbPacketWriter extends PacketWriter {
  public static final String DB_PACKET_WRITER_TYPE = "DbPacketWriter";
  
  public static final String LBM_ID_ATT = "lbmId";
  
  public static final String USE_BATCH_INSERTION_ATT = "useBatchInsertion";
  
  protected String lbmId;
  
  protected DbLocationInfo locationInfo;
  
  protected boolean useBatchInsertion = true;
  
  /**
   * False by default, so executed batches stay in an open transaction until commit0 runs from
   * commit, updateWritersMetaData or close.
   */
  protected boolean autoCommit = false;
  
  /**
   * When true, a MultiLogRecord is inserted as one record instead of as one statement per
   * contained record.
   */
  protected boolean ignoreSplitRecords = false;
  
  /**
   * The number of buffered statements that triggers a flush in runInsertStatements.
   */
  protected int batchSize = 500;
  
  protected DBManager dbManager = null;
  
  protected LinkedList batchStatements = new LinkedList();
  
  /**
   * Read once per instance from the dbPacketWriter.commitEventsInterval property, with a default
   * of 5000 rows.
   */
  protected int commitEventsInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dbPacketWriter.commitEventsInterval", 5000);
  
  /**
   * Rows inserted since the last commit made through commit(). The commit0 calls from close and
   * updateWritersMetaData do not reset it.
   */
  protected int insertedStatements = 0;
  
  /**
   * Does nothing if init never set a DBManager. A cancelled writer skips the final flush and
   * commit, so its buffered statements are not sent, but the media connections are still closed.
   */
  public void close() {
    if (this.dbManager == null)
      return; 
    if (!this.cancel) {
      try {
        runInsertStatements(true);
      } catch (Exception e) {
        log.error("Failed to run insert statements", e);
      }  
      if (!isAutoCommit())
        try {
          commit0();
        } catch (SQLException e) {
          log.error("Failed to commit package insertions to database", e);
        }  
    } 
    DBMedia media = this.dbManager.getMedia();
    if (media instanceof DBMediaWrapper)
      ((DBMediaWrapper)media).closeAll(); 
  }
  
  public LocationInfoWrapper getLocationInfoWrapper() {
    return null;
  }
  
  public String getType() {
    return "DbPacketWriter";
  }
  
  public String getWriterInfoKey() {
    return null;
  }
  
  public String getWriterKey() {
    // Gives, for example, "DbPacketWriter:" followed by the location key. When no location is set,
    // nothing follows the colon.
    return String.valueOf(getType()) + ":" + ((this.locationInfo != null) ? this.locationInfo.getKey() : "");
  }
  
  /**
   * Without location info or a DB account, the status is returned unchanged and dbManager stays
   * null. writePacket and close then do nothing.
   */
  public PacketWriterStatus init(WriterInfo info) {
    PacketWriterStatus initResult = new PacketWriterStatus(getWriterKey());
    DBAccount acc = null;
    acc = (this.locationInfo != null) ? this.locationInfo.getDbAccount() : null;
    if (acc != null) {
      SiteManagment mgmt = SiteManagment.getInstance();
      LogBrowsingManager lbm = null;
      // A failed lookup of the log browsing manager is only logged, and the DBManager is then
      // obtained with a null manager.
      if (this.lbmId != null)
        try {
          lbm = mgmt.getLogBrowserManager(this.lbmId, false, false, true);
        } catch (Exception e) {
          log.error("Failed to get log browsing manager from id " + this.lbmId, e);
        }  
      this.dbManager = DBHelper.getDBManager(acc, lbm);
      DBMedia media = this.dbManager.getMedia();
      // The wrapper is connected here to check the account. If it fails to connect, the status is
      // set to 2 and the media's last error is added.
      if (media != null) {
        media = new DBMediaWrapper(media);
        media.setAccount(acc);
        media.connect();
        if (!media.isConnected()) {
          initResult.setStatus(2);
          initResult.addMessage("Failed to connect to " + media.getAccount().getAccountName());
          if (media.getLastErrorMessage() != null)
            initResult.addMessage(media.getLastErrorMessage()); 
          return initResult;
        } 
        this.dbManager.setMedia(media);
      } 
      String tableName = this.locationInfo.getTableName();
      this.dbManager.setCreateTableStmt(this.locationInfo.getCreateStatement());
      this.dbManager.setInsertStmtPattern(this.locationInfo.getInsertStatement());
      this.dbManager.setTableName(tableName);
      // A null table description is taken to mean the table is missing, so the create statement
      // runs and the description is read again. A second null ends init with status 2.
      String[][] tableDesc = this.dbManager.updateTableDesc(tableName);
      if (tableDesc == null) {
        this.dbManager.executeCreateTable();
        tableDesc = this.dbManager.updateTableDesc(tableName);
        if (tableDesc == null) {
          initResult.setStatus(2);
          initResult.addMessage("Failed create table " + tableName);
          if (media.getLastErrorMessage() != null)
            initResult.addMessage(media.getLastErrorMessage()); 
          return initResult;
        } 
      } 
      // Runs last, once the table description is up to date.
      this.dbManager.updateTransformer();
    } 
    return initResult;
  }
  
  public void initFromInfoKey(String key) {}
  
  public PacketWriterMetaData update(WriterInfo info) throws PacketWriterException {
    return null;
  }
  
  public PacketWriterStatus updateWritersMetaData(WriterInfo info) {
    // A null info returns status 1 at once, without calling the superclass or committing.
    if (info == null)
      return new PacketWriterStatus(getWriterKey(), 1); 
    super.updateWritersMetaData(info);
    // Commits pending inserts when auto-commit is off. A SQLException that escapes commit0 gives
    // status 2.
    if (!isAutoCommit())
      try {
        commit0();
      } catch (SQLException e) {
        log.error("Failed to commit package insertions to database", e);
        return new PacketWriterStatus(getWriterKey(), 2);
      }  
    return new PacketWriterStatus(getWriterKey(), 1);
  }
  
  public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {
    if (dataPacket == null)
      return null; 
    // Only LogRecordDataPacket is written. Other packets, records with a nonzero special type
    // mask, and calls made before a DBManager exists are skipped, and the method returns null in
    // every case.
    if (dataPacket instanceof LogRecordDataPacket) {
      LogRecordDataPacket dp = (LogRecordDataPacket)dataPacket;
      LogRecord rec = dp.getLogRecord();
      if (rec != null && 
        this.dbManager != null) {
        if (rec.getSpecialTypeMask() != 0)
          return null; 
        boolean isMulti = (!isIgnoreSplitRecords() && rec.getType() != null && rec.getType().equals("MultiLogRecord"));
        int num = -1;
        try {
          if (isMulti) {
            Record[] recs = ((MultiLogRecord)rec).getRecords();
            for (int i = 0; i < recs.length; i++)
              num = runInsertStatement(recs[i]); 
          } else {
            num = runInsertStatement(rec);
          } 
        } catch (Exception e) {
          cancel();
          throw e;
        } 
        // num is -1 while statements are only buffered. After a flush it is the number of batch
        // results, which is added to the count that drives commit().
        if (num != -1)
          this.insertedStatements += num; 
      } 
    } 
    return null;
  }
  
  protected int runInsertStatement(Record rec) throws Exception {
    String stmt = this.dbManager.transformRecordToInsertStatement(rec);
    int num = -1;
    // A null statement from the transformer buffers nothing, and the method returns -1.
    if (stmt != null) {
      addStatement(stmt);
      try {
        num = runInsertStatements(false);
      } catch (Exception e) {
        cancel();
        throw e;
      } 
    } 
    return num;
  }
  
  protected int runInsertStatements(boolean forceExecution) throws Exception {
    // With batchSize 500, the 499th buffered statement returns -1 here and the 500th sends all
    // 500. forceExecution sends whatever is buffered.
    if (this.batchStatements.size() < this.batchSize && !forceExecution)
      return -1; 
    DBMedia db = this.dbManager.getMedia();
    boolean isCon = db.isConnected();
    // If the media cannot connect, the statements stay buffered for a later call.
    if (!isCon && !db.connect())
      return -1; 
    // The buffer is drained once connected.
    List list = getStatements();
    Iterator it = list.iterator();
    Statement st = null;
    try {
      Connection conn = db.getConnection();
      if (conn != null) {
        // Auto-commit is set on every flush because the connection may be new. With it off, the
        // batch joins the transaction that commit0 ends.
        conn.setAutoCommit(this.autoCommit);
        st = conn.createStatement();
        while (it.hasNext()) {
          String stmt = (String)it.next();
          st.addBatch(stmt);
        } 
        int[] results = st.executeBatch();
        if (results != null)
          return results.length; 
      } 
      return -1;
    } finally {
      if (st != null)
        st.close(); 
      // A connection opened only for this flush is closed again, while one that was already open
      // is left open.
      if (!isCon)
        db.close(); 
    } 
  }
  
  /**
   * Example: with the defaults, ten flushes of 500 rows bring the count to 5000 and trigger a
   * commit, which resets the count to 0.
   */
  public boolean commit() throws Exception {
    boolean committed = false;
    if (!isAutoCommit() && this.insertedStatements >= this.commitEventsInterval)
      try {
        commit0();
        this.insertedStatements = 0;
        committed = true;
      } catch (SQLException e) {
        log.error("Failed to commit package insertions to database", e);
      }  
    return committed;
  }
  
  /**
   * Connects if needed and afterwards closes only a connection it opened itself. Returns false,
   * with the failure logged, when it cannot connect or when the commit throws.
   */
  public boolean commit0() throws SQLException {
    DBMedia db = this.dbManager.getMedia();
    boolean isCon = db.isConnected();
    if (!isCon && !db.connect())
      return false; 
    try {
      Connection conn = db.getConnection();
      if (conn != null)
        conn.commit(); 
    } catch (Exception e) {
      log.error("Failed to commit transaction to " + db.getAccount().getAccountName(), e);
      return false;
    } finally {
      if (!isCon)
        db.close(); 
    } 
    return true;
  }
  
  /**
   * Clones and clears under the same lock as addStatement, so a statement added concurrently lands
   * either in this batch or the next one, never between the copy and the clear.
   */
  protected synchronized List getStatements() {
    LinkedList list = (LinkedList)this.batchStatements.clone();
    this.batchStatements.clear();
    return list;
  }
  
  protected synchronized void addStatement(String stmt) {
    this.batchStatements.add(stmt);
  }
  
  /**
   * Reads the lbmId attribute and builds the location from the first LocationInfo child through
   * Configurator. The instance Configurator creates must be a DbLocationInfo, or the cast throws.
   */
  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    setLbmId(XMLUtil.getAttribute(elem, "lbmId", null));
    Element e = XMLUtil.getFirstElementByTagName(elem, "LocationInfo");
    if (e != null) {
      this.locationInfo = (DbLocationInfo)Configurator.createInstance(e);
      if (this.locationInfo != null)
        this.locationInfo.setConfiguration(e); 
    } 
  }
  
  /**
   * Writes back lbmId and the location's own element, when present, onto the superclass element.
   */
  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    if (this.lbmId != null)
      elem.setAttribute("lbmId", this.lbmId); 
    if (this.locationInfo != null) {
      Element e = this.locationInfo.getConfiguration(doc);
      if (e != null)
        elem.appendChild(e); 
    } 
    return elem;
  }
  
  public String getLbmId() {
    return this.lbmId;
  }
  
  public void setLbmId(String lbmId) {
    this.lbmId = lbmId;
  }
  
  public DbLocationInfo getDbLocationInfo() {
    return this.locationInfo;
  }
  
  public LocationInfo getLocationInfo() {
    return (LocationInfo)getDbLocationInfo();
  }
  
  public void setLocationInfo(DbLocationInfo locationInfo) {
    this.locationInfo = locationInfo;
  }
  
  public boolean isUseBatchInsertion() {
    return this.useBatchInsertion;
  }
  
  public void setUseBatchInsertion(boolean useBatchInsertion) {
    this.useBatchInsertion = useBatchInsertion;
  }
  
  public boolean isAutoCommit() {
    return this.autoCommit;
  }
  
  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }
  
  public DBManager getDbManager() {
    return this.dbManager;
  }
  
  public void setDbManager(DBManager dbManager) {
    this.dbManager = dbManager;
  }
  
  public boolean isIgnoreSplitRecords() {
    return this.ignoreSplitRecords;
  }
  
  public void setIgnoreSplitRecords(boolean ignoreSplitRecords) {
    this.ignoreSplitRecords = ignoreSplitRecords;
  }
}
