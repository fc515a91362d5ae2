/*
 * Connects an SSH client whose transport is a CustomTransportProtocolClient, and remembers the
 * preferred server-to-client compression name. connect must run first, because it sets the
 * compression name and builds the transport, authentication and connection protocols that
 * openSessionChannel relies on. When a session request asks for large windows, openSessionChannel
 * builds a CustomSessionChannelClient, or a ZlibCustomSessionChannelClient for "zlib". It gives
 * that channel a configured minimum window space and opens it on the connection. Otherwise the
 * library's default session channel is opened.
 */
package zalmerio.eye.media.telsh.impl;

import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.SshException;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolClient;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;
import com.sshtools.j2ssh.connection.ChannelEventListener;
import com.sshtools.j2ssh.connection.ConnectionProtocol;
import com.sshtools.j2ssh.forwarding.ForwardingClient;
import com.sshtools.j2ssh.net.TransportProvider;
import com.sshtools.j2ssh.net.TransportProviderFactory;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.HostKeyVerification;

import java.io.IOException;
import java.net.UnknownHostException;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.media.telsh.TelShSessionRequest;

/**
 * Custom sshclient that makes sure the CustomTransportProtocolClient is used,
 * allowing the compression to be used.
 *
 */
public class CustomSshClient extends SshClient {

    /**
     * Null until connect runs. While it is null or empty, large-window channels keep the 1024
     * minimum window space and are never the zlib variant.
     */
    protected String compression = null;

    /**
     * @inheritDoc
     */
    public void connect(SshConnectionProperties properties,
                        int connectTimeout,
                        HostKeyVerification hostVerification)
            throws UnknownHostException, IOException {
        TransportProvider provider = TransportProviderFactory.connectTransportProvider(
                properties,
                this.socketTimeout);
        this.compression = properties.getPrefSCComp();
        // Create and attach the transport protocol
        this.transport = new CustomTransportProtocolClient(hostVerification);
        this.transport.addEventHandler(this.eventHandler);

        // Started before requestService below, which sends the authentication service request over
        // this transport.
        this.transport.startTransportProtocol(provider, properties);

        // Create and attach the authentication protocol
        this.authentication = new AuthenticationProtocolClient();
        this.authentication.addEventListener(this.eventHandler);
        this.transport.requestService(this.authentication);
        // Only created here; openSessionChannel later opens channels on it.
        this.connection = new ConnectionProtocol();
        if (this.useDefaultForwarding) {
            this.forwarding = new ForwardingClient(this.connection);
        }
    }

	public SessionChannelClient openSessionChannel(
	        ChannelEventListener eventListener)
	        throws IOException {
		// A null request always takes the default-channel branch of the two-argument overload.
		return openSessionChannel(eventListener, null);
    }

	/**
	 * Opens a session channel, using a custom channel with larger windows when requested.
	 * @param eventListener
	 * @param sessionRequest
	 * @return the opened session channel
	 * @throws IOException
	 */
	public SessionChannelClient openSessionChannel(
	        ChannelEventListener eventListener, TelShSessionRequest sessionRequest)
	        throws IOException {
		// If large windows were requested custom channel
		if (sessionRequest != null && sessionRequest.isLargeWindows()) {
			 // 4 - authentication completed
			 if (authenticationState != 4) {
		            // Any authentication state other than 4 fails before a channel is created or
		            // the connection is asked to open one.
		            throw new SshException("Authentication has not been completed!");
		        }

		        CustomSessionChannelClient session = new CustomSessionChannelClient();
		        if (compression!=null && compression.length()>0) {
		        	if (compression.equals("zlib")) {
		        		// Only the exact name "zlib" gets the larger maximum window. Any other
		        		// non-empty name keeps the 32648 window but still gets a configured
		        		// minimum.
		        		session = new ZlibCustomSessionChannelClient();
		        	}

		        	//Minimum window size for the compression type is read from the configuration.
		            PropertyManager mgr = Configuration.getInstance().getPropertiesManager();
		            // Example: with compression "zlib" the key is
		            // media.ssh.session.minimumWindowSpace.zlib, and 1024 is used when that
		            // property is absent.
		            session.setMinimumWindowSpace(mgr.getPropertyAsInt("media.ssh.session.minimumWindowSpace." + compression, 1024));
		        }
		        // The listener is added before openChannel so it is already attached when the
		        // channel opens.
		        session.addEventListener(activeChannelListener);

		        // Open the session, see if we get a success
		        if (!connection.openChannel(session, eventListener)) {
		            throw new SshException("The server refused to open a session");
		        }

		        return session;
		}
		// Use the default channel - smaller window size
		else {
			return super.openSessionChannel(eventListener);
		}
	}
}
