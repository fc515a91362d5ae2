/*
 * Reads and writes a LogAggregationConf as XML on top of AggregationConfBuilder. setConfiguration
 * takes the logId attribute and opens that log's browsing manager so filter names and the record
 * mask can be resolved. It then lets the superclass read its part and reads each child section,
 * turning the matching flag off when a section is missing. getConfiguration does the reverse,
 * appending one child element per populated section. The browsing manager lives only for the
 * length of setConfiguration.
 */
package zalmerio.eye.data.aggregate.admin;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;

/**
 *  Read/Write Configuration of the Log Aggregation from XML.
 *  @see LogAggregationConf
 */
public class LogAggregationConfBuilder extends AggregationConfBuilder {
	
	public static final String LOG_ID="logId";
	public static final String FILTERS_CONF="FiltersConf";
	public static final String FILTER="Filter";
	public static final String NUMERIC_CONF="NumericConf";
	public static final String CONTENT_CONF="ContentConf";
	public static final String KNOWLDEGE_CONF="KnowledgeConf";
	public static final String EXPRESSION_CONF="ExpressionConf";
	public static final String SIMILARITY_CONF="SimilarityConf";
	public static final String INDEXES_ATT="indexes";
	public static final String BY_ALL_COLUMNS_ATT="byAllColumns";

	/**
	 * Non-null only while setConfiguration runs.
	 */
	protected LogBrowsingManager lbm;
	
	public LogAggregationConfBuilder(){
	}
	
	public LogAggregationConfBuilder(LogAggregationConf logConf){
		super(logConf);
	}
	
	@Override
	protected AggregationConf createAggreagationConf() {
		return new LogAggregationConf();
	}
	
	/**
	 * Casts the inherited conf, so conf must be a LogAggregationConf; createAggreagationConf
	 * returns one.
	 */
	public LogAggregationConf getLogConf(){
		return (LogAggregationConf)conf;
	}
	
	@Override
	public void setConfiguration(Element e) {
		LogAggregationConf logConf=getLogConf();
		try{
			// Read first because the log id selects the browsing manager opened next.
			logConf.setLogId(XMLUtil.getAttribute(e, LOG_ID, null));
			
			// Opened before super.setConfiguration and the filter section, since getIndexing,
			// getFilterManager and getDataFilterId all read lbm.
			lbm=SiteManagment.getInstance().getLogBrowserManager(logConf.getLogId(),false,false,true);
			super.setConfiguration(e);
			
			// Sections are found with getFirstElementByTagName, so only the first element of each
			// name counts and section order in the XML does not matter.
			Element elem=XMLUtil.getFirstElementByTagName(e, FILTERS_CONF);
			
			if (elem!=null)
				setFilters(elem);
			else logConf.setFilters(false);
			
			elem=XMLUtil.getFirstElementByTagName(e, NUMERIC_CONF);
			if (elem!=null)
				setNumeric(elem);
			else logConf.setNumeric(false);
			
			elem=XMLUtil.getFirstElementByTagName(e, CONTENT_CONF);
			if (elem!=null)
				setContent(elem);
			else logConf.setContent(false);
			
			elem=XMLUtil.getFirstElementByTagName(e, KNOWLDEGE_CONF);
			if (elem!=null)
				setKnowledge(elem);
			else logConf.setKnowledge(false);
			
			elem=XMLUtil.getFirstElementByTagName(e, SIMILARITY_CONF);
			if (elem!=null)
				setSimilarity(elem);
			else logConf.setSimilarity(false);
			
			elem=XMLUtil.getFirstElementByTagName(e, EXPRESSION_CONF);
			if (elem!=null)
				setExpression(elem);
			else logConf.setExpression(false);
		}catch(Exception ex){
			// Any failure is printed and rethrown wrapped in a RuntimeException; sections read
			// before it stay set.
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}finally{
			// Runs on success and failure alike, so the manager is released and lbm is null again
			// afterwards.
			if (lbm!=null){
				lbm.dispose();
				lbm=null;
			}
		}
	}

	protected void setFilters(Element e){
		Element elem=null;
		// One id per Filter child; an unresolved one is kept as an empty string.
		List list=XMLUtil.getChildsElementsByTagName(e, FILTER);
		String ids[]=new String[list.size()];
		for (int i=0 ; i<list.size() ; i++){
			elem=(Element)list.get(i);
			ids[i]=getDataFilterId(elem);
		}
		// With no Filter children the stored ids stay as they were and only the flag is turned
		// off.
		if (ids.length>0){
			getLogConf().setFilters(ids);
			getLogConf().setFilters(true);
		}else 
			getLogConf().setFilters(false);
	}
	
	protected void setNumeric(Element e){
		String indexesStr=XMLUtil.getAttribute(e,INDEXES_ATT,null);
		// Splits on commas and trims each part, so " 3, 7,12" gives {3, 7, 12}. An empty attribute
		// turns the flag off and keeps the old indexes. A non-integer part throws
		// NumberFormatException, which setConfiguration wraps.
		String indexes[]=indexesStr.length()==0 ? null : indexesStr.split(",");
		if (indexes!=null && indexes.length>0){
			getLogConf().setNumeric(true);
			int numIds[]=new int[indexes.length];
			for (int i=0 ; i<numIds.length ; i++)
				numIds[i]=Integer.parseInt(indexes[i].trim());

			getLogConf().setNumericIndexToAgg(numIds);
		}else {
			getLogConf().setNumeric(false);
		}
	}
	
	protected void setContent(Element e){
		String indexesStr=XMLUtil.getAttribute(e,INDEXES_ATT,null);
		// Parsed like the numeric indexes; byAllColumns defaults to false and is read only when at
		// least one index is given.
		String indexes[]=indexesStr.length()==0 ? null : indexesStr.split(",");
		if (indexes!=null && indexes.length>0){
			getLogConf().setContent(true);
			int numIds[]=new int[indexes.length];
			for (int i=0 ; i<numIds.length ; i++)
				numIds[i]=Integer.parseInt(indexes[i].trim());
				
			getLogConf().setContentIndexToAgg(numIds);
			
			getLogConf().setByAllContentColumns(XMLUtil.getAttribute(e,BY_ALL_COLUMNS_ATT,false));
		}else {
			getLogConf().setContent(false);
		}

	}
	
	protected void setKnowledge(Element e){
		// Parsing is delegated to a fresh sub-configuration before the flag is enabled; expression
		// and similarity follow the same pattern.
		KnowledgeAggConf conf=new KnowledgeAggConf();
		conf.setConfiguration(e);
		getLogConf().setKnowledge(true);
		getLogConf().setKnowledgeConf(conf);
	}

	protected void setExpression(Element e){
		ExpressionAggConf conf=new ExpressionAggConf();
		conf.setConfiguration(e);
		getLogConf().setExpression(true);
		getLogConf().setExpressionConf(conf);
	}
	
	protected void setSimilarity(Element e){
		SimilarityAggConf conf=new SimilarityAggConf();
		conf.setConfiguration(e);
		getLogConf().setSimilarity(true);
		getLogConf().setSimilarityConf(conf);
	}

	@Override
	protected String getDataFilterId(Element e) {
		// An explicit id wins. Otherwise the name is matched case-insensitively against the log's
		// filter collections, so name="errors" returns the id of a collection named "Errors". With
		// no id and no match the result is "".
		String filterId=XMLUtil.getAttribute(e, "id", null);
		if (filterId==null){
			String name=XMLUtil.getAttribute(e, "name", null);
			if (name!=null){
				List list=lbm.getFilterManager().getFilterCollections();
				for (int i=0 ; i<list.size() ; i++){
					FilterCollection fc=(FilterCollection)list.get(i);
					if (name.equalsIgnoreCase(fc.getName())){
						return fc.getId();
					}
				}
			}
		}
		return filterId==null ? "" : filterId;
	}

	@Override
	protected Indexing getIndexing() {
		// Null outside setConfiguration, because no log manager is open then.
		return lbm==null ? null : lbm.getRecordMask();
	}
	@Override
	protected FilterManager getFilterManager() {
		return lbm==null ? null : lbm.getFilterManager();
	}
	
	@Override
	public Element getConfiguration(Document doc)  {
		Element elem=super.getConfiguration(doc);
		LogAggregationConf logConf=getLogConf();
		// Without a configuration only the superclass element is returned. Sections are appended
		// as filters, numeric, content, knowledge, expression and similarity; analytics settings
		// are not written.
		if (logConf!=null){
			elem.setAttribute(LOG_ID, logConf.getLogId());
			updateFilters(logConf, doc, elem);
			updateNumeric(logConf, doc, elem);
			updateContent(logConf, doc, elem);
			updateKnowledge(logConf, doc, elem);
			updateExpression(logConf, doc, elem);
			updateSimilarity(logConf, doc, elem);
		}
		return elem;
	}

	protected void updateFilters(LogAggregationConf logConf, Document doc, Element rootElem){
		String[] filters=logConf.getFilters();
		// Written from the stored ids regardless of the filters flag; a null or empty array writes
		// nothing.
		if (filters != null && filters.length > 0) {
			Element e = doc.createElement(FILTERS_CONF);
			for (int i = 0; i < filters.length; i++) {
				Element elem = doc.createElement(FILTER);
				elem.setAttribute("id", filters[i]);
				e.appendChild(elem);
			}
			rootElem.appendChild(e);
		}
	}
	
	protected void updateNumeric(LogAggregationConf logConf,Document doc, Element rootElem){
		int indexes[]=logConf.getNumericIndexToAgg();
		if (indexes!=null && indexes.length>0){
			Element e = doc.createElement(NUMERIC_CONF);
			// Joins with commas and no spaces, so {3, 7, 12} becomes "3,7,12", which setNumeric
			// parses back to the same array.
			StringBuffer buffer=new StringBuffer();
			for (int i = 0; i < indexes.length; i++) {
				if (i>0)
					buffer.append(",");
				buffer.append(String.valueOf(indexes[i]));
			}
			e.setAttribute(INDEXES_ATT, buffer.toString());
			rootElem.appendChild(e);
		}
	}
	
	protected void updateContent(LogAggregationConf logConf,Document doc, Element rootElem){
		int indexes[]=logConf.getContentIndexToAgg();
		if (indexes!=null && indexes.length>0){
			Element e = doc.createElement(CONTENT_CONF);
			StringBuffer buffer=new StringBuffer();
			for (int i = 0; i < indexes.length; i++) {
				if (i>0)
					buffer.append(",");
				buffer.append(String.valueOf(indexes[i]));
			}
			e.setAttribute(INDEXES_ATT, buffer.toString());
			// byAllColumns is written only alongside a non-empty index list, matching how
			// setContent reads it.
			e.setAttribute(BY_ALL_COLUMNS_ATT,String.valueOf(logConf.isByAllContentColumns()));
			rootElem.appendChild(e);
		}
	}
	
	protected void updateKnowledge(LogAggregationConf logConf,Document doc, Element rootElem){
		KnowledgeAggConf conf=logConf.getKnowledgeConf();
		// Needs both the sub-configuration and its flag, unlike the filter and index sections,
		// which ignore their flags.
		if (conf!=null && logConf.isKnowledge()){
			Element e = doc.createElement(KNOWLDEGE_CONF);
			conf.updateConfiguration(doc,e);
			rootElem.appendChild(e);
		}
	}
	
	protected void updateExpression(LogAggregationConf logConf,Document doc, Element rootElem){
		ExpressionAggConf conf=logConf.getExpressionConf();
		if (conf!=null && logConf.isExpression()){
			Element e = doc.createElement(EXPRESSION_CONF);
			conf.updateConfiguration(doc,e);
			rootElem.appendChild(e);
		}
	}
	
	protected void updateSimilarity(LogAggregationConf logConf,Document doc, Element rootElem){
		SimilarityAggConf conf=logConf.getSimilarityConf();
		if (conf!=null && logConf.isSimilarity()){
			Element e = doc.createElement(SIMILARITY_CONF);
			conf.updateConfiguration(doc,e);
			rootElem.appendChild(e);
		}
	}
}
