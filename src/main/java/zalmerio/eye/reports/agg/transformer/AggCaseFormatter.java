/*
 * Holds the text settings used to write case results as delimited text; it only stores them, and
 * its users do the writing.
 */
package zalmerio.eye.reports.agg.transformer;

import java.util.HashMap;

/**
 * The text form of exported case results: field delimiter, the text written before and after each
 * value and for an empty value, replacements applied to values, and the file name postfix. The
 * defaults give a CSV file.
 */
public class AggCaseFormatter
{
	protected String delim = ",";
	protected String emptyVal = "";
	/**
	 * The text before and after a value is set separately, so values can be wrapped unevenly, or
	 * not at all by setting both to empty.
	 */
	protected String preVal = "\"";
	protected String postVal = "\"";
	/**
	 * Raw map of replacements; the getter returns this same map, so changes made through it affect
	 * the formatter.
	 */
	protected HashMap strReplacments = new HashMap();
	protected String defPostFix = "";
	/**
	 * Each default stays until its setter is called; none of the setters checks for null.
	 */
	protected String filePostFix = ".csv";

	public String getDelim()
	{
		return delim;
	}

	public void setDelim(String delim)
	{
		this.delim = delim;
	}

	public String getEmptyVal()
	{
		return emptyVal;
	}

	public void setEmptyVal(String emptyVal)
	{
		this.emptyVal = emptyVal;
	}

	public String getPreVal()
	{
		return preVal;
	}

	public void setPreVal(String preVal)
	{
		this.preVal = preVal;
	}

	public String getPostVal()
	{
		return postVal;
	}

	public void setPostVal(String postVal)
	{
		this.postVal = postVal;
	}

	public HashMap getStrReplacments()
	{
		return strReplacments;
	}

	public void setStrReplacments(HashMap strReplacments)
	{
		this.strReplacments = strReplacments;
	}

	public String getDefPostFix()
	{
		return defPostFix;
	}

	public void setDefPostFix(String defPostFix)
	{
		this.defPostFix = defPostFix;
	}

	public String getFilePostFix()
	{
		return filePostFix;
	}

	public void setFilePostFix(String filePostFix)
	{
		this.filePostFix = filePostFix;
	}
}
