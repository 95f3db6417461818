package com.calrazo.posi;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CustomCrypto
{
    private final static byte[] IV_BYTES = new byte[] { 0x12, 0x34, 0x56, 0x78,
								0x37, 0x65, 0x34, 0x12 };
    private static String ALGORITHM = "DESede";
    private static String TRANSFORMATION = "DESede/CBC/PKCS5Padding";
    private static int KEY_SIZE = 168; //Triple DES
    protected SecretKey m_oSecretKey = null;
    protected IvParameterSpec m_oInitVector = new IvParameterSpec(IV_BYTES);

    /**
    * Generates a key based on a psuedo-random SecureRandom.
    */
    public CustomCrypto() throws GeneralSecurityException
    {
	// Generate a random key
	SecureRandom oSecRand = new SecureRandom();
	
	// Draw two values before generating the key
	oSecRand.nextInt();
	oSecRand.nextInt();
	
	KeyGenerator oKeyGenerator = KeyGenerator.getInstance(ALGORITHM);
	oKeyGenerator.init(KEY_SIZE, oSecRand);
	m_oSecretKey = oKeyGenerator.generateKey();
    }

    /**
    * Generates a key from the given string.
    * @param _strKey The key data to use as a hex string (i.e. bytes printed as 2-digit hex).
    *        The length must be correct for a 168-bit 3DES key (24 bytes or 48 hex chars).
    */
    public CustomCrypto(String _strKey) throws GeneralSecurityException
    {
	byte[] abytKey = hexString2Bytes(_strKey);
	
	// Build a secret key object
	SecretKeySpec oSecretKeySpec = new SecretKeySpec(abytKey, ALGORITHM);
	SecretKeyFactory oSecretKeyFactory = SecretKeyFactory.getInstance(ALGORITHM); 
	m_oSecretKey = oSecretKeyFactory.generateSecret(oSecretKeySpec);
    }

    /**
    * Creates a decrypted string from the given cipher text (in hex).
    * @param _strCipherText a string of the cipher text in hex.
    * @return an unencrypted string.
    */
    public String decrypt(String _strCipherText) 
			throws IllegalBlockSizeException, 
                                NoSuchPaddingException, 
                                BadPaddingException,
                                GeneralSecurityException
    {
	// Turn ASCII into byte array
	byte[] abytCipherText = hexString2Bytes(_strCipherText);
	
	// Decrypt the plain text
	return new String(decrypt(abytCipherText));
    }
    
    /**
    * Decrypts the given byte array.
    * @param _abytCipherText a byte array
    * @return a byte array containing the decrypted form.
    @throws GeneralSecurityException
    */
    protected synchronized byte[] decrypt(byte[] _abytCipherText) 
			throws IllegalBlockSizeException, 
                                NoSuchPaddingException, 
                                BadPaddingException,
                                GeneralSecurityException
    {
	Cipher oCipher;

	oCipher = Cipher.getInstance(TRANSFORMATION);

	oCipher.init(Cipher.DECRYPT_MODE, m_oSecretKey, m_oInitVector);
	
	return oCipher.doFinal(_abytCipherText);
    }
    
    /**
    * Takes a given plain text string and returns an encrypted string in 
    * hex format.
    * @param _strPlainText a string of plain text.
    * @return a hex-encoded string.
    */
    public String encrypt(String _strPlainText) 
			throws NoSuchPaddingException, 
                                BadPaddingException,
                                IllegalBlockSizeException, 
                                GeneralSecurityException
    {
	// Encrypt the plain text
	byte[] abytCipherText = encrypt(_strPlainText.getBytes());
	
	// Turn the byte array into ASCII
	return bytes2HexString(abytCipherText);
    }
    
    /**
    * Encrypts a byte array and returns the encrypted bytes.
    * @param _abytPlainText a byte array.
    * @return a byte array of encrypted data.
    */
    protected synchronized byte[] encrypt(byte[] _abytPlainText) 
			throws IllegalBlockSizeException, 
                                BadPaddingException, 
                                NoSuchPaddingException,
                                GeneralSecurityException
    {
	Cipher oCipher = Cipher.getInstance(TRANSFORMATION);

	oCipher.init(Cipher.ENCRYPT_MODE, m_oSecretKey, m_oInitVector);

	return oCipher.doFinal(_abytPlainText);
    }

    /**
     * Turn a string of hex chars into a byte array.
     * @param _strHexString a hex string.
     * @return a byte array representing the hex string.
     */
    public static byte[] hexString2Bytes(String _strHexString) throws GeneralSecurityException
    {
        byte[] abytBytes = new byte[_strHexString.length() / 2];

        for (int n = 0; n < _strHexString.length() / 2; n++)
        {
            abytBytes[n] = (byte) Integer.parseInt(
                    _strHexString.substring(2 * n, 2 * n + 2), 16);
        }
        
        return abytBytes;
    }

    /**
     * Turn a byte array into an ASCII hex string.
     * @param _abytBytes a byte array.
     * @return a hex string representing the byte array.
     */
    public static String bytes2HexString(byte[] _abytBytes)
    {
        StringBuffer strbBuff = new StringBuffer(_abytBytes.length * 2);

        for (int n = 0; n < _abytBytes.length; n++)
        {
            // Add a zero for single hex digits.
            if (_abytBytes[n] >= 0 && _abytBytes[n] <= 0xF)
            {
                strbBuff.append('0');
            }

            // AND the byte by 0xFF to prevent sign extension when converting
            // to an int.
            strbBuff.append(Integer.toHexString(_abytBytes[n] & 0xFF));
        }

        return strbBuff.toString();
    }

    public byte[] getKey()
    {
	return m_oSecretKey.getEncoded();
    }
}
