package zalmerio.eye.reports.health.ui;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The HealthViewLegend class is UI element which should show HealthView legend. 
 * It is generated from the legend items added by the caller class.
 */
public class HealthViewLegend  {
	
	String baseDir;
	String colorImagesDir = "images/dashboard/colors/";
	/**
	 * Keyed by item name, so adding a second item with the same name replaces the first.
	 */
	HashMap legend = new HashMap();
	String tblCls;		// Style class name for the table that holds the legend
	String trCls;		// Style class name for the rows in the legend
	String tdCls;		// Style class name for the cells in the legend
	

	/** 
	 * Adds new item to the legend, keyed by its name.
	 * @param item The legend item; ignored when it or its name is null
	 */
	public void addLegnedItem(LegendItem item)  {
		if (item == null || item.getName() == null)  {
			return;
		}
		
		this.legend.put(item.getName(), item);
	}

	/** 
	 * @return The sorted array of the names of the legend items. 
	 */
	public String[] getLegendNames()  {
	    String[] names = (String[]) legend.keySet().toArray(new String[legend.size()]);
	    // Sorting makes the table rows come out in name order rather than in HashMap order.
	    Arrays.sort(names);
	    return names;
	}
	
	public String getAsHtmlTable()  {
		String[] names = getLegendNames();

		StringBuffer sb = new StringBuffer();
		sb.append("<table ");
		if (tblCls != null)  {
			sb.append("class=\"" + tblCls + "\"");
		}
		sb.append(">\n");
		for (int i=0; i<names.length; i++)  {
			LegendItem item = (LegendItem) legend.get(names[i]);
			if (item != null)  {
				String color = item.getColor();
				// No separator is added after baseDir. For example, baseDir "ctx/" and color "red"
				// give "ctx/images/dashboard/colors/red/red.gif".
				String img = baseDir + colorImagesDir + color + "/" + color + ".gif";
				sb.append("<tr " + 
						(trCls != null ? "class=\"" + trCls + "\"" : "") + 
						">\n");
				sb.append("<td>");
				sb.append("<img border=\"0\" src=\"" + img + "\">");
				sb.append("</td>\n");
				sb.append("<td " + 
						(tdCls != null ? "class=\"" + tdCls + "\"" : "") + 
						">\n");
				sb.append(names[i]);
				sb.append("</td>\n");
				sb.append("</tr>\n");
			}
		}
		sb.append("</table>");
		return sb.toString();
	}


	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String string) {
		baseDir = string;
	}

	public String getTblCls() {
		return tblCls;
	}

	public void setTblCls(String string) {
		tblCls = string;
	}

	public String getTdCls() {
		return tdCls;
	}

	public void setTdCls(String string) {
		tdCls = string;
	}

	public String getTrCls() {
		return trCls;
	}

	public void setTrCls(String string) {
		trCls = string;
	}

}
