/*
 * Tests SCPService against an Apache SSHD server that is started once for the class and offers
 * only DH group 1, 3DES or Blowfish CBC, HMAC-SHA1 and RSA signatures. Setup points user.home at a
 * temporary folder and writes the server's host key into that folder's .ssh/known_hosts. Both
 * local and remote paths sit inside the same folder, because the server serves the native file
 * system. Each call builds a fresh service through service(password), and only the login
 * banco/secreto is accepted.
 */
package coop.bancocredicoop.service.ssh;

import static org.junit.Assert.*;

import coop.bancocredicoop.common.exception.ServiceException;

import com.sshtools.j2ssh.sftp.SftpFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SCPServiceTest {

	/**
	 * Shared by every test and stopped in stopServer. Folder also holds the files the tests write.
	 */
	private static SshServer server;
	private static Path folder;

	/** A real SSH server on 127.0.0.1:22 that speaks the old algorithms j2ssh offers. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Each list holds only the named algorithms, so a client must agree on exactly these.
		// DH2KEX turns the dhg1 entry into a server-side key exchange.
		server = ServerBuilder.builder()
				.keyExchangeFactories(NamedFactory.setUpTransformedFactories(false, Collections.singletonList(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX))
				.cipherFactories(Arrays.<NamedFactory<Cipher>>asList(BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc))
				.macFactories(Collections.singletonList(BuiltinMacs.hmacsha1))
				.signatureFactories(Collections.singletonList(BuiltinSignatures.rsa)).build();
		server.setHost("127.0.0.1");
		// A fixed low port: start fails if another server already listens on 22 or the process may
		// not bind it.
		server.setPort(22);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		server.setKeyPairProvider(keys);
		// The refused-password test depends on any other password failing here.
		server.setPasswordAuthenticator((user, password, session) -> "banco".equals(user) && "secreto".equals(password));
		server.setCommandFactory(new ScpCommandFactory());
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Remote paths are real paths on this machine, so the tests check copies with Files
		// directly.
		server.setFileSystemFactory(new NativeFileSystemFactory());
		server.start();
		// trust the server's key the way a user does
		folder = Files.createTempDirectory("scp");
		// Changes user.home for the whole JVM, not just this class.
		System.setProperty("user.home", folder.toString());
		// Returns the RSA key generated when the server started, the one it presents to clients.
		KeyPair key = keys.loadKeys(null).iterator().next();
		Files.createDirectories(folder.resolve(".ssh"));
		Files.write(folder.resolve(".ssh/known_hosts"), ("localhost,127.0.0.1 " + PublicKeyEntry.toString(key.getPublic())).getBytes());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static SCPService service(String password) throws ServiceException {
		SCPService service = new SCPService();
		service.setHost("127.0.0.1");
		service.setUser("banco");
		// setPassword receives the text form of what encryptPassword returns, not the plain
		// password.
		service.setPassword(service.encryptPassword(password).toString());
		return service;
	}

	/**
	 * ls returns an untyped List, so each element is cast to SftpFile. Any other element type
	 * throws ClassCastException.
	 */
	private static List<String> names(List files) {
		List<String> names = new ArrayList<>();
		for (Object file : files) {
			names.add(((SftpFile) file).getFilename());
		}
		return names;
	}

	@Test
	public void copiesFilesAndListsTheRemoteFolder() throws Exception {
		Path local = Files.write(folder.resolve("local.txt"), "extracto".getBytes());
		Path remote = Files.createDirectories(folder.resolve("remote"));
		// Exercises both call styles: the chained from/to/cp and the two-argument cp.
		service("secreto").from(local.toString()).to(remote.resolve("uno.txt").toString()).cp();
		service("secreto").cp(local.toString(), remote.resolve("dos.txt").toString());
		assertEquals("extracto", new String(Files.readAllBytes(remote.resolve("uno.txt"))));
		assertEquals("extracto", new String(Files.readAllBytes(remote.resolve("dos.txt"))));
		// containsAll lets the listing hold entries beyond the two copied files.
		assertTrue(names(service("secreto").ls(remote.toString())).containsAll(Arrays.asList("uno.txt", "dos.txt")));
	}

	@Test
	public void aMissingLocalFileIsAServiceError() throws Exception {
		String missing = folder.resolve("no-existe.txt").toString();
		try {
			service("secreto").cp(missing, folder.resolve("x.txt").toString());
			fail();
		} catch (ServiceException e) {
			assertEquals("Se produjo un error copiando el archivo", e.getMessage());
			// The exception's info map records the source path under the key "From:".
			assertEquals(missing, e.getInfo().get("From:"));
		}
	}

	@Test
	public void aRefusedPasswordIsAServiceError() throws Exception {
		Path local = Files.write(folder.resolve("otro.txt"), "x".getBytes());
		try {
			service("otra").cp(local.toString(), folder.resolve("nunca.txt").toString());
			fail();
		} catch (ServiceException e) {
			assertEquals("Se produjo un error copiando el archivo", e.getMessage());
		}
		// A refused login must leave no file at the destination.
		assertFalse(new File(folder.toFile(), "nunca.txt").exists());
		try {
			service("otra").ls(folder.toString());
			fail();
		} catch (ServiceException e) {
			assertEquals("Se produjo un error listando el directorio/archivo", e.getMessage());
		}
	}
}
