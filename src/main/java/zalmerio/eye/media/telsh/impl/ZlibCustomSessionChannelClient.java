/*
 * Large-window channel that raises only the maximum window space, tenfold to 326480, and keeps the
 * 32648 packet size.
 */
package zalmerio.eye.media.telsh.impl;

/**
 * Custom SessionChannelClient class that just defines a larger maximum window space for when
 * the zlib compression mode is used.
 *
 */
public class ZlibCustomSessionChannelClient extends
		CustomSessionChannelClient {
	protected int getMaximumWindowSpace() {
    	return 326480;
	}
}
