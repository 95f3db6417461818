package com.calrazo.client;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Client context for SSL.
 */

class ClientConnectionType
extends ConnectionType
{
  protected String
    m_strHostname;            // hostname that client can connect to
  protected InetAddress
    m_oHost;                  // resolved address of the host
  protected SSLSocketFactory
    m_oSocketFactory;         // socket factory
  public ClientConnectionType()
  {
  }

  /**
   * The client contexts host, port, type, keys and certificates
   * are read from the given properties
   */

  public void init(final Properties _oProperties, final String _strPrefix)
  throws IllegalArgumentException
  {
    try
    {
      // Type 1 is a plain socket, type 2 is SSL without client authentication, and higher types
      // are SSL with client authentication.
      m_iType = getIntProperty(_oProperties, _strPrefix + "Type");
      m_iPort = getIntProperty(_oProperties, _strPrefix + "Port");
      
      m_strHostname = getStringProperty(_oProperties, _strPrefix + "Host");

      try
      {
        // The host is resolved here, so a bad host name shows up as a configuration error at init
        // rather than at connect time.
        m_oHost = InetAddress.getByName(m_strHostname);
        // Test it
        m_oHost.toString();
        m_oHost.getAddress();
      }
      catch (Exception e)
      {
        throw new InvalidPropertiesException("Error looking up host \"" + m_strHostname + "\" : " + e.getMessage());
      }

      // look for key file(s), if required
      if (m_iType > 1)
      {
        // determine location of signed key files and fully qualify the names
        String strKeyPath = getStringProperty(_oProperties, _strPrefix + "KeyPath");


        // A trailing separator is added so that key file names can be appended directly to the
        // path.
        if (!strKeyPath.endsWith(File.separator))
          strKeyPath = strKeyPath + File.separator;


        // set CA certificate
        setCACertificate
        (
          strKeyPath +
            getStringProperty(_oProperties, _strPrefix + "CACert")
        );

        // get our own public certificate
        if (m_iType > 2)
        {
          setCertificate
          (
            strKeyPath +
              getStringProperty(_oProperties, _strPrefix + "OwnCert")
          );


          // get private key, and if encrypted use decrypted value
          String strPassword = (String)_oProperties.get(_strPrefix + "OwnKeyPassword");
          // The own-key password is required only for client authentication, that is, types above
          // 2.
          if (strPassword == null)
            throw new IllegalArgumentException("Password not specified");

          strPassword = ClientUtils.decryptPassword(strPassword);

          setPrivateKey
          (
            strKeyPath +
              getStringProperty(_oProperties, _strPrefix + "OwnKey"),
            strPassword
          );
        }


        // The socket factory is built only for SSL types. For type 1 it stays unset and
        // connectToHost opens a plain socket.
        m_oSocketFactory = KeyUtils.getSSLSocketFactory
          ( m_iType, m_oPrivateKey, m_aoCerts,
            m_aoCACerts, s_asDefaultCipherSuite );
      }
    }
    catch (SSLKeyException e)
    {
      throw new IllegalArgumentException(e.getMessage());

    }
    catch (Exception e)
    {
      // Every failure becomes an IllegalArgumentException that carries only the original message.
      throw new IllegalArgumentException(e.getMessage());
    }
  }


  //--- Connection ---------------------------------------------------------

  /**
   * Connect using (SSL) Socket
   */

  public synchronized Socket connectToHost()
  throws IOException
  {
    if (m_iType == 1)
    {
      return new Socket(m_oHost, m_iPort);
    }
    else
    {
      System.out.println("Host: "+ m_oHost);
      System.out.println("Port: "+ m_iPort);
      SSLSocket oSSLSocket = (SSLSocket)m_oSocketFactory.createSocket
        ( m_oHost, m_iPort );
      // Client mode is set before the socket is returned, so the handshake runs as the client
      // side.
      oSSLSocket.setUseClientMode(true);
      return oSSLSocket;
    }
  }


  //--- Description --------------------------------------------------------

  /**
   * Return description of host, port, and connection type
   */

  public String getDescription()
  {
    // Any type other than 1 or 2 is described as SSL with client authentication.
    String strRetVal =
    "host " + m_strHostname + ", port:" +
    String.valueOf(m_iPort) +
    (m_iType == 1
    ? " plain Socket"
    : m_iType == 2
    ? " SSL (no client authentication)"
    : " SSL with client authentication");

   return  strRetVal;
  }

  public String getHostname()
  {
    return m_strHostname;
  }
}
