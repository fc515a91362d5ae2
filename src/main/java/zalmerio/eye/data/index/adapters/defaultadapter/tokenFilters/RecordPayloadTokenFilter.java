/*
 * Splits each Lucene term of the form number, delimiter, text into alternating runs of special and
 * regular characters, emitting one run per call, and builds a per-record column index from marker
 * tokens. incrementToken drives incrementToken0, which copies each fresh input term into termChars
 * through updateTermChars and serves its remaining runs on later calls before reading input again.
 * Tokens equal to the column-start marker are swallowed and the finished column's count is
 * appended to columns. A "xplgrecend" token is emitted with a payload from getRecordPayload, after
 * which columns, rowTokenNumber and bytesForRecordPayload are reset.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.payloads.IdentityEncoder;
import org.apache.lucene.analysis.payloads.PayloadEncoder;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.index.Payload;

import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;

public class RecordPayloadTokenFilter extends TokenFilter {
  public static final char DEFAULT_DELIMITER = '\uffff';
  protected char delimiter = '\uffff';
  protected TermAttribute termAtt;
  /**
   * Private copy of the current input term; runs not yet emitted wait here between calls, since
   * setTermBuffer rewrites the shared term attribute.
   */
  protected char[] termChars;
  protected int termCharsLength = 0;
  /**
   * Next unread index in termChars; while it is below termChars.length, the next call serves a
   * leftover run instead of advancing the input.
   */
  protected int termCharsPos = 0;
  protected PayloadAttribute payAtt;
  protected PayloadEncoder encoder;
  protected CharTokenizer specialCharsTokenizer = null;
  
  /**
   * Incremented for each record-end token and for each non-empty token counted inside a column;
   * never reset.
   */
  protected int totalTokenNumber = 0;
  /**
   * Non-empty tokens since the last column marker; stays 0 until the record's first marker,
   * because counting requires columns to be non-empty.
   */
  protected int rowTokenNumber = 0;
  /**
   * Integer token counts, one per column marker in the current record; the first entry is always 0
   * for the reason given above.
   */
  protected ArrayList columns = new ArrayList(); 
  /**
   * Extra tail bytes for counts above 11, grown with the same thresholds getRecordPayload uses, so
   * the array it sizes fits exactly.
   */
  protected int bytesForRecordPayload = 0;
  protected SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();
  
  public RecordPayloadTokenFilter(TokenStream input) {
    this(input, DEFAULT_DELIMITER, new IdentityEncoder());
  }

  public RecordPayloadTokenFilter(TokenStream input, char delimiter, PayloadEncoder encoder) {
    super(input);
    // Both attributes live in the source shared with the input, so termAtt shows each term the
    // input produces and payAtt travels with the emitted token.
    termAtt = (TermAttribute) addAttribute(TermAttribute.class);
    payAtt = (PayloadAttribute) addAttribute(PayloadAttribute.class);
    this.delimiter = delimiter;
    this.encoder = encoder;
  }
 
  /**
   * Bytes of the last parsed numeric prefix; incrementToken0 clears it on every call that finds no
   * delimiter.
   */
  protected byte[] lastPayloadBytes = null;
  
  /**
   * Standalone variant: strips the prefix up to the first delimiter, parses it as the payload, and
   * reuses that payload for later terms without a delimiter once one has been set; incrementToken
   * calls incrementToken0 instead.
   */
  public boolean _incrementToken() throws IOException {
    boolean result = false;
    if (input.incrementToken()) {
      
      char[] buffer = termAtt.termBuffer();
      int length = termAtt.termLength();
      boolean seen = false;
      String payloadStr = null; 
      int i;
      for (i = 0; i < length; i++) {
        if (buffer[i] == delimiter) {
          seen = true;
          break;
        }
      }
      
      if (seen == false && lastPayloadBytes == null) {
        payAtt.setPayload(null);    
      } else {
        if (seen) {
          byte[] bytes = null;
          payloadStr = new String(buffer, 0, i);
          int pos = Integer.parseInt(payloadStr);
          
          // Minimal big-endian encoding: 300 (0x12C) is below 0x10000 and becomes {0x01, 0x2C};
          // 255 takes two bytes because the first test is strict. A non-numeric prefix makes
          // parseInt throw NumberFormatException.
          if (pos < 0xFF) {
            bytes = new byte[1];
            bytes[0] = (byte) pos;
          } else if (pos < 0x10000) {
            bytes = new byte[2];
            bytes[0] = (byte) (pos >> 8);
            bytes[1] = (byte) (pos);
          } else if (pos < 0x1000000) {
            bytes = new byte[3];
            bytes[0] = (byte) (pos >> 16);
            bytes[1] = (byte) (pos >> 8);
            bytes[2] = (byte) (pos);
          } else {
            bytes = new byte[4];
            bytes[0] = (byte) (pos >> 24);
            bytes[1] = (byte) (pos >> 16);
            bytes[2] = (byte) (pos >> 8);
            bytes[3] = (byte) (pos);
          }
          
          lastPayloadBytes = bytes;
        }
        
        Payload payload = new Payload(lastPayloadBytes);
        payAtt.setPayload(payload);
        
        if (seen) {
          termAtt.setTermBuffer(buffer, i + 1, length - (i + 1));
        } else {
          termAtt.setTermBuffer(buffer, 0, length);
        }
      }
      
      result = true;
    }
    return result;
  }
  
  /**
   * Skips zero-length runs, such as the empty remainder of a term that ends at its delimiter.
   */
  public boolean incrementToken() throws IOException {
    boolean result = false;
    // skip empty terms
    while (  (result = incrementToken0()) && termAtt.termLength() <= 0) {
    }

    return result;
  }
  
  public boolean incrementToken0() throws IOException {
    boolean result = false;
    
    if ((termChars != null && termCharsPos < termChars.length) || input.incrementToken()) {
      
      //case termChars == null means that term was read from source stream
      boolean searchForDelimiter = (termChars == null || termCharsPos >= termChars.length);

      if (searchForDelimiter) {
        updateTermChars();
      }
      
      char[] buffer = termChars;
      int length = termCharsLength;
      boolean seen = false;
      String payloadStr = null; 
      int lastTermPos = termCharsPos;
      int i = termCharsPos;
      
      // the payload delimiter is searched only when a new term was read from the input
      if (searchForDelimiter) {
        for (i = termCharsPos; i < length; i++) {
          if (buffer[i] == delimiter) {
            seen = true;
            break;
          }
        }
        
        // A delimiter at i makes 0..i-1 the payload and starts emitting after it; without one
        // termCharsPos stays 0 and the whole term is text.
        if (i < length) {
          termCharsPos = i + 1;
          lastTermPos = termCharsPos;
        }
      }
      
      // Continuation calls never set seen, so they fall through to clearing lastPayloadBytes.
      if (searchForDelimiter && seen == false && lastPayloadBytes == null) {
        payAtt.setPayload(null);    
      }  else if (seen) {
          byte[] bytes = null;
          payloadStr = new String(buffer, 0, i);
          int pos = Integer.parseInt(payloadStr);
          
          if (pos < 0xFF) {
            bytes = new byte[1];
            bytes[0] = (byte) pos;
          } else if (pos < 0x10000) {
            bytes = new byte[2];
            bytes[0] = (byte) (pos >> 8);
            bytes[1] = (byte) (pos);
          } else if (pos < 0x1000000) {
            bytes = new byte[3];
            bytes[0] = (byte) (pos >> 16);
            bytes[1] = (byte) (pos >> 8);
            bytes[2] = (byte) (pos);
          } else {
            bytes = new byte[4];
            bytes[0] = (byte) (pos >> 24);
            bytes[1] = (byte) (pos >> 16);
            bytes[2] = (byte) (pos >> 8);
            bytes[3] = (byte) (pos);
          }
          
          lastPayloadBytes = bytes;
      } else {
          //seen == false we clear last bytes
          lastPayloadBytes = null;
      }
        
      if (lastPayloadBytes != null) {
        Payload payload = new Payload(lastPayloadBytes);
        payAtt.setPayload(payload);
      }

      boolean zalmerioDelimSeen = false;
      boolean regularCharSeen = false;

      // split the term into runs of special chars and runs of regular chars
      while(termCharsPos < length) {
        char c = buffer[termCharsPos];
        
        if (searchEngineConfig.isSpecialChar(c)) {
          if (regularCharSeen) {
            break;
          }
          zalmerioDelimSeen = true;
        } else {
          if (zalmerioDelimSeen) {
            break;
          }

          regularCharSeen = true;
        }
        
        termCharsPos++;
      }
      
      int offset = 0;
      int len = 0;
      
      // A delimited term emits only its first run; later runs are served by the following calls.
      if (seen || zalmerioDelimSeen || regularCharSeen) {
        offset = lastTermPos;
        len = termCharsPos - lastTermPos;
      } else {
        offset = lastTermPos;
        len = length - lastTermPos;
      }
          
     //we check is delimiter  
      int count = 0;
      boolean isRecordEnd = len > 0 && len == "xplgrecend".length();
      
      if (isRecordEnd) {
        for(int j = offset; j < offset + len; j++) {
          if ("xplgrecend".length() <= count || buffer[j] != "xplgrecend".charAt(count)) {
            isRecordEnd = false;
            break;
          }
          count++;
        }
      }
     
      // Same exact-match test as for "xplgrecend", against DefaultIndexingHelper.XPLG_COL_START;
      // the length check lets a different-length run skip the loop.
      boolean isColStart = len > 0 && len==DefaultIndexingHelper.XPLG_COL_START.length();
      
      if (!isRecordEnd && isColStart) {
        count = 0;
        for(int j = offset; j < offset + len; j++) {
          if (DefaultIndexingHelper.XPLG_COL_START.length()<=count || buffer[j] != DefaultIndexingHelper.XPLG_COL_START.charAt(count)) {
            isColStart = false;
            break;
          }
          count++;
        }
      }
      
      // The record-end token is itself emitted and counted, carrying the packed column counts; the
      // reset below starts the next record empty.
      if (isRecordEnd) {   
          termAtt.setTermBuffer(buffer, offset, len);
          totalTokenNumber++;
          byte[] bytes = getRecordPayload();
          Payload payload = null;
          if (bytes != null) {
            payload = new Payload(bytes);  
          }
          payAtt.setPayload(payload);
          //record is ending, clean data about record and columns.
          rowTokenNumber = 0;
          bytesForRecordPayload = 0;
          columns.clear();
        } else {
          if (isColStart) {
              payAtt.setPayload(null);
              // Stores the finished column's count; extra payload bytes are charged only when the
              // count does not fit a 4-bit header nibble, which holds 0 to 11.
              columns.add(new Integer(rowTokenNumber));
              
              if (rowTokenNumber > 11) {
                /*
                 * if tokens number is less 255 then it's enough one byte for this case. If more then 
                 * it's enough 2 bytes and so on.
                 */
                if (rowTokenNumber < 0xFF) {
                  bytesForRecordPayload++;
                } else if (rowTokenNumber < 0x10000) {
                  bytesForRecordPayload += 2;
                } else if (rowTokenNumber < 0x1000000) {
                  bytesForRecordPayload += 3;
                } else {
                  bytesForRecordPayload += 4;  
                }
              }
              
              rowTokenNumber = 0;
              // The marker is not emitted; recursion returns the following run or token, which may
              // itself be a marker.
              return incrementToken0();
            } else {
                termAtt.setTermBuffer(buffer, offset, len);
                if (len > 0 && columns.size() > 0) {
                    totalTokenNumber++;    
                    rowTokenNumber++;
                }
              payAtt.setPayload(null);
            }
        }
      
        result = true;
    }
    
    return result;
  }
  
  /**
   * Packs the record's counts into ceil(size/2) header bytes of two nibbles each, with even
   * columns in the low nibble, followed by big-endian counts above 11. A nibble of 0 to 11 is the
   * count itself; 0xC to 0xF mark a 1 to 4 byte count in the tail. Example: columns [0, 5, 20]
   * give {0x50, 0x0C, 0x14}. An empty record yields null.
   */
  protected byte[] getRecordPayload() {
    byte[] result = null;
    if (columns != null) {
      
      int size = columns.size();
      int columnBits = (size % 2 == 0) ? size / 2 : (size + 1) / 2;
      result = new byte[bytesForRecordPayload + columnBits];
      //temporary variable for storing actual position info.
      int payloadBytes = columnBits;
      int headerCount = 0;
      
      for (int i = 0; i < columns.size(); i++) {
        Integer integer = (Integer) columns.get(i);
        int tokensDiff = integer.intValue();
        byte b = 0;
        
        if (tokensDiff > 11) {
          if (tokensDiff < 0xFF) {
            result[payloadBytes++] = (byte) tokensDiff;
            b|=0xC;
          } else if (tokensDiff < 0x10000) {
            result[payloadBytes++] = (byte) (tokensDiff>>8);
            result[payloadBytes++] = (byte) tokensDiff;
            b|=0xD;
          } else if (tokensDiff < 0x1000000) {
            result[payloadBytes++] = (byte) (tokensDiff>>16);
            result[payloadBytes++] = (byte) (tokensDiff>>8);
            result[payloadBytes++] = (byte) tokensDiff;
            b|=0xE;
          } else {
            result[payloadBytes++] = (byte) (tokensDiff>>24);
            result[payloadBytes++] = (byte) tokensDiff;
            result[payloadBytes++] = (byte) (tokensDiff>>8);
            result[payloadBytes++] = (byte) tokensDiff;
            b|=0xF;
          }
        } else {
          b = (byte) tokensDiff; 
        }
        
        // two 4-bit column headers are packed into each header byte
        if ((i % 2) == 0) {
          result[headerCount] = b;
        } else {
          // Masking the shifted nibble to the high half keeps the low nibble already stored for
          // the even column.
          result[headerCount] = (byte) (((byte) (b << 0x4 & 0xF0)) | result[headerCount]);
          headerCount++;
        }
      }
    
    }

    return result == null || result.length == 0? null:result;
  }
  
  /**
   * Resets the read position together with the copy; it must run before the delimiter search,
   * which reads termChars.
   */
  protected void updateTermChars() {
    char[] buffer = termAtt.termBuffer();
    int length = termAtt.termLength();
    termChars = new char[length];
    System.arraycopy(buffer, 0, termChars, 0, length);
    termCharsLength = length;
    termCharsPos = 0;
  }
}
