/*
 * Represents one framed message: two magic bytes, a type byte, the data length as five ASCII
 * decimal digits, the data, then the 16-byte MD5 of the data, 24 bytes plus the data in all. The
 * type-and-data constructors copy the data and compute its hash, while the byte-array constructors
 * parse a received frame, check the magic and verify the hash. getByteArray writes the frame back
 * out, and getEncoded passes that frame to Base64SenderTransformer.
 */
package coop.bancocredicoop.service.core.request.transformer;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.log4j.Logger;




public class Packet {
	private final static byte MAGIC[] = { 0x60, 0x61 };
	public final static byte SEND_DATA = 0x50;
	public final static byte RECEIVE_OK = 0x51;
	public final static byte RECEIVE_BAD = 0x52;
	private MessageDigest md5 = null;

	private Base64SenderTransformer encoder = null;


	private byte[] magic = new byte[MAGIC.length];
	private int magicLength = MAGIC.length;
	private byte type;
	private int length = 0;
	private byte[] data;
    private byte[] hash = new byte[16];

	private static Logger logger = Logger.getLogger(Packet.class);

	public Packet(byte type, byte[] data) throws ServiceException {
		this(type, data, 0);
	}

	public Packet(byte type, byte[] data, int debug) throws ServiceException{
		this.type = type;

		if(data == null) {
			throw ExceptionFactory.createServiceException("Se quiso construir un packet con un byte[] data == null");
		}

		// The data is copied, so later changes to the caller's array alter neither the packet nor
		// its hash.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);

		if(data != null) {
			this.length = data.length;
			try {
				md5 = MessageDigest.getInstance("MD5");
			}
			catch(NoSuchAlgorithmException e) {
				String excmsg = "No puede calcularse el hash: " + e.getMessage();
				ServiceException pe = ExceptionFactory.createServiceException(excmsg);
        pe.initCause(e);
				throw pe;
			}
			md5.update(data);
			hash = md5.digest();
		}
	}

	public Packet(byte[] input) throws ServiceException{
		this(input, 0);
	}

	public Packet(byte[] input, int debug) throws ServiceException{

		byte[] lengthBytes = new byte[5];

		// Magic, type and length are all read before the magic is checked, so the input must hold
		// at least eight bytes.
		System.arraycopy(input, 0, magic, 0, magicLength);

		type = input[magicLength];

		System.arraycopy(input, magicLength + 1, lengthBytes, 0, 5);
		String lengthText = new String(lengthBytes);
		logger.debug("LENGTH" +lengthText);
		try {
			// Five digits such as "00012" give 12; non-numeric text gives 0, which leaves data
			// null and skips the hash check.
			length = Integer.parseInt(lengthText);
		} 
		catch(java.lang.NumberFormatException ex){
			length = 0;
		}

		if(!Arrays.equals(magic, MAGIC)) {
			throw ExceptionFactory.createServiceException("Error en respuesta: Bad magic");
		}

		logger.debug("LONGITUD PAQ. ="+input.length);
		logger.debug("LONGITUD DATOS="+length);

				if(length != 0) {
					this.data = new byte[length];
					System.arraycopy(input, magicLength + 6, data, 0, length);
                    // The received hash is copied only when the frame holds all 16 bytes after the
                    // data, that is at least 24 plus length bytes.
                    if( input.length >= ( magicLength + 22 + length ) ){
					    System.arraycopy(input, magicLength + 6 + length, hash, 0, 16);
                    }
					try {
						md5 = MessageDigest.getInstance("MD5");
					}
					catch(NoSuchAlgorithmException e) {
						ServiceException pe = ExceptionFactory.createServiceException("Error en respuesta: Fallo calculo MD5");
						pe.initCause(e);
						throw pe;
					}
					md5.update(data);
					if(!MessageDigest.isEqual(md5.digest(), hash)) {
						throw ExceptionFactory.createServiceException("Error en respuesta: Bad hash");
					}
				}
	}

	public byte[] getByteArray() {
		// Sized for the full frame: 2 + 1 + 5 + length + 16 bytes.
		byte[] ret = new byte[MAGIC.length + 1 + 5 + this.getLength() + 16];

		System.arraycopy(MAGIC, 0, ret, 0, MAGIC.length);
		ret[magicLength] = this.getType();
		if(this.getData() != null) {
			String lengthText = Integer.toString(this.getLength()).trim();
			if(lengthText.length() < 5) {
				// Left-pads with zeros to five digits: a length of 42 gives "42", then "000" +
				// "42" = "00042".
				lengthText = "00000".substring(0, 5 - lengthText.length()) + lengthText;
			}
			System.arraycopy(lengthText.getBytes(), 0, ret, magicLength + 1, 5);
			System.arraycopy(data, 0, ret, magicLength + 6, this.getLength());
			System.arraycopy(hash, 0, ret, magicLength + 6 + this.getLength(), 16);
		}
		return ret;
	}

	public byte[] getData() {
		return data;
	}

	public String getEncoded() {
		// ISO-8859-1 maps each byte to exactly one char, so every byte value passes into the
		// string unchanged.
		return new Base64SenderTransformer().transform(new String(this.getByteArray(), StandardCharsets.ISO_8859_1));
	}

    private int getLength() {
        return length;
    }

	public byte getType() {
		return type;
	}

}
