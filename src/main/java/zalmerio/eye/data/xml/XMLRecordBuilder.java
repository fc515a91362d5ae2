package zalmerio.eye.data.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Xml records builder. It uses ElementPatternsParser
 * to extract data.
 */
public class XMLRecordBuilder extends LinearRecordBuilder {

  /**
   * Data source to extract log results.
   */
  protected XMLElementDataSource ds;

  /**
   * Parser to parse each log result.
   */
  protected ElementPatternsParser parser;

  /**
   * Data Transformer.
   */
  protected DataPatternTransformer transformer;

  /**
   * Reads data source, parser and transformer from the configuration.
   */
  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
    if (dataElem != null) {
      // The data source is created from the classKey attribute of the nested DataSource element;
      // an object of another type throws ClassCastException.
      XMLElementDataSource lds = (XMLElementDataSource) Configuration
          .getInstance().getClassResourceManager().createObjectByKey(
              "DATA_SOURCE", dataElem.getAttribute("classKey"));
      if (lds != null) {
        lds.setConfiguration(dataElem);
        setDataSource(lds);
      } else {
        log.error("Can't find xml data source for element " + dataElem);
      }
    }

    Element e = XMLUtil.getFirstElementByTagName(elem, "ElementPatternsParser");
    if (e != null) {
      ElementPatternsParser parser = new ElementPatternsParser();
      parser.setConfiguration(e);
      setElementPatternsParser(parser);
    }

    Element tranElem = XMLUtil.getFirstElementByTagName(elem,
        "DataPatternTransformer");
    if (tranElem != null) {
      DataPatternTransformer tran = (DataPatternTransformer) Configurator
          .createInstance(tranElem);
      tran.setConfiguration(tranElem);
      setTransformer(tran);
    }
  }

  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    if (ds != null) {
      Element dsElem = ds.getConfiguration(doc);
      if (dsElem != null) {
        elem.appendChild(dsElem);
      }
    }

    if (parser != null) {
      Element parserElem = parser.getConfiguration(doc);
      if (parserElem != null) {
        elem.appendChild(parserElem);
      }
    }

    if (transformer != null) {
      elem.appendChild(transformer.getConfiguration(doc));
    }
    return elem;
  }

  /**
   * Sets data source to retrieve log result from.
   * 
   * @param ds data source to retrieve log result from.
   */
  public void setDataSource(XMLElementDataSource ds) {
    this.ds = ds;
  }

  /**
   * Returns internal data source.
   * 
   * @return internal data source.
   */
  public XMLElementDataSource getDataSource() {
    return ds;
  }

  /**
   * Sets parser to use.
   * 
   * @param parser parser to use.
   */
  public void setElementPatternsParser(ElementPatternsParser parser) {
    this.parser = parser;
    // The parser must not be null, and each call resets its default data object.
    this.parser.setDefaultDataObject("");
  }

  public ElementPatternsParser getElementPatternsParser() {
    return parser;
  }

  public Record buildNextRecord() {
    try {
      LogDataSourceResult result = ds.nextLogResult();
      if (result != null) {
        Object value = result.getValue();
        if (value != null && value instanceof Element) {
          Element e = (Element) value;
          Object[] data = parser.parseForElementPattern(e);
          if (data != null) {
            if (parser.getTransformer() != null) {
              data = parser.getTransformer().transformDataPattern(data);
            }
          }
          // Parsed values pass through the parser's own transformer first and then through the
          // global transformer.
          data = transformGlobalData(data);
          Record rec = createRecord(result, data);
          if (rec != null && isAddOrigDataToResult()) {
            // The DOM element is kept on the record only when the builder is set to add original
            // data.
            rec.setOriginalData(e);
          }
          return rec;
        } else if (value != null && value instanceof String) {
          return createUnparsedRecord(result, (String) value);
        }
      }
    } catch (Exception e) {
      // Any failure is logged and yields null, the same result as the end of the data.
      log.error("Failed to buildNextRecord", e);
    }
    return null;
  }

  /**
   * @return linear data source on which this builder depends on.
   */
  public LinearDataSource getLinearDataSource() {
    return ds;
  }

  /**
   * Extract previous record from underlying data source
   * and parse it by corresponding data pattern.
   * 
   * @return previous record.
   */
  public Record buildPrevRecord() {
    try {
      LogDataSourceResult result = ds.prevLogResult();
      if (result != null) {
        Object value = result.getValue();
        if (value != null && value instanceof Element) {
          Element e = (Element) value;
          Object[] data = parser.parseForElementPattern(e);
          if (data != null) {
            if (parser.getTransformer() != null) {
              data = parser.getTransformer().transformDataPattern(data);
            }
          }
          data = transformGlobalData(data);
          Record rec = createRecord(result, data);
          if (rec != null && isAddOrigDataToResult()) {
            rec.setOriginalData(e);
          }
          return rec;
        } else if (value != null && value instanceof String) {
          return createUnparsedRecord(result, (String) value);
        }
      }
    } catch (Exception e) {
      log.error("Failed to buildPrevRecord", e);
    }
    return null;
  }

  /**
   * For string data just parse it and call buildRecordFromData(Object).
   * 
   * @param str string data.
   * @return built record.
   */
  public Record buildRecordFromStringData(String str) {
    if (str == null) {
      return null;
    }
    return buildRecordFromData(XMLUtil.parseString(str));
  }

  /**
   * For data object build record by corresponding
   * data pattern.
   * 
   * @param obj data object to parse.
   * @return built record.
   */
  public Record buildRecordFromData(Object obj) {
    // Anything but an Element throws ClassCastException, while null passes the cast and yields
    // null.
    return buildRecordFromElement((Element) obj);
  }

  /**
   * For element build record by corresponding
   * data pattern.
   * 
   * @param e element to parse.
   * @return built record.
   */
  public Record buildRecordFromElement(Element e) {
    if (e == null) {
      return null;
    }
    Object[] data = parser.parseForElementPattern(e);
    if (data != null) {
      if (parser.getTransformer() != null) {
        data = parser.getTransformer().transformDataPattern(data);
      }
    }
    data = transformGlobalData(data);
    // Unlike records read from a data source, this one has no data reference or line number, and
    // the element is always attached.
    Record rec = new LogRecord(data);
    if (rec != null) {
      rec.setOriginalData(e);
    }
    return rec;
  }

  /**
   * Creates log record from log result.
   * 
   * @param result log data source result.
   * @param data parsed data.
   * @return created log record.
   */
  protected LogRecord createRecord(LogDataSourceResult result, Object[] data) {
    LogRecord rec = new LogRecord(data);
    rec.setDataReference(result.getDataReference());
    rec.setLineNumber(result.getLineNumber());
    rec.setPercent(result.getPercent());
    rec.setSourceID(result.getID());
    return rec;
  }

  /**
   * Creates a record holding element text that could not be parsed as XML.
   */
  protected LogRecord createUnparsedRecord(LogDataSourceResult result,
      String elemStr) {
    // The raw text is the only column.
    Object[] data = new Object[] { elemStr };
    LogRecord rec = createRecord(result, data);
    rec.setSpecialType(2);
    return rec;
  }

  /**
   * Extracts next record from the given data source.
   * 
   * @param fds data source to extract next record.
   * @return next record.
   */
  public Record buildNextRecord(FileDataSource fds) {
    try {
      // Lines come from fds, while tag name and encoding come from the configured ds, which must
      // be set.
      LogDataSourceResult result = ds.nextLogResult(fds);
      if (result != null) {
        Object value = result.getValue();
        if (value != null && value instanceof Element) {
          Element e = (Element) value;
          Object[] data = parser.parseForElementPattern(e);
          if (data != null) {
            if (parser.getTransformer() != null) {
              data = parser.getTransformer().transformDataPattern(data);
            }
          }
          data = transformGlobalData(data);
          Record rec = createRecord(result, data);
          if (rec != null && isAddOrigDataToResult()) {
            rec.setOriginalData(e);
          }
          return rec;
        } else if (value != null && value instanceof String) {
          return createUnparsedRecord(result, (String) value);
        }
      }
    } catch (Exception e) {
      log.error("Failed to buildNextRecord", e);
    }
    return null;
  }

  protected Object[] transformGlobalData(Object[] data) {
    if (data != null) {
      if (transformer != null) {
        int extraCols = transformer.getExtraColumns();
        if (extraCols > 0) {
          // Extra columns are appended as empty slots for the transformer to fill. For example, 5
          // parsed values with 2 extra columns give a 7-slot array whose last two slots are null.
          Object[] newData = new Object[data.length + extraCols];
          System.arraycopy(data, 0, newData, 0, data.length);
          data = newData;
        }
        // The return value is not used; only the array passed in is returned.
        transformer.transformDataPattern(data);
      }
    }
    return data;
  }

  /**
   * @return the transformer
   */
  public DataPatternTransformer getTransformer() {
    return transformer;
  }

  /**
   * @param transformer the transformer to set
   */
  public void setTransformer(DataPatternTransformer transformer) {
    this.transformer = transformer;
  }

}
