package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.CharStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

public class ZalmerioOnlineDBCharStream extends RecordCharStream implements CharStream {

  protected OnlineDBDataSource ds = null;
  protected int tokenStart = 0;
   /**
    * Refills stop adding records once the block text reaches this many characters, after the
    * minReadingBlock floor is met.
    */
   protected int readerBufferLength =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioOnlineDBCharStream.readerBufferLength",100000);
  /**
   * Upper bound on records read per refill, counting skipped records as well.
   */
  protected int readingBlock = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioOnlineDBCharStream.maxBlockLength",1000);
  protected int readingBlockTimespan = ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;
  /**
   * Number of read passes a refill may still run after the size limit is reached.
   */
  protected int minReadingBlock = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioOnlineDBCharStream.minBlockLength",100);
  protected boolean includeDate =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerioOnlineDBCharStream.includeDate",true);
  protected LinearRecordBuilder builder = null;

  protected boolean isError = false;

  protected StringBuffer buffer;

  protected int bufferLength;
  protected int pointer;
  /**
   * Pointer value at the last resetEob; updateBuffer refuses to refill while pointer minus
   * lastPointer is still at least bufferLength.
   */
  protected  long lastPointer;
  protected String startRefKey;

  protected long startReaderPosition;
  protected long endReaderPosition;
  protected long dataSourceWindowlength;

  protected long startTime = 0;

  /**
   * Record that ended the previous block at a time-step change, with its reference and the last
   * date written before it; clearLastLogRecord resets all three together.
   */
  protected LogRecord lastLogRecord = null;
  protected LogRecord lastDateLogRecord = null;
  protected long lastRecordTime = -1;
  protected OnlineDBDataReference lastDbDataRef = null;


  protected RecordMask mask;

  protected SearchEngineConfiguration searchConfig = SearchEngineManager.getInstance().getConfiguration();

  /**
   * Caps how many records updateStartTime examines while looking for a dated record.
   */
  protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;



  protected File file;


  protected Logger log = Logger.getLogger(this.getClass());

  public ZalmerioOnlineDBCharStream() {
  }

  public ZalmerioOnlineDBCharStream(LinearRecordBuilder builder, OnlineDBDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception {
    init(builder, ds, mask,writeNullValues);
  }

  /**
   * Must run before any read, since it sets the builder, mask and file used by every later call.
   * The start key and start time are taken from the builder's current position.
   */
  public void init(LinearRecordBuilder builder, OnlineDBDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception {
    setLinearRecordBuilder(builder);
    this.ds = ds;
    this.mask = mask;
    this.writeNullValues = writeNullValues;
    buffer = null;
    file = new File(ds.getName());
    updateStartRefKey();
    if (includeDate) {
       updateStartTime();
    }
  }

  /**
   * Looks ahead for the first record that is not special type 2 and has a Date in the mask's date
   * column, and stores its time in startTime. When a held record is being replayed, it is checked
   * first. The builder is then reset and moved back to the reference captured beforehand, so the
   * refill reads the same records again. Failures are only logged, and startTime keeps its old
   * value.
   */
  protected void updateStartTime() {
    if (this.mask == null || this.mask.getDateColumnIndex() < 0) {
      return;
    }

    try {
       LogRecord record = null;
      if (useLastRecord && this.lastLogRecord != null) {
        record = this.lastLogRecord;

      }
      DataReference dataRef = builder.getCurrentReference();

      for (int i = 0; i < NUMBER_RECORDS_TO_SEARCH_FOR_DATE; i++) {
        record = (record != null) ? record : (LogRecord) builder.buildNextRecord();
        if (record == null) {
          break;

        }
        if (record.isSpecialType(2)) {
          record = null;
          continue;

        }

        Object obj = null;
        if (mask.getDateColumnIndex() != -1) {
          obj = record.getFieldAt(mask.getDateColumnIndex());

        } else {
          record = null;
          continue;

        }
        if (obj instanceof Date) {
          Date date = (Date) obj;
          if (date != null) {
            startTime = date.getTime();
            break;

          }
        }
        record = null;

      }

      // reset to original position 
      if (dataRef != null) {
        builder.reset();
        builder.getLinearDataSource().goToByRef(dataRef);
      }
        
    } catch (Exception ex) {
      log.error("Failed to update document time, current ref maybe corrupted", ex);

    }

  }



  public long getStartTime() {
    return startTime;
  }

  /**
   * Returns lastRecordTime when it is not before startTime. Otherwise the date of the last dated
   * record is used: -1 when there is none or there is no date column, and 0 when the field is not
   * a Date.
   */
  public long getEndTime() {
    // lastRecordTime is valid only while a held record exists, because clearLastLogRecord sets it
    // back to -1 when that record is replayed.
    if(this.lastLogRecord!=null && this.lastRecordTime!=-1 && this.lastRecordTime>=startTime) {
      return lastRecordTime;
    }
    
     Object obj = null;

    if(this.lastDateLogRecord==null)
    return -1;
    
    if(!this.lastDateLogRecord.isSpecialType(2)){
      if (mask.getDateColumnIndex() != -1) {
          obj = lastDateLogRecord.getFieldAt(mask.getDateColumnIndex());

        } else {
          return -1;

        }
    } else{
        return -1;
    }
        if (obj instanceof Date) {
          Date date = (Date) obj;
          if (date != null) {
            return date.getTime();
          }
        }
        return 0;
  }

  protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
    this.builder = builder;
  }

  /**
   * pointer is not bounds-checked, so callers must not back up past the start of the current
   * block.
   */
  public void backup(int amount) {
    pointer -= amount;
  }

  /**
   * If readChar triggers a refill, updateBuffer sets tokenStart and pointer to 0, so the token
   * then starts at offset 0 of the new block.
   */
  public char BeginToken() throws IOException {
    tokenStart = pointer;
    return this.readChar();
  }

  public void Done() {
    ;
  }

  public int getBeginColumn() {
    return tokenStart;
  }

  public int getBeginLine() {
    return 1;
  }

  public int getColumn() {
    return pointer;

  }

  public int getEndColumn() {
    return pointer;

  }

  public int getEndLine() {
    return 1;

  }

  public String GetImage() {
    return buffer.substring(tokenStart, pointer);

  }

  public int getLine() {
    return 1;
  }

  /**
   * Returns the len characters just before pointer; len must not exceed pointer.
   */
  public char[] GetSuffix(int len) {
    return buffer.substring((pointer - len), (pointer)).toCharArray();
  }

  /**
   * A refill happens when there is no block yet or the pointer has reached its end. A char value
   * of 0, whether from an empty block or stored in the data, ends reading with an IOException,
   * which the parser sees as the end of the block content.
   */
  public char readChar() throws IOException {
    char b = 0;

    if ((buffer == null || bufferLength <= 0) || (pointer >= bufferLength)) {
      updateBuffer();
    }
    b = (buffer != null && bufferLength > 0) ? buffer.charAt(pointer) : 0;

    if (b == 0) {
      if (pointer < bufferLength) {
        pointer++;

      }
      throw new IOException("read past end of block content");
    }
    pointer++;
    return b;
  }

  protected LogRecord getNextBuilder() {
    return (LogRecord) builder.buildNextRecord();
  }

  /**
   * Trace of the guard: with bufferLength 50, pointer 50 and lastPointer 0, the difference 50 is
   * at least 50, so the call throws. After resetEob has set lastPointer to 50, the difference is 0
   * and the refill goes ahead.
   */
  protected void updateBuffer() throws IOException {
    if (bufferLength != 0 && pointer - lastPointer >= bufferLength) {
      throw new IOException("read past buffer length");
    }
    try {
       // useLastRecord is set before updateStartRefKey and updateStartTime so that both start from
       // the held record rather than from the builder's position.
       if(lastLogRecord!=null)
        this.useLastRecord =true;
       this.buffer = new StringBuffer();
      pointer = 0;
      this.lastPointer = 0;
      
      tokenStart = 0;
      this.updateStartRefKey();
      if (includeDate) {
         updateStartTime();
      }
      startReaderPosition = 0;
      dataSourceWindowlength = 0;
      int count = 0;
      long startTimeByStep = -1;
      recordNumber = 0;
      LogRecord record = null;
      // count is incremented in the test, so skipped records also count. Once the text reaches
      // readerBufferLength characters, a further pass runs only if it is among the first
      // minReadingBlock-1 passes.
      while (count++ < readingBlock && (buffer.length() < readerBufferLength || count < minReadingBlock)) {
        record = null;
         // The held record is used once and then cleared, which also drops its reference and
         // lastRecordTime.
         if (useLastRecord && this.lastLogRecord!=null) {
            record = lastLogRecord;
            clearLastLogRecord();
          
         } else
         record = getNextBuilder();
        

        if (record == null) {
          break;

        }
        // Without this flag, special type 2 records are still written, but with their raw field
        // text and no mask formatting.
        if(this.isIgnoreUnparsedRecords() && record.isSpecialType(2)){
            continue;
        }
        if (!record.isSpecialType(2)) {
          lastDateLogRecord = record;
        }

        // Example with step values 10, 10, 20 and a carried step of -1: the first record sets the
        // step to 10 without breaking, and the second record matches it. The third record raises
        // the step to 20, so it is held with its reference and the block ends before it is
        // written. Because lastStartTimeByStep stays at 20, that record does not break the next
        // block again when it is replayed.
        if (readingBlockTimespan > 0 && !record.isSpecialType(2)) {
          if (mask.getDateColumnIndex() != -1) {
            Object obj = record.getFieldAt(mask.getDateColumnIndex());
            if (obj instanceof Date) {

              Date date = (Date) obj;
              if (date != null) {
                startTimeByStep = DateUtil.getStartTimeByStep(date.getTime(), readingBlockTimespan);
                if (startTimeByStep != -1 && startTimeByStep > lastStartTimeByStep) {
                  boolean needToBreak = lastStartTimeByStep != -1;
                  lastStartTimeByStep = startTimeByStep;

                  if (needToBreak) {
                    this.lastLogRecord = record;
                    lastDbDataRef = (OnlineDBDataReference) record.getDataReference();
                    break;
                  }

                }
                lastRecordTime = date.getTime();
              }
            }

          }
        }


        Object[] fields = record.getAllFields();
        StringBuffer sb = new StringBuffer();
        String token = null;
        String v = null;
        // Every field gets a marker, even when it is null or skipped, so column positions stay
        // countable. For the unmasked record ["a", null], sb becomes XPLG_COL_START, " a", " ",
        // XPLG_COL_START, and then " xplgrecend" is added at the end.
        for (int i = 0; i < fields.length; i++) {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(DefaultIndexingHelper.XPLG_COL_START);
          Object o = fields[i];
          if (o == null) {
            continue;
          }

          // A column is skipped when its mask column is not indexed, or when it is a date column
          // and dates are ignored. Empty values become "XPLGNULL" only when writeNullValues is
          // set.
          if (mask != null && mask.getMaskColumn(i) != null) {


            if (!record.isSpecialType(2)) {
              if (mask.getMaskColumn(i).isUseIndex() == false) {
                continue;
              }

              if ((searchConfig.isIgnoreDates() && "date".equals(mask.getMaskColumn(i).getType())) == true) {
                continue;
              }
              o = mask.getMaskColumn(i).format(o);
              v = o.toString();
            } else {
              v = o.toString();
            }
            if (v == null || v.trim().length() == 0) {
              if (!this.writeNullValues) {
                continue;
              } else {
                v = "XPLGNULL";
              }
            }
            sb.append(" ");
            token = v;
            sb.append(token);
          } else {
            // Fields without a mask column are written only when they are Strings.
            if (o instanceof String) {
              v = o.toString();
              if (v == null || v.trim().length() == 0) {
                if (!this.writeNullValues) {
                  continue;
                } else {
                  v = "XPLGNULL";
                }
              }
              sb.append(" ");
              token = v;
              sb.append(token);
            }

          }

        }
        if (sb.length() > 0) {
          sb.append(" ");
        }

        sb.append("xplgrecend");
        if (buffer.length() > 0) {
          buffer.append(" ");
        }


        buffer.append(sb.toString());
        recordNumber++;

      }
      // count is one past the passes that got a record and did not end the block. For example,
      // readingBlock 3 with no break leaves count at 4, giving 3. A block that read no record is
      // flagged as an error.
      this.dataSourceWindowlength = count - 1;


      this.endReaderPosition = count;
      bufferLength = buffer.length();
      if (dataSourceWindowlength == 0) {
        this.isError = true;
      }

    } catch (Exception ax) {
      this.isError = true; // add to errors 
      log.error("Failed to update buffer", ax);

      throw new IOException("read past end of block content");
    }
    // useLastRecord is cleared only after a successful refill.
    useLastRecord =false;
  }

  protected void clearLastLogRecord() {
    lastLogRecord = null;
    lastDbDataRef =null;
    lastRecordTime = -1;
  }
  
  /**
   * Uses the held record's key when it is being replayed, otherwise the builder's current
   * reference. Failures only log, which leaves the previous key in place.
   */
  public void updateStartRefKey() {
    try {
      if(this.useLastRecord && this.lastLogRecord!=null && this.lastDbDataRef!=null)
        this.startRefKey = this.lastDbDataRef.getKey();
      else
      this.startRefKey = builder.getCurrentReference().getKey();
      
    } catch (Exception e) {
      log.error("Failed to update start ref key", e);

    }

  }
  
   /**
    * Prefers the held record's key whenever one exists. On failure it returns null.
    */
   public String getRefKey() {
    try {
      if(this.lastLogRecord!=null && this.lastDbDataRef!=null)
        return this.lastDbDataRef.getKey();
      return this.builder.getCurrentReference().getKey();
    } catch (Exception e) {
      log.error("Failed to update start ref key", e);

    }
    return null;

  }

  public String getStartRefKey() {
    return startRefKey;
  }

  public long getDataSourceLength() {
    return dataSourceWindowlength;
  }

  public File getFile() {
    return file;
  }

  /**
   * startReaderPosition is set to 0 by each refill, so this returns 0 until the first character of
   * the block is read, and after that the pass count from the last refill.
   */
  public long getPosition() {
    return (pointer == 0) ? startReaderPosition : endReaderPosition;
  }

  /**
   * Must be called after a block is consumed so the next readChar can refill. It also clears the
   * time step, so the next block's first dated record does not end that block.
   */
  public void resetEob() {
    this.lastPointer = pointer;
    this.lastStartTimeByStep = -1;

  }

  public void update() {
    try {
      this.updateBuffer();
    } catch (IOException iox) {
      log.error("Failed to update", iox);

    }

  }

  /**
   * Reports end of data when there is no source or reference, when the reference has type 3, or
   * when any exception occurs. For type 4 it peeks at the next record and, if one exists, steps
   * back with buildPrevRecord.
   */
  public boolean isEof() {
    try {
      if (this.ds == null) {
        return true;
      }
      OnlineDBDataReference ref = (OnlineDBDataReference) ds.getRef();
      if (ref == null) {
        return true;
      }

      if (ref.getType() == 4) {
        if (builder.buildNextRecord() == null) {
          return true;
        }
        builder.buildPrevRecord();
      }
      if (ref.getType() == 3) {
        return true;
      }

      return false;

    } catch (Exception ex) {
    }
    return true;
  }

  public boolean isError() {
    return isError;
  }


  protected long getReaderPointer() {
    return this.getReaderPointer(false);
  }
  
  /**
   * By operator precedence, the held record's reference is used only when a held record and its
   * reference exist and either ignoreUseLastRecord or useLastRecord is true. Otherwise the data
   * source's reference is used. Returns -1 when there is no reference or the call fails.
   */
  protected long getReaderPointer(boolean ignoreUseLastRecord) {
    long pointer = -1;
    try {
      OnlineDBDataReference ref =null;
      if(!ignoreUseLastRecord && !this.useLastRecord ||this.lastLogRecord==null || this.lastDbDataRef==null)
        ref = (OnlineDBDataReference) ds.getRef();
      else
          ref = this.lastDbDataRef;
      if (ref != null) {
        return ref.getAbsoluteRef();

      }

    } catch (Exception ex) {
      log.error("Failed to get reader pointer", ex);

    }
    return pointer;
  }

  /**
   * Requires a mask; init must have been given a non-null one.
   */
  public int getNumberOfColumns() {
        return this.mask.getCulomnsNumber();
    }

}
