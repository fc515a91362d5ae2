/*
 * Steps through the managed sources one index at a time, as if they formed a single sequence.
 */
package zalmerio.eye.data.source;

/**
 * Responsible for managing collection of LinearDataSource as they where one
 * big LinearDataSource.
 **/
public class LinearMultiDataSourceManager extends MultiDataSourceManager {

  public boolean isFirst() {
    // Position -1, meaning no current source, counts as both first and last, so goNext and goPrev
    // return false and leave it at -1.
    if (position != -1 && position != 0) {
      return false;
    }
    return true;
  }

  public boolean isLast() {
    if (position != -1 && position != dataSources.length - 1) {
      return false;
    }
    return true;
  }

  public void goFirst() {
    if (position != -1) {
      setPosition(0);
    }
  }

  public void goLast() {
    if (position != -1) {
      setPosition(dataSources.length - 1);
    }
  }

  public boolean goNext() throws Exception {
    if (!isLast()) {
      // With three sources at position 1, this moves to 2 and returns true; a further call finds
      // isLast true and returns false.
      setPosition(position + 1);
      return true;
    }
    return false;
  }

  public boolean goPrev() throws Exception {
    if (!isFirst()) {
      setPosition(position - 1);
      return true;
    }
    return false;
  }

}
