package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.util.AttributeSource;

/**
 * ZalmerioWhitespaceTokenizer is a modification of lucene's WhitespaceTokenizer
 * that splits text on space, carriage return, new line and tab.
 */
public class ZalmerioWhitespaceTokenizer extends CharTokenizer {
  /**
   * Construct a new WhitespaceTokenizer.
   */
  public ZalmerioWhitespaceTokenizer(Reader in) {
    super(in);
  }

  /**
   * Construct a new WhitespaceTokenizer using a given AttributeSource.
   */
  public ZalmerioWhitespaceTokenizer(AttributeSource source, Reader in) {
    super(source, in);
  }

  /**
   * Construct a new WhitespaceTokenizer using a given AttributeFactory.
   */
  public ZalmerioWhitespaceTokenizer(AttributeSource.AttributeFactory factory, Reader in) {
    super(factory, in);
  }
  

  /** Collects only characters other than space, carriage return, new line and tab. */
  protected boolean isTokenChar(char c) {
    boolean result = c!=' ' && 
           c!='\r' &&
           c!='\n' &&
           c!='\t';
    return result;
  }
}
