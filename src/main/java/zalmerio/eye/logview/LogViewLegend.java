/*
 * Renders a one-row HTML legend table with Apache ECS; the table is built once in the constructor
 * and returned by getHtml. Each label becomes a cell, cut to 20 characters, and is optionally
 * shaded with the matching entry of colors.
 */
package zalmerio.eye.logview;

import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

public class LogViewLegend
{
    static String empty = "";
    static String style="padding-left:3;padding-right:3;font-size:8pt;color:#FFFFFF";

    String html = empty;
    String[] values;
    String[] colors;
    String[] ids;

    // whether legend cells get their background color
    protected boolean useColors = false;

    public LogViewLegend()
    {
    }

    public LogViewLegend(String[] _values, String[] _ids, String[] _colors)
    {
        this(_values, _ids, _colors, false);
    }

    public LogViewLegend(String[] _values, String[] _ids, String[] _colors, boolean _useColors)
    {
        values = _values;
        colors = _colors;
        ids = _ids;
        useColors = _useColors;
        buildHtml();
    }

    public String[] getValues()
    {
        return values;
    }

    public String[] getIds()
    {
        return ids;
    }

    public String[] getColors()
    {
        return colors;
    }

    /**
     * If the capped name lengths add up to 100 or more, no cells are added and the table holds an
     * empty row. A raw "</nobr>" string is appended after each cell.
     */
    private void buildHtml()
    {
        Table tab = new Table();

        tab.setHeight(10);

        TR tr = new TR();

        int totalNamesLength = getLegendNamesLength();
        if (totalNamesLength<100)
        {
            for (int i=0;i<values.length;i++) {
                tr.addElement(buildHtmlForCell(i));
                tr.addElement("</nobr>");
            }
        }
        tab.addElement(tr);
        tab.setCellSpacing(4);
        tab.setCellPadding(0);
        html = tab.toString();
    }

    /**
     * Names longer than 20 characters are cut to 20 plus "...", so "ConnectionPoolManager1" shows
     * as "ConnectionPoolManage...". The first cell gets its own CSS class. A background color is
     * applied only when useColors is on and colors has a non-null entry at this index.
     */
    private TD buildHtmlForCell(int index)
    {
        String tempName = null;
        tempName = values[index];

        TD td = new TD();
        if (values[index]!=null && values[index].length()>20) {
            tempName = values[index].substring(0, 20)+"...";
        }
        td.setTagText(tempName);
        td.setNoWrap(true);
        td.setClass(index==0 ? "TOP_LEGEND_FIRST_TD" : "TOP_LEGEND_TD");

        if (isUseColors()) {
            String color = (colors!=null && index<colors.length) ? colors[index] : null;
            if (color!=null) {
                String style = "background-color:"+color;
                td.setStyle(style);
            }
        }

        return td;
    }

    /**
     * Sums each name's length capped at 20, the displayed width before the ellipsis; for example,
     * names of 4 and 25 characters give 24.
     */
    private int getLegendNamesLength()
    {
        int result = 0;
        for (int i = 0;i<values.length;i++)
        {
            result+=(values[i].length()>20 ? 20 : values[i].length());
        }
        return result;
    }

    public String getHtml()
    {
        return html;
    }

    public boolean isUseColors()
    {
        return useColors;
    }

    /**
     * Doesn't change the stored html, which is built only in the constructor.
     */
    public void setUseColors(boolean useColors)
    {
        this.useColors = useColors;
    }
}
