/*
 * Holds terminal settings read from a Properties object, copies them onto a TPOS3Client, opens a
 * send dialog for a given request type, and renders the client's incoming attachment as HTML
 * through an XSL stylesheet. setClient and init must run first, since the later methods use
 * m_oClient and m_oProps directly. The stylesheet is read from disk on the first conversion and
 * its bytes are cached in m_abytXSL for later calls. sendRequest is the hook that subclasses fill
 * in, normally by calling setClientProperties and then sendClientRequest with a MsgSendDialog
 * type.
 */
package com.calrazo.posi;

import com.calrazo.client.TPOS3Client;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.apache.xalan.xslt.XSLTInputSource;
import org.apache.xalan.xslt.XSLTProcessor;
import org.apache.xalan.xslt.XSLTProcessorFactory;
import org.apache.xalan.xslt.XSLTResultTarget;

public class MessagePanel extends JPanel
{
	/**
	 * Stylesheet bytes; null until the first getMessageAsHTML call reads m_strXSLFile, then reused
	 * on every later call.
	 */
	protected byte [] m_abytXSL;
	protected String m_strMerchantID;
	protected String m_strLocationID;
	protected String m_strPOSID;
	protected String m_strUserID;
	protected String m_strPassword;
	protected String m_strXSLFile;
	protected JEditorPane m_oEditorPane;
	protected Properties m_oProps;
	
	BorderLayout borderLayout1 = new BorderLayout();
	protected TPOS3Client m_oClient;

	protected boolean m_bShowLog = false;
	protected boolean m_bShowButton = false;


  public MessagePanel()
  {
  }
  
  public void setClient( TPOS3Client _oClient )
  {
	m_oClient = _oClient;
  }
  
  public void setEditorPane( JEditorPane _oEditorPane )
  {
	m_oEditorPane = _oEditorPane;
  }
  
  /**
   * Null and zero-length strings count as empty; a string of spaces does not.
   */
  protected boolean isEmpty( String _strString )
  {
	return ( ( _strString == null ) || _strString.equalsIgnoreCase( "" ) );
  }


  /**
   * Keeps the Properties for loadPanelData and sendClientRequest; absent terminal keys become "",
   * while an absent XSLFile stays null so getMessageAsHTML returns its error text.
   */
  public void init(Properties _oProps, String _strPrefix )
  {
	m_oProps = _oProps;
	m_strMerchantID = _oProps.getProperty( "Terminal.MerchantID", "" );
	m_strLocationID = _oProps.getProperty( "Terminal.LocationID", "" );
	m_strPOSID = _oProps.getProperty( "Terminal.POSID", "" );
	
	m_strUserID = _oProps.getProperty( "Terminal.UserID", "" );
	m_strPassword = _oProps.getProperty( "Terminal.Password", "" );
	// The stored password is passed through ClientUtils.decryptPassword before it is kept.
	m_strPassword = ClientUtils.decryptPassword( m_strPassword );
	
    m_bShowLog = readBooleanProp( _oProps, "MessageDialog.ShowLog", true);
    m_bShowButton = readBooleanProp( _oProps, "MessageDialog.ShowButton", true);

	m_strXSLFile = _oProps.getProperty( "XSLFile", null );
  }
  
  /**
   * Only "1" and "0" are recognised, so "true" or "yes" yield the default; get reads the table
   * directly, so defaults of a parent Properties are not consulted.
   */
  public static boolean readBooleanProp(Properties _oProps, String strKey, boolean _bDefault)
  {
      String strValue = (String)_oProps.get(strKey);
      if(strValue == null)
          return _bDefault;
      if(strValue.equalsIgnoreCase("1"))
          return true;
      if(strValue.equalsIgnoreCase("0"))
          return false;
      else
          return _bDefault;
  }


  public void savePanelData()
  {
	
  }
  
  /**
   * Re-reads the same keys as init from the stored m_oProps, so init must have run; XSLFile is not
   * re-read.
   */
  public void loadPanelData()
  {
	m_strMerchantID = m_oProps.getProperty( "Terminal.MerchantID", "" );
	m_strLocationID = m_oProps.getProperty( "Terminal.LocationID", "" );
	m_strPOSID = m_oProps.getProperty( "Terminal.POSID", "" );
	m_strUserID = m_oProps.getProperty( "Terminal.UserID", "" );
	m_strPassword = m_oProps.getProperty( "Terminal.Password", "" );
	m_strPassword = ClientUtils.decryptPassword( m_strPassword );
    m_bShowLog = readBooleanProp( m_oProps, "MessageDialog.ShowLog", true);
    m_bShowButton = readBooleanProp( m_oProps, "MessageDialog.ShowButton", true);
  }

/**
 * Copies the configured merchant, location and POS ids to the client.
 * _bSetUser : when true, the user id and password are copied as well.
 */
  public void setClientProperties( boolean _bSetUser )
  {
	// Empty values are skipped, leaving whatever the client already holds for that key.
	if( !isEmpty( m_strMerchantID ) )
		m_oClient.setProperty( "TPMerchantID", m_strMerchantID );
	if( !isEmpty( m_strLocationID ) )
	    m_oClient.setProperty( "TPLocationID", m_strLocationID );
	if( !isEmpty( m_strPOSID ) )
	    m_oClient.setProperty( "TPPOSID", m_strPOSID );
	if( _bSetUser )
	{
 		if( !isEmpty( m_strUserID ) )
		    m_oClient.setProperty( "TPUserId", m_strUserID );
	    if( !isEmpty( m_strPassword ) )
	    	m_oClient.setProperty( "TPPassword", m_strPassword );
	}
  }

/**
 * Send a request message. Does nothing here; derived classes
 * override it to send their own requests.
 */
  public void sendRequest()
  {

  }
  
  protected void sendClientRequest( int _iRequestType )
  {
  	// Terminal.IPSet defaults to "1"; a non-numeric value throws NumberFormatException before the
  	// dialog is created.
  	System.out.println( m_oProps.getProperty( "Terminal.IPSet", "1" ) );
    m_oClient.setIPSet( Integer.parseInt( m_oProps.getProperty( "Terminal.IPSet", "1" ) ) );
    // The dialog starts the request in its constructor; it is modal, so show returns only after it
    // is disposed.
    MsgSendDialog oDlg = new MsgSendDialog( null, _iRequestType, m_oClient, true, m_bShowLog, m_bShowButton );
    oDlg.show();
  }

  public String getMessageAsHTML()
  {
  	if( m_strXSLFile == null )
  		return "Error: No XSL file specified";
  		
  	try
  	{
	  	// The client's incoming attachment at index -1 is the XML input to the transform.
	  	byte[] abytMessage = m_oClient.getIncomingAttachment( -1 );
	  	ByteArrayInputStream oTPOS3Message = new ByteArrayInputStream( abytMessage );
		ByteArrayOutputStream oResult = new ByteArrayOutputStream();
		if( m_abytXSL == null )
		{
			// The stylesheet file is copied in 2048-byte chunks into memory once; the loop ends
			// when read returns 0 or -1.
			FileInputStream oXSL = new FileInputStream( m_strXSLFile );
			ByteArrayOutputStream oTempBOS = new ByteArrayOutputStream();
			byte [] abytBuffer = new byte[2048];
			int iRead;
			while( ( iRead = oXSL.read( abytBuffer ) ) > 0 )
				oTempBOS.write( abytBuffer, 0, iRead );
			m_abytXSL = oTempBOS.toByteArray();
			oXSL.close();
		}
		// A new stream is wrapped around the cached bytes on each call because a
		// ByteArrayInputStream is consumed by reading.
		ByteArrayInputStream oXSL = new ByteArrayInputStream( m_abytXSL );
		XSLTProcessor processor = XSLTProcessorFactory.getProcessor();
		processor.process(new XSLTInputSource(oTPOS3Message), new XSLTInputSource(oXSL),
				new XSLTResultTarget(oResult));
		String strResult = oResult.toString();
	    return strResult;
  	}
  	catch( Exception e )
  	{ 
  	    // Any failure, such as a missing stylesheet file or a transform error, is printed and
  	    // replaced by a fixed error string.
  	    e.printStackTrace();
  		return "Error mapping TPOS3 message to HTML";
  	}
  	
  	
  }
  

}
