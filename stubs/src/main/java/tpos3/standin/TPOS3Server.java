/*
 * Stand-in for the TPOS3 CA, key and BL resolver servers, which can't be had here.
 * It speaks the client's framing (4-byte length, XML block, attachments, 4-byte 0) on
 * 127.0.0.1 only: the CA port plain, the key port TLS, the BL port TLS with client
 * certificates. Replies are worked out from each request; approved transactions are
 * kept in memory while it runs. Its CA and server keys live in a PKCS12 file in KEYDIR,
 * made on first start and reused after.
 *
 * Usage: TPOS3Server [KEYDIR [CAPORT KEYPORT BLPORT [DELAYMS]]]
 */
package tpos3.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TPOS3Server
{
	private static final int KIND_CA = 1;
	private static final int KIND_KEY = 2;
	private static final int KIND_BL = 3;

	private static final String KEYSTORE_NAME = "standin.p12";
	private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
	private static final String PBE_ALGORITHM = "PBEWithSHA1AndDESede";

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HHmmss");

	/**
	 * Leading digits to card type name and id, brand name and id. Longer prefixes come first;
	 * a row matches when the number's first digits lie between its two bounds.
	 */
	private static final String[][] CARD_TYPES = {
		{ "417500", "417500", "Visa Electron",    "11", "Visa",             "1" },
		{ "4026",   "4026",   "Visa Electron",    "11", "Visa",             "1" },
		{ "4508",   "4508",   "Visa Electron",    "11", "Visa",             "1" },
		{ "4844",   "4844",   "Visa Electron",    "11", "Visa",             "1" },
		{ "4913",   "4913",   "Visa Electron",    "11", "Visa",             "1" },
		{ "4917",   "4917",   "Visa Electron",    "11", "Visa",             "1" },
		{ "2221",   "2720",   "MasterCard",       "20", "MasterCard",       "2" },
		{ "5018",   "5018",   "Maestro",          "21", "MasterCard",       "2" },
		{ "5020",   "5020",   "Maestro",          "21", "MasterCard",       "2" },
		{ "5038",   "5038",   "Maestro",          "21", "MasterCard",       "2" },
		{ "5893",   "5893",   "Maestro",          "21", "MasterCard",       "2" },
		{ "6304",   "6304",   "Maestro",          "21", "MasterCard",       "2" },
		{ "6759",   "6759",   "Maestro",          "21", "MasterCard",       "2" },
		{ "6761",   "6763",   "Maestro",          "21", "MasterCard",       "2" },
		{ "6011",   "6011",   "Discover",         "50", "Discover",         "5" },
		{ "3528",   "3589",   "JCB",              "60", "JCB",              "6" },
		{ "300",    "305",    "Diners Club",      "40", "Diners Club",      "4" },
		{ "644",    "649",    "Discover",         "50", "Discover",         "5" },
		{ "34",     "34",     "American Express", "30", "American Express", "3" },
		{ "37",     "37",     "American Express", "30", "American Express", "3" },
		{ "36",     "36",     "Diners Club",      "40", "Diners Club",      "4" },
		{ "38",     "38",     "Diners Club",      "40", "Diners Club",      "4" },
		{ "51",     "55",     "MasterCard",       "20", "MasterCard",       "2" },
		{ "65",     "65",     "Discover",         "50", "Discover",         "5" },
		{ "4",      "4",      "Visa",             "10", "Visa",             "1" }
	};

	private ServerSocket m_oCASocket;
	private ServerSocket m_oKeySocket;
	private ServerSocket m_oBLSocket;
	private final Set<Socket> m_setConnections = ConcurrentHashMap.newKeySet();
	private volatile boolean m_bRunning = true;
	private int m_iDelayMillis;

	private PrivateKey m_oCAKey;
	private X509Certificate m_oCACert;
	private SSLContext m_oSSLContext;
	private final SecureRandom m_oRandom = new SecureRandom();

	// Approved transactions by TP233, in the order made
	private final Map<String, Transaction> m_mapTransactions = new LinkedHashMap<>();
	private int m_iNextTransNum = 1;
	private int m_iBatchNum = 1;

	private TPOS3Server()
	{
	}

	/**
	 * Starts the three listeners on 127.0.0.1. Port 0 takes a free port; a delay above 0 sends
	 * X_WAIT_LONG before each BL answer and waits that long.
	 */
	public static TPOS3Server start(File _oKeyDir, int _iCAPort, int _iKeyPort, int _iBLPort, int _iDelayMillis)
		throws Exception
	{
		TPOS3Server oServer = new TPOS3Server();
		oServer.m_iDelayMillis = _iDelayMillis;
		oServer.loadKeys(_oKeyDir);

		InetAddress oAddress = InetAddress.getByName("127.0.0.1");
		try
		{
			oServer.m_oCASocket = new ServerSocket(_iCAPort, 50, oAddress);
			oServer.m_oKeySocket = oServer.m_oSSLContext.getServerSocketFactory().createServerSocket(_iKeyPort, 50, oAddress);
			oServer.m_oBLSocket = oServer.m_oSSLContext.getServerSocketFactory().createServerSocket(_iBLPort, 50, oAddress);
		}
		catch (IOException e)
		{
			oServer.stop();
			throw e;
		}
		((SSLServerSocket)oServer.m_oBLSocket).setNeedClientAuth(true);

		oServer.listen(oServer.m_oCASocket, KIND_CA);
		oServer.listen(oServer.m_oKeySocket, KIND_KEY);
		oServer.listen(oServer.m_oBLSocket, KIND_BL);
		return oServer;
	}

	public int getCAPort()
	{
		return m_oCASocket.getLocalPort();
	}

	public int getKeyPort()
	{
		return m_oKeySocket.getLocalPort();
	}

	public int getBLPort()
	{
		return m_oBLSocket.getLocalPort();
	}

	/**
	 * Closes the listening sockets and the open connections.
	 */
	public void stop()
	{
		m_bRunning = false;
		closeQuietly(m_oCASocket);
		closeQuietly(m_oKeySocket);
		closeQuietly(m_oBLSocket);
		for (Socket oSocket : m_setConnections)
		{
			try { oSocket.close(); } catch (IOException e) { }
		}
		m_setConnections.clear();
	}

	public static void main(String[] args) throws Exception
	{
		String strKeyDir = args.length > 0 ? args[0] : "standin-keys";
		int iCAPort = args.length > 3 ? Integer.parseInt(args[1]) : 10401;
		int iKeyPort = args.length > 3 ? Integer.parseInt(args[2]) : 10402;
		int iBLPort = args.length > 3 ? Integer.parseInt(args[3]) : 10403;
		int iDelay = args.length > 4 ? Integer.parseInt(args[4]) : 0;

		TPOS3Server oServer = start(new File(strKeyDir), iCAPort, iKeyPort, iBLPort, iDelay);
		System.out.println("TPOS3 stand-in CA resolver on 127.0.0.1:" + oServer.getCAPort() + " (plain)");
		System.out.println("TPOS3 stand-in key resolver on 127.0.0.1:" + oServer.getKeyPort() + " (TLS)");
		System.out.println("TPOS3 stand-in BL resolver on 127.0.0.1:" + oServer.getBLPort() + " (TLS, client certificate)");
		// The listener threads are daemons; this one keeps the program alive until killed.
		Thread.currentThread().join();
	}

	//--- Keys and certificates -------------------------------------------------

	/**
	 * Loads the CA and server keys from KEYDIR, or makes and stores them on first start, then
	 * builds the TLS context: server key for the key and BL ports, the CA as the only trust.
	 */
	private void loadKeys(File _oKeyDir) throws Exception
	{
		File oFile = new File(_oKeyDir, KEYSTORE_NAME);
		KeyStore oStore = KeyStore.getInstance("PKCS12");
		if (oFile.exists())
		{
			try (FileInputStream oFIS = new FileInputStream(oFile))
			{
				oStore.load(oFIS, KEYSTORE_PASSWORD);
			}
		}
		else
		{
			oStore.load(null, null);
			KeyPair oCAPair = newKeyPair();
			X500Name oCAName = new X500Name("CN=TPOS3 Stand-in CA, O=TPOS3 Stand-in");
			X509Certificate oCACert = makeCertificate(oCAName, oCAPair.getPublic(), null, oCAPair.getPrivate(), KIND_CA);
			KeyPair oServerPair = newKeyPair();
			X500Name oServerName = new X500Name("CN=localhost, O=TPOS3 Stand-in");
			X509Certificate oServerCert = makeCertificate(oServerName, oServerPair.getPublic(), oCACert, oCAPair.getPrivate(), KIND_KEY);
			oStore.setKeyEntry("ca", oCAPair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[] { oCACert });
			oStore.setKeyEntry("server", oServerPair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[] { oServerCert, oCACert });
			_oKeyDir.mkdirs();
			try (FileOutputStream oFOS = new FileOutputStream(oFile))
			{
				oStore.store(oFOS, KEYSTORE_PASSWORD);
			}
		}
		m_oCAKey = (PrivateKey)oStore.getKey("ca", KEYSTORE_PASSWORD);
		m_oCACert = (X509Certificate)oStore.getCertificate("ca");

		// Separate stores, so the key manager can only present the server key
		KeyStore oKeyStore = KeyStore.getInstance("PKCS12");
		oKeyStore.load(null, null);
		oKeyStore.setKeyEntry("server", oStore.getKey("server", KEYSTORE_PASSWORD), KEYSTORE_PASSWORD,
			oStore.getCertificateChain("server"));
		KeyManagerFactory oKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		oKMF.init(oKeyStore, KEYSTORE_PASSWORD);

		KeyStore oTrustStore = KeyStore.getInstance("PKCS12");
		oTrustStore.load(null, null);
		oTrustStore.setCertificateEntry("ca", m_oCACert);
		TrustManagerFactory oTMF = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		oTMF.init(oTrustStore);

		m_oSSLContext = SSLContext.getInstance("TLS");
		m_oSSLContext.init(oKMF.getKeyManagers(), oTMF.getTrustManagers(), m_oRandom);
	}

	private KeyPair newKeyPair() throws Exception
	{
		KeyPairGenerator oGen = KeyPairGenerator.getInstance("RSA");
		oGen.initialize(2048, m_oRandom);
		return oGen.generateKeyPair();
	}

	/**
	 * Makes a certificate for _oPublic, signed by _oIssuerKey. A null _oIssuerCert makes it
	 * self-signed. _iUse is KIND_CA (a CA), KIND_KEY (a TLS server) or KIND_BL (a TLS client).
	 */
	private X509Certificate makeCertificate(X500Name _oSubject, PublicKey _oPublic,
		X509Certificate _oIssuerCert, PrivateKey _oIssuerKey, int _iUse) throws Exception
	{
		X500Name oIssuer = _oIssuerCert == null ? _oSubject
			: X500Name.getInstance(_oIssuerCert.getSubjectX500Principal().getEncoded());
		long lNow = System.currentTimeMillis();
		Date oFrom = new Date(lNow - 24L * 3600 * 1000);
		Date oTo = new Date(lNow + 20L * 365 * 24 * 3600 * 1000);
		X509v3CertificateBuilder oBuilder = new JcaX509v3CertificateBuilder(oIssuer,
			new BigInteger(63, m_oRandom).add(BigInteger.ONE), oFrom, oTo, _oSubject, _oPublic);

		if (_iUse == KIND_CA)
		{
			oBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			oBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		else
		{
			oBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			oBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
			if (_iUse == KIND_KEY)
			{
				oBuilder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
				oBuilder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"),
					new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
			}
			else
			{
				oBuilder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
			}
		}
		return new JcaX509CertificateConverter().getCertificate(
			oBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(_oIssuerKey)));
	}

	private static String toPEM(String _strType, byte[] _abytData)
	{
		String strBase64 = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(_abytData);
		return "-----BEGIN " + _strType + "-----\n" + strBase64 + "\n-----END " + _strType + "-----\n";
	}

	/**
	 * PKCS#8 EncryptedPrivateKeyInfo, PBEWithSHA1AndDESede with the given password, as PEM.
	 */
	private String encryptPrivateKey(PrivateKey _oKey, String _strPassword) throws Exception
	{
		byte[] abytSalt = new byte[8];
		m_oRandom.nextBytes(abytSalt);
		PBEParameterSpec oSpec = new PBEParameterSpec(abytSalt, 2048);
		SecretKey oPBEKey = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(new PBEKeySpec(_strPassword.toCharArray()));
		Cipher oCipher = Cipher.getInstance(PBE_ALGORITHM);
		oCipher.init(Cipher.ENCRYPT_MODE, oPBEKey, oSpec);
		byte[] abytEncrypted = oCipher.doFinal(_oKey.getEncoded());
		AlgorithmParameters oParams = AlgorithmParameters.getInstance(PBE_ALGORITHM);
		oParams.init(oSpec);
		return toPEM("ENCRYPTED PRIVATE KEY", new EncryptedPrivateKeyInfo(oParams, abytEncrypted).getEncoded());
	}

	//--- Connections -------------------------------------------------------------

	private void listen(ServerSocket _oServerSocket, int _iKind)
	{
		Thread oThread = new Thread(new Listener(_oServerSocket, _iKind), "TPOS3 stand-in listener " + _iKind);
		oThread.setDaemon(true);
		oThread.start();
	}

	private static void closeQuietly(ServerSocket _oSocket)
	{
		if (_oSocket != null)
		{
			try { _oSocket.close(); } catch (IOException e) { }
		}
	}

	private class Listener implements Runnable
	{
		private ServerSocket m_oServerSocket;
		private int m_iKind;

		Listener(ServerSocket _oServerSocket, int _iKind)
		{
			m_oServerSocket = _oServerSocket;
			m_iKind = _iKind;
		}

		public void run()
		{
			while (m_bRunning)
			{
				try
				{
					Socket oSocket = m_oServerSocket.accept();
					m_setConnections.add(oSocket);
					Thread oThread = new Thread(new Connection(oSocket, m_iKind), "TPOS3 stand-in connection");
					oThread.setDaemon(true);
					oThread.start();
				}
				catch (IOException e)
				{
					if (m_bRunning)
						System.err.println("TPOS3 stand-in: accept failed: " + e);
				}
			}
		}
	}

	/**
	 * One connection: request after request until the client closes it.
	 */
	private class Connection implements Runnable
	{
		private Socket m_oSocket;
		private int m_iKind;
		// Transaction number of an approved void awaiting its C_VOID_CONF
		private String m_strPendingVoid = null;

		Connection(Socket _oSocket, int _iKind)
		{
			m_oSocket = _oSocket;
			m_iKind = _iKind;
		}

		public void run()
		{
			try
			{
				DataInputStream oIn = new DataInputStream(new BufferedInputStream(m_oSocket.getInputStream()));
				OutputStream oOut = new BufferedOutputStream(m_oSocket.getOutputStream());
				DocumentBuilderFactory oFactory = DocumentBuilderFactory.newDefaultInstance();
				oFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder oBuilder = oFactory.newDocumentBuilder();

				while (m_bRunning)
				{
					int iLength;
					try
					{
						iLength = oIn.readInt();
					}
					catch (EOFException e)
					{
						break;
					}
					if (iLength == 0)
						continue;
					if (iLength < 0 || iLength > 10000000)
						break;
					byte[] abytBlock = new byte[iLength];
					oIn.readFully(abytBlock);
					Message oRequest = parse(oBuilder, abytBlock);
					int iAttLength;
					while ((iAttLength = oIn.readInt()) != 0)
					{
						if (iAttLength < 0 || iAttLength > 10000000)
							throw new IOException("Bad attachment length " + iAttLength);
						byte[] abytAttachment = new byte[iAttLength];
						oIn.readFully(abytAttachment);
						oRequest.m_lstAttachments.add(abytAttachment);
					}
					long lReceived = System.currentTimeMillis();

					// X_WAIT_LONG goes before each BL answer, except the L_VOID_ACK: the client
					// reads just one reply to its C_VOID_CONF.
					if (m_iKind == KIND_BL && m_iDelayMillis > 0 && !"C_VOID_CONF".equals(oRequest.m_strMTID))
					{
						Message oWait = new Message("X_WAIT_LONG");
						oWait.set("TP278", String.valueOf(m_iDelayMillis));
						oWait.set("TP279", "Stand-in delay before " + oRequest.m_strMTID);
						write(oOut, result(oWait, "0", "0000", "Wait"));
						Thread.sleep(m_iDelayMillis);
					}

					Message oReply;
					try
					{
						oReply = answer(oRequest, this, lReceived);
					}
					catch (Exception e)
					{
						oReply = result(new Message(replyMTID(oRequest.m_strMTID)), "4", "4000", "Stand-in error: " + e);
					}
					write(oOut, oReply);
				}
			}
			catch (EOFException e)
			{
				// Client closed mid message
			}
			catch (Exception e)
			{
				if (m_bRunning)
					System.err.println("TPOS3 stand-in: connection ended: " + e);
			}
			finally
			{
				try { m_oSocket.close(); } catch (IOException e) { }
				m_setConnections.remove(m_oSocket);
			}
		}
	}

	//--- Messages ----------------------------------------------------------------

	/**
	 * A request or a reply: mtid, flat elements and attachments.
	 */
	private static class Message
	{
		String m_strMTID;
		Map<String, String> m_mapFields = new LinkedHashMap<>();
		List<byte[]> m_lstAttachments = new ArrayList<>();

		Message(String _strMTID)
		{
			m_strMTID = _strMTID;
		}

		String get(String _strTag)
		{
			String strValue = m_mapFields.get(_strTag);
			return strValue == null ? "" : strValue.trim();
		}

		void set(String _strTag, String _strValue)
		{
			if (_strValue != null && !_strValue.trim().isEmpty())
				m_mapFields.put(_strTag, _strValue.trim());
		}
	}

	/**
	 * One remembered transaction: its fields, its detail data and whether it is void.
	 */
	private static class Transaction
	{
		Map<String, String> m_mapFields = new LinkedHashMap<>();
		List<byte[]> m_lstAttachments = new ArrayList<>();
		boolean m_bVoid = false;
	}

	private static Message parse(DocumentBuilder _oBuilder, byte[] _abytBlock) throws Exception
	{
		Document oDoc = _oBuilder.parse(new ByteArrayInputStream(_abytBlock));
		NodeList oList = oDoc.getDocumentElement().getElementsByTagName("MESSAGE");
		if (oList.getLength() == 0)
			return new Message("");
		Element oMessage = (Element)oList.item(0);
		Message oRequest = new Message(oMessage.getAttribute("mtid"));
		for (Node oNode = oMessage.getFirstChild(); oNode != null; oNode = oNode.getNextSibling())
		{
			if (oNode.getNodeType() == Node.ELEMENT_NODE)
				oRequest.set(oNode.getNodeName(), oNode.getTextContent());
		}
		return oRequest;
	}

	private static void write(OutputStream _oOut, Message _oReply) throws IOException
	{
		StringBuilder oXML = new StringBuilder();
		oXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		oXML.append("<SERVICE app=\"tpos3\" version=\"3.1\">\n");
		oXML.append("<MESSAGE mtid=\"").append(escape(_oReply.m_strMTID))
			.append("\" attachments=\"").append(_oReply.m_lstAttachments.size()).append("\">\n");
		for (Map.Entry<String, String> oEntry : _oReply.m_mapFields.entrySet())
		{
			String strValue = escape(oEntry.getValue());
			if (strValue.indexOf('\n') >= 0)
				strValue = "\n" + strValue + "\n";
			oXML.append('<').append(oEntry.getKey()).append('>').append(strValue)
				.append("</").append(oEntry.getKey()).append(">\n");
		}
		oXML.append("</MESSAGE>\n</SERVICE>\n");

		byte[] abytXML = oXML.toString().getBytes(StandardCharsets.UTF_8);
		writeInt(_oOut, abytXML.length);
		_oOut.write(abytXML);
		for (byte[] abytAttachment : _oReply.m_lstAttachments)
		{
			writeInt(_oOut, abytAttachment.length);
			_oOut.write(abytAttachment);
		}
		writeInt(_oOut, 0);
		_oOut.flush();
	}

	private static void writeInt(OutputStream _oOut, int _iValue) throws IOException
	{
		_oOut.write(new byte[] { (byte)(_iValue >> 24), (byte)(_iValue >> 16), (byte)(_iValue >> 8), (byte)_iValue });
	}

	private static String escape(String _strText)
	{
		StringBuilder oOut = new StringBuilder(_strText.length() + 16);
		for (int i = 0; i < _strText.length(); i++)
		{
			char c = _strText.charAt(i);
			switch (c)
			{
				case '&': oOut.append("&amp;"); break;
				case '<': oOut.append("&lt;"); break;
				case '>': oOut.append("&gt;"); break;
				case '"': oOut.append("&quot;"); break;
				case '\'': oOut.append("&apos;"); break;
				default: oOut.append(c);
			}
		}
		return oOut.toString();
	}

	/**
	 * Sets the total response code, error number and text, and returns the reply.
	 */
	private static Message result(Message _oReply, String _strCode, String _strNumber, String _strText)
	{
		_oReply.set("TP238", _strCode);
		_oReply.set("TP236", _strNumber);
		_oReply.set("TP237", _strText);
		return _oReply;
	}

	private static String replyMTID(String _strMTID)
	{
		switch (_strMTID)
		{
			case "C_CACERT_REQ": return "L_CACERT_RSP";
			case "C_CL_SSLKEY_REQ": return "L_CL_SSLKEY_RSP";
			case "C_AUTH_REQ": return "L_AUTH_RSP";
			case "C_VOID_REQ": return "L_VOID_RSP";
			case "C_VOID_CONF": return "L_VOID_ACK";
			case "C_CANCEL_AUTH_Q": return "L_CANCEL_AUTH_ACK";
			case "C_CARD_TYPE_REQ": return "L_CARD_TYPE_RSP";
			case "C_TRANS_LIST_REQ": return "L_TRANS_LIST_RSP";
			case "C_TRANSACTION_REQ": return "L_TRANSACTION_RSP";
			case "C_NEW_BATCH_REQ": return "L_NEW_BATCH_RSP";
			case "C_MOB_REQ": return "L_MOB_RSP";
			case "C_TRANS_DOC": return "L_TRANS_DOC_ACK";
			case "C_CALCULATE_REQ": return "L_CALCULATE_RSP";
			case "X_TRACE": return "X_TRACE";
			// An unknown mtid is answered under its own name
			default: return _strMTID;
		}
	}

	//--- Answers -----------------------------------------------------------------

	private Message answer(Message _oReq, Connection _oConn, long _lReceived) throws Exception
	{
		String strMTID = _oReq.m_strMTID;
		Message oRsp = new Message(replyMTID(strMTID));
		if (oRsp.m_strMTID.equals(strMTID) && !strMTID.equals("X_TRACE"))
			return result(oRsp, "4", "4002", "Unknown message \"" + strMTID + "\"");

		// Each port serves its own requests only
		int iKind = strMTID.equals("C_CACERT_REQ") ? KIND_CA : strMTID.equals("C_CL_SSLKEY_REQ") ? KIND_KEY : KIND_BL;
		if (iKind != _oConn.m_iKind)
			return result(oRsp, "4", "4004", strMTID + " is not served on this port");

		switch (strMTID)
		{
			case "C_CACERT_REQ":
				oRsp.set("TP900", toPEM("CERTIFICATE", m_oCACert.getEncoded()));
				return result(oRsp, "0", "0000", "OK");
			case "C_CL_SSLKEY_REQ": return answerKeyPair(_oReq, oRsp);
			case "C_AUTH_REQ": return answerAuthorisation(_oReq, oRsp);
			case "C_VOID_REQ": return answerVoid(_oReq, oRsp, _oConn);
			case "C_VOID_CONF": return answerVoidConfirmation(oRsp, _oConn);
			case "C_CANCEL_AUTH_Q": return answerCancel(_oReq, oRsp);
			case "C_CARD_TYPE_REQ": return answerCardType(_oReq, oRsp);
			case "C_TRANS_LIST_REQ": return answerTransactionList(_oReq, oRsp);
			case "C_TRANSACTION_REQ": return answerTransaction(_oReq, oRsp);
			case "C_NEW_BATCH_REQ": return answerNewBatch(oRsp);
			case "C_MOB_REQ":
				if (_oReq.get("TP294").isEmpty())
					return result(oRsp, "1", "1006", "No MOB rule given");
				oRsp.set("TP294", _oReq.get("TP294"));
				return result(oRsp, "0", "0000", "OK");
			case "C_TRANS_DOC": return answerTransactionDoc(_oReq, oRsp);
			case "C_CALCULATE_REQ": return answerCalculate(_oReq, oRsp);
			default: // X_TRACE
				oRsp.set("TP996", String.valueOf(_lReceived));
				oRsp.set("TP993", String.valueOf(System.currentTimeMillis()));
				return result(oRsp, "0", "0000", "OK");
		}
	}

	/**
	 * A new key pair: the certificate signed by the CA, the key encrypted with TP905.
	 */
	private Message answerKeyPair(Message _oReq, Message _oRsp) throws Exception
	{
		String strPassword = _oReq.get("TP905");
		if (strPassword.isEmpty())
			return result(_oRsp, "4", "4001", "No key receive password (TP905)");

		X500NameBuilder oName = new X500NameBuilder(BCStyle.INSTANCE);
		oName.addRDN(BCStyle.CN, _oReq.get("TP041").isEmpty() ? "TPOS3 client" : _oReq.get("TP041"));
		if (!_oReq.get("TP203").isEmpty())
			oName.addRDN(BCStyle.O, _oReq.get("TP203"));
		KeyPair oPair = newKeyPair();
		X509Certificate oCert = makeCertificate(oName.build(), oPair.getPublic(), m_oCACert, m_oCAKey, KIND_BL);

		_oRsp.set("TP908", toPEM("CERTIFICATE", oCert.getEncoded()));
		_oRsp.set("TP909", encryptPrivateKey(oPair.getPrivate(), strPassword));
		return result(_oRsp, "0", "0000", "OK");
	}

	/**
	 * The card number from TP002, or from TP035 up to its '='.
	 */
	private static String getPan(Message _oReq)
	{
		String strPan = _oReq.get("TP002");
		if (strPan.isEmpty())
		{
			strPan = _oReq.get("TP035");
			if (strPan.startsWith(";"))
				strPan = strPan.substring(1);
			int iPos = strPan.indexOf('=');
			if (iPos >= 0)
				strPan = strPan.substring(0, iPos);
		}
		return strPan;
	}

	private static boolean isLuhnValid(String _strPan)
	{
		if (!_strPan.matches("[0-9]{2,}"))
			return false;
		int iSum = 0;
		for (int i = 0; i < _strPan.length(); i++)
		{
			int iDigit = _strPan.charAt(_strPan.length() - 1 - i) - '0';
			if (i % 2 == 1)
			{
				iDigit *= 2;
				if (iDigit > 9)
					iDigit -= 9;
			}
			iSum += iDigit;
		}
		return iSum % 10 == 0;
	}

	private static String maskPan(String _strPan)
	{
		if (_strPan.length() <= 4)
			return _strPan;
		return "*".repeat(_strPan.length() - 4) + _strPan.substring(_strPan.length() - 4);
	}

	private synchronized Message answerAuthorisation(Message _oReq, Message _oRsp)
	{
		String strPan = getPan(_oReq);
		if (!isLuhnValid(strPan))
			return result(_oRsp, "1", "1001", "Invalid card number");
		if (!_oReq.get("TP004").matches("0*[1-9][0-9]*"))
			return result(_oRsp, "1", "1002", "Invalid amount");

		LocalDateTime oNow = LocalDateTime.now();
		Transaction oTrans = new Transaction();
		String strTransNum = String.valueOf(m_iNextTransNum++);
		oTrans.m_mapFields.put("TP233", strTransNum);
		oTrans.m_mapFields.put("TP224", String.valueOf(m_iBatchNum));
		oTrans.m_mapFields.put("TP221", oNow.format(DATE_FORMAT));
		oTrans.m_mapFields.put("TP222", oNow.format(TIME_FORMAT));
		oTrans.m_mapFields.put("TP038", String.format("%06d", m_oRandom.nextInt(1000000)));
		oTrans.m_mapFields.put("TP002", maskPan(strPan));
		oTrans.m_mapFields.put("TP004", _oReq.get("TP004"));
		for (String strTag : new String[] { "TP049", "TP037", "TP232", "TP215", "TP216", "TP217" })
		{
			if (!_oReq.get(strTag).isEmpty())
				oTrans.m_mapFields.put(strTag, _oReq.get(strTag));
		}
		oTrans.m_lstAttachments.addAll(_oReq.m_lstAttachments);
		m_mapTransactions.put(strTransNum, oTrans);

		_oRsp.m_mapFields.putAll(oTrans.m_mapFields);
		return result(_oRsp, "0", "0000", "Approved");
	}

	private synchronized Message answerVoid(Message _oReq, Message _oRsp, Connection _oConn)
	{
		String strTransNum = _oReq.get("TP234");
		Transaction oTrans = m_mapTransactions.get(strTransNum);
		_oRsp.set("TP234", strTransNum);
		if (oTrans == null)
			return result(_oRsp, "1", "1003", "Unknown transaction");
		if (oTrans.m_bVoid)
			return result(_oRsp, "1", "1004", "Transaction already void");
		_oRsp.set("TP290", oTrans.m_mapFields.get("TP038"));
		_oConn.m_strPendingVoid = strTransNum;
		return result(_oRsp, "0", "0000", "Void approved");
	}

	private synchronized Message answerVoidConfirmation(Message _oRsp, Connection _oConn)
	{
		Transaction oTrans = _oConn.m_strPendingVoid == null ? null : m_mapTransactions.get(_oConn.m_strPendingVoid);
		_oConn.m_strPendingVoid = null;
		if (oTrans == null)
			return result(_oRsp, "1", "1007", "No void to confirm");
		oTrans.m_bVoid = true;
		return result(_oRsp, "0", "0000", "Void confirmed");
	}

	/**
	 * A cancelled authorisation, found by its TP037, is made void.
	 */
	private synchronized Message answerCancel(Message _oReq, Message _oRsp)
	{
		String strRef = _oReq.get("TP242");
		for (Transaction oTrans : m_mapTransactions.values())
		{
			if (!strRef.isEmpty() && strRef.equals(oTrans.m_mapFields.get("TP037")))
				oTrans.m_bVoid = true;
		}
		_oRsp.set("TP242", strRef);
		return result(_oRsp, "0", "0000", "Cancel received");
	}

	private static Message answerCardType(Message _oReq, Message _oRsp)
	{
		String strPan = getPan(_oReq);
		for (String[] astrRow : CARD_TYPES)
		{
			int iLength = astrRow[0].length();
			if (strPan.length() < iLength)
				continue;
			String strPrefix = strPan.substring(0, iLength);
			if (strPrefix.compareTo(astrRow[0]) >= 0 && strPrefix.compareTo(astrRow[1]) <= 0)
			{
				_oRsp.set("TP228", astrRow[2]);
				_oRsp.set("TP254", astrRow[3]);
				_oRsp.set("TP223", astrRow[4]);
				_oRsp.set("TP253", astrRow[5]);
				return result(_oRsp, "0", "0000", "OK");
			}
		}
		return result(_oRsp, "1", "1005", "Unknown card type");
	}

	private synchronized Message answerTransactionList(Message _oReq, Message _oRsp)
	{
		String strSeparator = _oReq.get("TP271").isEmpty() ? ";" : _oReq.get("TP271");
		String strCountOnly = _oReq.get("TP273");
		boolean bCountOnly = strCountOnly.equals("1") || strCountOnly.equalsIgnoreCase("Y")
			|| strCountOnly.equalsIgnoreCase("yes") || strCountOnly.equalsIgnoreCase("true");

		// Each line: number, batch, date, time, authorisation id, card, amount, currency, status
		StringBuilder oLines = new StringBuilder();
		for (Transaction oTrans : m_mapTransactions.values())
		{
			if (oLines.length() > 0)
				oLines.append('\n');
			for (String strTag : new String[] { "TP233", "TP224", "TP221", "TP222", "TP038", "TP002", "TP004", "TP049" })
			{
				String strValue = oTrans.m_mapFields.get(strTag);
				oLines.append(strValue == null ? "" : strValue).append(strSeparator);
			}
			oLines.append(oTrans.m_bVoid ? "VOID" : "OK");
		}
		_oRsp.set("TP274", String.valueOf(m_mapTransactions.size()));
		if (!bCountOnly)
			_oRsp.set("TP276", oLines.toString());
		return result(_oRsp, "0", "0000", "OK");
	}

	private synchronized Message answerTransaction(Message _oReq, Message _oRsp)
	{
		Transaction oTrans = m_mapTransactions.get(_oReq.get("TP233"));
		if (oTrans == null)
		{
			_oRsp.set("TP233", _oReq.get("TP233"));
			return result(_oRsp, "1", "1003", "Unknown transaction");
		}
		_oRsp.m_mapFields.putAll(oTrans.m_mapFields);
		_oRsp.m_lstAttachments.addAll(oTrans.m_lstAttachments);
		return result(_oRsp, "0", "0000", "OK");
	}

	private synchronized Message answerNewBatch(Message _oRsp)
	{
		_oRsp.set("TP298", String.valueOf(m_iBatchNum));
		m_iBatchNum++;
		_oRsp.set("TP297", String.valueOf(m_iBatchNum));
		return result(_oRsp, "0", "0000", "OK");
	}

	/**
	 * Detail data sent after the authorisation is kept with its transaction.
	 */
	private synchronized Message answerTransactionDoc(Message _oReq, Message _oRsp)
	{
		Transaction oTrans = m_mapTransactions.get(_oReq.get("TP233"));
		String strBatch = _oReq.get("TP224");
		_oRsp.set("TP233", _oReq.get("TP233"));
		if (oTrans == null || (!strBatch.isEmpty() && !strBatch.equals(oTrans.m_mapFields.get("TP224"))))
			return result(_oRsp, "1", "1003", "Unknown transaction");
		if (!_oReq.m_lstAttachments.isEmpty())
		{
			oTrans.m_lstAttachments.clear();
			oTrans.m_lstAttachments.addAll(_oReq.m_lstAttachments);
		}
		return result(_oRsp, "0", "0000", "OK");
	}

	/**
	 * Monthly annuity: principal = cash price - down payment, r = yearly % / 12 / 100,
	 * payment = P*r/(1-(1+r)^-n), or P/n when r is 0.
	 */
	private static Message answerCalculate(Message _oReq, Message _oRsp)
	{
		double dPrincipal, dRate;
		int iPayments;
		try
		{
			dPrincipal = new BigDecimal(_oReq.get("TP814")).doubleValue();
			if (!_oReq.get("TP804").isEmpty())
				dPrincipal -= new BigDecimal(_oReq.get("TP804")).doubleValue();
			dRate = _oReq.get("TP809").isEmpty() ? 0 : new BigDecimal(_oReq.get("TP809")).doubleValue() / 12 / 100;
			iPayments = Integer.parseInt(_oReq.get("TP219"));
		}
		catch (NumberFormatException e)
		{
			return result(_oRsp, "4", "4003", "Cash price (TP814) and number of payments (TP219) must be numbers");
		}
		if (iPayments < 1)
			return result(_oRsp, "4", "4003", "Number of payments (TP219) must be at least 1");

		double dPayment = dRate == 0 ? dPrincipal / iPayments
			: dPrincipal * dRate / (1 - Math.pow(1 + dRate, -iPayments));
		_oRsp.set("TP220", BigDecimal.valueOf(dPayment).setScale(2, RoundingMode.HALF_UP).toPlainString());
		return result(_oRsp, "0", "0000", "OK");
	}
}
