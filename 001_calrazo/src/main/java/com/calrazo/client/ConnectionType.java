package com.calrazo.client;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLKeyException;

/**
 *  Base class for the different types of connections supported.
 */
abstract class ConnectionType
{
// public interface:

    public int getType()
    {
        return m_iType;
    }

    public int getPort()
    {
        return m_iPort;
    }

// protected interface:

    /**
     * Initialize the private key of this connection type, using the
     * private key file and the passwd to protect it.
     * @param _strPrivateKeyFile The name of the file that contains the private key encrypted
     * 		with a password.
     * @param _strPassword The password that protects the private key.
     * @exception SSLKeyException
     */
    protected void setPrivateKey( String _strPrivateKeyFile, String _strPassword )
        throws SSLKeyException
    {
        try
        {
            m_oPrivateKey = KeyUtils.getPrivateKey( _strPrivateKeyFile, _strPassword );
        }
        catch( KeyUtilException x )
        {
            throw new SSLKeyException( x.getMessage() );
        }
    }
    
    /**
     * Initialize the public certificate of this connection type.
     * @param _strCertificate The name of the file that contains the certificate.
     * @exception SSLKeyException
     */
    protected void setCertificate( String _strCertificate )
        throws SSLKeyException
    {
        try
        {
            X509Certificate oCert = KeyUtils.getCertificate( _strCertificate );
            m_aoCerts = new X509Certificate[1];
            m_aoCerts[0] = oCert;
        }
        catch( KeyUtilException x )
        {
            throw new SSLKeyException( x.getMessage() );
        }
    }
        
    /**
     * Initialize the trusted certificate for this connection type.
     * @param _strCACertificate The name of the file that contains the trusted certificate.
     * @exception SSLKeyException
     */
    protected void setCACertificate( String _strCACertificate )
        throws SSLKeyException
    {
        try
        {
            X509Certificate oCert = KeyUtils.getCertificate( _strCACertificate );
            m_aoCACerts = new X509Certificate[1];
            m_aoCACerts[0] = oCert;
        }
        catch( KeyUtilException x )
        {
            throw new SSLKeyException( x.getMessage() );
        }
    }

    /**
     *  Get the property from the set of properties as an int value.
     *  @param _oProperties The set of properties.
     *  @param _strProperty The name of the property to retrieve.
     *  @return The property value. 
     */
    protected int getIntProperty( Properties _oProperties, String _strProperty )
        throws InvalidPropertiesException
    {
        if( _oProperties.getProperty( _strProperty ) == null )
            throw new InvalidPropertiesException( 
                "Property '" + _strProperty + "' not found" ); 
        return Integer.parseInt( _oProperties.getProperty( _strProperty ) );
    }

    /**
     *  Get the property from the set of properties as a String value.
     *  @param _oProperties The set of properties.
     *  @param _strProperty The name of the property to retrieve.
     *  @return The property value. 
     */
    protected String getStringProperty( Properties _oProperties, String _strProperty )
        throws InvalidPropertiesException
    {
        if( _oProperties.getProperty( _strProperty ) == null )
            throw new InvalidPropertiesException( 
                "Property '" + _strProperty + "' not found" ); 
        return _oProperties.getProperty( _strProperty );
    }

    public String getDescription()
    {
        String strRetVal = "port:" + String.valueOf( m_iPort );
        strRetVal += ( m_iType == 1 ? " plain Socket" : 
                       ( m_iType == 2 ? " SSL (no client authentication)"
                                      : " SSL with client authentication" ) );
        return strRetVal;
    }
    
// protected and private data:

    protected static String[] s_asDefaultCipherSuite = { 
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256" 
    };
    
    protected int                m_iType;
    protected int                m_iPort;
    protected X509Certificate[]  m_aoCACerts;
    protected PrivateKey         m_oPrivateKey;
    protected X509Certificate[]  m_aoCerts;
}
