/*
 * Orders references that span several files: first by the position of each reference's file name
 * in a name-to-index map, then, within the same file, by FileDataSourceComparator on the first
 * inner reference.
 */
package zalmerio.eye.data.log.files;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MultiFileDataSourceComparator implements Comparator, Serializable {
  static final long serialVersionUID = 8020864527027269859L;

  /**
   * Values must be Integer indexes; getDataSourceIndexByKey casts them.
   */
  protected Map map = new HashMap();

  protected FileDataSourceComparator fsComp = new FileDataSourceComparator();

  public MultiFileDataSourceComparator() {
  }

  public MultiFileDataSourceComparator(Map map) {
    this.map = map;
  }

  public int compare(Object o1, Object o2) {
    if (o1 == o2) return 0;
    // A null sorts after any non-null reference.
    if (o2 == null) return -1;
    if (o1 == null) return 1;

    MultiFilesDataReference ref1 = (MultiFilesDataReference) o1;
    MultiFilesDataReference ref2 = (MultiFilesDataReference) o2;

    int index1 = getDataSourceIndexByKey(ref1.fileName);
    int index2 = getDataSourceIndexByKey(ref2.fileName);

    // Two names missing from the map both get -1 and compare as equal. A missing name sorts before
    // every mapped one.
    if (index1 == index2 && index1 >= 0) { // same index
      return fsComp.compare(ref1.getDataReferences()[0], ref2.getDataReferences()[0]);
    }
    else {
      int diff = index1 - index2;
      return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }
  }

  protected int getDataSourceIndexByKey(String key) {
    Integer result = (Integer) map.get(key);
    return result == null ? -1 : result;
  }
}
