/*
 * Combines an ordered array of data references into one reference whose key contains the full key
 * of every element, so the whole group can be rebuilt from one string. Writing and reading must
 * stay in step: getKeyParameters emits the local parameters, then the count, then each child key,
 * and initFromKey consumes tokens in that same order.
 */
package zalmerio.eye.data.source;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class MultiDataReference extends DataReference {
  private static final long serialVersionUID = -4753763825654220859L;
  /**
   * Entries may be null; they are written as a blank token and read back as null.
   */
  protected DataReference[] references ;

  public MultiDataReference() {
    this(new DataReference[0]);
  }

  public MultiDataReference(DataReference[] references) {
    setDataReferences(references);
  }

  public void setDataReferences(DataReference[] references) {
    this.references = references;
  }

  public DataReference[] getDataReferences() {
    return references;
  }

  public int getDataReferenceCount() {
    return references.length;
  }

  public DataReference getDataReferenceAt(int index) {
    // Returns null when the array is null or the index is at or past its end.
    if (references != null && references.length > index) {
      return references[index];
    } else {
      return null;
    }
  }

  public void setDataReferenceAt(DataReference ref,int index) {
    references[index] = ref;
  }

  public void addDataReference(DataReference ref) {
    DataReference[] oldRefs = getDataReferences();
    // Builds a new array one element longer and copies the old entries, so each add costs time
    // linear in the count.
    DataReference[] newRefs = new DataReference[oldRefs.length + 1];
    System.arraycopy(oldRefs,0,newRefs,0,oldRefs.length);
    newRefs[oldRefs.length] = ref;
    setDataReferences(newRefs);
  }

  protected String getKeyParameters() {
    StringBuffer result = new StringBuffer(super.getKeyParameters());
    addParameterToKey(result,getLocalParameters());
    addParameterToKey(result,getDataReferencesKeys());
    return result.toString();
  }

  protected String getLocalParameters() {
    return "";
  }

  protected String getDataReferencesKeys() {
    StringBuffer buffer = new StringBuffer();
    // add the count, followed by the key of each dataReference
    int count = getDataReferenceCount();
    // For children with keys p.A*;*5 and null, the result is 2*;*p.A*;*5*;* followed by a space.
    addParameterToKey(buffer,String.valueOf(count));
    for (int i = 0 ;i < count ; i++) {
      addDataReferencesKeyAt(buffer,i);
    }
    return buffer.toString();
  }

  protected void addDataReferencesKeyAt(StringBuffer buffer,int index) {
    String key = references[index] == null ? " " : references[index].getKey();
    addParameterToKey(buffer,key);
  }

  public void initFromKey(StringTokenizer tokens) {
    super.initFromKey(tokens);
    initLocalParameters(tokens);
    initDataReferences(tokens);
  }

  public void initLocalParameters(StringTokenizer tokens) {

  }

  public void initDataReferences(StringTokenizer tokens) {
    ArrayList list = new ArrayList();
    // Each child is rebuilt by createInstanceFromKey on the shared tokenizer, which reads the
    // child's class name and lets the child consume its own parameters. The loop stops early if
    // tokens run out, leaving fewer than count entries.
    int count = Integer.parseInt(tokens.nextToken());
    int i=0;
    while (tokens.hasMoreTokens() && (i++ < count)) {
      DataReference ref = createInstanceFromKey(tokens);
      list.add(ref);
    }
    setDataReferences((DataReference[])list.toArray(new DataReference[list.size()]));
  }
  
  public void updateStartOfRecordFromReferences() {
    // The flag is true only when every non-null child starts a record; null children are skipped,
    // and an empty array gives true.
    for (int i=0; i<references.length; i++) {
      if (references[i] != null && !references[i].isStartOfRecordDataReference()) {
        setStartOfRecordDataReference(false);
        return;
      }
    }
    setStartOfRecordDataReference(true);
  }
}
