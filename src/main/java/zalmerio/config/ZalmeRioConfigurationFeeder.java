package zalmerio.config;

/**
 * Gives settings from outside the configuration files (a site's own class, named by the mail
 * section's feed class attribute).
 */
public interface ZalmeRioConfigurationFeeder
{
	/**
	 * @return the SMTP host, or null to keep the configured one
	 */
	public String getSmtpHost();
}
