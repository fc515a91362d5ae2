/*
 * Rebuilds whole XML elements of one configured tag name from a wrapped line-by-line log source
 * and hands each one on as a parsed DOM element. nextLogResult reads forward: it looks for the
 * opening tag, gathers lines until the start tag closes itself or the matching close tag appears,
 * escapes stray ampersands and parses the joined text with the shared builder. prevLogResult reads
 * backward, collecting lines from a close tag back to its start tag and reversing them. When
 * parsing fails the result carries the text as a String instead of an Element. Positioning,
 * references, size, update and CPU limits are passed straight to the wrapped source, so
 * setConfiguration or setDataSource plus setElementTagName must run before any read.
 */
package zalmerio.eye.data.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Data source wrapper for XML data. It wraps internal LogDataSource.
 */
public class XMLElementDataSource extends LogDataSource {
  private static final long serialVersionUID = -9120067598295826100L;

  /**
   * Joins gathered lines, so an element spread over several lines keeps its line breaks in the
   * text that is parsed.
   */
  protected final static String LINE_SEP = System.getProperty("line.separator");

  /**
   * A search gives up once its counter passes this value, after reading 1002 lines with no start
   * tag, because the counter is post-incremented and compared with '>'.
   */
  private static final int MAX_LINES_FOR_LOOKING = 1000;
  /**
   * Internal data source.
   */
  protected LogDataSource ds;

  /**
   * Document builder.
   */
  protected DocumentBuilder builder;

  /**
   * Name of element to put into a list content.
   */
  protected String elementTagName;

  /**
   * CDATA pattern.
   */
  protected static Pattern cdataPat = Pattern.compile("<!\\[CDATA\\[.*\\]\\]>");

  /**
   * Ampersand pattern.
   */
  protected static Pattern ampPat = Pattern.compile("\\&\\w+;");

  /**
   * Currently it does nothing.
   */
  public void dispose() {
  }

  /**
   * Creates instance.
   */
  public XMLElementDataSource() {
    // One builder is created here and reused for every parse; if creation fails it stays null, so
    // each parse throws inside the try blocks below and results keep their raw text.
    try {
      builder = XMLUtil.createDocumentBuilder();
    } catch (Exception e) {
      log.error("Failed on create document ", e);
    }
  }

  public final static String TAG_NAME_ATT = "tagName";

  /**
   * Builds the wrapped source from a nested DataSource element, which must create a
   * MultiFilesDataSource to pass the cast; a missing or empty tagName attribute keeps the current
   * element name.
   */
  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
    if (dataElem != null) {
      MultiFilesDataSource lds = (MultiFilesDataSource) Configurator
          .createInstance("DATA_SOURCE", dataElem);
      if (lds != null) {
        lds.setConfiguration(dataElem);
        setDataSource(lds);
      } else {
        log.error("Can't find multi files data source for element " + dataElem);
      }
    }
    String str = elem.getAttribute(TAG_NAME_ATT);
    if (str != null && str.length() > 0) {
      setElementTagName(str);
    }
  }

  /**
   * Writes the wrapped source's configuration as a child, so ds must already be set or this
   * throws.
   */
  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    elem.appendChild(ds.getConfiguration(doc));
    elem.setAttribute(TAG_NAME_ATT, getElementTagName());
    return elem;
  }

  /**
   * Sets element tag (name) to extract.
   * 
   * @param name name of element.
   */
  public void setElementTagName(String name) {
    this.elementTagName = name;
  }

  /**
   * Returns name of element.
   * 
   * @return name of element.
   */
  public String getElementTagName() {
    return this.elementTagName;
  }

  public void setDataSource(LogDataSource ds) {
    this.ds = ds;
  }

  /** The wrapped files; null when the wrapped source is other lines (e.g. pasted ones). */
  public MultiFilesDataSource getDataSource() {
    return this.ds instanceof MultiFilesDataSource ? (MultiFilesDataSource) this.ds : null;
  }

  /** The wrapped files' encoding; null (the platform's) for other lines. */
  protected String getEncoding() {
    return getDataSource() == null ? null : getDataSource().getEncoding();
  }

  /**
   * Positioning goes to the wrapped source, so references are its line references and the next
   * read in either direction starts from there.
   */
  public void goToByRef(DataReference ref) throws Exception {
    ds.goToByRef(ref);
  }

  public void goEnd() throws Exception {
    ds.goEnd();
  }

  public String getName() {
    return "Xml Data Source";
  }

  public String getID() {
    return "XMLElementDataSource";
  }

  protected String getInstanceKey() {
    return "XMLElementDataSource";
  }

  public DataReference getRef() throws Exception {
    return ds.getRef();
  }

  public DataReference getMedianRef(DataReference from, DataReference to)
      throws Exception {
    return ds.getMedianRef(from, to);
  }

  public Comparator getDataRefComparator() {
    return ds.getDataRefComparator();
  }

  public void goStart() throws Exception {
    ds.goStart();
  }

  /**
   * Works in three phases that share tmp: find the start tag, find the end of that start tag, then
   * find the close tag; tmp carries the current line from one phase to the next.
   */
  public LogDataSourceResult nextLogResult() throws Exception {
    LogDataSourceResult result = null;
    LogDataSourceResult tmp = null;

    StringBuffer buffer = new StringBuffer();
    String line = null;
    int count = 0;
    // looking for start tag
    while ((tmp = ds.nextLogResult()) != null) {
      line = (String) tmp.getValue();
      if (line != null) {
        int index = line.indexOf("<" + getElementTagName());
        // check if correct tag
        boolean findStart = (index >= 0);
        if (findStart) {
          // Gives the position of the character right after "<name". Example: with tag "row",
          // "<rows>" has 's' at 4 and is rejected, while "<row>" has '>' and is accepted; if the
          // name ends the line the match is kept, because attributes may continue on the next
          // line.
          int endIndex = index + getElementTagName().length();
          endIndex++;
          if (endIndex < line.length()) {
            char c = line.charAt(endIndex);
            if (c != ' ' && c != '>') {
              findStart = false;
            }
          }
        }
        if (findStart) {
          // Text before the start tag is dropped, and the result keeps the reference and line
          // number of this start line.
          line = line.substring(index, line.length());
          tmp.setValue(line);
          result = tmp;
          break;
        }
      } else {
        tmp = null;
      }
      line = null;
      // Too many lines is scrolled
      if (count++ > MAX_LINES_FOR_LOOKING) {
        tmp = null;
        break;
      }
    }

    if (result != null) {
      boolean findEndFirstTag = false;
      // check if first tag end is found
      while (tmp != null) {
        line = (String) tmp.getValue();
        if (line != null) {
          int index = line.indexOf(">");
          if (index > 0) {
            if (line.charAt(index - 1) == '/') {
              index++;
              String endLine = line.substring(0, index);
              findEndFirstTag = true;
              appendLine(endLine, buffer);
              if (index < line.length()) {
                line = line.substring(index, line.length());
                tmp.setValue(line);
              }
            }
            break;
          }
          appendLine(line, buffer);
        }
        tmp = ds.nextLogResult();
      }

      if (!findEndFirstTag) {
        // Find out the tags
        while (tmp != null) {
          line = (String) tmp.getValue();
          if (line != null) {
            int index = line.indexOf("</" + getElementTagName());
            boolean findEnd = false;
            while (index != -1) {
              int endIndex = index + getElementTagName().length();
              endIndex = endIndex + 2;
              // A close tag name that ends the line is not accepted here.
              if (endIndex < line.length()) {
                char c = line.charAt(endIndex);
                if (c == ' ' || c == '>') {
                  findEnd = true;
                  break;
                }
              }
              index = line.indexOf("</" + getElementTagName(), index + 1);
            }
            if (findEnd) {
              // Keeps the line up to and including the '>' that ends the close tag, so any text
              // after it is not part of the element.
              index = line.indexOf(">", index) + 1;
              line = line.substring(0, index);
              appendLine(line, buffer);
              break;
            }
            appendLine(line, buffer);
          }
          tmp = ds.nextLogResult();
        }
      }
      // Running out of lines before the element ends gives no result, although the lines have
      // already been read.
      if (tmp == null) {
        result = null;
      }
    }

    if (result != null) {
      // parse string as XML string
      String elemStr = buffer.toString();
      if (elemStr.length() > 0) {
        // The text is escaped, encoded with the wrapped files' encoding or the platform default,
        // then parsed; the root Element replaces the value. On failure the escaped String is kept,
        // and XMLRecordBuilder turns it into an unparsed record.
        elemStr = getValidXmlString(elemStr);
        byte[] bytes = null;
        if (getEncoding() == null) {
          bytes = elemStr.getBytes();
        } else {
          bytes = elemStr.getBytes(getEncoding());
        }
        try {
          result.setValue(builder.parse(toInputSource(bytes))
              .getDocumentElement());
        } catch (Exception e) {
          log.error("Error parsing XML element: - " + elemStr, e);
          result.setValue(elemStr);
        }
      }
    }
    return result;
  }

  /**
   * Reads backward. A close tag found first makes the loop at the end collect lines back to the
   * start tag; a start tag found first is checked by a forward look-ahead for a self-closing form.
   */
  public LogDataSourceResult prevLogResult() throws Exception {
    LogDataSourceResult result = null;
    LogDataSourceResult tmp = null;

    ArrayList list = new ArrayList();
    String line = null;
    int count = 0;
    // looking for start tag
    while ((tmp = ds.prevLogResult()) != null) {
      line = (String) tmp.getValue();
      if (line != null && line.trim().length() > 0) {
        // remember endline
        int index = line.lastIndexOf("/" + getElementTagName());
        boolean findEnd = index >= 0;
        if (findEnd) {
          int endIndex = index + getElementTagName().length();
          endIndex++;
          if (endIndex < line.length()) {
            char c = line.charAt(endIndex);
            if (c != ' ' && c != '>') {
              findEnd = false;
            }
          }
        }
        if (findEnd) {
          index = line.indexOf(">", index) + 1;
          line = line.substring(0, index);
          // Lines skipped while searching are dropped; the close tag's line, cut after its '>', is
          // where the backward collection starts.
          list.clear();
          tmp.setValue(line);
          break;
        }
        // check if correct tag
        index = line.lastIndexOf("<" + getElementTagName());
        boolean findStart = (index >= 0);
        if (findStart) {
          int endIndex = index + getElementTagName().length();
          endIndex++;
          if (endIndex < line.length()) {
            char c = line.charAt(endIndex);
            if (c != ' ' && c != '>') {
              findStart = false;
            }
          }
        }
        if (findStart) {
          StringBuffer buffer = new StringBuffer();
          tmp.setValue(line.substring(index, line.length()));
          result = tmp;
          // The position is saved before the look-ahead reads forward and is restored with
          // goToByRef afterwards, so later backward reads continue from the right place.
          DataReference ref = ds.getRef();
          boolean firstTime = true;
          while (tmp != null) {
            line = (String) tmp.getValue();
            if (line != null) {
              index = line.indexOf(">");
              if (index > 0) {
                if (line.charAt(index - 1) == '/') {
                  index++;
                  String endLine = line.substring(0, index);
                  appendLine(endLine, buffer);
                  if (index < line.length()) {
                    line = line.substring(index, line.length());
                    tmp.setValue(line);
                  }
                  break;
                }
                // When the first '>' does not follow '/', this start tag does not close itself and
                // no result is kept from this look-ahead.
                result = null;
              }
              appendLine(line, buffer);

            }
            if (firstTime) {
              ds.nextLogResult();
              firstTime = false;
            }
            tmp = ds.nextLogResult();
          }

          // The value is replaced only when the look-ahead stopped on a self-closing start tag and
          // lines were still available.
          if (tmp != null && result != null) {
            result.setValue(buffer.toString());
          }
          tmp = null;
          ds.goToByRef(ref);
          break;
        }
      }
      // Too many lines is scrolled
      if (count++ > MAX_LINES_FOR_LOOKING) {
        tmp = null;
        break;
      }
    }

    // Collects lines backward until the start tag appears. The list holds them newest first, so
    // they are appended in reverse after the start line to restore reading order.
    while (tmp != null) {
      line = (String) tmp.getValue();
      if (line != null) {
        int index = line.lastIndexOf("<" + getElementTagName());
        boolean findStart = (index >= 0);
        if (findStart) {
          int endIndex = index + getElementTagName().length();
          endIndex++;
          if (endIndex < line.length()) {
            char c = line.charAt(endIndex);
            if (c != ' ' && c != '>') {
              findStart = false;
            }
          }
        }
        if (findStart) {
          line = line.substring(index, line.length());
          StringBuffer buffer = new StringBuffer(line);
          int i = list.size();
          while (--i >= 0) {
            appendLine(list.get(i).toString(), buffer);
          }
          tmp.setValue(buffer.toString());
          result = tmp;
          break;
        }
        list.add(line);
        tmp = ds.prevLogResult();
      } else {
        tmp = null;
      }
    }

    if (result != null) {
      // parse string as XML string
      String elemStr = (String) result.getValue();
      if (elemStr.length() > 0) {
        elemStr = getValidXmlString(elemStr);
        byte[] bytes = null;
        if (getEncoding() == null) {
          bytes = elemStr.getBytes();
        } else {
          bytes = elemStr.getBytes(getEncoding());
        }
        try {
          result.setValue(builder.parse(toInputSource(bytes))
              .getDocumentElement());
        } catch (Exception e) {
          log.error("Error parsing XML element: - " + elemStr, e);
          result.setValue(elemStr);
        }
      }
    }

    return result;
  }

  /**
   * The InputSource is given the same charset that was used to encode the bytes, so the parser
   * decodes them the way they were written.
   */
  private InputSource toInputSource(byte[] bytes) {
    InputSource src = new InputSource(new ByteArrayInputStream(bytes));
    src.setEncoding(getEncoding() == null ? Charset.defaultCharset().name() : getEncoding());
    return src;
  }

  /**
   * Just adds line to xml buffer.
   * 
   * @param line new line.
   * @param buffer result buffer.
   */
  private void appendLine(String line, StringBuffer buffer) {
    // A separator goes only between lines, so the joined text has no leading line break.
    if (buffer.length() > 0) {
      buffer.append(LINE_SEP);
    }
    buffer.append(line);
  }

  public File[] getDataAsFiles() {
    return ds.getDataAsFiles();
  }

  public DataReferenceBuilder getDataReferenceBuilder() {
    return ds.getDataReferenceBuilder();
  }

  public void update() throws Exception {
    ds.update();
  }

  public JobStatus getJobStatus() {
    return null;
  }

  /**
   * @param dataViewMode The dataViewMode to set.
   */
  public void setDataViewMode(int dataViewMode) {
    // Keeps the wrapped source in the same view mode when one is set.
    super.setDataViewMode(dataViewMode);
    if (ds != null) {
      ds.setDataViewMode(dataViewMode);
    }
  }

  /**
   * Extracts next log result from the given data source.
   * 
   * @param fds data source to extract result
   * @return next log result
   * @throws Exception failure
   */
  public LogDataSourceResult nextLogResult(LogDataSource fds) throws Exception {
    LogDataSourceResult result = null;
    LogDataSourceResult tmp = null;

    StringBuffer buffer = new StringBuffer();
    String line = null;
    int count = 0;
    // looking for start tag
    while ((tmp = fds.nextLogResult()) != null) {
      line = (String) tmp.getValue();
      if (line != null) {
        int index = line.indexOf("<" + getElementTagName());
        // check if correct tag
        boolean findStart = (index >= 0);
        if (findStart) {
          int endIndex = index + getElementTagName().length();
          endIndex++;
          if (endIndex < line.length()) {
            char c = line.charAt(endIndex);
            if (c != ' ' && c != '>') {
              findStart = false;
            }
          }
        }
        if (findStart) {
          line = line.substring(index, line.length());
          tmp.setValue(line);
          result = tmp;
          break;
        }
      } else {
        tmp = null;
      }
      line = null;
      // Too many lines is scrolled
      if (count++ > MAX_LINES_FOR_LOOKING) {
        tmp = null;
        break;
      }
    }

    if (result != null) {
      boolean findEndFirstTag = false;
      // check if first tag end is found
      while (tmp != null) {
        line = (String) tmp.getValue();
        if (line != null) {
          int index = line.indexOf(">");
          if (index > 0) {
            if (line.charAt(index - 1) == '/') {
              index++;
              String endLine = line.substring(0, index);
              findEndFirstTag = true;
              appendLine(endLine, buffer);
              if (index < line.length()) {
                line = line.substring(index, line.length());
                tmp.setValue(line);
              }
            }
            break;
          }
          appendLine(line, buffer);
        }
        tmp = fds.nextLogResult();
      }

      if (!findEndFirstTag) {
        // Find out the tags
        while (tmp != null) {
          line = (String) tmp.getValue();
          if (line != null) {
            int index = line.indexOf("</" + getElementTagName());
            // Only the first "</name" on each line is checked here; unlike the forward read
            // without arguments, a name that ends the line counts as a match.
            boolean findEnd = (index >= 0);
            if (findEnd) {
              int endIndex = index + getElementTagName().length();
              endIndex = endIndex + 2;
              if (endIndex < line.length()) {
                char c = line.charAt(endIndex);
                if (c != ' ' && c != '>') {
                  findEnd = false;
                }
              }
            }
            if (findEnd) {
              index = line.indexOf(">", index) + 1;
              line = line.substring(0, index);
              appendLine(line, buffer);
              break;
            }
            appendLine(line, buffer);
          }
          tmp = fds.nextLogResult();
        }
      }
      if (tmp == null) {
        result = null;
      }
    }

    if (result != null) {
      // parse string as XML string
      String elemStr = buffer.toString();
      if (elemStr.length() > 0) {
        elemStr = getValidXmlString(elemStr);
        byte[] bytes = null;
        if (getEncoding() == null) {
          bytes = elemStr.getBytes();
        } else {
          bytes = elemStr.getBytes(getEncoding());
        }
        try {
          result.setValue(builder.parse(toInputSource(bytes))
              .getDocumentElement());
        } catch (Exception e) {
          log.error("Error parsing XML element: - " + elemStr, e);
          result.setValue(elemStr);
        }
      }
    }

    return result;
  }

  public long getSize() {
    return ds.getSize();
  }

  /**
   * Escapes bare ampersands outside CDATA sections, keeping entity references.
   */
  public String getValidXmlString(String elemStr) {
    // check null
    if (elemStr == null || elemStr.length() == 0) {
      // Null and empty input come back unchanged.
      return elemStr;
    }
    // check &
    if (elemStr.indexOf("&") == -1) {
      // With no ampersand there is nothing to escape, so the string is returned without splitting.
      return elemStr;
    }

    // check CDATA
    String[] cdataTokens = ZalmerioUtil.splitByRegExp(cdataPat, elemStr);
    // Odd-position tokens are treated as CDATA and copied unchanged. In the rest, references such
    // as "&lt;" are kept and every other '&' becomes "&amp;", so "a & b &lt; c" becomes "a &amp; b
    // &lt; c". Because '.' does not cross line breaks, only CDATA within one line is kept as is.
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < cdataTokens.length; i++) {
      if (i % 2 != 1) {
        // not cdata and not &amp;
        String[] tokens = ZalmerioUtil.splitByRegExp(ampPat, cdataTokens[i]);
        for (int j = 0; j < tokens.length; j++) {
          if (j % 2 == 1) {
            // amp is skipped
            buffer.append(tokens[j]);
          } else {
            // split over & symbols
            buffer.append(tokens[j].replaceAll("\\&", "&amp;"));
          }
        }
      } else {
        // cdata is skipped
        buffer.append(cdataTokens[i]);
      }
    }
    return buffer.toString();
  }

  /**
   * Limits are set on the wrapped source, since that source does the actual reading.
   */
  public void clearCpuLimit() {
    ds.clearCpuLimit();
  }

  public void setCpuLimit(CPULimitation cpuLimit) {
    ds.setCpuLimit(cpuLimit);
  }

}
