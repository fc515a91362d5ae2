/*
 * Builds a transient log FilterCollection from a similarity result bucket. The text of each "text"
 * filter in the bucket has its runs of <NUMBER> folded into <TEXT> and is split on <TEXT>. Each
 * piece that survives trimming, the lexical filter and the stripping of leading punctuation
 * becomes a plain StringFilter. When a record mask and a time bound are given, a DateFilter is
 * also added, and the collection is created for it if the text filters produced none.
 * convertTextFilter instead maps one result filter to a single StringFilter without splitting it.
 */
package zalmerio.eye.data.util.similarity.helpers;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.util.similarity.admin.filters.SimilarityResultsBucketFilter;
import zalmerio.eye.data.util.similarity.admin.filters.SimilarityTextResultFilter;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioLexicalFilter;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Helper to manage log filters associated to a result
 *
 */

public class SimilarityLogHelper {
	
	/**
	 * Passing -1 for both times means no date filter is ever added by this overload.
	 */
	public static FilterCollection getFilterForResult(SimilarityResultsBucket result) {
		return getFilterForResult(result, null, -1, -1);
	}
	
	/**
	 * Returns null when result is null, or when the bucket has no filters and the mask/time test
	 * below fails.
	 */
	public static FilterCollection getFilterForResult(SimilarityResultsBucket result, RecordMask mask, long startTime, long endTime) {
		FilterCollection col=null;
				
		if (result!=null) {
			SimilarityResultsBucketFilter[] filters=result.getFilters();			
			
			if (filters!=null && filters.length>0) {
				col=new FilterCollection();
				col.setTransientFilter(true);
				
				String name=result.getName();
				if (name!=null) {
					// Names longer than 30 characters are cut to 30 and get "...", so a
					// 40-character name ends up 33 characters long.
					if (name.length()>30) {
						name=name.substring(0, 30)+"...";
					}
				}
				
				name=ZalmerioUtil.replaceAll(name, "<TEXT>", " ");
				
				name=WebUtil.doHTMLEncoding(name);
				
				col.setName(name);
				// Group 1 matches a leading run of punctuation, each run optionally followed by
				// whitespace, and group 3 holds the rest; for example ", : error" gives "error".
				// The pattern is compiled once here and reused for every piece.
				Pattern p=Pattern.compile( "(^(\\p{Punct}+\\s*)+)(.*)");
								
				for (int i=0;i<filters.length;i++) {
					if (filters[i].getType().equals("text")) {
						
						String filterString=((SimilarityTextResultFilter)filters[i]).getFilter();
						
						if (filterString!=null) {
							// Each run of space-separated <NUMBER> tokens becomes one <TEXT>, so
							// "code <NUMBER> <NUMBER> failed" splits into "code " and " failed".
							filterString=filterString.replaceAll("\\<NUMBER\\>(\\s\\<NUMBER\\>)*","<TEXT>");
							
							String[] filterStrings=filterString.split("<TEXT>");
							
							for (int j=0;j<filterStrings.length;j++) {
								
								Filter f=createTextFilter(filterStrings[j], p);
								if (f!=null)
									col.addFilter(f);
							}
						}
					}
				}
			}
			
			// Any bound other than -1 passes this test, but only positive bounds set a min or max
			// date below.
			if (mask!=null && (startTime!=-1 || endTime!=-1)) {
				DateFilter df=new DateFilter();
				df.setColInd(mask.getDateColumnIndex());
				df.setIndexing(mask);
				df.setTimeOpType(0);
				df.setTimeGap(-1);
				df.setTimeType(-1);
				
				if (startTime>0) {
					df.setMinDate(new Date(startTime));
				}
				
				if (endTime>0) {
					df.setMaxDate(new Date(endTime));
				}
				
				df.updateMinTime();
				
				// With no text filters the date filter still needs a collection, so one named
				// "report" is created here.
				if (col==null) {
					col=new FilterCollection();
					col.setName("report");
					col.setTransientFilter(true);
				}
				
				col.addFilter(df);
			}
		}		
		
		return col;
	}
		
	/**
	 *  Converts the filter created in the similarity engine to a real filter that can be applied to the log
	 */
	public static Filter convertTextFilter(SimilarityTextResultFilter resultFilter) {
		// The whole string becomes one field, and the third argument is taken from the result
		// filter's isRegExp, whereas createTextFilter always passes false there.
		String str=resultFilter.getFilter();

		StringFilter filter=new StringFilter();
		FilterField field=new FilterField(str,false, resultFilter.isRegExp());
		filter.addField(field);
		
		return filter;
	}
	
	/**
	 * Returns null for null input, for a trimmed piece of length 1 or less, for one the lexical
	 * filter rejects, or for one left with length 1 or less after its punctuation is stripped.
	 */
	public static Filter createTextFilter(String filterStr, Pattern p) {
		
		if (filterStr==null) {
			return null;
		}
		
		filterStr=filterStr.trim();
		
		ZalmerioLexicalFilter lexicalFilter=ZalmerioLexicalFilter.getInstance();
		
		if (filterStr.length()>1 && lexicalFilter.isWordAccepted(filterStr)) {
			Matcher m=p.matcher(filterStr);
			if (m.matches()) {
				filterStr=m.group(3);
			}
		} else {
			return null;
		}
		
		// Checked again because stripping can shorten the piece; "::" matches with an empty group
		// 3, and "; x" leaves "x", so both are dropped.
		if (filterStr.length()<=1) {
			return null;
		}
		
		StringFilter filter=new StringFilter();
		FilterField field=new FilterField(filterStr,false, false);
		filter.addField(field);
		
		return filter;
	}
	
}
