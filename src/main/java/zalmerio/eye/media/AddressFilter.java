/*
 * One-method callback: an implementation returns true for every account it keeps.
 */
package zalmerio.eye.media;

/**
 * Selects accounts of the address book, see AddressBook.getAccountsByFilter
 */
public interface AddressFilter
{
	public boolean isAccepted(Account acc);
}
