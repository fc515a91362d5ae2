/*
 * Fills a list model with column choices from a record mask, where each entry's value is a
 * comma-joined list of column indexes and its label is the matching comma-joined column names.
 * Given selectedIndexes, each selection becomes one entry, and the one equal to allColumnsId
 * becomes the all-columns entry. With no selection, an optional all-columns entry comes first,
 * then one entry per mask column.
 */
package zalmerio.eye.site.ui.grid.models;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.site.ui.grid.ListTableModel;

public class ColumnsListModel extends ListTableModel {

	protected RecordMask mask = null;
	protected String[] selectedIndexes = null;
	protected String allColumnsName = null;
	protected String allColumnsId = null;

	public void init() {
		initData();
	}

	/**
	 * Columns and indexes run in parallel, and null columns are skipped in both. For indexes 0,x,2
	 * where x fails to resolve, the entry is 0,2 with two names; nothing is added if every column
	 * is null.
	 */
	protected void addMaskColumns(MaskColumn[] columns, String[] indexes) {
		if (columns != null) {
			StringBuffer buffer = new StringBuffer();
			StringBuffer idsBuffer = new StringBuffer();
			for (int i = 0; i < columns.length; i++) {
				if (columns[i] != null) {
					if (buffer.length() > 0) {
						buffer.append(",");
						idsBuffer.append(",");
					}
					buffer.append(columns[i].getName());
					idsBuffer.append(indexes[i]);
				}
			}
			if (buffer.length() > 0)
				addValue(idsBuffer.toString(), buffer.toString());
		}
	}

	protected void initData() {
		if (mask == null)
			return;
		if (selectedIndexes != null) {
			for (int i = 0; i < selectedIndexes.length; i++) {
				if (allColumnsId != null
						&& selectedIndexes[i].equals(allColumnsId)) {
					addValue(allColumnsId == null ? "" : allColumnsId,
							allColumnsName);
					continue;
				}
				String[] indexes = selectedIndexes[i].split(",");
				MaskColumn[] columns = new MaskColumn[indexes.length];
				// A bad index or a failing lookup is ignored and leaves a null slot, which
				// addMaskColumns drops.
				for (int j = 0; j < indexes.length; j++) {
					try {
						int index = Integer.parseInt(indexes[j]);
						columns[j] = mask.getMaskColumn(index);
					} catch (Exception e) {
					}
				}
				addMaskColumns(columns, indexes);
			}
		} else {
			// In this branch an empty allColumnsId is also skipped, while the selection branch
			// only checks it for null.
			if (allColumnsId != null && allColumnsId.length() > 0)
				addValue(allColumnsId == null ? "" : allColumnsId,
						allColumnsName);
			MaskColumn[] columns = mask.getMaskColumns();
			for (int i = 0; i < columns.length; i++) {
				addMaskColumns(new MaskColumn[] { columns[i] },
						new String[] { String.valueOf(i) });
			}
		}
	}

	public RecordMask getMask() {
		return mask;
	}

	public void setMask(RecordMask mask) {
		this.mask = mask;
	}

	public String[] getSelectedIndexes() {
		return selectedIndexes;
	}

	public void setSelectedIndexes(String[] selectedIndexes) {
		this.selectedIndexes = selectedIndexes;
	}

	public String getAllColumnsName() {
		return allColumnsName;
	}

	public void setAllColumnsName(String allColumnsName) {
		this.allColumnsName = allColumnsName;
	}

	public String getAllColumnsId() {
		return allColumnsId;
	}

	public void setAllColumnsId(String allColumnsId) {
		this.allColumnsId = allColumnsId;
	}
}
