/*
 * Renders an OTableModel as an HTML table through pluggable renderers for the table, header, rows,
 * body and cells, which default to the ODefault implementations. render builds a new table, adds
 * one header cell per column and one body row per model row, then swaps the table into
 * currentTable under the object's lock. render(PrintWriter) does the same and also writes the HTML
 * out. getHtml reads currentTable under the same lock, so before any render it returns the empty
 * table made in the constructor. The renderer setters ignore null.
 */
package omega.ui.html.table;

import java.io.PrintWriter;

import omega.ui.models.OTableModel;

import org.apache.ecs.html.TBody;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.THead;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

public class OHtmlTable
{
	protected OTableModel  model;

	protected OTableRenderer trender          = null;
	protected OCellRenderer  crender          = null;
	protected OHeaderRenderer hrender = null;
	protected ORowRenderer    rrender          = null;
	protected OBodyRenderer   brender          = null;

	/**
	 * Holds the last fully built table; it is replaced only after a render finishes, so getHtml
	 * never sees a half-built table.
	 */
	protected Table currentTable = null;
	String tableId=null;

	public OHtmlTable(OTableModel _model)
	{
		super();
		model = _model;

		trender = new ODefaultTableRenderer();
		currentTable = trender.createTable();

		crender = new ODefaultCellRenderer();
		hrender = new ODefaultHeaderRenderer();
		brender = new ODefaultBodyRenderer();
		rrender = new ODefaultRowRenderer();

	}

	public void setHeaderRenderer(OHeaderRenderer hre)
	{
		if (hre != null)
		{
			hrender = hre;
		}
	}

	public OHeaderRenderer getHeaderRenderer()
	{
		return hrender;
	}

	public void setRowRenderer(ORowRenderer rre)
	{
		if (rre != null)
		{
			rrender = rre;
		}
	}


	public void render()
	{
		Table table = trender.createTable();
		// The id is applied only when it has non-blank text.
		if (getID()!=null && getID().trim().length()>0)
			table.setID(getID());
		
		int rowcount = model.getRowCount();
		int colcount = model.getColumnCount();
		THead thead = hrender.createHeader();
		TR    headrow = rrender.createHeaderRow();
		for (int i = 0; i < colcount; i++)
		{
			headrow.addElement(crender.createTableCellHeader(i, model.getColumnName(i)));
		}
		thead.addElement(headrow);
		table.addElement(thead);
		
		TBody tbody = brender.createTableBody();
		
		TR trow = null;
		for (int t = 0; t < rowcount; t++)
		{
			// Data rows come from the two-argument createRow, which also receives the row's column
			// values.
			trow = rrender.createRow(t, model.getRowColumns(t));
			addCells(trow,t, colcount);
			tbody.addElement ( trow ); 
		}
		table.addElement(tbody);
		
		synchronized (this)
		{
			currentTable = table;
		}
	}

	protected void addCells(TR trow, int row, int colcount)
	{
		TD dcell = null;
		// The index advances by each cell's colspan. With four columns, a first cell with colspan
		// 3 moves the index to 3, one more cell fills column 3, and the loop stops at 4.
		for (int i = 0; i < colcount;)
		{
			dcell = crender.createTableCell(row, i, model.getValueAt(row, i));
			trow.addElement(dcell);
		
			// a cell with a colspan covers that many columns
			String str = dcell.getAttribute("colspan");
			if (str != null && str.length() > 0)
			{
				i = i + Integer.parseInt(str); 
			}
			else
			{
				i++;
			}
		}
	}

	public void render(PrintWriter out)
	{
		Table table = trender.createTable();
		if (getID()!=null && getID().trim().length()>0)
			table.setID(getID());

		
		int rowcount = model.getRowCount();
		int colcount = model.getColumnCount();
		THead thead = hrender.createHeader();
		TR    headrow = rrender.createHeaderRow();
		for (int i = 0; i < colcount; i++)
		{
			headrow.addElement(crender.createTableCellHeader(i, model.getColumnName(i)));
		}
		thead.addElement(headrow);
		table.addElement(thead);
		
		TBody tbody = brender.createTableBody();
		TR trow = null;
		TD dcell = null;
		for (int t = 0; t < rowcount; t++)
		{
			// This path uses the one-argument createRow and adds one cell per column without
			// reading colspan.
			trow = rrender.createRow(t);
			for (int i = 0; i < colcount; i++)
			{
				dcell = crender.createTableCell(t, i, model.getValueAt(t, i));
				trow.addElement(dcell);
			}
			tbody.addElement(trow);
		}
		table.addElement(tbody);
		// The table is written to the stream before it becomes currentTable.
		table.output(out);
		
		synchronized (this)
		{
			currentTable = table;
		}
	}

	public String getHtml()
	{
		String html = "";
		synchronized (this)
		{
			html=currentTable.toString();
		}
		return html;
	}

	public void setCellRenderer(OCellRenderer crend)
	{
		if (crend != null)
		{
			crender = crend;
		}
	}

	public void setID(String _id)
	{
		tableId=_id;
	}

	public String getID()
	{
		return tableId;
	}

	public OCellRenderer getCellRenderer()
	{
		return crender;
	}

}
