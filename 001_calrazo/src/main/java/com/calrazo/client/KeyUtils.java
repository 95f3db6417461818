package com.calrazo.client;

import com.dstc.security.provider.DSTC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Vector;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Reads certificates and private keys from PEM files and strings, and builds the SSL socket
 * factories of the connection types.
 */
class KeyUtils
{
    private static final String KEY_HEADER = "-----BEGIN ENCRYPTED PRIVATE KEY-----";
    private static final String KEY_FOOTER = "-----END ENCRYPTED PRIVATE KEY-----";
    private static final char[] KEYSTORE_PASSWORD = "tpos3".toCharArray();

    public static void addSecurityProvider()
    {
        Security.addProvider(new DSTC());
    }

    /**
     * Reads an X.509 certificate in PEM from the named file.
     */
    public static X509Certificate getCertificate(String _strFileName) throws KeyUtilException
    {
        try
        {
            FileInputStream oFIS = new FileInputStream(_strFileName);
            try
            {
                return readCertificate(oFIS);
            }
            finally
            {
                oFIS.close();
            }
        }
        catch (Exception e)
        {
            throw new KeyUtilException("Error reading certificate \"" + _strFileName + "\": " + e.getMessage());
        }
    }

    public static X509Certificate getCertificateFromString(String _strPEM) throws KeyUtilException
    {
        try
        {
            return readCertificate(new ByteArrayInputStream(_strPEM.getBytes()));
        }
        catch (Exception e)
        {
            throw new KeyUtilException("Error reading certificate: " + e.getMessage());
        }
    }

    private static X509Certificate readCertificate(InputStream _oIS) throws Exception
    {
        return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(_oIS);
    }

    /**
     * The SHA-1 digest of the encoded certificate as hex pairs joined by ':'.
     */
    public static String getCertFingerprint(byte[] _abytEncoded) throws Exception
    {
        byte[] abytDigest = MessageDigest.getInstance("SHA-1").digest(_abytEncoded);
        StringBuffer strbFingerprint = new StringBuffer();
        for (int n = 0; n < abytDigest.length; n++)
        {
            if (n > 0)
                strbFingerprint.append(':');
            strbFingerprint.append(CustomCrypto.bytes2HexString(new byte[] { abytDigest[n] }).toUpperCase());
        }
        return strbFingerprint.toString();
    }

    /**
     * Reads an RSA key from an encrypted PKCS#8 PEM file and decrypts it with the password.
     */
    public static PrivateKey getPrivateKey(String _strFileName, String _strPassword) throws KeyUtilException
    {
        try
        {
            FileInputStream oFIS = new FileInputStream(_strFileName);
            try
            {
                return readPrivateKey(oFIS, _strPassword);
            }
            finally
            {
                oFIS.close();
            }
        }
        catch (KeyUtilException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new KeyUtilException("Error reading private key \"" + _strFileName + "\": " + e.getMessage());
        }
    }

    public static PrivateKey getPrivateKeyFromString(String _strPEM, String _strPassword) throws KeyUtilException
    {
        return readPrivateKey(new ByteArrayInputStream(_strPEM.getBytes()), _strPassword);
    }

    private static PrivateKey readPrivateKey(InputStream _oIS, String _strPassword) throws KeyUtilException
    {
        try
        {
            Base64InputStream oB64IS = new Base64InputStream(_oIS, KEY_HEADER, KEY_FOOTER);
            ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
            byte[] abytBuffer = new byte[512];
            int iRead;
            while ((iRead = oB64IS.read(abytBuffer)) > 0)
                oBOS.write(abytBuffer, 0, iRead);

            EncryptedPrivateKeyInfo oInfo = new EncryptedPrivateKeyInfo(oBOS.toByteArray());
            SecretKeyFactory oFactory = SecretKeyFactory.getInstance(oInfo.getAlgName());
            PKCS8EncodedKeySpec oSpec = oInfo.getKeySpec(oFactory.generateSecret(new PBEKeySpec(_strPassword.toCharArray())));
            return KeyFactory.getInstance("RSA").generatePrivate(oSpec);
        }
        catch (Exception e)
        {
            throw new KeyUtilException("Error decrypting private key: " + e.getMessage());
        }
    }

    /**
     * Trusts the CA certificates and, for client authentication (type > 2), presents the own key
     * and certificates. Of the cipher suites asked for, those this JDK supports are enabled; where
     * it supports none, its defaults stay.
     */
    public static SSLSocketFactory getSSLSocketFactory(int _iType, PrivateKey _oPrivateKey,
        X509Certificate[] _aoOwnCerts, X509Certificate[] _aoCACerts, String[] _astrCipherSuites)
        throws Exception
    {
        KeyStore oTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        oTrustStore.load(null, null);
        for (int n = 0; n < _aoCACerts.length; n++)
            oTrustStore.setCertificateEntry("ca" + n, _aoCACerts[n]);
        TrustManagerFactory oTMF = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        oTMF.init(oTrustStore);

        KeyManagerFactory oKMF = null;
        if (_iType > 2)
        {
            KeyStore oKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            oKeyStore.load(null, null);
            oKeyStore.setKeyEntry("own", _oPrivateKey, KEYSTORE_PASSWORD, _aoOwnCerts);
            oKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            oKMF.init(oKeyStore, KEYSTORE_PASSWORD);
        }

        SSLContext oContext = SSLContext.getInstance("TLS");
        oContext.init(oKMF == null ? null : oKMF.getKeyManagers(), oTMF.getTrustManagers(), null);
        SSLSocketFactory oFactory = oContext.getSocketFactory();

        Vector oSuites = new Vector();
        String[] astrSupported = oFactory.getSupportedCipherSuites();
        for (int n = 0; n < _astrCipherSuites.length; n++)
            for (int m = 0; m < astrSupported.length; m++)
                if (_astrCipherSuites[n].equals(astrSupported[m]))
                    oSuites.add(_astrCipherSuites[n]);
        if (oSuites.isEmpty())
            return oFactory;
        return new CipherSuiteSocketFactory(oFactory, (String[])oSuites.toArray(new String[0]));
    }

    /**
     * Hands every socket of the wrapped factory out with only the given cipher suites enabled.
     */
    private static class CipherSuiteSocketFactory extends SSLSocketFactory
    {
        private SSLSocketFactory m_oFactory;
        private String[] m_astrSuites;

        CipherSuiteSocketFactory(SSLSocketFactory _oFactory, String[] _astrSuites)
        {
            m_oFactory = _oFactory;
            m_astrSuites = _astrSuites;
        }

        private Socket enable(Socket _oSocket)
        {
            ((SSLSocket)_oSocket).setEnabledCipherSuites(m_astrSuites);
            return _oSocket;
        }

        public String[] getDefaultCipherSuites() { return m_astrSuites; }
        public String[] getSupportedCipherSuites() { return m_oFactory.getSupportedCipherSuites(); }
        public Socket createSocket(Socket _oSocket, String _strHost, int _iPort, boolean _bAutoClose) throws IOException
        { return enable(m_oFactory.createSocket(_oSocket, _strHost, _iPort, _bAutoClose)); }
        public Socket createSocket(String _strHost, int _iPort) throws IOException
        { return enable(m_oFactory.createSocket(_strHost, _iPort)); }
        public Socket createSocket(String _strHost, int _iPort, InetAddress _oLocal, int _iLocalPort) throws IOException
        { return enable(m_oFactory.createSocket(_strHost, _iPort, _oLocal, _iLocalPort)); }
        public Socket createSocket(InetAddress _oHost, int _iPort) throws IOException
        { return enable(m_oFactory.createSocket(_oHost, _iPort)); }
        public Socket createSocket(InetAddress _oHost, int _iPort, InetAddress _oLocal, int _iLocalPort) throws IOException
        { return enable(m_oFactory.createSocket(_oHost, _iPort, _oLocal, _iLocalPort)); }
    }
}
