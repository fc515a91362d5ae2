/*
 * Marks a file location as reached over SSH and restricts its account to a TelnetAccount.
 */
package com.zalmerio.logcollection.locations.ssh;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.telsh.TelnetAccount;

public class SSHLocationInfo extends FileLocationInfo{

	private static final long serialVersionUID = 2395384683111751101L;
	public final static String SSH_TYPE = "SSH";
	
	public String getType(){
		return SSH_TYPE;
	}
	
	public TelnetAccount getTelnetAccount(){
		Account acc = super.getAccount();
		
		if (acc instanceof TelnetAccount){
			return (TelnetAccount)acc;
		}
		return null;
	}
	
	/**
	 * Returns null when the stored account is not a TelnetAccount.
	 */
	public Account getAccount(){
		return getTelnetAccount();
	}
	
	/**
	 * Any other account, null included, is silently ignored and the previous account is kept.
	 */
	public void setAccount(Account account){
		if (account instanceof TelnetAccount){
			super.setAccount(account);
		}
	}
}
