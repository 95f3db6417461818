package com.calrazo.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the library's jobs rest on that need no server.
 */
class ClientRulesTest
{
	@TempDir
	File m_oDir;

	private TPOS3Client newClient() throws Exception
	{
		return new TPOS3Client(StandInSetup.writeProperties(m_oDir, 1, 1, 1).getPath());
	}

	private static ClientTPOS3Message message(TPOS3Client _oClient, String _strField) throws Exception
	{
		Field oField = TPOS3Client.class.getDeclaredField(_strField);
		oField.setAccessible(true);
		return (ClientTPOS3Message)oField.get(_oClient);
	}

	@Test
	void propertiesAreMappedTruncatedAndSwapped() throws Exception
	{
		TPOS3Client oClient = newClient();
		assertThrows(IllegalArgumentException.class, () -> oClient.setProperty("TPNoSuchName", "1"));
		assertThrows(IllegalArgumentException.class, () -> oClient.getProperty("TPNoSuchName"));

		oClient.setProperty("TPAmount", "123456789012");
		oClient.setProperty("TPExpire", "12/25");
		ClientTPOS3Message oOut = message(oClient, "outgoingMessage");
		assertEquals("12345678901", oOut.getProperty("TP004"));
		assertEquals("2512", oOut.getProperty("TP014"));

		// getProperty reads the reply and swaps the expiry back
		Field oIn = TPOS3Client.class.getDeclaredField("incomingMessage");
		oIn.setAccessible(true);
		oIn.set(oClient, oOut);
		assertEquals("1225", oClient.getProperty("TPExpire"));
	}

	@Test
	void ipSetIsOneToThree() throws Exception
	{
		TPOS3Client oClient = newClient();
		assertThrows(IllegalArgumentException.class, () -> oClient.setIPSet(0));
		assertThrows(IllegalArgumentException.class, () -> oClient.setIPSet(4));
		oClient.setIPSet(3);
		assertEquals(3, oClient.getIPSet());
	}

	@Test
	void missingVoidQueueFolderIsRefused() throws Exception
	{
		File oProps = StandInSetup.writeProperties(m_oDir, 1, 1, 1);
		new File(m_oDir, "Q").delete();
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new TPOS3Client(oProps.getAbsolutePath()));
		assertTrue(e.getMessage().contains("does not exist"));
	}

	@Test
	void messagesAreEscapedWrittenAndRead() throws Exception
	{
		ClientTPOS3Message oMsg = new ClientTPOS3Message("L_AUTH_RSP");
		oMsg.setProperty("TP217", "a<b&c\"");
		oMsg.setProperty("TP238", "0");
		oMsg.addAttachment("detail".getBytes());
		ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
		oMsg.writeTo(oBOS);
		String strXML = oBOS.toString("UTF-8");
		assertTrue(strXML.contains("<TP217>a&lt;b&amp;c&quot;</TP217>"), strXML);
		assertTrue(strXML.contains("mtid=\"L_AUTH_RSP\" attachments=\"1\""), strXML);

		ClientTPOS3Message oRead = ClientServiceHandler.getMessageFromBuffer(oBOS.toByteArray(), new SystemOutLogTarget());
		assertEquals("L_AUTH_RSP", oRead.getMTID());
		assertEquals("a<b&c\"", oRead.getProperty("TP217"));
		assertEquals("0", oRead.getProperty("TP238"));

		byte[] abytUnknown = strXML.replace("L_AUTH_RSP", "L_NO_SUCH_RSP").getBytes("UTF-8");
		Exception e = assertThrows(Exception.class, () -> ClientServiceHandler.getMessageFromBuffer(abytUnknown, new SystemOutLogTarget()));
		assertTrue(e.getMessage().contains("Unknown TPOS3 message"), e.getMessage());
	}

	private static void epnLine(TPOS3Client _oClient, String _strInvoice, String _strTotal)
	{
		_oClient.startDetailData("EPN", "DetailDataList");
		_oClient.setProperty("InvoiceNumber", _strInvoice);
		_oClient.setProperty("InvoiceDate", "01022003");
		_oClient.setProperty("DeliveryAddress", "Street 1");
		_oClient.setProperty("Description", "Part");
		_oClient.setProperty("Price", "1000");
		_oClient.setProperty("VATPct", "25");
		_oClient.setProperty("VAT", "250");
		_oClient.setProperty("TotTotAmount", _strTotal);
	}

	@Test
	void epnDetailLinesAreCheckedAndTotalledAgainstTheAmount() throws Exception
	{
		TPOS3Client oClient = newClient();
		// a line without invoice number is refused with 2032
		epnLine(oClient, "", "1250");
		assertFalse(oClient.applyDetailDataType());
		assertEquals("2032", oClient.getProperty("TPErrorNumber"));
		assertTrue(oClient.getProperty("TPErrorText").contains("InvoiceNumber"));
		oClient.clearDetailData();

		// a total more than 1.00 off price + VAT is refused
		epnLine(oClient, "INV1", "1400");
		assertFalse(oClient.applyDetailDataType());
		oClient.clearDetailData();

		// a good line whose total differs from TPAmount fails validation before anything is sent
		epnLine(oClient, "INV1", "1250");
		assertTrue(oClient.applyDetailDataType());
		oClient.setProperty("TPAmount", "1300");
		assertFalse(oClient.sendAuthorisationReq());
		assertEquals("2032", oClient.getProperty("TPErrorNumber"));
		assertTrue(oClient.getProperty("TPErrorText").contains("Auth. amount = 1300, Detail Amount = 1250"));
	}

	@Test
	void detailDataHandlersAreFoundByName() throws Exception
	{
		TPOS3Client oClient = newClient();
		assertArrayEquals(new String[] { "DetailDataList" }, oClient.getDetailDataTypes("epn"));
		assertEquals(2, oClient.getDetailDataTypes("EPI").length);
		assertEquals(6, oClient.getDetailDataTypes("IcelandAir").length);
		assertTrue(Arrays.asList(oClient.getDetailDataTypeProperties("EPI", "PurchaseCardLine")).contains("TOTTRKUPct"));
		assertNull(oClient.getDetailDataTypes("NOSUCH"));
		assertThrows(IllegalArgumentException.class, () -> oClient.startDetailData("NOSUCH", "DetailDataList"));
		assertThrows(IllegalArgumentException.class, () -> oClient.startDetailData("EPI", "NoSuchType"));
	}

	@Test
	void encryptedPrivateKeyIsReadWithTheRightPasswordOnly() throws Exception
	{
		PrivateKey oKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		String strAlg = "PBEWithSHA1AndDESede";
		PBEParameterSpec oParams = new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 1000);
		Cipher oCipher = Cipher.getInstance(strAlg);
		oCipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(strAlg).generateSecret(new PBEKeySpec("secret".toCharArray())), oParams);
		EncryptedPrivateKeyInfo oInfo = new EncryptedPrivateKeyInfo(oCipher.getParameters(), oCipher.doFinal(oKey.getEncoded()));
		String strPEM = "-----BEGIN ENCRYPTED PRIVATE KEY-----\n"
			+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(oInfo.getEncoded())
			+ "\n-----END ENCRYPTED PRIVATE KEY-----\n";

		assertArrayEquals(oKey.getEncoded(), KeyUtils.getPrivateKeyFromString(strPEM, "secret").getEncoded());
		// the read loop of Base64InputStream's own comment ends once the data is read
		Base64InputStream oB64IS = new Base64InputStream(new ByteArrayInputStream(strPEM.getBytes()), "-----BEGIN ENCRYPTED PRIVATE KEY-----", "-----END");
		assertTimeoutPreemptively(Duration.ofSeconds(5), () ->
		{
			byte[] abytOutput = new byte[501];
			int iLen, iRead;
			do
			{
				iRead = 0;
				while (iRead < 500 && (iLen = oB64IS.read(abytOutput, iRead, 500 - iRead)) >= 0)
					iRead += iLen;
			}
			while (iRead > 0);
		});
		assertThrows(KeyUtilException.class, () -> KeyUtils.getPrivateKeyFromString(strPEM, "wrong"));
		File oFile = new File(m_oDir, "key.pem");
		FileOutputStream oFOS = new FileOutputStream(oFile);
		oFOS.write(strPEM.getBytes());
		oFOS.close();
		assertArrayEquals(oKey.getEncoded(), KeyUtils.getPrivateKey(oFile.getPath(), "secret").getEncoded());
		assertThrows(KeyUtilException.class, () -> KeyUtils.getPrivateKey(new File(m_oDir, "none.pem").getPath(), "secret"));
	}

	@Test
	void forwarderTimesOutAndDisconnectsExpiredConnections() throws Exception
	{
		ServerSocket oServer = new ServerSocket(0);
		Properties oProps = new Properties();
		oProps.setProperty("P.Host", "localhost");
		oProps.setProperty("P.Port", String.valueOf(oServer.getLocalPort()));
		oProps.setProperty("P.Type", "1");
		Forwarder oForwarder = new Forwarder();
		oForwarder.init(oProps, "P.", new SystemOutLogTarget());

		// a length that comes when the time is up is a read timeout, not a wait without end
		ForwarderConnection oConn = new ForwarderConnection(new Socket("localhost", oServer.getLocalPort()), 50, 50)
		{
			protected int readMessageSize(int _iTimeOut)
			{
				try
				{
					Thread.sleep(_iTimeOut + 20);
				}
				catch (InterruptedException e)
				{
				}
				return 10;
			}
		};
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(ForwardResolverIOException.class, () -> oConn.readMessageBlock(50)));

		// a pooled connection past its idle time is closed when the next one is opened
		ForwarderConnection oPooled = oForwarder.openConnection();
		oServer.accept();
		Socket oServerSide = oServer.accept();
		oForwarder.closeConnection(oPooled);
		ConnectionData oData = (ConnectionData)oForwarder.m_oFIFO.remove();
		oData.m_lExpires = 0;
		oForwarder.m_oFIFO.add(oData);
		assertNotSame(oPooled, oForwarder.openConnection());
		oServerSide.setSoTimeout(2000);
		try
		{
			assertEquals(-1, oServerSide.getInputStream().read());
		}
		catch (SocketTimeoutException e)
		{
			fail("the expired connection is still open");
		}
		oServer.close();
	}

	@Test
	void passwordsAreEncryptedAndDecrypted()
	{
		String strCipher = ClientUtils.encryptPassword("4711pass");
		assertNotEquals("4711pass", strCipher);
		assertTrue(strCipher.matches("[0-9a-f]+"));
		assertEquals("4711pass", ClientUtils.decryptPassword(strCipher));
		assertEquals("", ClientUtils.encryptPassword(""));
	}
}
