package com.calrazo.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Callers set properties, call one send method, then read the reply through getProperty. One
 * request and one reply are held at a time. BL authorisations are backed by a file-based cancel
 * queue in TPOS3VoidQueue.
 */
public class TPOS3Client
{	
	/**
	 * Simple constructor that loads and initializes the properties from the specified file.
	 * Additionally, it validates whether or not all required properties have been set.
	 * An exception will be thrown if not all required properties have been set
	 */
	public TPOS3Client(String _strFileName) throws IOException, IllegalArgumentException
	{
		System.out.println("Instantiate TPOS with propertyfile : "+_strFileName);
		propertyFileName = _strFileName;
		Properties oProps = loadProperties();
		init(oProps);
	}	
	
	/**
	 * Returns the version number of the TPOS3Client API
	 * @return The current version number of this client
	 */
	public String getVersion()
	{
		return VERSION;
	}
	
	/**
	 * Returns the current IP set
	 * @return The currently active IP Set
	 */
	public int getIPSet()
	{
		return ipSet;
	}
	
	/**
	 * Sets the current IP Set (1, 2 or 3).  The IP Set selects which set of
	 * resolver configuration entries is used.
	 */
	public void setIPSet(int _iIPSetNum) throws IllegalArgumentException
	{
		// The range matches the three forwarder slots per type. Changing set keeps forwarders
		// already made for other sets.
		if (_iIPSetNum < 1 || _iIPSetNum > 3)
		{
			throw new IllegalArgumentException("IPSet must be 1, 2, or 3 (not "+_iIPSetNum+")");
		}		
		ipSet = _iIPSetNum;
	}	
	
	/**
	 * Sets the value of the specified property.  If the property name is not
	 * recognized (as a TPOS2 property or a property provided by TPOS3) an
	 * exception is thrown.
	 */
	public void setProperty(String _strPropertyName, String _strPropertyValue) throws IllegalArgumentException
	{
		// check the property for correct format
		_strPropertyValue = PropertyChecker.ValidateProperty(_strPropertyName,_strPropertyValue);	
		// log the property set
		logTarget.logTrace("Set Property:"+_strPropertyName+" value :"+maskSensitiveProperty(_strPropertyName,_strPropertyValue), this);
		// An open detail data handler gets the property first; only properties it does not claim
		// reach the outgoing message.
		if (detailDataHandler != null)
		{
			// There is a current handler.  Check to see if it likes the property
			logTarget.logTrace("Set property "+_strPropertyName+" = " + maskSensitiveProperty(_strPropertyName,_strPropertyValue), this);
			// Only values offered to the handler go through replaceUnXML; values stored on the
			// outgoing message below do not.
			if (detailDataHandler.setProperty(_strPropertyName,ClientMessage.replaceUnXML(_strPropertyValue)))
			{
				// The current handler claimed it
				return;
			}
		}
		
		logTarget.logTrace("No current handler awailable.  Creating new.", this);
		
		// Unrecognized names throw only here, after any open handler has declined them.
		String strMsgKey = TPOS3Defs.prop2Tag(_strPropertyName);
		if (strMsgKey == null)
		{
			throw new IllegalArgumentException("Property \""+_strPropertyName+"\" is not recognized");
		}
		
		if (outgoingMessage == null)
		{
			outgoingMessage = new ClientTPOS3Message();
			outgoingMessage.setProperty("CLIENT_VERSION","JAVA "+getVersion());
			// Handle setting xml encoding
			String strEncoding = (String)properties.get("TPOS3XMLEncoding");
			if ( strEncoding != null )
				outgoingMessage.setEncoding(strEncoding);
		}

		// Take care of user put a expire in mm/yy format Translate into mmyy
		if ( ( _strPropertyName.equalsIgnoreCase(PN_EXPIRE) ) && (_strPropertyValue.length() >= 4) )
		{
			// Translate into mmyy
			_strPropertyValue = _strPropertyValue.substring(_strPropertyValue.length()-2) + _strPropertyValue.substring(0,2);				
		}
		// A TPExpire value of 4 or more characters is stored as its last two characters followed
		// by its first two, e.g. "12/25" or "1225" becomes "2512". getProperty swaps it back.
		outgoingMessage.setProperty(strMsgKey,_strPropertyValue);
		
		// We are setting a property so overwrite any previous result
		if (incomingMessage != null)
		{
			// The earlier reply is dropped, so getProperty returns "" (or the handler's error
			// fields) until the next send.
			incomingMessage = null;
		}
	}

	/**
	 * Returns the value of the specified property.  If the property name is not
	 * recognized (as a TPOS2 property or a property provided by TPOS3) an
	 * exception is thrown.
	 */
	public String getProperty(String _strPropertyName) throws IllegalArgumentException
	{
		String strMsgKey = TPOS3Defs.prop2Tag(_strPropertyName);
		if (strMsgKey == null)
		{
			throw new IllegalArgumentException("Property \""+_strPropertyName+"\" is not recognized");
		}

		// With no reply held, only TPErrorText and TPErrorNumber can come from an open handler,
		// which is where applyDetailDataType stores its failure. Everything else reads as "".
		if (incomingMessage == null)
		{
			if ((_strPropertyName.equals(PN_ERRORTEXT)||_strPropertyName.equals(PN_ERRORNUMBER)) && detailDataHandler != null)
				return detailDataHandler.getProperty(_strPropertyName);
			else
				return "";
		}
		
		String strValue = incomingMessage.getProperty(strMsgKey);
		if (strValue == null)
		{
			return "";
		}
		// Translate the EXPIRE	
		if ( ( _strPropertyName.equalsIgnoreCase(PN_EXPIRE) ) && (strValue.length() >= 4) )
		{
			// Reverses the swap made in setProperty: "2512" becomes "1225".
			strValue = strValue.substring(strValue.length()-2) + strValue.substring(0,2);				
		}
		return strValue;
	}

	/**
	 * Sends C_AUTH_REQ message.
	 */
	public boolean sendAuthorisationReq()
	{
		// TP037 must be set before sendMessage, because processCancelQueue names the cancel file
		// after it.
		setIntRetrRefNum(); 
		boolean bRetVal = sendMessage("C_AUTH_REQ",FORWARDER_BL);
		return bRetVal;
	}
	
	/**
	 * Sends C_VOID_REQ message.
	 */
	public boolean sendVoidAuthorisationReq()
	{
		// Voids also get a fresh TP037, but only C_AUTH_REQ creates a cancel file.
		setIntRetrRefNum();
		boolean bRetVal = sendMessage("C_VOID_REQ",FORWARDER_BL);
		return bRetVal;		
	}
	
	/**
	 * Not supported; always returns false.
	 */
	public boolean sendResponseCopyReq()
	{
		return notSupported();	
	}
	
	/**
	 * Sends C_TRANS_DOC message
	 */
	public boolean sendDetailDataListReq()
	{
		boolean bRetVal = sendMessage("C_TRANS_DOC",FORWARDER_BL);
		return bRetVal;
	}
	
	/**
	 * Sends C_CARD_TYPE_REQ message
	 */
	public boolean sendCardTypeReq()
	{
		boolean bRetVal = sendMessage("C_CARD_TYPE_REQ",FORWARDER_BL);
		return bRetVal;
	}
	
	/**
	 * Sends C_TRANS_LIST_REQ message.
	 */
	public boolean sendTransactionListReq()
	{
		boolean bRetVal = sendMessage("C_TRANS_LIST_REQ",FORWARDER_BL);
		return bRetVal;
	}
	
	/**
	 * Sends C_TRANSACTION_REQ message
	 */
	public boolean sendTransactionReq()
	{
		boolean bRetVal = sendMessage("C_TRANSACTION_REQ",FORWARDER_BL);
		if (bRetVal)
		{
			// Detail data lines are parsed only from a successful reply.
			if (getIncomingAttachmentCount() > 0)
			{
				parseAttachments();
			}
		}
		return bRetVal;
	}
		

	private Vector attachmentLines=new Vector();
	/**
	 * Index of the line getAttachmentProperty reads; getFirstAttachmentLine resets it to 0.
	 */
	private int attachmentIndex=0;
	
	private Hashtable nodeListToHashtable(NodeList _oNodeList)
	{
		Hashtable oTable=new Hashtable();
		for (int i=0;i<_oNodeList.getLength();i++)
		{
			Element oElement = (Element)_oNodeList.item(i);
			System.out.println(oElement.getNodeValue());
			if (_oNodeList.item(i).getNodeValue()!=null)
			{
				oTable.put(_oNodeList.item(i).getNodeName(),_oNodeList.item(i).getNodeValue());
			}
		}
		return oTable;
	}
	/**
	 * Advances only if another line exists. At the end it returns null and the index stays on the
	 * last line.
	 */
	public Hashtable getNextAttachmentLine()
	{
		if (attachmentIndex + 1 < attachmentLines.size() && attachmentIndex >= 0)
		{
			attachmentIndex++;
			return (Hashtable)attachmentLines.get(attachmentIndex);
		}
		return null;
	}
	
	/**
	 * Keys are looked up upper-cased. On an empty list Vector.get throws.
	 */
	public String getAttachmentProperty(String _Property)
	{
		return (String)((Hashtable)attachmentLines.get(attachmentIndex)).get(_Property.toUpperCase());
	}
	 
	/**
	 * Returns null instead of throwing when the list is empty.
	 */
	public Hashtable getFirstAttachmentLine()
	{
		try
		{
			attachmentIndex=0;
			return (Hashtable)attachmentLines.get(attachmentIndex);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private void parseAttachments()
	{
		// Each attachment is decoded with TPOS3XMLEncoding, default UTF-8. One containing
		// DETAILDATALIST replaces attachmentLines, so the last such one wins, and if none matches
		// the previous list stays. Errors are printed and that attachment is skipped.
		for (int i=0;i<getIncomingAttachmentCount();i++)
		{
			try
			{
				String strXmlEncoding = (String) properties.get("TPOS3XMLEncoding");
				if (strXmlEncoding == null)
					strXmlEncoding="UTF-8";
				String xmlAtt=new String(getIncomingAttachment(i), strXmlEncoding);
				if (xmlAtt.indexOf("DETAILDATALIST")>-1)
				{
					attachmentLines=EPN_DD_Handler.parse(xmlAtt);				
				}
			}
			catch (Exception e)
			{					
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Sends C_NEW_BATCH_REQ message.
	 */
	public boolean sendNewBatchReq()
	{
		boolean bRetVal = sendMessage("C_NEW_BATCH_REQ",FORWARDER_BL);
		return bRetVal;
	}
	
	/**
	 * Sends C_MOB_REQ message.
	 */
	public boolean sendMOBSetReq()
	{
		boolean bRetVal = sendMessage("C_MOB_REQ",FORWARDER_BL);
		return bRetVal;
	}
	
	/**
	 * Not supported; always returns false.
	 */
	public boolean sendNameAndAddressReq()
	{
		return notSupported();
	}
	
	/**
	 * Sends C_CACERT_REQ message.
	 */
	public boolean sendCACertificateReq()
	{
		boolean bRetVal = sendMessage("C_CACERT_REQ",FORWARDER_CA);
		if (bRetVal)
		{
			//Get the certificate
			X509Certificate oCACert = null;
			// Reads from the reply just received; a reply without TPCACertificate becomes a
			// failure with CL_INT_ERR_CERTIFICATE_DECODE_ERR.
			String strCACertificate = getProperty(PN_CACERTIFICATE);
			if (strCACertificate.equalsIgnoreCase(""))
			{
				// Not enclosed
				bRetVal = false;
				setError(ClientError.CL_INT_ERR_CERTIFICATE_DECODE_ERR);
			}
			else
			{
				try
				{
					// Fingerprint and subject name are added to the reply so callers can read
					// TPCAFingerprint and TPCAName through getProperty.
					oCACert = KeyUtils.getCertificateFromString(strCACertificate);
					String strCAFingerPrint = KeyUtils.getCertFingerprint(oCACert.getEncoded());
					String strCAName = oCACert.getSubjectDN().getName();
					// Store the fingerprint and name in the received message
					incomingMessage.setProperty(TPOS3Defs.prop2Tag(PN_CAFINGERPRINT),strCAFingerPrint);
					incomingMessage.setProperty(TPOS3Defs.prop2Tag(PN_CANAME),strCAName);
				}
				catch (Exception e)
				{
					// Error receiving the certifiacte
					bRetVal = false;
					setError(ClientError.CL_INT_ERR_CERTIFICATE_DECODE_ERR);
				}
			}
		}	
		return bRetVal;
	}
	
	/**
	 * Sends C_CL_SSLKEY_REQ message.
	 */
	public boolean sendKeyPairReq()
	{
		boolean bRetVal;
		
		String strReceivePassword = "";
	
		// The receive password has to be read before sending, because sendMessage discards the
		// outgoing message.
		if (outgoingMessage != null)
		{
			// We have a outgoing proporty set.  Store the receive password
			strReceivePassword = outgoingMessage.getProperty(TPOS3Defs.prop2Tag(PN_KEYRECEIVEPASSWORD));
		}
		
		bRetVal = sendMessage("C_CL_SSLKEY_REQ",FORWARDER_KEY);
	
		if (bRetVal)
		{
			// Get the certificate
			X509Certificate oCert = null;
			// A missing or unreadable certificate makes the result false, but the private key is
			// still processed.
			String strCertificate = getProperty(PN_CERTIFICATE);
			if (strCertificate.equalsIgnoreCase(""))
			{
				logTarget.logBadError("No certificate received", this);
				bRetVal = false;
				setError(ClientError.CL_INT_ERR_CERTIFICATE_DECODE_ERR);
			}
			else
			{
				try
				{
					oCert = KeyUtils.getCertificateFromString(strCertificate);
				}
				catch (Exception e)
				{
					logTarget.logBadError("Error opening received certificate", this);
					logTarget.logBadError(e, this);
					bRetVal = false;
					setError(ClientError.CL_INT_ERR_CERTIFICATE_DECODE_ERR);
				}
			}
			//Get the private key
			String strPrivateKeyData = getProperty(PN_PRIVATEKEY);
			if (strPrivateKeyData.equalsIgnoreCase(""))
			{
				bRetVal = false;
				setError(ClientError.CL_INT_ERR_PRIVATEKEY_DECODE_ERR);
			}
			else
			{
				// The password enclosed in the reply is tried first, then the caller's receive
				// password. CL_INT_ERR_PROMPT_FOR_PRIVATE_KEY_PASSWORD is set only when both fail.
				String strPrivateKeyPassword = getProperty(PN_PRIVATEKEYPASSWORD);
				boolean bPasswordGood = false;
				if ( ! (strPrivateKeyPassword.equalsIgnoreCase("")))
				{
					bPasswordGood = setSSLKeyPassword(strPrivateKeyPassword);
					if ( ! bPasswordGood )
					{
						logTarget.logBadWarning("Enclosed privatekeypassword mismatch", this);
					}
				}
				if ( ! bPasswordGood)
				{
					// Enclosed password was empty or didn't match
					bPasswordGood = setSSLKeyPassword(strReceivePassword);
					if ( ! bPasswordGood )
					{
						logTarget.logBadWarning("Receivepassword - privatekeypassword mismatch", this);
					}
				}
				if ( ! bPasswordGood)
				{
					// Setting password failed
					bRetVal = false;
					setError(ClientError.CL_INT_ERR_PROMPT_FOR_PRIVATE_KEY_PASSWORD);
				}
			}
		}
		return bRetVal;
	}
	
	/**
	 * Send X_TRACE message.
	 */
	public boolean sendTraceReq()
	{
		if (outgoingMessage == null)
		{
			outgoingMessage = new ClientTPOS3Message();
			outgoingMessage.setProperty("CLIENT_VERSION","JAVA "+getVersion());
			// Handle setting xml encoding
			String strEncoding = (String)properties.get("TPOS3XMLEncoding");
			if ( strEncoding != null )
				outgoingMessage.setEncoding(strEncoding);
		}
		// TP998 and TP999 carry client send times in epoch milliseconds; TP991 records the receive
		// time on the reply.
		outgoingMessage.setProperty("TP998",String.valueOf(System.currentTimeMillis()));
		long lClientSend = System.currentTimeMillis();
		outgoingMessage.setProperty("TP999",String.valueOf(lClientSend));
		
		boolean bRetVal;
		
		bRetVal = sendMessage("X_TRACE",FORWARDER_BL);
		
		long lClientReceive = System.currentTimeMillis();
				
		// After sendMessage returns, incomingMessage holds either the reply or the message
		// setError created.
		incomingMessage.setProperty("TP991",String.valueOf(lClientReceive));
		
		long lSPSSend=-1;
		// A missing or non-numeric TP996 or TP993 stays -1, and the server leg is then reported as
		// "***".
		try { lSPSSend=Long.parseLong(incomingMessage.getProperty("TP996")); } catch (Exception e){}
		long lSPSReceive=-1;
		try { lSPSReceive=Long.parseLong(incomingMessage.getProperty("TP993")); } catch (Exception e){}		
		// Client round trip in milliseconds, e.g. send 1000 and receive 1350 give "350".
		incomingMessage.setProperty(TPOS3Defs.prop2Tag(PN_TRC_CLIENT2CLIENT),String.valueOf(lClientReceive-lClientSend));
		// Server leg is TP993 minus TP996, e.g. 1250 and 1000 give "250".
		if ((lSPSSend!=-1) && (lSPSReceive!=-1))
		    incomingMessage.setProperty(TPOS3Defs.prop2Tag(PN_TRC_SPS2SPS),String.valueOf(lSPSReceive-lSPSSend));
		else
			incomingMessage.setProperty(TPOS3Defs.prop2Tag(PN_TRC_SPS2SPS),"***");
		
		return bRetVal;
	}

	/**
     * Sends C_CALCULATE_REQ
     */
	public boolean sendCalculateSerPaymReq()
	{
		boolean bRetVal = sendMessage("C_CALCULATE_REQ",FORWARDER_BL);
		return bRetVal;
	}
	

	/**
	 * Starts a detail data sequence with the specified detail data handler.  If the
	 * handler does not accept the message, an IllegalArgumentException is thrown.  If 
	 * another handler is currently active, its detail data is applied first.
	 */
	public void startDetailData(String _strDetailDataHandler, String _strDetailDataType) throws IllegalArgumentException
	{
		// Only one handler is open at a time, so the open one is applied into detailDataBuffer
		// before switching.
		if (detailDataHandler != null)
		{
			applyDetailDataType();
		}
		DetailDataHandler oHandler = getDetailDataHandler(_strDetailDataHandler);
		if (oHandler == null)
		{
			throw new IllegalArgumentException("Detail data handler \""+_strDetailDataHandler+"\" unknown");
		}
		oHandler.startDetailData(_strDetailDataType);
		detailDataHandler = oHandler;
	}
		
	/**
	 * Clears all previously set detail data
	 */
	public void clearDetailData()
	{
		if (detailDataHandler != null)
		{
			detailDataHandler = null;
		}		
		detailDataHandlers = new Hashtable();
		detailDataBuffer = null;
	}
	
	/**
	 * Applies the current detail data.
	 */
	public boolean applyDetailDataType() throws IllegalArgumentException
	{
		if (detailDataHandler == null)
		{
			throw new IllegalArgumentException("No detail data to apply!");
		}
		try
		{
			detailDataHandler.endDetailData();
		}
		catch (Exception e)
		{
			// On failure the handler stays open and holds error 2032, which getProperty reads
			// while no reply exists.
			detailDataHandler.setProperty("TPErrorNumber", "2032");
			detailDataHandler.setProperty("TPErrorText", e.getMessage());
			return false;
		}
		
		// Each applied handler appends its first attachment, so several detail data types
		// accumulate in order.
		if (detailDataBuffer == null)
		{
			detailDataBuffer = detailDataHandler.getAttachment(0);
		}
		else
		{
			detailDataBuffer += detailDataHandler.getAttachment(0);
		}
		// The handler stays cached in detailDataHandlers so sendMessage can validate it.
		detailDataHandler.reset();
		detailDataHandler = null;
		return true;
	}
	
	/**
	 * Returns a list of all detail data types supported by the specified detail data handler
	 */
	public String[] getDetailDataTypes(String _strDetailDataHandler)
	{
		DetailDataHandler oHandler = getDetailDataHandler(_strDetailDataHandler);
		if (oHandler == null)
		{
			return null;
		}
		return oHandler.getDetailDataTypes();
	}
	
	/**
	 * Returns detail data type information about the specified detail data type 
	 */
	public String[] getDetailDataTypeProperties(String _strDetailDataHandler, String _strDetailDataType)
	{
		DetailDataHandler oHandler = getDetailDataHandler(_strDetailDataHandler);
		if (oHandler == null)
		{
			return null;
		}
		return oHandler.getDetailTypeProperties(_strDetailDataType);
	}
	
	/**
	 * Returns the number of incoming message attachments
	 */
	public int getIncomingAttachmentCount()
	{
		if (incomingMessage == null)
		{
			return 0;
		}
		return incomingMessage.getNumAttachments();
	}
	
	/**
	 * Returns an incoming message attachment as a byte array
	 */
	public byte[] getIncomingAttachment(int _iAttachmentNum) throws IllegalArgumentException
	{
		if (incomingMessage == null)
		{
			throw new IllegalArgumentException("No message received (or message overwritten by setXXX method");
		}
		
		// -1 returns the whole reply as produced by writeTo instead of one attachment.
		if (_iAttachmentNum == -1)
		{
			try
			{
				ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
				
				incomingMessage.writeTo(oBOS);
				
				return oBOS.toByteArray();				
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("Error writing attachment");
			}
		}
		return incomingMessage.getAttachment(_iAttachmentNum);		
	}
	
	/**
	 * Attaches the provided string as an attachment to the outgoing message.
	 */
	public void addOutgoingAttachment(String _strAttachment)
	{
		if (outgoingMessage == null)
		{
			outgoingMessage = new ClientTPOS3Message();
			outgoingMessage.setProperty("CLIENT_VERSION","JAVA "+getVersion());
			// Handle setting xml encoding
			String strEncoding = (String)properties.get("TPOS3XMLEncoding");
			if ( strEncoding != null )
				outgoingMessage.setEncoding(strEncoding);
		}
		// getBytes uses the platform default charset, not TPOS3XMLEncoding.
		outgoingMessage.addAttachment(_strAttachment.getBytes());
	}
	
	/**
	 * Sets a listener which will receive status messages from the client while sending
	 * data.  Set to null to disable status updates.
	 */
	public void setListener(TPOS3Listener _oListener)
	{
		// sendMessage resets the listener to null after every send, so it must be set again before
		// each one.
		listener = _oListener;
		if (logTarget != null)
		{
			logTarget.setTPOS3Listener(listener);
		}
		if (forwarderHandler != null)
		{
			forwarderHandler.setTPOS3Listener(listener);
		}
	}
	
	/**
	 * Attempts to use the specified password to store the client certificate and private key.
	 * If the password does not match the password the certificate and key were encrypted with
	 * it will return false.
	 * 
	 * @return true on success, false on failure
	 */
	public boolean setSSLKeyPassword(String _strPassword)
	{
		// Certificate and key come from the last reply, so without one both read as "". Call this
		// right after sendKeyPairReq.
		String strCertificateData = getProperty(PN_CERTIFICATE);
		String strPrivateKeyData = getProperty(PN_PRIVATEKEY);
		boolean bPasswordMatch = false;
		try
		{
			// A key that decrypts with this password counts as a match; any exception counts as a
			// mismatch.
			PrivateKey oKey = KeyUtils.getPrivateKeyFromString(strPrivateKeyData,_strPassword);
    		if ( oKey != null )
    		{
    			bPasswordMatch = true;
    		}
		}
		catch (Exception e)
		{
			// Just catch... Not succesful to get a privatekey
			// Already set bPasswordMatch to false by default
		}
		if ( bPasswordMatch )
		{
			// Get the definitions for the BLResolver
			String strBLResolverKeyPath = (String)properties.get("ClientBLResolver.IPSet"+ipSet+".KeyPath");
		
			// Certificate and key are written only to the BL resolver key path of the current IP
			// set.
			String strBLResolverCertFileName = (String)properties.get("ClientBLResolver.IPSet"+ipSet+".OwnCert");
			String strBLResolverKeyFileName = (String)properties.get("ClientBLResolver.IPSet"+ipSet+".OwnKey");
		
			FileOutputStream oFOS = null;
			try
			{
				File oDirectory = new File(strBLResolverKeyPath);
				File oCert = new File(oDirectory,strBLResolverCertFileName);
				oFOS = new FileOutputStream(oCert);
				oFOS.write(strCertificateData.getBytes());
				oFOS.flush();
				oFOS.close();

				File oPrivateKey = new File(oDirectory,strBLResolverKeyFileName);			
				oFOS = new FileOutputStream(oPrivateKey);
				oFOS.write(strPrivateKeyData.getBytes());
				oFOS.flush();
				oFOS.close();				
			}
			catch (Exception e)
			{	
				// The file that failed is closed; closing one already closed does nothing
				try { if (oFOS != null) oFOS.close(); } catch (IOException eClose) { }
				logTarget.logBadError("Error writing SSL key", this);
				logTarget.logBadError(e, this);
				// Error writing key
				setError(ClientError.CL_INT_ERR_WRITE_SSL_KEY);
				return false;
			}
			setError(ClientError.CL_INT_ERR_SUCCESS);
		}
		else
		{
			// Incorrect pasword
			setError(ClientError.CL_INT_ERR_PROMPT_FOR_PRIVATE_KEY_PASSWORD);
		}
		if ( bPasswordMatch )
		{
			// Stores the password encrypted and rewrites the properties file. All three BL
			// forwarders are then dropped so the next send reloads them with the new key.
			properties.setProperty("ClientBLResolver.IPSet"+ipSet+".OwnKeyPassword", ClientUtils.encryptPassword(_strPassword));
			try
			{
				writePropertiesFile();
				blResolverForwarders[0] = null;
				blResolverForwarders[1] = null;
				blResolverForwarders[2] = null;
				// Next use of a blResolverForwarder will initialize a new one.
			}
			catch (Exception e)
			{
				// Could not write properties file.
				setError(ClientError.CL_INT_ERR_WRITING_PROPERTIES);
				return false;
			}
		}
		return bPasswordMatch;
	}
	
	/**
	 * Writes the received CA certificate to the key resolver and BL resolver key paths.
	 */
	public void confirmCACertificate() throws IllegalArgumentException
	{
		// Get the definitions for the KeyResolver
		String strKeyResolverKeyPath = (String)properties.get("ClientKeyResolver.IPSet"+ipSet+".KeyPath");
		
		// Writes the CA certificate from the last reply to the key resolver path and then the BL
		// resolver path of the current IP set. Call it after sendCACertificateReq and before any
		// setProperty, which drops the reply.
		String strKeyResolverCAFileName = (String)properties.get("ClientKeyResolver.IPSet"+ipSet+".CACert");
		
		FileOutputStream oFOS = null;
		try
		{
			
			File oDirectory = new File(strKeyResolverKeyPath);
			File oCACert = new File(oDirectory,strKeyResolverCAFileName);
			oFOS = new FileOutputStream(oCACert);
			oFOS.write(getProperty(PN_CACERTIFICATE).getBytes());
			oFOS.flush();
			oFOS.close();
		}
		catch (IllegalArgumentException e)
		{
			logTarget.logBadError("Error confirming CA certificate", this);
			logTarget.logBadError(e, this);
			// Rethrown unchanged, while other failures become IllegalArgumentException. A failed
			// first write skips the second.
			throw e;
		}
		catch (Exception e)
		{
			try { if (oFOS != null) oFOS.close(); } catch (IOException eClose) { }
			logTarget.logBadError("Error confirming CA certificate", this);
			logTarget.logBadError(e, this);
			throw new IllegalArgumentException("Error confirming CA Certificate");
		}
		
		// Get the definitions for the BLResolver
		String strBLResolverKeyPath = (String)properties.get("ClientBLResolver.IPSet"+ipSet+".KeyPath");
		
		String strBLResolverCAFileName = (String)properties.get("ClientBLResolver.IPSet"+ipSet+".CACert");
		try
		{
			
			File oDirectory = new File(strBLResolverKeyPath);
			File oCACert = new File(oDirectory,strBLResolverCAFileName);
			oFOS = new FileOutputStream(oCACert);
			oFOS.write(getProperty(PN_CACERTIFICATE).getBytes());
			oFOS.flush();
			oFOS.close();
		}
		catch (IllegalArgumentException e)
		{
			logTarget.logBadError("Error confirming CA certificate", this);
			logTarget.logBadError(e, this);
			throw e;
		}
		catch (Exception e)
		{
			try { if (oFOS != null) oFOS.close(); } catch (IOException eClose) { }
			logTarget.logBadError("Error confirming CA certificate", this);
			logTarget.logBadError(e, this);
			throw new IllegalArgumentException("Error confirming CA Certificate");
		}
	}
	
	public static final String PN_ADDRESSVERIFY = "TPAddressVerify";
	public static final String PN_AMOUNT = "TPAmount";
	public static final String PN_AUTHENTICATIONMETHOD = "TPAuthenticationMethod";
	public static final String PN_AUTHORAMOUNT = "TPAuthorAmount";
	public static final String PN_AUTHORCURRENCY = "TPAuthorCurrency";
	public static final String PN_AUTHORISATIONCODE = "TPAuthorisationCode";
	public static final String PN_AUTHORIDENTIFYRSP = "TPAuthorIdentifyResponse";
	public static final String PN_AUTHPATHREASONCODE = "TPAuthorisationPathReasonCode";
	public static final String PN_BATCHNUMBER = "TPBatchNumber";
	public static final String PN_CAFINGERPRINT = "TPCAFingerprint";
	public static final String PN_CANAME = "TPCAName";
	public static final String PN_CARDBRANDID = "TPCardBrandId";
	public static final String PN_CARDBRANDNAME = "TPCardBrandName";
	public static final String PN_CARDCHARACTER = "TPCardCharacter";
	public static final String PN_CARDHOLDERCODE = "TPCardHolderCode";
	public static final String PN_CARDTYPEID = "TPCardTypeId";
	public static final String PN_CARDTYPENAME = "TPCardTypeName";
	public static final String PN_CASHBACKAMOUNT = "TPCashBackAmount";
	public static final String PN_CASHBACKCURRENCY = "TPCashBackCurrency";
	public static final String PN_CLOSINGBATCHNR = "TPClosedBatchNumber";
	public static final String PN_COUNTONLY = "TPCountOnly";
	public static final String PN_CURRENCY = "TPCurrency";
	public static final String PN_CUSTREF = "TPCustRef";
	public static final String PN_CVC2 = "TPCVC2";
	public static final String PN_DATE = "TPDate";
	public static final String PN_DATETIMEFROM = "TPDateTimeFrom";
	public static final String PN_DATETIMETO = "TPDateTimeTo";
	public static final String PN_DETAILEXPECTED = "TPDetailExpected";
	public static final String PN_ERRORNUMBER = "TPErrorNumber";
	public static final String PN_ERRORTEXT = "TPErrorText";
	public static final String PN_EXPIRE = "TPExpire";
	public static final String PN_FIRSTPAYMENT = "TPFirstPayment";
	public static final String PN_GROUPBYFLAGS = "TPGroupByFlags";
	public static final String PN_INCOMPLETEFLAG = "TPIncompleteFlag";
	public static final String PN_KEYRECEIVEPASSWORD = "TPKeyReceivePassword";
	public static final String PN_LINECOUNT = "TPLineCount";
	public static final String PN_LISTDATA = "TPListData";
	public static final String PN_LOCATIONID = "TPLocationID";
	public static final String PN_LOCATIONNUMBER = "TPLocationNumber";
	public static final String PN_MERCHANTID = "TPMerchantID";
	public static final String PN_MERCHANTNUMBERAUTHOR = "TPMerchantNumberAuthorisation";
	public static final String PN_MERCHANTNUMBEROTHERSERVICES = "TPMerchantNumberOfOtherServices";
	public static final String PN_MERCHANTNUMBERSUBMISSION = "TPMerchantNumberSubmission";
	public static final String PN_MERCHREF = "TPMerchRef";
	public static final String PN_MOB = "TPMOB";
	public static final String PN_NUMPAYMENTS = "TPNumPayments";
	public static final String PN_OPENEDBATCHNR = "TPOpenedBatchNumber";
	public static final String PN_PAN = "TPPan";
	public static final String PN_PASSWORD = "TPPassword";
	public static final String PN_PIN = "TPPin";
	public static final String PN_POSID = "TPPOSID";
	public static final String PN_POSNUMBER = "TPPOSNumber";
	public static final String PN_POSSERIAL = "TPPOSSerial";
	public static final String PN_SEPERATOR = "TPSeperator";
	public static final String PN_SUBMISSIONAMOUNT = "TPSubmissionAmount";
	public static final String PN_SUBMISSIONCURRENCY = "TPSubmissionCurrency";
	public static final String PN_TILLREF = "TPTillRef";
	public static final String PN_TIME = "TPTime";
	public static final String PN_TOTALRESPONSECODE = "TPTotalResponseCode";
	public static final String PN_TRACK1 = "TPTrack1";
	public static final String PN_TRACK2 = "TPTrack2";
	public static final String PN_TRACK3 = "TPTrack3";
	public static final String PN_TRANSACTIONNUMBER = "TPTransactionNumber";
	public static final String PN_TRANSACTIONTYPE = "TPTransactionType";
	public static final String PN_TRC_CLIENT2CLIENT = "TPTraceClient2Client";
	public static final String PN_TRC_SPS2SPS = "TPTraceSPS2SPS";
	public static final String PN_USERID = "TPUserId";
	public static final String PN_VOIDEDAUTHIDRSP = "TPVoidedAuthorisationIDResponse";
	public static final String PN_VOIDEDTRANSNUMBER = "TPVoidedTransactionNumber";
	public static final String PN_CARDHOLDERSSQ = "TPCardHolderSSQ";
	public static final String PN_CARDHOLDERNAMEANDADDRESS = "TPCardHolderNameAndAddress";
	public static final String PN_CARDHOLDERHOMETELEPHONE = "TPCardHolderHomeTelephone";
	public static final String PN_CARDHOLDERWORKTELEPHONE = "TPCardHolderWorkTelephone";
	public static final String PN_CASHPRICE = "TPCashPrice";
	public static final String PN_DOWNPAYMENT = "TPDownPayment";
	public static final String PN_LOANFEE = "TPLoanFee";
	public static final String PN_FIXEDINTEREST = "TPFixedInterest";
	public static final String PN_INTERESTRATE = "TPInterestRate";
	public static final String PN_AGREEMENTTYPE = "TPAgreementType";
	public static final String PN_SALESPERSON = "TPSalesPerson";
	public static final String PN_PURCHASEDESCRIPTION = "TPPurchaseDescription";
	public static final String PN_ISSUEDATE = "TPIssueDate";
	public static final String PN_UCAF = "TPUCAF";
	public static final String PN_RECURRINGPAYMENT = "TPRecurringPayment";
	public static final String PN_ISSUENUMBER = "TPIssueNumber";
	public static final String PN_VALIDFROM = "TPValidFrom";
	public static final String PN_TVR = "TPTVR";
	public static final String PN_UNPREDICTABLE = "TPUnpredictable";
	public static final String PN_DISCRETIONARY = "TPDiscretionary";
	public static final String PN_ISSUERDISCRETIONARY = "TPIssuerDiscretionary";
	public static final String PN_CRYPTOGRAM = "TPCryptogram";
	public static final String PN_CAVV_DATA = "TPCAVVData";
	public static final String PN_XID = "TPXID";
	public static final String PN_ECI = "TPECI";
	public static final String PN_CLIENT_VERSION = "TPCLIENT_VERSION";
	
	private static final String VERSION = "1.125";
	
	protected static final String PN_CERTIFICATE = "TPCertificate";
	protected static final String PN_PRIVATEKEY = "TPPrivateKey";
	protected static final String PN_PRIVATEKEYPASSWORD = "TPPrivateKeyPassword";
	protected static final String PN_CACERTIFICATE = "TPCACertificate";
	
	/**
	 * These select the CA, key or BL resolver property prefix in getForwarder.
	 */
	private static final int FORWARDER_CA = 1;
	private static final int FORWARDER_KEY = 2;
	private static final int FORWARDER_BL = 3;
		
	/**
	 * One slot per IP set, indexed ipSet-1.
	 */
	private Forwarder[] caForwarders = {null,null,null};
	private Forwarder[] keyForwarders = {null,null,null};
	private Forwarder[] blResolverForwarders = {null,null,null};
	
	/**
	 * Shared by reference generation and cancel file expiry; the pattern gives 17 characters.
	 * SimpleDateFormat is not thread safe, so every use locks it.
	 */
	private static DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private int ipSet = 1;
	
	private String merchantId;
	private String locationId;
	private String posId;
	private String cancelMessageTtl;
		
	private Hashtable detailDataHandlers = new Hashtable();
	private DetailDataHandler detailDataHandler = null;
	
	private TPOS3Listener listener = null;
		
	private ClientLogTarget logTarget = null;
	private ClientForwarderHandler forwarderHandler = null;					
	
	private ClientTPOS3Message outgoingMessage = null;
	private ClientTPOS3Message incomingMessage = null;
	
	private String detailDataBuffer = null; 
	
	private String propertyFileName;
	private Properties properties = null;
	
	private File cancelQueueDir = null;
	private boolean serverEnvironment = false;
	
	/**
	 * Errors are stored on incomingMessage, creating an empty one if needed, so getProperty can
	 * read them.
	 */
	private void setError(int _iInternalErrorNumber)
	{
		if (incomingMessage == null)
		{
			incomingMessage = new ClientTPOS3Message();
		}
		
		ClientError.setError(incomingMessage, _iInternalErrorNumber);
	}
	
	private void setError(String _ErrorNr,String _ErrorText)
	{
		if (incomingMessage == null)
		{
			incomingMessage = new ClientTPOS3Message();
		}
		
		ClientError.setError(incomingMessage,_ErrorNr,_ErrorText);
	}
		
	/**
	 * Sends the outgoing message through the forwarder of the given type and keeps the reply in
	 * incomingMessage. Returns true only when a reply arrived and its TPTotalResponseCode is
	 * exactly "0". Outgoing message, detail data, listener and handler cache are cleared
	 * afterwards whatever the outcome. An IllegalArgumentException from getForwarder propagates to
	 * the caller before that.
	 */
	private boolean sendMessage(String _strMsgID, int _iForwarderType)
	{
		prepareMessage(_strMsgID);
		boolean bRetVal = true;
		
		// Detail data is attached only to BL messages, and only once applyDetailDataType has
		// filled detailDataBuffer; a handler still open is not included.
		if (_iForwarderType == FORWARDER_BL && detailDataBuffer != null)
		{
			// Validate all the detail data
			Enumeration _oDDHandlers = detailDataHandlers.elements();
			while (_oDDHandlers.hasMoreElements())
			{
				DetailDataHandler oHandler = (DetailDataHandler)_oDDHandlers.nextElement();					
				// Any handler failing validation aborts with error 2032 and discards both the
				// outgoing message and the buffered detail data.
				if (!oHandler.validateDetailData(outgoingMessage))
				{
					setError("2032", "Validation Error : "+oHandler.getValidationError());
					logTarget.logTrace("Validation Error : "+oHandler.getValidationError() , this);
					// Clear and return without sending; the detail data failed validation
					detailDataBuffer = null;
					detailDataHandlers = new Hashtable();
					outgoingMessage = null;
					setListener(null);
					return false;
				}
			}				
			String strXmlEncoding = (String) properties.get("TPOS3XMLEncoding");
			if (strXmlEncoding == null)
				strXmlEncoding="UTF-8";
			
			// The declared encoding must match the one getBytes uses below, so both come from
			// TPOS3XMLEncoding, default UTF-8.
			detailDataBuffer = "<?xml version=\"1.0\" encoding=\""+strXmlEncoding+"\"?>\n"+
							   "<TPOSDETAILDATA>\n"+ 
							   detailDataBuffer+
							   "</TPOSDETAILDATA>";
			try
			{
			    outgoingMessage.addAttachment(detailDataBuffer.getBytes(strXmlEncoding));
			}
			catch (Exception e)
			{
				setError(ClientError.CL_INT_ERR_ENCODING);
				detailDataBuffer = null;
				outgoingMessage = null;
				setListener(null);
				return false;
			}
		}
		
		logTarget.logTrace("Acquiring Forwarder", this);
		Forwarder oForwarder = getForwarder(_iForwarderType);
		ForwarderConnection oConn = null;
		
		// Cleared before sending so a failure never leaves the previous reply readable; setError
		// builds a fresh message to carry the error.
		incomingMessage = null;
		
		boolean bMessageSent=false;
		
		try
		{
			// Server environments, and CA and key requests, bypass the cancel queue completely.
			if ((!serverEnvironment) && (_iForwarderType == FORWARDER_BL))
			{
				processCancelQueue(oForwarder);
			}
			
			if (forwarderHandler != null)
			{
				forwarderHandler.startSend(oForwarder.getInitialTimeout());
			}
			logTarget.logTrace("Opening connection", this);
			oConn = oForwarder.openConnection();
			logTarget.logTrace("Sending message", this);
			// Mask sensitive fields before logging
			String _logMess=outgoingMessage.getAttachmentsString();
			
			// Masking applies to the logged copy only. TP002 keeps its last 4 characters and the
			// other tags are masked in full.
			_logMess=maskBetweenTags(_logMess,"<TP002>","</TP002>",4);
			_logMess=maskBetweenTags(_logMess,"<TP014>","</TP014>",0);
			_logMess=maskBetweenTags(_logMess,"<TP035>","</TP035>",0);
			_logMess=maskBetweenTags(_logMess,"<TP202>","</TP202>",0);
			_logMess=maskBetweenTags(_logMess,"<TP052>","</TP052>",0);
			_logMess=maskBetweenTags(_logMess,"<TP293>","</TP293>",0);
			_logMess=maskBetweenTags(_logMess,"<TP905>","</TP905>",0);
			_logMess=maskBetweenTags(_logMess,"<TP908>","</TP908>",0);
			_logMess=maskBetweenTags(_logMess,"<TP909>","</TP909>",0);
			_logMess=maskBetweenTags(_logMess,"<TP910>","</TP910>",0);
			
			logTarget.logTrace(_logMess,this);
			incomingMessage = (ClientTPOS3Message) oForwarder.resolve(outgoingMessage, oConn, forwarderHandler);
			// The reply is in, so the connection goes back to the forwarder's pool.
			oForwarder.closeConnection(oConn);
			oConn = null;
						
			// From here a CancelQueueException can only come from deleting the cancel file, so it
			// is reported as CL_INT_ERR_POST_CANCELQUEUE_ERROR instead of
			// CL_INT_ERR_PRE_CANCELQUEUE_ERROR.
			bMessageSent = true;
			// Mask sensitive fields before logging
			_logMess=incomingMessage.getAttachmentsString();
			_logMess=maskBetweenTags(_logMess,"<TP002>","</TP002>",4);
			_logMess=maskBetweenTags(_logMess,"<TP014>","</TP014>",0);
			_logMess=maskBetweenTags(_logMess,"<TP035>","</TP035>",0);
			_logMess=maskBetweenTags(_logMess,"<TP202>","</TP202>",0);
			_logMess=maskBetweenTags(_logMess,"<TP052>","</TP052>",0);
			_logMess=maskBetweenTags(_logMess,"<TP293>","</TP293>",0);
			_logMess=maskBetweenTags(_logMess,"<TP905>","</TP905>",0);
			_logMess=maskBetweenTags(_logMess,"<TP908>","</TP908>",0);
			_logMess=maskBetweenTags(_logMess,"<TP909>","</TP909>",0);
			_logMess=maskBetweenTags(_logMess,"<TP910>","</TP910>",0);

			logTarget.logTrace(_logMess,this);
			if ((!serverEnvironment) && (_iForwarderType == FORWARDER_BL))
			{
				deleteCancelQueueMessage();
			}
		}
		catch (CancelQueueException e)
		{
			if ( ! bMessageSent)
			{
				logTarget.logBadError("Error in pre-cancel queue processing", this);
				logTarget.logBadError(e, this);
				setError(ClientError.CL_INT_ERR_PRE_CANCELQUEUE_ERROR);
			}
			else
			{
				logTarget.logBadError("Error in post-cancel queue processing", this);
				logTarget.logBadError(e, this);
				setError(ClientError.CL_INT_ERR_POST_CANCELQUEUE_ERROR);
			}
			bRetVal = false;
		}
		catch (Exception e)
		{
			logTarget.logTrace("Error sending message", this);
			logTarget.logTrace(e, this);
			// A connection that failed is not pooled again.
			oForwarder.closeConnection(oConn, true);
			setError(ClientError.CL_INT_ERR_COMMUNICATION_ERR);
			bRetVal = false;
		}
		detailDataBuffer = null;
		outgoingMessage = null;
		setListener(null);
		detailDataHandlers = new Hashtable();
		// If the transaction went OK, there can be a total response code != 0
		// Message was returned by the forwarder, check the total response code.
		if (bRetVal)
		{
			// A reply without a response code reads as "", which also fails this check.
			String strTotalResponseCode = getProperty(PN_TOTALRESPONSECODE);
			if (!strTotalResponseCode.equalsIgnoreCase("0"))
				return false;
		}

		return bRetVal;
	}

	/**
	 * Overwrites with '*' the text between the first start tag and the first end tag, leaving the
	 * last _iClear characters visible. A value no longer than _iClear is masked whole, and with no
	 * end tag masking runs to the end of the string. Example: a 16-digit value with _iClear 4
	 * becomes 12 stars and its last 4 digits. Only the first occurrence is masked.
	 */
	private String maskBetweenTags(String _sMsg, String _sStartTAG, String _sEndTAG, int _iClear)
	{
		int _iStartPos = _sMsg.indexOf(_sStartTAG);
		if (_iStartPos<0)
			return _sMsg;
		else
			_iStartPos = _iStartPos + _sStartTAG.length();

		int _iEndPos = _sMsg.indexOf(_sEndTAG);
		if (_iEndPos<0)
			_iEndPos = _sMsg.length();
		
		int iLengthOfStringToReplace = _iEndPos - _iStartPos;
		if ( _iClear >= iLengthOfStringToReplace )
			_iClear = 0;
		
		StringBuffer _oBuff= new StringBuffer(_sMsg);
		for (int i = _iStartPos; i < (_iEndPos-_iClear); i++)
		{
			_oBuff.setCharAt(i,'*');
		}
		return _oBuff.toString();
	}
	
	/**
	 * For the listed names every character becomes '*' and the length is kept, e.g. a 4-character
	 * value becomes "****". Other names pass through unchanged.
	 */
	private String maskSensitiveProperty(String _strPropertyName, String _strPropertyValue)
	{
		if ( _strPropertyName.equalsIgnoreCase(PN_PAN) ||
			 _strPropertyName.equalsIgnoreCase(PN_EXPIRE) ||
			 _strPropertyName.equalsIgnoreCase(PN_TRACK2) ||
			 _strPropertyName.equalsIgnoreCase(PN_PASSWORD) ||
			 _strPropertyName.equalsIgnoreCase(PN_PIN) ||
			 _strPropertyName.equalsIgnoreCase(PN_CVC2) ||
			 _strPropertyName.equalsIgnoreCase(PN_KEYRECEIVEPASSWORD) ||
			 _strPropertyName.equalsIgnoreCase(PN_CERTIFICATE) ||
			 _strPropertyName.equalsIgnoreCase(PN_PRIVATEKEY) ||
			 _strPropertyName.equalsIgnoreCase(PN_PRIVATEKEYPASSWORD))
		{
			StringBuffer _oBuff= new StringBuffer(_strPropertyValue);
			for (int i = 0; i < _strPropertyValue.length(); i++)
			{
				_oBuff.setCharAt(i,'*');
			}
			return _oBuff.toString();
		}
		else
		{
			return _strPropertyValue;
		}				
	}	
	
	/**
	 * Deletes the specified cancel queue file and .lock file
	 * @param _oFile The cancel queue file to delete
	 * @return true=Successfully deleted, false=Could not delete
	 */
	private boolean deleteFile(File _oFile)
	{
		try
		{
			String strFileName;
			strFileName = _oFile.getAbsolutePath();

			if (!_oFile.delete())
			{
				return false;
			}

			// The lock is removed only after the message file is gone, and the result of that
			// delete is not checked.
			File oLock = new File(strFileName+".lock");
			oLock.delete();

		}
		catch ( Exception e)
		{
			System.out.println("Could not delete cancel q");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Locks the specified cancel queue file
	 * @param _oLock File to lock
	 * @return true=file locked, false=file not locked
	 */
	private static synchronized boolean lockFile(File _oLock)
	{
		// The lock is a sibling file with a .lock suffix. Returns false when that lock already
		// exists or the queue file has gone.
		try
		{
			File oLock = new File(_oLock.getAbsolutePath()+".lock");
			if ( !oLock.exists() && _oLock.exists()  )
			{
				FileOutputStream oLockFile = new FileOutputStream(oLock);
				
				oLockFile.write(new String("LockMessage").getBytes());
				
				oLockFile.flush();
				oLockFile.close();
				
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Takes the specified cancelqueue file (and associated lock file) and renames them
	 * <UL>
	 * <LI>_oFile is renamed by taking TIMESTAMP and adding the number of failed tries
	 * <LI>_oFile_lock is deleted (lock is freed)
	 * </UL>
	 * @param _oFile File to rename
	 */
	private void renameFailedCancelFile(File _oFile)
	{
	try
	{
		String stFileName = _oFile.getName();
		
		// Name up to the first dot. The first 17 characters are the timestamp and anything after
		// them is the count of failed tries, e.g. a 17-digit stamp followed by 3 means 3 tries.
		stFileName = stFileName.substring(0,stFileName.indexOf("."));
		
		// Look for the current number of tries and trim the filenname
		int iNrOfTries = 0;
		if (stFileName.length() >= 18)
		{
			iNrOfTries = Integer.valueOf(stFileName.substring(17)).intValue();
		}
		
		// Delete the lock
		File oLock = new File(_oFile.getAbsolutePath()+".lock");

		// New name is a fresh timestamp plus the incremented count, e.g. 3 becomes 4. Because the
		// stamp is new, the file waits a full time to live again.
		File oRename = new File(cancelQueueDir, nextTimestampRef()+(++iNrOfTries)+".xml");
		_oFile.renameTo(oRename);
		
		oLock.delete();	
	}	
	catch ( Exception e)
	{
		// If the name cannot be parsed, the file keeps its name and only the lock is removed, so
		// it can be picked up again.
		File oLock = new File(_oFile.getAbsolutePath()+".lock");
		oLock.delete();	
	}
	}
	
	/**
	 * Checks whether the timestamp in the name of the specified cancel queue file
	 * is older than the configured cancel message time to live.
	 * @param _oFile Cancel queue file
	 * @return true if the file has expired, false otherwise or on error
	 */
	private boolean isCancelFileExpired(File _oFile)
	{
		try
		{
			// File names start with a timestamp.  Extract the date part
			String stFileName = _oFile.getName();
			// strip the extension
			stFileName = stFileName.substring(0,stFileName.indexOf(".")-1);
			// At most 17 characters are parsed, the length of the timestamp pattern, so a retry
			// count after the stamp is ignored.
			if (stFileName.length() > 17)
			{
				stFileName = stFileName.substring(0,17);
			}
			Date dt;
			synchronized (timestampFormat)
			{
				dt=timestampFormat.parse(stFileName);
			}
			logTarget.logTrace("Now "+Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).getTime().getTime(), this);
			logTarget.logTrace("Then "+dt.getTime(), this);
			logTarget.logTrace("FileName 1 "+_oFile.getName(), this);
			// Expired means older than CancelMessageTimeToLive milliseconds. A non-numeric setting
			// or an unparsable name throws here and counts as not expired.
			return (Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).getTime().getTime() - dt.getTime() > Long.valueOf(cancelMessageTtl).longValue());
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns the first available cancel queue file.  A null return value
	 * indicates there are no files to process.
	 * @throws CancelQueueException 
	 */
	private File findCancelFile() throws CancelQueueException
	{
		// Returns the first file that is both expired and lockable; younger files stay queued for
		// a later send. listFiles returns null on an I/O error, which becomes a
		// CancelQueueException.
		CancelQFileNameFilter oQFilter = new CancelQFileNameFilter(".XML");
		
		File[] aoFiles = cancelQueueDir.listFiles(oQFilter);
		
		if (aoFiles == null)
		{
			throw new CancelQueueException("Error listing files in cancel queue");
		}

		for (int n=0;n<aoFiles.length;n++)
		{
			File oFile = aoFiles[n];

			if (oFile.isFile() && isCancelFileExpired(oFile))
			{
				if (oFile.exists())
				{
					if (lockFile(oFile))
					{
						return oFile;
					}
				}				
			}
		}
		return null;
	}
	
	/**
	 * Reads the specified cancel queue file
	 * @param _oFile File to load
	 * @return Cancel message from file
	 * @throws CancelQueueException
	 */
	private ClientTPOS3Message readCancelMessage(File _oFile) throws CancelQueueException
	{		
		FileInputStream oFIS = null;
		
		try
		{
			oFIS = new FileInputStream(_oFile);
			// File layout is a 4-byte length and the message, then repeated 4-byte length and
			// attachment blocks, ended by a length of zero.
			byte[] abytLen = CommUtils.readBlock(oFIS, 4);
			int iMsgLen = CommUtils.decodeLength(abytLen);
			byte[] abytMsg = CommUtils.readBlock(oFIS, iMsgLen);
			ClientTPOS3Message oMsg = ClientServiceHandler.getMessageFromBuffer(abytMsg, logTarget);
			abytLen = CommUtils.readBlock(oFIS, 4);
			iMsgLen = CommUtils.decodeLength(abytLen);

			while (iMsgLen != 0)
			{
				byte[] abytAttachment = CommUtils.readBlock(oFIS, iMsgLen);
				oMsg.addAttachment(abytAttachment);
				
				abytLen = CommUtils.readBlock(oFIS, 4);
				iMsgLen = CommUtils.decodeLength(abytLen);
			}
			oFIS.close();
			return oMsg;
		}
		catch (Exception e)
		{
			try { if (oFIS != null) oFIS.close(); } catch (Exception e1) {}
			
			e.printStackTrace();
			
			throw new CancelQueueException("Error reading Cancel message from file");
		}
	}
	
	/**
	 * Empties the cancel queue and adds a cancel message to the queue if the
	 * current message is an authorisation request
	 * @param _oForwarder Forwarder to process
	 * @throws ForwardResolverIOException
	 * @throws CancelQueueException
	 */
	private void processCancelQueue(Forwarder _oForwarder)
			throws ForwardResolverIOException, CancelQueueException
	{
		File oFile = findCancelFile();

		// sort through existing cancel messages and try and resolve
		if ( oFile != null)
		{
			do
			{
				if (forwarderHandler != null)
				{
					forwarderHandler.startSend(_oForwarder.getInitialTimeout());
				}
				logTarget.logTrace("Message found in cancel queue", this);
				ClientTPOS3Message oCancelMsg = readCancelMessage(oFile);
				// This reverses the encryption applied when the file was written. Any failure is
				// ignored and the values are sent as read.
				try
				{
					// Decrypt PAN and track2
					String strPAN = ClientUtils.decryptPassword(oCancelMsg.getProperty("TP002"));
					String strTrack2 = ClientUtils.decryptPassword(oCancelMsg.getProperty("TP035"));
					// Set decrypted data
					oCancelMsg.setProperty("TP002",strPAN);
					oCancelMsg.setProperty("TP035",strTrack2);
				}
				catch (Exception e)
				{
				}
				//set the current internal reference number
				setIntRetrRefNum();
				
				// Just above, setIntRetrRefNum replaces TP037 on the outgoing message, not on the
				// cancel message. The cancel file written below and the lookup in
				// deleteCancelQueueMessage both use this latest value.
				logTarget.logTrace("Resolving cancel message", this);
				
				ForwarderConnection oConn = null;
				try
				{
					oConn = _oForwarder.openConnection();
					_oForwarder.resolve(oCancelMsg, oConn, forwarderHandler);
					_oForwarder.closeConnection(oConn);
				}
				catch (ForwardResolverIOException frE)
				{
					// A connection that failed is not pooled again.
					_oForwarder.closeConnection(oConn, true);
					// A failed resend gives the file a fresh timestamp and a higher try count,
					// which frees its lock and restarts its time to live; rethrowing aborts the
					// current send.
					renameFailedCancelFile(oFile);
					throw frE;
				}

				// Message has been sent OK - Delete it
				
				logTarget.logTrace("Deleting cancel message", this);
				
				// A sent cancel that cannot be deleted stops the queue run with a
				// CancelQueueException.
				boolean bWasDeleted = deleteFile(oFile);

				if (!bWasDeleted)
				{
					throw new CancelQueueException("Error deleting sent cancel message");
				}

				// Loops until no expired, lockable file is left, so every overdue cancel goes out
				// before the current message.
				oFile = findCancelFile();
				
			}
			while ((oFile  != null));

		}
		// If the original message was an auth... make a new cancel message
		if (outgoingMessage.getMTID().equalsIgnoreCase("C_AUTH_REQ"))
		{
			// The cancel file is written before the authorisation goes out and is deleted only
			// after its reply arrives. If that reply is lost, the cancel stays queued, and a later
			// BL send replays it once it is older than CancelMessageTimeToLive.
			try
			{
				logTarget.logTrace("Creating cancel message", this);
				
				ClientTPOS3Message oCancelMsg = new ClientTPOS3Message("C_CANCEL_AUTH_Q", outgoingMessage);
				//Add the newly made reference to the message
				String strIntRetrRefNum = oCancelMsg.getProperty("TP037");
				//The next line keeps the reversal and the original authorisation in reference to eachother
	
				oCancelMsg.setProperty("TP242", strIntRetrRefNum);				
				// TP242 now holds the original reference and TP037 is left empty on the cancel, so
				// only TP242 and the file name keep it.
				oCancelMsg.setProperty("TP037", "");
				// Encrypt the sensitive data
				try
				{
					// Encrypt PAN and track2
					String strPAN = ClientUtils.encryptPassword(oCancelMsg.getProperty("TP002"));
					String strTrack2 = ClientUtils.encryptPassword(oCancelMsg.getProperty("TP035"));
					// Set encrypted data
					oCancelMsg.setProperty("TP002",strPAN);
					oCancelMsg.setProperty("TP035",strTrack2);
				}
				catch (Exception e)
				{
				}
					
				logTarget.logTrace("Writing cancel message", this);
				 				
				// The file is named after the authorisation's TP037, a 17-character timestamp.
				// renameFailedCancelFile and isCancelFileExpired read that prefix back from the
				// name.
				File oCancelFile = new File(cancelQueueDir,strIntRetrRefNum+".xml");
				FileOutputStream oFOS = new FileOutputStream(oCancelFile);
				try
				{
					oCancelMsg.writeWithAttachments(oFOS);

					oFOS.flush();
				}
				catch (Exception eWrite)
				{
					// No partial cancel file stays in the queue
					oFOS.close();
					oCancelFile.delete();
					throw eWrite;
				}
				oFOS.close();
			}
			catch (Exception e)
			{
				throw new CancelQueueException("Error writing cancel message");
			}
		}
	}
	
	/**
	 * Deletes the cancel message
	 * @throws CancelQueueException 
	 */
	private void deleteCancelQueueMessage() throws CancelQueueException
	{
		//check to see if we need to delete something
		// If the original message was an auth... then we need to delete a reversal message.
		if (outgoingMessage.getMTID().equalsIgnoreCase("C_AUTH_REQ"))
		{
			// Only authorisations have a cancel file, found by the TP037 they were sent with. A
			// missing or undeletable file raises CL_INT_ERR_POST_CANCELQUEUE_ERROR and makes the
			// send return false even though a reply arrived.
			String strIntRetrRefNum = outgoingMessage.getProperty("TP037");
			boolean bDeleted = false;
			String strFileName ;
			try
			{
				File oFile = new File(cancelQueueDir,strIntRetrRefNum+".xml");		
				strFileName = oFile.getName();
			
				if (oFile.exists())
				{			
					bDeleted = oFile.delete();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new CancelQueueException("Error deleting cancel queue message");
			}
			
			if ( ! bDeleted)
			{
				logTarget.logTrace("Cancel q message was not deleted. "+strFileName, this);
				throw new CancelQueueException("Error deleting cancel queue message");	
			}
		}
	}
	
	/**
	 * Forwarders are created lazily from the properties under their type and IP set prefix, then
	 * cached in slot ipSet-1, so each IP set keeps its own settings.
	 */
	private Forwarder getForwarder(int _iForwarderType) throws IllegalArgumentException
	{
		try
		{
			switch (_iForwarderType)
			{
				case FORWARDER_CA:
					if (caForwarders[ipSet-1] == null)
					{
						String strPrefix = "ClientCAResolver.IPSet"+ipSet+".";
						caForwarders[ipSet-1] = new Forwarder();
						caForwarders[ipSet-1].init(properties, strPrefix, logTarget);
					}
					return caForwarders[ipSet-1];
				case FORWARDER_KEY:
					if (keyForwarders[ipSet-1] == null)
					{
						String strPrefix = "ClientKeyResolver.IPSet"+ipSet+".";
						keyForwarders[ipSet-1] = new Forwarder();
						keyForwarders[ipSet-1].init(properties, strPrefix, logTarget);
					}	
					return keyForwarders[ipSet-1];
				case FORWARDER_BL:
					if (blResolverForwarders[ipSet-1] == null)
					{
						String strPrefix = "ClientBLResolver.IPSet"+ipSet+".";
						blResolverForwarders[ipSet-1] = new Forwarder();
						logTarget.logTrace("Before running init in BL_FORWARDER", this);
						blResolverForwarders[ipSet-1].init(properties, strPrefix, logTarget);
					}
					return blResolverForwarders[ipSet-1];
			}
		}		
		catch (Exception e)
		{		
			switch (_iForwarderType)
			{
				case FORWARDER_CA:
					throw new IllegalArgumentException("Error using CAResolver (IPSet "+ipSet+"): "+e.getMessage());
				case FORWARDER_KEY:
					throw new IllegalArgumentException("Error using KeyResolver (IPSet "+ipSet+"): "+e.getMessage());
				case FORWARDER_BL:
					try
					{
						// Only BL resolver failures log the full stack trace.
						ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
						e.printStackTrace(new PrintStream(oBOS));
						oBOS.flush();
						String strStackTrace = oBOS.toString();
						logTarget.logTrace(strStackTrace, this);
					}
					catch (Exception e1) {}
					throw new IllegalArgumentException("Error using BLResolver (IPSet "+ipSet+"): "+e.getMessage());
			}
		}
		// Reached only for an unknown forwarder type.
		throw new IllegalArgumentException("Invalid IPSet ("+ipSet+")");
	}
	
	private void prepareMessage(String _strMTID)
	{
		if (outgoingMessage == null)
		{
			outgoingMessage = new ClientTPOS3Message();
			outgoingMessage.setProperty("CLIENT_VERSION","JAVA "+getVersion());
			// Handle setting xml encoding
			String strEncoding = (String)properties.get("TPOS3XMLEncoding");
			if ( strEncoding != null )
				outgoingMessage.setEncoding(strEncoding);
		}
		// If there were no proporty set, the merchant ID is normally not set
		// Copy it (and location and pos id) if not set
		outgoingMessage.setMTID(_strMTID);
		// Merchant, location and POS IDs fall back to the configured defaults only when the caller
		// left them empty.
		if ( outgoingMessage.getProperty(TPOS3Defs.prop2Tag(PN_MERCHANTID)).equalsIgnoreCase("") )
			setProperty(PN_MERCHANTID,merchantId);
		if ( outgoingMessage.getProperty(TPOS3Defs.prop2Tag(PN_LOCATIONID)).equalsIgnoreCase("") )	
			setProperty(PN_LOCATIONID,locationId);
		if ( outgoingMessage.getProperty(TPOS3Defs.prop2Tag(PN_POSID)).equalsIgnoreCase("") )
			setProperty(PN_POSID,posId);
	}
		
	private void init(Properties _oProps) throws IllegalArgumentException
	{
		KeyUtils.addSecurityProvider();
		
		properties = _oProps;
		
		// Every client starts on IP set 1.
		setIPSet(1);
		
		logTarget = new ClientLogTarget(); 
		logTarget.init(_oProps, "Log.");
		forwarderHandler = new ClientForwarderHandler();
		
		// Get the serverEnvironment property
		serverEnvironment = (readProperty(_oProps, "ServerEnvironment","False").equalsIgnoreCase("True"));
		
		// Read the default merchant ID's
		merchantId = readProperty(_oProps, "MerchantID","");
		locationId = readProperty(_oProps, "LocationID","");
		posId = readProperty(_oProps, "POSID","");
		// Time to live is in milliseconds; the default 180000 is three minutes.
		cancelMessageTtl = readProperty(_oProps, "CancelMessageTimeToLive","180000");
		
		// Get the cancel queue (mandatory)
		String strCancelQueDir = readProperty(_oProps, "TPOS3VoidQueue",null);
		
		// The void queue directory is mandatory and must already exist as a directory.
		if (strCancelQueDir == null)
		{
			throw new IllegalArgumentException("TPOS3VoidQueue must be specified in properties");
		}
		
		cancelQueueDir = new File(strCancelQueDir);
		
		if (!cancelQueueDir.exists())
		{
			throw new IllegalArgumentException("Directory \""+strCancelQueDir+"\" (specified as TPOS3VoidQueue) does not exist");
		}
		if (!cancelQueueDir.isDirectory())
		{
			throw new IllegalArgumentException("Path \""+strCancelQueDir+"\" (specified as TPOS3VoidQueue) is not a directory");
		}
	}
	
	private String readProperty(Properties _oProps, String _strKey, String _strDefault)
	{
		String strRetVal = (String)_oProps.get(_strKey);
		if (strRetVal == null)
		{
			return _strDefault;
		}
		return strRetVal;
	}		
	
	private String readRequiredProperty(Properties _oProps, String _strKey) throws IllegalArgumentException
	{
		String strRetVal = (String)_oProps.get(_strKey);
		if (strRetVal == null)
		{
			throw new IllegalArgumentException("Value \""+_strKey+"\" not found in property file");
		}
		return strRetVal;
	}

	private boolean notSupported()
	{
		return false;
	}

	/**
	 * Overwrites the properties file with a fixed list of keys, each taking its current value or
	 * the default shown. Keys not listed, such as CancelMessageTimeToLive or TPOS3XMLEncoding, are
	 * not written.
	 */
	private void writePropertiesFile() throws IOException
	{
		FileOutputStream oFOS = new FileOutputStream(propertyFileName);
		
		String strHeader = "; Client.properties file created "+(new Date())+"\n";
		oFOS.write(strHeader.getBytes());

		for (int n=1;n<=3;n++)
		{
			writeProperty(oFOS, "ClientCAResolver.IPSet"+n+".Host", "0.0.0.0");
			writeProperty(oFOS, "ClientCAResolver.IPSet"+n+".Port", "10401");
			writeProperty(oFOS, "ClientCAResolver.IPSet"+n+".Type", "1");
		}
		
		oFOS.write("\n".getBytes());
		
		for (int n=1;n<=3;n++)
		{
			writeProperty(oFOS, "ClientKeyResolver.IPSet"+n+".Host", "0.0.0.0");
			writeProperty(oFOS, "ClientKeyResolver.IPSet"+n+".Port", "10402");
			writeProperty(oFOS, "ClientKeyResolver.IPSet"+n+".Type", "2");
			writePathProperty(oFOS, "ClientKeyResolver.IPSet"+n+".KeyPath", "Keys");
			writeProperty(oFOS, "ClientKeyResolver.IPSet"+n+".CACert", "CA_cer.pem");
		}
		oFOS.write("\n".getBytes());
		
		for (int n=1;n<=3;n++)
		{
			writeProperty(oFOS, "ClientBLResolver.IPSet"+n+".Host", "0.0.0.0");
			writeProperty(oFOS, "ClientBLResolver.IPSet"+n+".Port", "10403");
			writeProperty(oFOS, "ClientBLResolver.IPSet"+n+".Type", "3");
			writePathProperty(oFOS, "ClientBLResolver.IPSet"+n+".KeyPath", "Keys");
			writeProperty(oFOS, "ClientBLResolver.IPSet"+n+".CACert", "CA_cer.pem");
			writeProperty(oFOS, "ClientBLResolver.IPSet"+n+".OwnCert", "CL_cer.pem");
			writeProperty(oFOS, "ClientBLResolver.IPSet"+n+".OwnKey", "CL_prv.pem");
			writeProperty(oFOS, "ClientBLResolver.IPSet"+n+".OwnKeyPassword", "");
		}
		oFOS.write("\n".getBytes());
		
		writeProperty(oFOS, "MerchantID", "");
		writeProperty(oFOS, "LocationID", "");
		writeProperty(oFOS, "POSID", "");
		
		oFOS.write("\n".getBytes());
		
		writePathProperty(oFOS,"Log.FileName","");
		
		oFOS.write("\n".getBytes());

		writePathProperty(oFOS,"TPOS3VoidQueue","");

		oFOS.write("\n".getBytes());

		writeBooleanProperty(oFOS,"ServerEnvironment",false);
		
		oFOS.write("\n".getBytes());
		
		oFOS.close();
	}
	
	private void writePathProperty(OutputStream _oOS, String _strName, String _strDefaultValue) throws IOException
	{
		String strPath = properties.getProperty(_strName,null);
		if ( strPath != null )
		{
			File oFile = new File(strPath);
			// Paths are written absolute with backslashes doubled, since Properties.load treats a
			// backslash as an escape; C:\Keys is written as C:\\Keys.
			strPath = escapePath(oFile.getAbsolutePath());
		}
		if ( strPath == null)
			strPath = _strDefaultValue;
			
		_oOS.write(_strName.getBytes());
		_oOS.write("=".getBytes());
		_oOS.write(strPath.getBytes());
		_oOS.write("\n".getBytes());
	}
	
	private void writeBooleanProperty(OutputStream _oOS, String _strName, boolean _bDefault) throws IOException
	{
		String strValue = properties.getProperty(_strName,null);
		if ( strValue != null )
		{
			// Anything other than True or False, in any case, is replaced by the default.
			if ( ( !strValue.equalsIgnoreCase("True") ) && ! ( strValue.equalsIgnoreCase("False")) )
			{
				strValue = String.valueOf(_bDefault);
			}
		}
		else
		{
			strValue = String.valueOf(_bDefault);
		}
		_oOS.write(_strName.getBytes());
		_oOS.write("=".getBytes());
		_oOS.write(strValue.getBytes());
		_oOS.write("\n".getBytes());
	}
	
	/**
	 * Doubles every backslash, and null stays null.
	 */
	private String escapePath(String _strIn)
	{
		if ( _strIn == null ) return null;
		String strRetVal = "";
		int iPosOfBackSlash = _strIn.indexOf("\\");
		while (iPosOfBackSlash != -1)
		{
			if ( iPosOfBackSlash > 0 )
			{
				strRetVal += _strIn.substring(0,iPosOfBackSlash);
			}
			strRetVal += "\\\\";
			_strIn = _strIn.substring(iPosOfBackSlash+1);
			iPosOfBackSlash = _strIn.indexOf("\\");
		}
		strRetVal += _strIn;
		return strRetVal;
	}
	
	private void writeProperty(OutputStream _oOS, String _strName, String _strDefaultValue) throws IOException
	{
		_oOS.write(_strName.getBytes());
		_oOS.write("=".getBytes());
		_oOS.write(properties.getProperty(_strName,_strDefaultValue).getBytes());
		_oOS.write("\n".getBytes());
	}
	
	private Properties loadProperties() throws IOException
	{
		FileInputStream oFIS = new FileInputStream(propertyFileName);
		Properties oProps = new Properties();
		try
		{
			oProps.load(oFIS);
			init(oProps);
		}
		finally
		{
			oFIS.close();
		}
		return oProps;
	}
		
	private DetailDataHandler getDetailDataHandler(String _strDetailDataHandler)
	{
		if (_strDetailDataHandler == null)
		{
			return null;
		}

		DetailDataHandler oHandler = (DetailDataHandler)detailDataHandlers.get(_strDetailDataHandler);
		
		if (oHandler == null)
		{
			try
			{
				// The handler class is found by name, e.g. "epn" loads
				// com.calrazo.client.EPN_DD_Handler, and any load failure returns null. Instances are
				// cached under the given name until clearDetailData or the next send.
				oHandler = (DetailDataHandler) Class.forName("com.calrazo.client."+_strDetailDataHandler.toUpperCase()+"_DD_Handler").newInstance();
			}
			catch (Error e)
			{
				return null;
			}
			catch (ClassNotFoundException e)
			{
				return null;
			}
			catch (Exception e)
			{
				return null;
			}
			oHandler.reset();
			detailDataHandlers.put(_strDetailDataHandler,oHandler);
		}
		
		return oHandler;
	}
	
	/**
	 * Generates an internal reference number and sets it as TP037 on the outgoing message
	 */
	private void setIntRetrRefNum()
	{
		logTarget.logTrace("SetIntRefNum", this);
		if (outgoingMessage == null)
		{
			outgoingMessage = new ClientTPOS3Message();
			outgoingMessage.setProperty("CLIENT_VERSION","JAVA "+getVersion());
			// Handle setting xml encoding
			String strEncoding = (String)properties.get("TPOS3XMLEncoding");
			if ( strEncoding != null )
				outgoingMessage.setEncoding(strEncoding);
		}
		//Retrieve the timestamp as a string
		String strRefnr = nextTimestampRef();
		logTarget.logTrace("Timestamp : "+strRefnr, this);
		// yyyyMMddHHmmssSSS yields 17 characters. A 16-character result is padded with a trailing
		// 0 so TP037 and cancel file names keep that length.
		if (strRefnr.length() == 16)
		{
			strRefnr += "0";
		}
		logTarget.logTrace(" TP037 :"+strRefnr, this);
		//Set the retrieval reference number (TP037)
		outgoingMessage.setProperty("TP037",strRefnr);
		
	}
	
	private static synchronized int nextOffset()
	{
		// Cycles 1 to 9 then 0, so up to ten refs made in the same millisecond differ. The counter
		// is static and shared by all instances, hence synchronized.
		if (++refCounter > 9) refCounter = 0;
		return refCounter;
	}
	
	//Returns the current UTC timestamp shifted by a cycling millisecond offset (0-9)
	private String nextTimestampRef()
	{
		// The Calendar's UTC zone is not used for formatting, since timestampFormat formats in its
		// own zone; isCancelFileExpired parses with the same format, so both sides agree.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		cal.add(Calendar.MILLISECOND,TPOS3Client.nextOffset());
		synchronized (timestampFormat)
		{
			return timestampFormat.format(cal.getTime());
		}
	}
	
	private static int refCounter = 0;	
}
