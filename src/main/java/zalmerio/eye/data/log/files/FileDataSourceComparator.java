/*
 * Orders file references by byte pointer when both have one, and by line number as soon as either
 * has a negative pointer. A null sorts after any reference.
 */
package zalmerio.eye.data.log.files;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders FileDataReference objects by their position in the file: by pointer, or by line number
 * when one of them has no pointer. Nulls sort last.
 */
public class FileDataSourceComparator implements Comparator, Serializable {
	private static final long serialVersionUID = -7049580393000436839L;

	public int compare(Object o1, Object o2) {
		if (o1 == o2)
			return 0;
		if (o2 == null)
			return -1;
		if (o1 == null)
			return 1;
		FileDataReference ref1 = (FileDataReference) o1;
		FileDataReference ref2 = (FileDataReference) o2;
		long diff;
		if (ref1.getPointer() < 0 || ref2.getPointer() < 0)
			diff = (long) ref1.getLineNumber() - ref2.getLineNumber();
		else
			diff = ref1.getPointer() - ref2.getPointer();
		// The difference is kept in a long and reduced to its sign, so a large gap cannot overflow
		// the int result. For example, pointers 5000000000 and 1 give 1.
		return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	}
}
