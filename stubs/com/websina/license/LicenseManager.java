/*
 * Stand-in for the LicenseManager base class of the websina licence library: what a licence
 * manager tells of its licence.
 */
package com.websina.license;

import java.security.GeneralSecurityException;

public abstract class LicenseManager
{
	/**
	 * @return true when the licence's signature was made with the licensor's key
	 */
	public abstract boolean isValid() throws GeneralSecurityException;

	/**
	 * @return the days left before the licence expires
	 */
	public abstract int daysLeft();

	public abstract String getFeature(String key);
}
