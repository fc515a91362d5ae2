/*
 * Wraps a RecordsMaskTableModel of log records as an HTML table model by putting a variable set of
 * extra leading columns before the record's own columns: external actions, similar count, line
 * number and source link. update sets the show flags from the browsing manager and fills the log
 * id maps. updateExtraTypes then turns those flags into the ordered extraTypes array, and
 * initProperties builds the image paths from the base directory and the UI configuration. Every
 * column-indexed method treats an index below extraTypes.length as an extra column and subtracts
 * that length to reach the wrapped model's column. Row colors are cached per last row, and
 * setRecordMaskModel resets that cache.
 */
package zalmerio.eye.logview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import omega.ui.html.table.data.OCellData;
import omega.ui.html.table.data.OImageCellData;
import omega.ui.html.table.data.OLinkedCellData;
import omega.ui.html.table.data.OMultiCellData;
import omega.ui.models.OTableModel;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowingDataReference;

public class LogEyeModel implements OTableModel {
	/**
	 * Cell type codes; getCellType returns REGULAR_CELL_TYPE for every cell.
	 */
	public static final int 
		DEFAULT_CELL_TYPE = 0,
		REGULAR_CELL_TYPE = 1,
		LINK_CELL_TYPE = 2;
	
	/**
	 * Kinds of extra leading column, as stored in extraTypes; getCellExtraType returns -1 for any
	 * column past the extra block.
	 */
	public static final int	
		EXTERNAL_TYPE = 0,
		LINE_NUMBER_TYPE = 1,
		SIMILAR_TYPE = 2,
		SOURCE_TYPE = 3;
	
	protected CustomizationManager cuman;
	protected RecordsMaskTableModel model;
	protected KnowledgeResponse knowledgeResponse;
	/**
	 * Holds the color last returned by getColorForRecord, valid only for lastRow; a row value of
	 * -1 means nothing is cached yet.
	 */
	protected String lastColor;
	protected String lastBackColor;
	protected int lastCell = -1;
	protected int lastRow = -1;
	protected int lastBackRow = -1;
	protected boolean showZoom, showLineNumber, showKnowledge, showExternal, showSimilar, showSource;
	/**
	 * Ordered kinds of the extra leading columns; its length is the offset between this model's
	 * column indices and the wrapped model's.
	 */
	protected int[] extraTypes = new int[0];
	protected boolean wrapHeader = false;
	
	protected String unparsedImg = null;
	protected String zoominImg = null;
	protected String knowledgeImg = null;
	
	
	/**
	 * Maps a log id to its display name and a log id to its source log id; update only adds
	 * entries, and the Source cells read them.
	 */
	protected HashMap logsIdsToName = new HashMap();
	protected HashMap logsIdsToSource = new HashMap();
	/**
	 * Id of the browsing manager last passed to update, or null when there was none.
	 */
	protected String lbmId = null;
	
	String baseDirectory = "/logeye/";

	
	public LogEyeModel(String baseDirectory, CustomizationManager _cuman, RecordsMaskTableModel model) {
		this(baseDirectory, _cuman, model, null);
	}

	public LogEyeModel(String baseDirectory, CustomizationManager _cuman, RecordsMaskTableModel model, LinearBrowsingManager lbm) {
		this(baseDirectory, _cuman, model, lbm, null);
	}
	
	/**
	 * A null baseDirectory falls back to "/logeye/"; update runs last so it sees the model and
	 * knowledge response already assigned.
	 */
	public LogEyeModel(String baseDirectory, CustomizationManager _cuman, RecordsMaskTableModel model, LinearBrowsingManager lbm,
			KnowledgeResponse knowledgeResponse) {
		this.cuman = _cuman;
		this.model = model;
		this.knowledgeResponse = knowledgeResponse;
		if (baseDirectory == null) {
			baseDirectory = "/logeye/";
		}
		this.baseDirectory = baseDirectory;
		this.update(lbm);
	}
	
	public void update(LinearBrowsingManager lbm) {
		// Zoom needs a filtering model, knowledge needs a response, and similar counts need
		// consolidation; line numbers show when there is no manager or when LogAdminHelper reports
		// updated line numbers.
		this.showZoom = model != null && model.isUseFilter();
		this.showKnowledge = knowledgeResponse != null;
		
		this.showLineNumber = lbm == null || LogAdminHelper.isUpdateLinesNumber(lbm);
		this.showExternal = true;
		this.showSimilar = lbm != null && lbm.isConsolidation();
		showSource = false;
		lbmId = lbm != null ? lbm.getId() : null;
		// For a merged manager, each member log id maps to its name and, when set, to its source
		// log id; the Source column shows whenever the member array is non-null, even if no member
		// has a source.
		if (lbm != null && (lbm instanceof MergedLogBrowserManager)) {
			MergedLogBrowserManager mergeLbm = (MergedLogBrowserManager) lbm;
			LogBrowsingManager[] lbms = mergeLbm.getLogBrowsers();
			if (lbms != null) {
				for (int i = 0; i < lbms.length; i++) {
					logsIdsToName.put(lbms[i].getId(), lbms[i].getName());
					
					if (lbms[i].getSourceLogId() != null && lbms[i].getSourceLogId().length() > 0) {
						logsIdsToSource.put(lbms[i].getId(), lbms[i].getSourceLogId());
					}
				}
				showSource = true;
			}
		} else if (lbm != null && lbm.getSourceLogId() != null && lbm.getSourceLogId().length() > 0) {
			// check if has source log browsing manager.
			try {
				ModuleMember member = SiteManagment.getInstance().getModuleMember(lbm.getSourceLogId());
				if (member != null) {
	 				logsIdsToName.put(lbm.getSourceLogId(), member.getName());
					logsIdsToSource.put(lbm.getId(), lbm.getSourceLogId());
					showSource = true;
				}
			} catch(Exception e) {
				// ignore...
			}
		}
		
		// extraTypes must be rebuilt after the flags change, or column offsets would disagree with
		// what is shown.
		this.updateExtraTypes();
		initProperties();
	}
	
	protected void initProperties() {
		// Each image path is baseDirectory followed by the configured file name.
		Properties prop = Configuration.getInstance().getUIData();
		unparsedImg = baseDirectory + prop.getProperty("logview.unparsed.image");
		zoominImg = baseDirectory + prop.getProperty("logview.zoomin.image");
		knowledgeImg = baseDirectory + prop.getProperty("logview.knowledge.image");
	}
	
	/**
	 * Slots keep the fixed order external, similar, line number, source, and disabled slots are
	 * marked -1 before compaction. Example: only showExternal and showLineNumber true gives
	 * {EXTERNAL_TYPE, LINE_NUMBER_TYPE}, so wrapped column 0 appears at index 2.
	 */
	protected void updateExtraTypes() {
		int[] tmpExtraTypes = new int[4];
		int count = 0;
		
		if (showExternal) {
			tmpExtraTypes[0] = EXTERNAL_TYPE;
			count++;
		} else {
			tmpExtraTypes[0] = -1;
		}

		if (showSimilar) {
			tmpExtraTypes[1] = SIMILAR_TYPE;
			count++;
		} else {
			tmpExtraTypes[1] = -1;
		}
		
		if (showLineNumber) {
			tmpExtraTypes[2] = LINE_NUMBER_TYPE;
			count++;
		} else {
			tmpExtraTypes[2] = -1;
		}
		
		if (showSource) {
			tmpExtraTypes[3] = SOURCE_TYPE;
			count++;
		} else {
			tmpExtraTypes[3] = -1;
		}
		extraTypes = new int[count];
		count = 0;
		for (int i = 0; i < tmpExtraTypes.length; i++) {
			if (tmpExtraTypes[i] >= 0) {
				extraTypes[count++] = tmpExtraTypes[i];
			}
		}
	}
	
	/**
	 * Repeated calls for the same row skip the customization lookup; with no model the
	 * customization manager receives null columns.
	 */
	public String getColorForRecord(int row) {
		if (lastRow == row) {
			return lastColor;
		}
		lastColor = cuman.getColorForRecord(model == null ? null : model.getRowColumns(row));
		lastRow = row;
		return lastColor;
	}

	/**
	 * Falls back to white when there is no model, and caches by row like getColorForRecord.
	 */
	public String getBackgroundColorForRecord(int row) {
		if (lastBackRow == row) {
			return lastBackColor;
		}
		lastBackColor = model == null ? "#FFFFFF" : model.getBackgroundColorForRecord(row);
		lastBackRow = row;
		return lastBackColor;
	}
	
	/**
	 * Extra columns get an empty background; other columns shift by extraTypes.length before
	 * delegating.
	 */
	public String getBackgroundColorForRecord(int row, int coulmn) {
		int index = coulmn;
		if (index < extraTypes.length) {
			return "";
		} 
		index -= extraTypes.length;
		return model == null ? "#FFFFFF" : model.getBackgroundColorForRecord(row, index);
	}
	
	public CustomizationManager getCustomizationManager() {
		return cuman;
	}
	
	public RecordsMaskTableModel getRecordsMaskTableModel() {
		return model;
	}

	public int getColumnCount() {
		int result = model.getColumnCount();
		result += extraTypes.length;
		return result;
	}

	/**
	 * Only the Source extra column has a header text; the others are blank.
	 */
	public String getColumnName(int columnIndex) {
		int index = columnIndex;
		if (index < extraTypes.length) {
			if (extraTypes[index] == SOURCE_TYPE) {
				return "Source";
			} 
			return "";
		} 
		index -= extraTypes.length;
		return model == null ? "" : model.getColumnName(index);
	}

	public int getRowCount() {
		return model == null ? 0 : model.getRowCount();
	}

	public Record getRecordAt(int rowIndex) {
		return model == null ? null : model.getRecordAt(rowIndex);
	}
	
	/**
	 * Rows out of range give null and a row with no record gives an empty string; extra columns
	 * build a cell by kind, and the rest shift by extraTypes.length and wrap the model value as
	 * text.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= 0 && rowIndex < getRowCount() && columnIndex-2 < getColumnCount()) {
			LogRecord rec = model == null ? null : (LogRecord) model.getRecordAt(rowIndex);
			if (rec == null) {
				return "";
			}
			int index = columnIndex;
			if (index < extraTypes.length) {
				int type = extraTypes[index];
				switch (type) {
				case EXTERNAL_TYPE: {
					return createExternalData(rec, rowIndex);
				}
				case LINE_NUMBER_TYPE: {
					int line = rec.getLineNumber();
					// Stored line numbers are zero-based and shown one-based, so stored 41 shows
					// "42"; a negative line shows a blank.
					String str = line < 0 ? " " : String.valueOf(line+1);
					return new OCellData(str);
				}
				case SIMILAR_TYPE: {
					int count = rec.getSimilarSize();
					// The similar count excludes the record itself, so a count of 3 shows "(4)";
					// zero or less shows nothing.
					String sim = count <= 0 ? "" : "(" + String.valueOf(count+1) + ")"; 
					return new OCellData(sim);
				}
				case SOURCE_TYPE: {
					// The element id "source_<row>" and the log id are passed to the
					// zoomInToNewLog script to open the record in its originating log.
					String refId = new StringBuilder("source_").append(rowIndex).toString();
					String refKey = rec.getKey();
					String externalkey = null;
					Properties prop = rec.getMetaDataProp();
					if (prop != null) {
						// A non-empty sourceRef metadata value is the record's key in the source
						// log.
						String key = prop.getProperty("sourceRef", null);
						if (key != null && key.length() > 0) {
							externalkey = key;
						}
					}
					
					OCellData cell = null;
					DataReference ref = rec.getDataReference();
					// For a merged record only the first underlying reference is used; the name
					// prefers the customization's virtual name, then the name from update, then
					// the raw log id.
					if (ref instanceof MultiLogBrowingDataReference) {
						MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) ref;
						DataReference r = multiRef.getDataReferenceAt(0);
						if (r != null) {
							refKey = r.getKey();
							String logId = multiRef.getIDAt(0);
							String name = null;
							if (refKey != null && logId != null) {
								 
								if (cuman != null && (cuman instanceof MergeCustomizationManager)) {
									MergeCustomizationManager mcuman = (MergeCustomizationManager) cuman;
									HashMap logsIdToVirtualNames = mcuman.getLogsIdToVirtualNames();
									name = logsIdToVirtualNames == null || !logsIdToVirtualNames.containsKey(logId) ? null : (String)logsIdToVirtualNames.get(logId);
								}

								if (name == null || name.length() == 0) {
									name = (String) logsIdsToName.get(logId); 
								}
								if (name == null) {
									name = logId;
								}
								
								
								// When the record has a sourceRef and its log has a source log,
								// the link targets the source log with the sourceRef key instead.
								if (externalkey != null) {
									String id = (String) logsIdsToSource.get(logId);
									if (id != null && id.length() > 0) {
										logId = id;
										refKey = externalkey;
									}
								}
								cell = new OLinkedCellData(new StringBuilder("javascript:zoomInToNewLog('").append(refId).append("','").append(logId).append("');").toString(), name, "Log Zoom In", refId, refKey);
							}
						}
					} else if (lbmId != null && lbmId.length() > 0 && rec.getMetaDataProp() != null) { // single log
						// check if has source log browsing manager.
						String key = prop.getProperty("sourceRef", null);
						// For a single log, a link is made only when the record has a sourceRef
						// and this log maps to a source id; the name falls back to lbmId.
						if (key == null || key.length() == 0) {
							// no sourceRef
						} else {
							refKey = key; // using original ref if defined. 
							String sourceId = (String) logsIdsToSource.get(lbmId);
							if (sourceId != null && sourceId.length() > 0) {
								String logId = sourceId;
								String name = (String) logsIdsToName.get(sourceId);
								if (name == null) {
									name = lbmId;
								}
								cell = new OLinkedCellData(new StringBuilder("javascript:zoomInToNewLog('").append(refId).append("','").append(logId).append("');").toString(), name, "Log Zoom In", refId, refKey);
							}
						}

					}
					
					// Returns an empty cell rather than null when no link could be built.
					if (cell == null) {
						return new OCellData("");
					}
					return cell;
				}
				}
			} else {
				index -= extraTypes.length;
			}
			
			Object obj = model.getValueAt(rowIndex, index);
			OCellData result = new OCellData(obj == null ? "" : obj.toString());
			// special record types span the whole row
			if (rec.isSpecialType(2) || rec.isSpecialType(4)) {
				result.setColumnSpan(model.getColumnCount());
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Collects icons in render order: the unfit-pattern image for type 2, a zoom link when
	 * filtering, and a knowledge icon when the row has knowledge data, the last two skipped for
	 * type 4.
	 */
	protected OCellData createExternalData(LogRecord rec, int rowIndex) {
		ArrayList list = new ArrayList();
		
		if (rec.isSpecialType(2)) {
			list.add(new OImageCellData(unparsedImg, "The following line is unfit with pattern"));
		}
		if (showZoom && !rec.isSpecialType(4)) {
			String refId = new StringBuilder("ref_").append(rowIndex).toString();
			String refKey = rec.getKey();
			
			OLinkedCellData cell = null;
			
			// With a merge customization set to zoom into a single log, the link opens the first
			// underlying log at its own key; otherwise it falls back to zoomIn with the id
			// "ref_<row>" within the current view.
			if (cuman instanceof MergeCustomizationManager) {
				boolean zoomInToSingleLog = ((MergeCustomizationManager ) cuman).isZoomInToSingleLog();
				if (zoomInToSingleLog) {
					// zoom in to single log activated.
					DataReference ref = rec.getDataReference();
					if (ref instanceof MultiLogBrowingDataReference) {
						MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) ref;
						DataReference r = multiRef.getDataReferenceAt(0);
						if (r != null) {
							refKey = r.getKey();
							String logId = multiRef.getIDAt(0);
							if (refKey != null && logId != null) {
								cell = new OLinkedCellData(new StringBuilder("javascript:zoomInToNewLog('").append(refId).append("','").append(logId).append("');").toString(), "", "Zoom In", refId, refKey);
							}
						}
					}
				}
			}
			if (cell == null) {
				cell = new OLinkedCellData(new StringBuilder("javascript:zoomIn('").append(refId).append("');").toString(), "", "Zoom In", refId, refKey);
			}
			cell.setImage(zoominImg);
			list.add(cell);
		}
		if (this.showKnowledge && knowledgeResponse != null && !rec.isSpecialType(4)) {
			KnowledgeResponseData data = knowledgeResponse.getResultDataAt(rowIndex);
			// The icon appears only when the row's response holds at least one item; click shows
			// the knowledge and hover refreshes it.
			if (data != null && data.getAllResponseData().length > 0) {
				OImageCellData cell = null;
				if (cell == null) {
					cell = new OImageCellData(knowledgeImg, "Show Knowledge");
					cell.setOnClick(new StringBuilder("javascript:showKnowledge(this,").append(rowIndex).append(");").toString());
					cell.setOnMouseOver(new StringBuilder("javascript:updateKnowledge(this,").append(rowIndex).append(");").toString());
				}

				list.add(cell);
			}
		}
		return new OMultiCellData((OCellData[]) list.toArray(new OCellData[list.size()]));
	}
	
	public Object[] getRowColumns(int rowIndex) {
		return model == null ? null : model.getRowColumns(rowIndex);
	}

	public void sortGreatFirst(int columnIndex) {
		// The column index is shifted past the extra columns before delegating; a negative input
		// index is ignored.
		int index = columnIndex - extraTypes.length; 
		if (model != null && columnIndex >= 0) {
			model.sortGreatFirst(index);
		}
	}

	public void sortGreatLast(int columnIndex) {
		int index = columnIndex - extraTypes.length; 
		if (model != null && columnIndex >= 0) {
			model.sortGreatLast(index);
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (model != null && columnIndex >= 0) {
			model.setValueAt(aValue, rowIndex, columnIndex);
		}
	}
	
	public int getCellType(int rowIndex, int columnIndex) {
		return REGULAR_CELL_TYPE;
	}
	
	public int getCellExtraType(int columnIndex) {
		if (columnIndex < extraTypes.length) {
			return extraTypes[columnIndex];
		} 
		return -1;
	}
	
	public int getCellExtraCount() {
		return extraTypes.length;
	}
	
	/**
	 * A new model can change showZoom and the rows behind cached colors, so both caches are reset
	 * and extraTypes is rebuilt.
	 */
	public void setRecordMaskModel(RecordsMaskTableModel model) {
		this.model = model;
		this.showZoom = model != null && model.isUseFilter();
		lastRow = -1;
		lastBackRow = -1;
		updateExtraTypes();
	}
	
	public void setCustomizationManager(CustomizationManager _cuman) {
		this.cuman = _cuman;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
		// Image paths depend on the base directory and are rebuilt here.
		initProperties();
	}

	public boolean isWrapHeader() {
		return wrapHeader;
	}

	public void setWrapHeader(boolean wrapHeader) {
		this.wrapHeader = wrapHeader;
	}

	public KnowledgeResponse getKnowledgeResponse() {
		return knowledgeResponse;
	}

	public void setKnowledgeResponse(KnowledgeResponse knowledgeResponse) {
		this.knowledgeResponse = knowledgeResponse;
	}
	
	/**
	 * Returns null when no knowledge response is set.
	 */
	public KnowledgeResponseData getKnowledgeData(int rowIndex) {
		KnowledgeResponse res = getKnowledgeResponse();
		if (res != null) {
			return res.getResultDataAt(rowIndex);
		}
		return null;
	}
}
