/*
 * Builds and starts an Apache MINA sshd server limited to a Diffie-Hellman group 1 key exchange,
 * 3DES or Blowfish CBC ciphers, HMAC-SHA1 and RSA signatures. It uses a generated host key and
 * accepts a single user and password.
 */
package zalmerio.eye.site;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * Test support: an SSH server on loopback (Apache MINA sshd) that runs each command of an exec
 * channel, and each shell, with /bin/sh, offering the old algorithms the j2ssh 0.2.9 client of the
 * product speaks.
 */
public class SshTestServer
{
	/** Starts a server accepting user/password on a free loopback port; stop it with stop(). */
	public static SshServer start(File dir, final String user, final String password) throws Exception
	{
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 takes a free port, which callers read afterwards with getPort().
		sshd.setPort(0);
		// Each of these lists replaces the server's defaults, so a client must speak these exact
		// algorithms.
		sshd.setKeyExchangeFactories(Collections.unmodifiableList(Arrays.asList(
				ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1))));
		sshd.setCipherFactories(Arrays.asList(BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc));
		sshd.setMacFactories(Arrays.asList(BuiltinMacs.hmacsha1));
		sshd.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa));
		// The host key is generated on first use and kept in dir/hostkey.ser, and later starts in
		// the same directory reuse it.
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(dir, "hostkey.ser").toPath());
		keys.setAlgorithm("RSA");
		keys.setKeySize(1024);
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		// An exec request runs its command text through /bin/sh -c, so pipes and redirections
		// work, and the output goes back over the channel.
		sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
		sshd.setShellFactory(new ProcessShellFactory("sh", "/bin/sh"));
		sshd.start();
		return sshd;
	}
}
