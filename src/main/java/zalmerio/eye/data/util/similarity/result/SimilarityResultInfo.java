/*
 * Empty serializable base type for extra data attached to result objects.
 */
package zalmerio.eye.data.util.similarity.result;

import java.io.Serializable;

public abstract class SimilarityResultInfo implements Serializable {

}
