package zalmerio.eye.media.ftp;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

/**
 * Accepts only accounts whose type equals FTPAccount.TYPE_FTP, the value FTPAccount.getType
 * returns.
 */
public class FTPAccountFilter implements AddressFilter { 

	public boolean isAccepted(Account acc) {
		return acc.getType().equals(FTPAccount.TYPE_FTP);
	}

}
