/*
 * Encrypts and decrypts with Triple DES in CBC mode with PKCS5 padding, under one secret key per
 * instance that is either freshly generated or rebuilt from a hex string. The string methods work
 * through hex text: encrypt turns plain text into bytes, ciphers them and hex-encodes the result,
 * and decrypt reverses those steps. Each byte call builds a new Cipher from the instance key and
 * the same IV held in m_oInitVector, so a value encrypted by one instance decrypts on any instance
 * holding the same key.
 */
package com.calrazo.client;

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
    /**
     * Generates a random 168-bit DESede key; passing getKey through bytes2HexString gives a hex
     * string that the other constructor accepts.
     */
    public CustomCrypto() throws GeneralSecurityException
    {
        SecureRandom oSecRand = new SecureRandom();
        oSecRand.nextInt();
        oSecRand.nextInt();
        KeyGenerator oKeyGenerator = KeyGenerator.getInstance( s_strAlgorithm );
        oKeyGenerator.init( s_iKeySize, oSecRand );
        m_oSecretKey = oKeyGenerator.generateKey();
    }
    
    public CustomCrypto( String _strKey ) throws GeneralSecurityException
    {
        // Two hex digits make each key byte.
        byte[] abytKey = hexString2Bytes( _strKey );
        SecretKeySpec oSecretKeySpec = new SecretKeySpec( abytKey, s_strAlgorithm );
        SecretKeyFactory oSecretKeyFactory = SecretKeyFactory.getInstance( s_strAlgorithm );
        m_oSecretKey = oSecretKeyFactory.generateSecret( oSecretKeySpec );
    }

    public String decrypt( String _strCipherText ) 
        throws IllegalBlockSizeException,
               NoSuchPaddingException,
               BadPaddingException,
               GeneralSecurityException
    {
        byte[] abytCipherText = hexString2Bytes( _strCipherText );

        // Bytes become text with the platform default charset, the same one encrypt uses through
        // getBytes.
        return new String( decrypt( abytCipherText ) );
    }

    synchronized protected byte[] decrypt( byte[] _abytCipherText ) 
        throws IllegalBlockSizeException,
               NoSuchPaddingException,
               BadPaddingException,
               GeneralSecurityException
    {
        Cipher oCipher = Cipher.getInstance( s_strTransformation );
        oCipher.init( Cipher.DECRYPT_MODE, m_oSecretKey, m_oInitVector );

        return oCipher.doFinal( _abytCipherText );
    }

    public String encrypt( String _strPlainText ) 
        throws NoSuchPaddingException,
               BadPaddingException,
               IllegalBlockSizeException,
               GeneralSecurityException
    {
        byte[] abytCipherText = encrypt( _strPlainText.getBytes() );
        return bytes2HexString( abytCipherText );
    }

    synchronized protected byte[] encrypt( byte[] _abytPlainText ) 
        throws IllegalBlockSizeException,
               BadPaddingException,
               NoSuchPaddingException,
               GeneralSecurityException
    {
        Cipher oCipher = Cipher.getInstance( s_strTransformation );
        oCipher.init( Cipher.ENCRYPT_MODE, m_oSecretKey, m_oInitVector );
        return oCipher.doFinal( _abytPlainText );
    }
    
    public static byte[] hexString2Bytes( String _strHexString )
        throws GeneralSecurityException
    {
        // An odd trailing digit is ignored; for example "0aff" gives {0x0a, (byte)0xff}, that is
        // {10, -1}. A pair that is not hex makes Integer.parseInt throw NumberFormatException.
        byte[] abytBytes = new byte[_strHexString.length()/2];
        
        for( int n = 0; n < _strHexString.length()/2; ++n )
            abytBytes[n] = (byte)Integer.parseInt( _strHexString.substring( 2*n, 2*n + 2 ), 16 );
          
        return abytBytes;
    }
    
    public static String bytes2HexString( byte[] _abytBytes )
    {
        StringBuffer strbBuff = new StringBuffer( _abytBytes.length * 2 );
        
        for( int n = 0; n < _abytBytes.length; ++n )
        {
            // Bytes 0 to 15 would give a single digit, so a '0' is prepended; negative bytes are
            // masked to 0x80..0xff and already give two digits, e.g. -1 becomes "ff".
            if( _abytBytes[n] >= 0 && _abytBytes[n] <= 15 )
                strbBuff.append( '0' );
            strbBuff.append( Integer.toHexString( _abytBytes[n] & 0xFF ) );
        }
          
        return strbBuff.toString();
    }

    public byte[] getKey()
    {
        return m_oSecretKey.getEncoded();
    }

    protected SecretKey             m_oSecretKey = null;
    /**
     * Instance initializers run before either constructor body and use the static array, which is
     * already set when the class loads.
     */
    protected IvParameterSpec       m_oInitVector = 
        new IvParameterSpec( s_abytInitVector );

    private final static byte[]     s_abytInitVector = new byte[] { 0x12, 0x34, 0x56, 0x78, 0x37, 0x65, 0x34, 0x12 };

    private static String           s_strAlgorithm = "DESede";
    private static String           s_strTransformation = "DESede/CBC/PKCS5Padding";
    private static int              s_iKeySize = 168;
}
