/*
 * Turns log-view table values into HTML cells and header cells built from ECS elements.
 * createTableCell sends OCellData values by their type to the default, link, image or multi
 * builders; plain values and default cells go through createSimpleTableCell0. That method
 * HTML-encodes the text, marks search or filter terms, turns line breaks into <BR>, and folds
 * events with two or more breaks behind a plus/minus image toggled by the page's hideOrShow
 * script. Header cells get doSort links, plus sort icons on the sorted column, and are wrapped in
 * a one-row table. Image paths and colours come from UI properties in initProperties, which
 * setModel runs again.
 */
package zalmerio.eye.logview;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import omega.ui.html.table.ODefaultCellRenderer;
import omega.ui.html.table.data.OCellData;
import omega.ui.html.table.data.OImageCellData;
import omega.ui.html.table.data.OLinkedCellData;
import omega.ui.html.table.data.OMultiCellData;

import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

import zalmerio.config.Configuration;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SortingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.util.WebUtil;

public class LogEyeCellRenderer extends ODefaultCellRenderer {
	
	/**
	 * Platform line separator appended around cell text; it only affects the HTML source, not the
	 * rendered layout.
	 */
	protected String sep =  System.getProperty("line.separator");
	protected static final String br = "<BR>";
	protected static final String endbr = "<BR><nobr>";
	protected static final String STYLE_FONT = "font-size:8pt";
	protected static final String COLOR_STYLE = "color:";
	protected static final String BLOCK_TABLE_STYLE = "display:none;position:block;";
	protected static final String BLOCK_TABLE_STYLE_DISPLAY = "display;position:block;";
	protected static final String ALIGHN_TOP = "TOP";
	protected static final String CELL_SIMPLE_STYLE = "padding-left:5;padding-right:5";
	protected static final String BOLD_STYLE = "font-weight:bold";
	protected static final String nobr = "<nobr>";
	protected static final String nobrend = "</nobr>";
	protected static final String sleshnbr = "\n<nobr>";
	/**
	 * Replacement for each newline in turnLineSeparatorToBR; together with the outer <nobr>
	 * wrapper it keeps every text line unbroken while forcing a break between lines.
	 */
	protected static final String allSepBR = "<nobr><BR>\n<nobr>";

	protected String plusSrc = "";
	protected String minusImg = "";
	protected String sortasceImg = "";
	protected String sortdescImg = "";
	protected String cancelsortImg = "";
	/**
	 * Both colours hold only "#" until initProperties appends the configured value.
	 */
	protected String LINE_NUMBER_COLOR = "#";
	protected String DEF_CELL_COLOR = "#";
	
	protected LogEyeModel model = null;
	protected SearchManager searchManager = null;
	protected SortingManager sortManager = null;
	protected FilterManager filterManager = null;
	protected boolean filterManagerUpdated = false;
	/**
	 * Read once per renderer; when true, folded events start expanded, showing the minus image and
	 * a visible block table.
	 */
	final boolean isShowAll = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.openLongEventView",false);
	/**
	 * Static, so it is read once when the class loads and applies to every renderer instance.
	 */
	public static final boolean markAllFilters = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.markAllFilters",false);
	

	
	public LogEyeCellRenderer(LogEyeModel model){
		// With null managers, no search or filter marking happens and no column is highlighted as
		// sorted.
		this(model,null,null);
	}
	
	public LogEyeCellRenderer(LogEyeModel model,
							  SearchManager _searchManager,
							  SortingManager _sortManager){
		super();
		this.model = model;
		searchManager = _searchManager;
		sortManager = _sortManager;
		initProperties();
	}
	
	protected void initProperties(){
		// Image paths are the base directory plus a property value, so the model must be set
		// before paths are valid for its location; with no model "/logeye/" is used.
		String baseDirectory = (model == null)?"/logeye/":
					model.getBaseDirectory();
		
		Properties prop = Configuration.getInstance().getUIData();
		// A missing property key makes getProperty return null, which StringBuilder appends as the
		// text "null".
		LINE_NUMBER_COLOR = new StringBuilder().append("#").append(prop.getProperty("logview.linenum.color")).toString();
		DEF_CELL_COLOR = new StringBuilder().append("#").append(prop.getProperty("logview.cell.bgcolor")).toString();
		plusSrc = new StringBuilder().append(baseDirectory).append(prop.getProperty("logview.plus.image")).toString();
		minusImg = new StringBuilder().append(baseDirectory).append(prop.getProperty("logview.minus.image")).toString();
		sortasceImg = new StringBuilder().append(baseDirectory).append(prop.getProperty("logview.header.sortascending.image")).toString();
		sortdescImg = new StringBuilder().append(baseDirectory).append(prop.getProperty("logview.header.sortdescending.image")).toString();
		cancelsortImg = new StringBuilder().append(baseDirectory).append(prop.getProperty("logview.header.stopsort.image")).toString();	
	}

	@Override
	public TD createTableCell(int rowIndex, int columnIndex, Object value) {
		// Typed cell data goes through the type-based builder; any other object is rendered from
		// its toString().
		if (value instanceof OCellData){
			return 
			createSimpleTableCell(rowIndex,columnIndex,(OCellData)value);
		}
		return createSimpleTableCell(rowIndex,columnIndex,value);
	}
	
	
	public void createMultiTableCell(TD t, 
									 int rowIndex,
									 int columnIndex,
									 OMultiCellData value){
		// The colspan attribute is only written when more than one column is spanned.
		if (value.getColumnSpan()>1){
			t.setColSpan(value.getColumnSpan());
		}
		// Column 0 replaces the generic class with the left-edge class.
		t.setClass("GC");
		if (columnIndex == 0){
			t.setClass("GEN_COL_LEFT");
		}
		OCellData[] cells = value.getMultiCells();
		// With no sub-cells the cell shows a non-breaking space and no inner table is created.
		if (cells == null || cells.length == 0){
			t.addElement(nbsp);
			return;
		}
		// Each sub-cell gets 10 units of width, so 3 sub-cells give a width of 30 on both the cell
		// and the inner table.
		t.setWidth(cells.length*10);
		org.apache.ecs.html.Table table = new org.apache.ecs.html.Table();
		TR tr = new TR();
		for(int i=0;i<cells.length;i++){
			// Every sub-cell gets the same row and column index, so its element ids match those of
			// the outer cell.
			TD td1 = createSimpleTableCell(rowIndex,columnIndex,cells[i]);
			tr.addElement(td1);
		}
		t.addElement(table);
		table.setWidth(cells.length*10);
		table.setCellPadding(0);
		table.setCellSpacing(0);
		table.setBorder(0);
		if (cells.length > 0){
			table.addElement(tr);
		}
	}
	
	
	public TD createSimpleTableCell(int rowIndex,
										   	  int columnIndex,
										   	  OCellData value){
		TD t = new TD();
		if (value.getColumnSpan()>1){
			t.setColSpan(value.getColumnSpan());
		}
		// Dispatch uses the type string, so getType must not return null; an unknown type yields a
		// TD that carries only its colspan.
		String type = value.getType();
		if (type.equals("default")){	
			createSimpleTableCell0(t,rowIndex,columnIndex,value.getValue());
		}
		else if (type.equals("link")){
			createLinkedTableCell(t,rowIndex,columnIndex,(OLinkedCellData)value);
		}
		else if (type.equals("image")){
			createImageTableCell(t,rowIndex,columnIndex,(OImageCellData)value);
		}
		else if (type.equals("multi")){
			createMultiTableCell(t,rowIndex,columnIndex,(OMultiCellData)value);
		}
		return t;
	}

	public TD createSimpleTableCell(int rowIndex,
								   	  int columnIndex,
								   	  Object value) {
		TD t = new TD();
		// Value must be non-null here, as toString() is called on it directly.
		createSimpleTableCell0(t,rowIndex,columnIndex,value.toString());
		return t;
	}
	
	
	/**
	 * String pieces used to build the ids and onclick call that link a toggle image to its hidden
	 * block table.
	 */
	protected String im = "im";
	protected String deid = "ID";
	protected String hideOrshow = "javascript:hideOrShow(";
	protected String clsBr = ")";
	protected String emptyStr = "";
	protected String nbsp = "&nbsp;";
	
	
	public void createSimpleTableCell0(TD t, 
									  int rowIndex,
									  int columnIndex,
									  String value) {
		String rnum = String.valueOf(rowIndex);
		String rest = emptyStr;
		if (value != null){
			// Encoding runs first, so the markup that search or filter marking adds below is not
			// escaped itself.
			String str = WebUtil.doHTMLEncoding(value.toString(),true);
			// Whitespace-only text becomes &nbsp; so the cell still renders content.
			if (str.trim().equals(emptyStr)){
				str = nbsp;
			}
			// Marking applies only to data columns, those at or past the model's extra-column
			// count.
			if (searchManager!=null && columnIndex >= model.getCellExtraCount() ){
				// A non-empty search list takes priority; filter marking runs only when there are
				// no search terms.
				if (searchManager.getSearchList() != null &&
					searchManager.getSearchList().length>0 ){
					//search terms are marked only in records of special type 8 or 1
					Record rec = model.getRecordsMaskTableModel().
										   getRecordAt(rowIndex);
					if (rec != null){   
						if ( rec.isSpecialType(8) || 
							 rec.isSpecialType(1) ) {
							searchManager.setFilterAction(false);
							str = searchManager.updateStringWithSearch(str);
						}
					}
				}
				else{
					if (filterManager!=null){
						String markType = "MARKER";
						boolean forceTextMatch = false;	
						// Builds the combined marking filter at most once: with no active filter
						// and the flag unset, it gathers the ids of collections that contain no
						// MultiFilter, registers them as "allFiltersForMarking", and sets the flag
						// so later cells skip this step.
						if ((markAllFilters) ){
							if ((filterManager.getActiveFilterId() == null &&
								 (!isFilterManagerUpdated()))){
								List filters = filterManager.getFilterCollections();
								if (filters!=null){
									LinkedList filtersIds = new LinkedList();
									for(int i=0;i<filters.size();i++){
										FilterCollection fc = 
											(FilterCollection)filters.get(i);
										List filtersList = fc.getFilters();
										boolean addFc = true;
										for(int j=0;j<filtersList.size();j++){
											if (filtersList.get(j) instanceof MultiFilter){
												addFc = false;
												break;
											}
										}
										if (addFc)
											filtersIds.add(fc.getId());
									}
									FilterCollection multi = FilterManager.
										createMultiFilter("allFiltersForMarking",
														  "allFiltersForMarking", 
														  filterManager, 
														   filtersIds);
									filterManager.addFilterCollection(multi);
								}
								// The flag is set even when there are no collections, so this
								// block does not repeat for every cell.
								setFilterManagerUpdated(true);
							}
							String activeFilterId = filterManager.getActiveFilterId();
							// Only when the combined filter is active are matches drawn with the
							// lighter marker and text matching forced.
							if ((activeFilterId!=null && activeFilterId.equals("allFiltersForMarking"))){
								markType = "LIGHT_MARKER";
								forceTextMatch = true;
							}
						}
						// Converts to a data-column index and then to the customised column order;
						// for example, with 2 extra columns, column 5 becomes 3 before remapping.
						int colIndex = columnIndex-model.getCellExtraCount();
						colIndex = model.getCustomizationManager().
										 getIndexFromCustomizedCol(colIndex);

						str = searchManager.updateFilterTermStr(filterManager,searchManager,str,
																colIndex,markType,forceTextMatch);
					}
				}
			}
			
			 // The newlines that breakHtmlString inserts become <BR> on the next step, so in
			 // printable view a long value can end up folded as well.
			 if (model.getCustomizationManager().isPrintableView() && str.length() > 50){
				 str = breakHtmlString(str, 50, true);//add spaces to split very long words in field 
			 }
			str = turnLineSeparatorToBR(str);
			// For "a\nb\nc" the text becomes
			// "<nobr>a<nobr><BR>\n<nobr>b<nobr><BR>\n<nobr>c</nobr>"; i marks the first <BR>, and
			// a second one exists, so folding happens, while "a\nb" stays inline.
			int i = str.indexOf(br);
			//the event is collapsed only when it has at least two line breaks
			if( i<0 || str.indexOf(br,i+br.length())<0 ){
                            i = -1;
			}
			String sub = str;
			if (i != -1 && i < str.length()-1){
				// The first line stays visible; everything after the first <BR> goes into the
				// block table below.
				sub = str.substring(0,i);
				IMG img = new IMG();
				img.setSrc( isShowAll?minusImg:plusSrc);
				// For row 3, column 4 the key is "3ID4", giving image id "im3ID4", onclick
				// hideOrShow('3ID4') and block table id "3ID4", which the page script pairs up.
				String uni = new StringBuilder().append(String.valueOf(rnum)).append(deid).append(String.valueOf(columnIndex)).
					toString();
				img.setID(new StringBuilder().append(im).append(uni).toString());
				img.setOnClick(new StringBuilder().append(hideOrshow).append("'").append(uni).append("'").append(clsBr).toString());
				// Printable view drops the toggle image and the hiding style, so the full event
				// prints expanded.
				if (!model.getCustomizationManager().isPrintableView()){
					t.addElement(img);
				}
				t.addElement(new StringBuilder().append(sep).append(sub).append(br).append(sep).toString());
				org.apache.ecs.html.Table blockTable = new org.apache.ecs.html.Table();
				blockTable.setID(uni);
				if (!model.getCustomizationManager().isPrintableView()){
					blockTable.setStyle(isShowAll?BLOCK_TABLE_STYLE_DISPLAY:BLOCK_TABLE_STYLE);
				}
				blockTable.setBorder(0);
				TR blockTR = new TR();
				// Even and odd row classes keep the block's striping in step with the row it sits
				// in.
				if (rowIndex % 2 ==0){
					blockTR.addAttribute("class","EVEN_ROW");
				}
				else{
					blockTR.addAttribute("class","ODD_ROW");
				}
				String fontcolor =  model.getColorForRecord(rowIndex);
				// The record colour goes on the row only when events open expanded, but it is
				// always set on the cell.
				if (isShowAll){
					blockTR.setStyle(new StringBuilder().append(COLOR_STYLE).append(fontcolor).toString());
				}
				TD blockTD = new TD();
				blockTD.addElement(str.substring(i+br.length()));
				//adds additional id for further searching
				blockTD.setID(new StringBuilder().append("bd_").append(rowIndex).append("_").append(columnIndex-model.getCellExtraCount()).toString());
				blockTD.setStyle(new StringBuilder().append(COLOR_STYLE).append(fontcolor).toString());
				blockTR.addElement(blockTD);
				blockTable.addElement(blockTR);
				t.addElement(blockTable);
				// No-wrap keeps the toggle image and the first line on one line.
				t.setNoWrap(true);
			}
			else{
				t.addElement(new StringBuilder().append(str).append(sep).toString());
			}
		}
		
		boolean addStyle = true;
		// Extra type 1 columns are fixed narrow; type 2 columns get tight padding when they have
		// text and skip the default class choice below.
		if (model.getCellExtraType(columnIndex) == 1){
			t.setWidth(10);
		}
		else if (model.getCellExtraType(columnIndex) == 2){
			if (value!=null && value.length()>0){
				t.setStyle("padding-left:0;padding-right:2");
			}
			addStyle = false;
		}
		
		// Class precedence is: sorted column (striped by row parity), then the no-style class,
		// then the left-edge class for column 0, and otherwise "GC".
		t.setClass("GC");
		// Index counted without the extra columns, compared with the sort manager's column.
		int realindex = columnIndex - model.extraTypes.length;
		if (sortManager!=null && 
			sortManager.isSorting() &&
			realindex == sortManager.getSortColumnIndex() ){
			if (rowIndex % 2 ==0){
				t.setClass("GEN_SEL_EVEN_COL");
			}
			else{
				t.setClass("GEN_SEL_ODD_COL");	
			}
		}
		else if (!addStyle){
			t.setClass("GEN_COL_NOB");
		}
		else if (columnIndex == 0){
			t.setClass("GEN_COL_LEFT");
		}
		//sets additional info for search feature
		t.setID(new StringBuilder().append("d_").append(rowIndex).append("_").append(columnIndex-model.getCellExtraCount()).toString());
	}
	
	public void createLinkedTableCell(TD t,int rowIndex,
									 	int columnIndex,
									 	OLinkedCellData value) {
		t.setNoWrap(true);
		String title = value.getTooltTipString();
		if (title != null){
			t.setTitle(title);
		}
		// The extra data travels in a hidden input whose name and id are the cell data's id.
		if (value.useExtraData()){
			Input hidden = new Input("HIDDEN",value.getId(),value.getExtraData());
			hidden.setID(value.getId());
			t.addElement(hidden);
		}
		A a = new A();
		// In printable view a link titled "Zoom In" becomes an empty anchor with no href, hiding
		// that control on paper.
		if (!(model.getCustomizationManager().isPrintableView() && "Zoom In".equals(title))){
		    a.setHref(value.getHref());
		    if (value.isUsedImage()){
			    IMG img = new IMG(value.getImagePath());
			    img.setWidth(12);
			    img.setHeight(12);
			    img.setBorder(0);
			    a.addElement(img);
		    }
		    else{
			    a.addElement(value.getValue());
		    }
		}else
		    a.addElement("");
		t.addElement(a);
		// Extra type 3 columns are styled as source links, and every column but the first removes
		// the left border.
		if (model.getCellExtraType(columnIndex) == 3){
			t.setClass("GC");
			StringBuffer style = new StringBuffer();
			if (columnIndex > 0){
				style.append("border-left-width:0px;");
			}
			t.setStyle(style.toString());
			a.setClass("SOURCE_LINK");
		}
		else{
			t.setVAlign(ALIGHN_TOP);
			t.setStyle(CELL_SIMPLE_STYLE);		
		}

	}

	
	public void createImageTableCell(TD t,int rowIndex,
									 	int columnIndex,
									 	OImageCellData value) {
		t.setNoWrap(true);
		String title = value.getTooltTipString();
		if (title != null){
			t.setTitle(title);
		}
		// Images are drawn at 12×12 with no border; each event handler is attached only when it is
		// non-empty.
		IMG img = new IMG(value.getImagePath());
		img.setWidth(12);
		img.setHeight(12);
		img.setBorder(0);
		if (value.getOnMouseOver() != null && 
			value.getOnMouseOver().length() > 0){
			img.setOnMouseOver(value.getOnMouseOver());
		}
		if (value.getOnMouseOut() != null && 
				value.getOnMouseOut().length() > 0){
				img.setOnMouseOut(value.getOnMouseOut());
		}
		if (value.getOnClick() != null && 
				value.getOnClick().length() > 0){
				img.setOnClick(value.getOnClick());
		}
		t.addElement(img);
		t.setVAlign(ALIGHN_TOP);
		t.setStyle(CELL_SIMPLE_STYLE);
	}

	@Override
	public TD createTableCellHeader(int columnIndex, Object value) {
		TD t = new TD();
		String f = "";
		// Printable view breaks headers longer than 5 characters into pieces of about 4; for
		// example, "Timestamp" becomes "Times\ntamp", then two lines joined by <BR>.
		if (value != null && value.toString().length() > 0)
		{
				if (model.getCustomizationManager().isPrintableView()){
					String v = value.toString().trim();
					int len = v.length();
					if(len>5){
						f = turnLineSeparatorToBR(breakHtmlString(v, 4,true));
					}else{
						f = new StringBuilder().append(nobr).append(v.toString()).append(nobrend).toString();
					}
				}
				else
					f = model.isWrapHeader()?value.toString():
		                             new StringBuilder().append(nobr).append(value.toString()).append(nobrend).toString();
		}
		else{
			f = nbsp;
		}
		t.setClass("GEN_HEADER_COL");
		boolean useStyle = true;
		// Type 1 and type 3 headers get their text as plain content; an empty header gets no
		// content here; every other text header becomes a sort link.
		if (model.getCellExtraType(columnIndex) == 1){
			t.addElement(f);
		}
		else if (model.getCellExtraType(columnIndex) == 0){
			useStyle = false;
		}
		else if (model.getCellExtraType(columnIndex) == 2){
			useStyle = false;
		}
		if (model.getCellExtraType(columnIndex) == 3){
			t.addElement(f);
		}
		else if (f.equals(nbsp)){
			useStyle = false;
		}
		else if (model.getCellExtraType(columnIndex) != 1){
			A a = new A();
			if (!model.getCustomizationManager().isPrintableView())
				a.setClass("LOGVIEWTABLEHEADER");
			else
				a.setClass("LOGVIEWTABLEPRINTHEADER");

		// Sort links pass the data-column index; with 2 extra columns, header column 4 calls
		// doSort('2').
		int realindex = columnIndex - model.extraTypes.length;
			if (sortManager!=null && sortManager.isSorting() &&
				realindex == sortManager.getSortColumnIndex() ){
					// The sorted column shows a one-row table holding a cancel icon calling
					// doSort('-1'), the label link, and a direction icon that sorts this column
					// again.
					Table table = new Table();
					table.setCellPadding(0);
					table.setCellSpacing(0);
					table.setWidth("100%");
					TR tr = new TR();
					table.addElement(tr);
					t.addElement(table);
					A xc = new A(); 
					IMG xcimg = new IMG();
					xcimg.setSrc(cancelsortImg);
					xcimg.setBorder(0);
					xcimg.setHspace(4);
					xc.setHref("javascript:doSort('-1')");
					xc.addElement(xcimg);
					TD td1 = new TD();
					tr.addElement(td1);
					td1.addElement(xc);
					td1.setWidth(10);
					a.addElement(f);
					a.setClass("LOGVIEWSELTABLEHEADER");
					td1 = new TD();
					tr.addElement(td1);
					td1.addElement(a);
					IMG img3 = new IMG(); 
					String iconPath = sortdescImg;
					// The ascending icon is shown when the sort direction is great-last; otherwise
					// the descending icon is used.
					if (sortManager.isDirectionGreatLast()){
						iconPath = sortasceImg;
					}
					img3.setSrc(iconPath);
					img3.setBorder(0);
					img3.setHspace(4);
					xc = new A();
					xc.setHref(new StringBuilder().append("javascript:doSort('").append(String.valueOf(realindex)).append("')").toString());
					xc.addElement(img3);
					td1 = new TD();
					tr.addElement(td1);
					td1.addElement(xc);
					td1.setWidth(10);
					t.setClass("GEN_SEL_HEADER_COL");
					useStyle = false;
			}	
			else {
				a.addElement(f);
				t.addElement(a);
			}
			a.setHref(new StringBuilder().append("javascript:doSort('").append(String.valueOf(realindex)).append("')").toString());
		}

		t.setAlign(ALIGHN_TOP);

                // Every header cell is returned inside a wrapper TD and a one-row table; columns
                // after the first drop the left border.
                TD td1 = new TD();
				StringBuffer style = new StringBuffer();
				if (columnIndex > 0){
					style.append("border-left-width:0;");
				}
                td1.setClass("LOGVIEWWRAPPERTABLEHEADER");
                if (style.length()>0){
                	td1.setStyle(style.toString());
                }
                Table table = new Table();
                table.setCellPadding(0);
                table.setCellSpacing(0);
                table.setWidth("100%");
                TR tr = new TR();
                table.addElement(tr);
                td1.addElement(table);
                tr.addElement(t);
                return td1;
	}
	
	protected String turnLineSeparatorToBR(String str){
		// CRLF is normalised first so that each line break is replaced only once; a lone "\r" is
		// left unchanged.
		str = str.replaceAll("\r\n","\n");
		str = str.replaceAll("\n", allSepBR);
		//adds <nobr> and </nobr> tags
		String s = new StringBuilder().append(nobr).append(str).append(nobrend)
									  .toString();
		return s;
	}
	
	/**
	 * Image paths depend on the model's base directory, so they are rebuilt whenever the model
	 * changes.
	 */
	public void setModel(LogEyeModel _model){
		model = _model;
		initProperties();
	}
	
	public void setSearchManager(SearchManager _searchMan){
		searchManager = _searchMan;
	}
	
	public void setSortingManager(SortingManager _sortMan){
		sortManager = _sortMan;
	}

	//insert spaces to split very long words in field:
	//if length of word is greater than maxLen first have
	//to insert space every maxLen characters for
	//avoiding overlapping of text on other fields
	private String breakHtmlString(String s,
			int maxLen, boolean splitWords){
		// When splitWords is set, the first pass drops empty tokens, treats underscores as spaces
		// and spaces out over-long tokens; the second pass then greedily packs tokens into lines
		// of about maxLen, separated by "\n".
		StringBuffer sb = new StringBuffer("");
		String delimiters = "[_\\s]";
		String[] arr = s.split(delimiters);

		String currentString = "";
		String currentToken = "";
		if (splitWords){
			for(int i=0; i < arr.length; i++){
				currentToken = arr[i];
				if (currentToken.length() == 0){
					continue;
				}
				if (currentToken.length() > maxLen){
					currentToken = insertSpaces(currentToken, maxLen);
				}
				if (sb.length() != 0){
					sb.append(" ");
				}
				sb.append(currentToken);
			}

			s = sb.toString();
			arr = s.split(delimiters);			
			currentToken = "";
			sb = new StringBuffer("");
		}

		boolean needToAppendString = false;
		for(int i=0; i < arr.length; i++){
			currentToken = arr[i];
			// A token that would overflow the current line closes that line; the token then starts
			// the next line.
			if (currentString.length()+currentToken.length() > maxLen){
				if (sb.length() != 0){
					sb.append("\n");
				}
				sb.append(currentString);
				currentString = currentToken;
				needToAppendString = true;
			}
			else{
				currentString += (currentString.length()==0?"":" ") + 
					currentToken;
				needToAppendString = true;
			}
		}
		// The last line is still pending after the loop and is added here.
		if (needToAppendString){
			if (sb.length() != 0){
				sb.append("\n");
			}
			sb.append(currentString);
		}

		return sb.toString();
	}

	private String insertSpaces(String s, int maxLen){
		// A space follows every character whose index is a non-zero multiple of maxLen, so the
		// first piece is maxLen+1 long; "Timestamp" with 4 gives "Times tamp ".
		if (s.length() <= maxLen){
			return s;
		}
		StringBuffer sb = new StringBuffer("");
		char[] chars = s.toCharArray();
		for(int i=0; i < chars.length; i++){
			sb.append(chars[i]);
			if ((i % maxLen) == 0 && i > 0){
				sb.append(" ");
			}
		}
		return sb.toString();
	}
	
	public FilterManager getFilterManager() {
		return filterManager;
	}

	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	public boolean isFilterManagerUpdated() {
		return filterManagerUpdated;
	}

	/**
	 * Resetting the flag to false makes the next rendered cell build and register the combined
	 * marking filter again.
	 */
	public void setFilterManagerUpdated(boolean filterManagerUpdated) {
		this.filterManagerUpdated = filterManagerUpdated;
	}
}
