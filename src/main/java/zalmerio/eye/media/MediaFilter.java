/*
 * One-method callback: an implementation returns true for every medium it keeps.
 */
package zalmerio.eye.media;

/**
 * Selects media objects by their kind
 */
public interface MediaFilter
{
	public boolean isAccepted(Media med);
}
