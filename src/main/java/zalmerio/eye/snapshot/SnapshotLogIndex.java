/*
 * Keeps the per-file indexes of a snapshot's logs in insertion order, with a second map keyed by
 * file path. addFileIndex keeps both structures updated. Lookups by time walk the list, and
 * lookups by path use the map.
 */
package zalmerio.eye.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SnapshotLogIndex implements Serializable {

	static final long serialVersionUID = -3878673735135246738L;
	protected ArrayList filesIndexes = new ArrayList();
	protected HashMap filesIndexesMap = new HashMap();

	/**
	 * indexOf relies on SnapshotLogFileIndex.equals, so an equal index replaces the old one in
	 * place and keeps its list position. The map entry is always rewritten under the new path.
	 */
	public void addFileIndex(SnapshotLogFileIndex fileIndex) {

		int index = filesIndexes.indexOf(fileIndex);

		if (index >= 0) {
			filesIndexes.set(index, fileIndex);
			filesIndexesMap.put(fileIndex.getFilePath(), fileIndex);
		} else {
			filesIndexes.add(fileIndex);
			filesIndexesMap.put(fileIndex.getFilePath(), fileIndex);
		}
	}

	/**
	 * Treats list order as time order and returns the first index whose range holds the time. A
	 * time in a gap maps to the preceding file, and a time before all files maps to the first
	 * file. Example with ranges [10,20] and [30,40]: time 25 gives the first, 5 gives the first,
	 * and 50 gives the last.
	 */
	public SnapshotLogFileIndex getFileIndexByTime(long time) {

		if (filesIndexes.size() == 0)
			return null;

		SnapshotLogFileIndex result = null;

		for (int i = 0; i < filesIndexes.size(); i++) {
			SnapshotLogFileIndex fileIndex = (SnapshotLogFileIndex) filesIndexes
					.get(i);

			if (time < fileIndex.getStartTime()) {
				if (result != null)
					return result;

				return fileIndex;
			} else if (time <= fileIndex.getEndTime()) {
				return fileIndex;
			}

			result = fileIndex;
		}

		return result;
	}

	public SnapshotLogFileIndex getFileIndexByPath(String path) {
		return (SnapshotLogFileIndex) filesIndexesMap.get(path);
	}

}
