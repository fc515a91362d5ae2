/*
 * A StringMask whose type is always "thread". The no-argument form names the column "Thread", and
 * a custom name keeps that type.
 */
package zalmerio.eye.data.masks;

/**
 * ThreadMask is to process columns of type "thread" (shown as text)
 */
public class ThreadMask extends StringMask {
	private static final long serialVersionUID = -2193457312580046124L;
	public static final String THREAD_MASK_TYPE = "thread";
	public static final String DEF_THREAD_COL_NAME = "Thread";

	public ThreadMask() {
		this(DEF_THREAD_COL_NAME);
	}

	public ThreadMask(String name) {
		super(name);
		setType(THREAD_MASK_TYPE);
	}
}
