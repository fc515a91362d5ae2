/*
 * Turns a description of XML records into a record builder. The column list (elementsInfo) is
 * filled in one of three ways: from a sample element, from an existing ElementPatternsParser, or
 * directly through setElementsInfo. updateBuilder then joins the columns' pattern fields into one
 * record pattern before the superclass builds the log. createLinearRecordBuilder wraps the log's
 * data source in an XMLElementDataSource keyed on tagName and builds one sub-pattern parser for
 * each column, numbering the columns in order. tagName and elementsInfo are the shared state every
 * step reads, so both must be set before a build.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.xml.ElementPatternsParser;
import zalmerio.eye.data.xml.SubElementPatternParser;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;

/**
 * Builds a log over XML files: each record is an element with the tag name given, and each
 * column comes from one element inside it (its text, or one of its attributes), described by a
 * PatternElementInfo with its pattern field (for example "{string:User}").
 */
public class XMLLogBrowserBuilder extends SimpleLogBrowserBuilder {

	/**
	 * Type key passed to setType in the constructor to identify this builder's kind of log.
	 */
	public static final String XML_LOG_TYPE = "XML_LOG_TYPE";

	/**
	 * Tag name of the record elements. buildElementsPatternInfo takes it from the sample only
	 * while it is still null.
	 */
	protected String tagName;
	/**
	 * Only read by buildElementsPatternInfoFromParser. The parser used for building records is
	 * made fresh by createElementPatternsParser instead.
	 */
	protected ElementPatternsParser elementPatternsParser;
	/**
	 * One entry for each column, in column order. Kept non-null by this initial value and by
	 * setElementsInfo.
	 */
	protected PatternElementInfo[] elementsInfo = new PatternElementInfo[0];

	/**
	 * An attribute (name and value) an element must have to be read.
	 */
	public static class AttributeInfo {
		protected String name;
		protected String value;

		public AttributeInfo(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * One column of the log: the element it is read from (tag name and the attribute values it
	 * must have), the attribute read (null for the element's text) and the column's pattern field.
	 */
	public class PatternElementInfo implements Cloneable {
		protected String tagName;
		protected AttributeInfo[] attributes;
		protected String propertyKey;
		/**
		 * Conditions passed on as the sub-pattern's condition parameters. Never null after
		 * construction; an empty Properties stands for no conditions.
		 */
		protected Properties condParams;
		protected String zalmerioPattern;

		/**
		 * Passes no attribute key, so the column reads the element's text. The element's own
		 * current attributes become the attribute values it must have.
		 */
		public PatternElementInfo(Element elem, Properties condParams, String zalmerioPattern) {
			this(elem, null, condParams, zalmerioPattern);
		}

		public PatternElementInfo(Element elem, String propertyKey, Properties condParams, String zalmerioPattern) {
			// Copies the tag name and every attribute name and value of elem into new objects, so
			// later changes to the DOM element do not reach this entry.
			this(elem.getTagName(), readAttributes(elem), propertyKey, condParams, zalmerioPattern);
		}

		public PatternElementInfo(String tagName, AttributeInfo[] attributes, String propertyKey, Properties condParams, String zalmerioPattern) {
			this.tagName = tagName;
			// Null attributes and condParams are replaced with empty values so that readers need
			// no null test; the pattern itself may still be null.
			this.attributes = attributes != null ? attributes : new AttributeInfo[0];
			this.propertyKey = propertyKey;
			this.condParams = condParams != null ? condParams : new Properties();
			this.zalmerioPattern = zalmerioPattern;
		}

		public String getTagName() {
			return tagName;
		}

		public AttributeInfo[] getAttributes() {
			return attributes;
		}

		public String getPropertyKey() {
			return propertyKey;
		}

		public Properties getCondParams() {
			return condParams;
		}

		public String getZalmerioPattern() {
			return zalmerioPattern;
		}

		public void setZalmerioPattern(String zalmerioPattern) {
			this.zalmerioPattern = zalmerioPattern;
		}

		/**
		 * Object.clone makes a shallow copy, so the attributes array and the condParams object
		 * stay shared with the original.
		 */
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Copies the attributes in the map's index order; a null map gives an empty array.
	 */
	protected static AttributeInfo[] readAttributes(Element elem) {
		NamedNodeMap map = elem.getAttributes();
		AttributeInfo[] result = new AttributeInfo[map != null ? map.getLength() : 0];
		for (int i = 0; i < result.length; i++) {
			Attr attr = (Attr) map.item(i);
			result[i] = new AttributeInfo(attr.getName(), attr.getValue());
		}
		return result;
	}

	/** when true, an attribute's column is named after its element too (tag_attribute) */
	protected boolean appendTagNameToAttribute = false;

	public XMLLogBrowserBuilder() {
		super();
		setType(XML_LOG_TYPE);
	}

	/**
	 * Every entry built by this class goes through these three factory methods, so a subclass can
	 * override them to supply its own PatternElementInfo entries.
	 */
	protected PatternElementInfo createPatternElementInfo(Element elem, Properties condParams, String zalmerioPattern) {
		return new PatternElementInfo(elem, condParams, zalmerioPattern);
	}

	protected PatternElementInfo createPatternElementInfo(String tagName, AttributeInfo[] attributes, String propertyKey, Properties condParams, String zalmerioPattern) {
		return new PatternElementInfo(tagName, attributes, propertyKey, condParams, zalmerioPattern);
	}

	protected PatternElementInfo createPatternElementInfo(Element elem, String propertyKey, Properties condParams, String zalmerioPattern) {
		return new PatternElementInfo(elem, propertyKey, condParams, zalmerioPattern);
	}

	/**
	 * One column for every attribute of a sample record element and of the elements inside it,
	 * and one for the text of every element with text; all as strings named after them.
	 */
	public void buildElementsPatternInfo(Element sample) {
		// Replaces elementsInfo entirely; a null sample leaves an empty column list.
		List list = new ArrayList();
		if (sample != null) {
			// A tagName that is already set wins over the sample's own tag.
			if (tagName == null) {
				tagName = sample.getTagName();
			}
			addElementInfos(sample, list);
		}
		elementsInfo = (PatternElementInfo[]) list.toArray(new PatternElementInfo[list.size()]);
	}

	/**
	 * Walks elem depth-first: its attributes first, then each child element in document order,
	 * then the text, but only for an element with no child elements. For example, <r
	 * id="1"><user>bob</user></r> gives {string:id} and then {string:user}; with
	 * appendTagNameToAttribute set, the first becomes {string:r_id}.
	 */
	protected void addElementInfos(Element elem, List list) {
		NamedNodeMap map = elem.getAttributes();
		for (int i = 0; map != null && i < map.getLength(); i++) {
			Attr attr = (Attr) map.item(i);
			String name = appendTagNameToAttribute ? elem.getTagName() + "_" + attr.getName() : attr.getName();
			// The column reads the attribute by name from an element with this tag and requires no
			// attribute values. appendTagNameToAttribute changes only the column's name, not which
			// element or attribute it reads.
			list.add(createPatternElementInfo(elem.getTagName(), new AttributeInfo[0], attr.getName(), new Properties(),
					"{string:" + name + "}"));
		}
		// An element with child elements gets no text column even if it also holds text, so only
		// leaf text becomes a column.
		boolean hasChildElements = false;
		NodeList children = elem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				hasChildElements = true;
				addElementInfos((Element) children.item(i), list);
			}
		}
		// Whitespace-only text is skipped, so empty leaves and formatting gaps add no column.
		if (!hasChildElements && elem.getTextContent() != null && elem.getTextContent().trim().length() > 0) {
			list.add(createPatternElementInfo(elem.getTagName(), new AttributeInfo[0], null, new Properties(),
					"{string:" + elem.getTagName() + "}"));
		}
	}

	/**
	 * The columns described by the element patterns parser set with setElementPatternsParser.
	 */
	public void buildElementsPatternInfoFromParser() {
		// Replaces elementsInfo, and with no parser set the list ends empty. Each sub-pattern's
		// tag, key property, conditions and pattern carry over, but no required attribute values.
		List list = new ArrayList();
		if (elementPatternsParser != null) {
			for (int i = 0; i < elementPatternsParser.getSubPatternsCount(); i++) {
				SubElementPatternParser sub = elementPatternsParser.getSubPatternAt(i);
				list.add(createPatternElementInfo(sub.getElementTagName(), new AttributeInfo[0], sub.getKeyProperty(),
						sub.getConditionProperties(), sub.getZalmerioPattern()));
			}
		}
		elementsInfo = (PatternElementInfo[]) list.toArray(new PatternElementInfo[list.size()]);
	}

	/**
	 * The record pattern is made of the columns' pattern fields.
	 */
	public void updateBuilder() throws ZalmerioBuilderException {
		// With no columns the record pattern is not touched here, and the superclass builds from
		// whatever pattern it already holds.
		if (elementsInfo != null && elementsInfo.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < elementsInfo.length; i++) {
				// Pattern fields are joined with nothing between them. For {string:id} and
				// {string:user} the record pattern becomes {string:id}{string:user}.
				sb.append(elementsInfo[i].getZalmerioPattern());
			}
			setRecordPattern(sb.toString());
		}
		// Runs only after the pattern is set, so the superclass build sees the joined pattern.
		super.updateBuilder();
	}

	/**
	 * The XML record builder: one element sub-pattern a column, reading the column's element at
	 * the column's index.
	 */
	protected LinearRecordBuilder createLinearRecordBuilder(ZalmerioConverter[] heads, MergeIndexing indexing) throws Exception {
		// The data source createLogDataSource returns is wrapped so that records are the elements
		// named tagName. A new wrapper and builder are made on each call.
		XMLRecordBuilder builder = new XMLRecordBuilder();
		XMLElementDataSource ds = new XMLElementDataSource();
		ds.setElementTagName(tagName);
		ds.setDataSource(createLogDataSource());
		builder.setDataSource(ds);
		// A new parser is built from elementsInfo on every call, so edits to elementsInfo take
		// effect on the next build.
		builder.setElementPatternsParser(createElementPatternsParser());
		return builder;
	}

	protected ElementPatternsParser createElementPatternsParser() throws Exception {
		ElementPatternsParser parser = new ElementPatternsParser();
		SubElementPatternParser[] subs = new SubElementPatternParser[elementsInfo.length];
		// Running column index: each sub-pattern starts where the previous one's columns ended.
		int column = 0;
		for (int i = 0; i < elementsInfo.length; i++) {
			// Each column's pattern field is parsed on its own into a chain of converters that
			// starts at the head.
			DefaultZalmerioParser zp = new DefaultZalmerioParser(elementsInfo[i].getZalmerioPattern());
			zp.parse();
			ZalmerioConverter head = zp.getHead();
			// The head gets the first index of this sub-pattern. column then moves on by the
			// number of mask columns the chain reports, so a first pattern with two fields takes 0
			// and 1 and the next pattern starts at 2.
			head.setColumnIndex(column);
			List columns = new ArrayList();
			head.getMaskColumnToEnd(columns);
			column += columns.size();
			subs[i] = new SubElementPatternParser();
			subs[i].setElementTagName(elementsInfo[i].getTagName());
			subs[i].setKeyProperty(elementsInfo[i].getPropertyKey());
			subs[i].setConditionParameters(elementsInfo[i].getCondParams());
			subs[i].setZalmerioPattern(elementsInfo[i].getZalmerioPattern());
			// The sub-pattern matches with the chain's generated pattern, while setZalmerioPattern
			// above keeps the pattern as written alongside it.
			subs[i].setPattern(head.getPatternToEnd());
		}
		parser.setSubElementPatterns(subs);
		return parser;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public ElementPatternsParser getElementPatternsParser() {
		return elementPatternsParser;
	}

	public void setElementPatternsParser(ElementPatternsParser elementPatternsParser) {
		this.elementPatternsParser = elementPatternsParser;
	}

	public void setAppendTagNameToAttribute(boolean appendTagNameToAttribute) {
		this.appendTagNameToAttribute = appendTagNameToAttribute;
	}

	public int getElementsPatternInfoCount() {
		return elementsInfo == null ? 0 : elementsInfo.length;
	}

	public PatternElementInfo[] getElementsInfo() {
		return elementsInfo;
	}

	public void setElementsInfo(PatternElementInfo[] elementsInfo) {
		// Null is stored as an empty array, so updateBuilder and createElementPatternsParser can
		// read its length without a null test.
		this.elementsInfo = elementsInfo != null ? elementsInfo : new PatternElementInfo[0];
	}
}
