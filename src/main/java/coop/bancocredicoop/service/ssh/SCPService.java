/*
 * Copies a local file to a remote host over SCP and lists remote directories over SFTP; each call
 * opens its own SSH connection and closes it in finally. Host, user, timeout and password come
 * from setters and must be set before use. The password is held as the decimal form of a
 * DES-encrypted BigInteger, which encryptPassword produces and connect decrypts just before
 * password authentication. The fluent from and to setters supply the paths for the no-argument cp.
 */
package coop.bancocredicoop.service.ssh;

import com.sshtools.j2ssh.ScpClient;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.SshException;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SCPService implements SSHService {
	
	private static Logger logger = Logger.getLogger(SCPService.class);
	
	/**
	 * Source and target kept by from() and to() for cp(); cp(String,String) uses its parameters
	 * and reads these fields only in its log lines.
	 */
	private String from;
	private String to;
	
	/**
	 * Decimal string of the BigInteger returned by encryptPassword, not the clear password.
	 */
	private String password;
	private String user;
	private String  host;

	
	/**
	 * Passed to setSocketTimeout on every connect; setTimeout replaces it.
	 */
	private int timeout = 30000;
	

	/*
	 * Clave DES fija con la que se cifran las passwords guardadas en la configuracion.
	 */
	static byte[] keyBytes;
	/**
	 * Built once for the class and shared by encryptPassword and decryptPassword, so stored
	 * passwords decrypt only with this same key.
	 */
	static SecretKeySpec key;
	
	static {
		
		// Registers the BouncyCastle provider that both ciphers request by the name "BC"; without
		// it Cipher.getInstance would fail.
		Security.addProvider(new BouncyCastleProvider());
		
		keyBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		key = new SecretKeySpec(keyBytes, "DES");
	}
	
	public SCPService from(String fromFile){
		this.from = fromFile;
		return this;
	}
	public SCPService to(String toFile){
		this.to = toFile;
		return this;
	}
	
	protected BigInteger encryptPassword(String data) throws ServiceException {
		
		try {
			
			Cipher cipher = Cipher.getInstance("DES", "BC");
			
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The ciphertext bytes are read as a signed BigInteger; its toString is the form that
			// setPassword expects and connect parses back.
			return new BigInteger(cipher.doFinal(data.getBytes()));
			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw ExceptionFactory.createServiceException("Se produjo un error encriptando la password");
		}
	}
	
	
	private int connect(SshClient ssh) throws IOException, GeneralSecurityException{

		ssh.setSocketTimeout(timeout);
		SshConnectionProperties properties = new SshConnectionProperties();
		properties.setHost(host);
		properties.setPrefPublicKey("ssh-dss");

		ssh.connect(properties);

		// Authenticate the user using the selected algorithm
		PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
		pwd.setUsername(user);
		
		// decript the password just before we send it
		String pass = decryptPassword(new BigInteger(password));
		pwd.setPassword(pass);

		logger.debug("Password connect: Autenticando...");
		// Returns the protocol state instead of throwing when credentials are rejected; callers
		// compare it with AuthenticationProtocolState.COMPLETE.
		return ssh.authenticate(pwd);
	}
	
	public void cp(String from, String to) throws ServiceException{

		SshClient ssh = null;
		try {
			ssh = new SshClient();
			int result = connect(ssh);
			
			// Any other state becomes an SshException below, which the catch wraps together with
			// the from and to paths.
			if (result == AuthenticationProtocolState.COMPLETE) {
				
				logger.debug("Conexion establecida! conectado a " + user + "@" + host);
				
				if (!ssh.isConnected())
					throw new SshException("La sesion ha caducado.");
				
				// Open the SCP client
				String parent = from.substring(0, from.lastIndexOf("/"));
				// The path is cut at its last slash: "/tmp/out/a.txt" gives parent "/tmp/out",
				// which is opened as the SCP client's local directory, and child "a.txt", the name
				// put to the remote target. A path with no slash fails in substring and is
				// reported as a copy error.
				String child = from.substring(from.lastIndexOf("/") + 1);
				File parentFile = new File(parent);
				ScpClient scp = ssh.openScpClient(parentFile);
				//** log de archivos a transferir **
				if (parentFile.exists()) {
					logger.debug("Abriendo el directorio "+parent);
				}else {
					logger.debug("No existe el directorio "+parent);	
				}
				// These existence checks only log; the put is attempted either way.
				if (new File(from).exists()){
					logger.debug("Abriendo el archivo "+this.from);
				}else{
					logger.debug("No existe el archivo "+this.from);	
				}
				//** Transfer one or more files **
				scp.put(child,to,false);
			} else {
				throw new SshException("No se pudo autenticar a " + user + "@" + host);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw ExceptionFactory.createServiceException("Se produjo un error copiando el archivo",e)
								  .addInfo("to:",to)
								  .addInfo("From:",from);
		} finally {
			// Runs on success and on failure alike, so each call ends its own session.
			ssh.disconnect();
		}
	}

	@Override
	public void cp() throws ServiceException {
		// Relies on from() and to() having been called first; unset values reach cp(String,String)
		// as null.
		cp(from,to);
		
	}
	@Override
	public List ls(String remoteDir) throws ServiceException{
		List lista = new ArrayList();
		
		SshClient ssh = null;
		try {
			ssh = new SshClient();
			int result = connect(ssh);
			
			if (result == AuthenticationProtocolState.COMPLETE) {
				
				logger.debug("Conexion establecida! conectado a " + user + "@" + host);
				
				if (!ssh.isConnected())
					throw new SshException("La sesion ha caducado.");
				// Open the SFTP client
	
				SftpClient sftp = ssh.openSftpClient();
				
				// The listing comes straight from the SFTP client; failures throw instead of
				// returning the empty list created above.
				lista = sftp.ls(remoteDir);
			} else {
				throw new SshException("No se pudo autenticar a " + user + "@" + host);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw ExceptionFactory.createServiceException("Se produjo un error listando el directorio/archivo",e)
								  .addInfo("remoteDir:",remoteDir);
		} finally {
			ssh.disconnect();
		}
		
		return lista;
	}
	
	
	private String decryptPassword(BigInteger digest) throws GeneralSecurityException {
		
		try {

			Cipher cipher = Cipher.getInstance("DES", "BC");

			cipher.init(Cipher.DECRYPT_MODE, key);
			
			// Reverses encryptPassword: toByteArray turns the number back into bytes, and the
			// decrypted bytes are decoded with the platform charset, the same one getBytes used.
			return new String(cipher.doFinal(digest.toByteArray()));
		}
		catch (Exception e) {
			// Any cipher failure surfaces as GeneralSecurityException, which cp and ls catch and
			// wrap with their own context.
			throw new GeneralSecurityException(e.getMessage());
		}
	}
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
		
	}


	public void setUser(String user) {
		this.user = user;
		
	}
	public void setHost(String host) {
		this.host = host;
		
	}
	public void setPassword(String password) {
		this.password = password;
	}

}
