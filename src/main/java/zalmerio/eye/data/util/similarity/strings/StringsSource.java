package zalmerio.eye.data.util.similarity.strings;

/**
 * Gives strings to compare, one at a time.
 */
public interface StringsSource {
	/**
	 * @return the next string, null when there is none
	 */
	public String nextString();
}
