/*
 * Exposes the set of records a matcher has found.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashSet;

public interface RecordsMatcher {
  public HashSet getMatchedRecords();
}
