/*
 * Transport protocol client that also sets up compression each time new keys are installed. After
 * the superclass sets up ciphers and MACs, it creates compression objects for the negotiated
 * outgoing and incoming algorithms and attaches them to the matching algorithm sets.
 */
package zalmerio.eye.media.telsh.impl;

import com.sshtools.j2ssh.transport.AlgorithmInitializationException;
import com.sshtools.j2ssh.transport.AlgorithmNotAgreedException;
import com.sshtools.j2ssh.transport.AlgorithmNotSupportedException;
import com.sshtools.j2ssh.transport.AlgorithmOperationException;
import com.sshtools.j2ssh.transport.HostKeyVerification;
import com.sshtools.j2ssh.transport.TransportProtocolClient;
import com.sshtools.j2ssh.transport.TransportProtocolException;
import com.sshtools.j2ssh.transport.compression.SshCompression;
import com.sshtools.j2ssh.transport.compression.SshCompressionFactory;

/**
 * Custom transport protocol client used to overwrite compression init to add compression.
 * Overrides setupNewKeys to add compression if necessary.
 *
 */
public class CustomTransportProtocolClient extends TransportProtocolClient {

    /**
     * Creates the transport protocol client
     * @param hosts host key verification
     * @throws TransportProtocolException
     */
    public CustomTransportProtocolClient(HostKeyVerification hosts)
        throws TransportProtocolException {
        super(hosts);
    }

    /**
     * Override setupNewKeys and add the compression
     */
    protected void setupNewKeys(byte[] encryptCS,
                                byte[] encryptCSIV,
                                byte[] encryptSC,
                                byte[] encryptSCIV,
                                byte[] macCS,
                                byte[] macSC)
        throws AlgorithmNotAgreedException,
               AlgorithmOperationException,
               AlgorithmNotSupportedException,
               AlgorithmInitializationException {
        // The superclass installs the new keys first; compression is then added to the same
        // outgoing and incoming algorithm sets.
        super.setupNewKeys(
    		encryptCS,
            encryptCSIV,
            encryptSC,
            encryptSCIV,
            macCS,
            macSC);
        String comp = this.getOutputStreamCompAlgorithm();
        // A null result means no compression object is attached for this direction.
        SshCompression compression = SshCompressionFactory.newInstance(comp);

        if (compression != null) {
        	// 1 - outgoing stream
        	compression.init(1, -1);
        	algorithmsOut.setCompression(compression);
        }

        // The incoming direction is handled the same way, using the input-stream algorithm name.
        comp = this.getInputStreamCompAlgortihm();
        compression = SshCompressionFactory.newInstance(comp);

        if (compression != null) {
        	// 0 - incoming stream
        	compression.init(0, -1);
        	algorithmsIn.setCompression(compression);
        }
    }
}
