/*
 * Carries either a pair of objects or a stream of objects to compare; subclasses add the data
 * their computation needs and, for a stream, override getNextObject.
 */
package zalmerio.eye.data.util.similarity.admin;

/**
 * What to compare: two objects (obj1 and obj2), or a series of objects given one at a time
 * (getNextObject), and the type of similarity (the factory key of SimilarityManager).
 */
public class SimilarityQuery implements Cloneable {
	protected Object obj1;
	protected Object obj2;
	protected String similarityType;

	public SimilarityQuery() {
	}

	public SimilarityQuery(Object obj1, Object obj2) {
		this.obj1 = obj1;
		this.obj2 = obj2;
	}

	public Object getObj1() {
		return obj1;
	}

	public void setObj1(Object obj1) {
		this.obj1 = obj1;
	}

	public Object getObj2() {
		return obj2;
	}

	public void setObj2(Object obj2) {
		this.obj2 = obj2;
	}

	public String getSimilarityType() {
		return similarityType;
	}

	public void setSimilarityType(String similarityType) {
		this.similarityType = similarityType;
	}

	/**
	 * @return the next object to compare, null when there is none (none by default)
	 */
	public Object getNextObject() {
		// With this default, a loop that reads objects until null ends at once.
		return null;
	}

	public Object clone() {
		try {
			// Object.clone copies fields only, so a clone shares obj1 and obj2 with the original;
			// the catch is never reached because the class is Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
