package com.calrazo.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tpos3.standin.TPOS3Server;

/**
 * Every send job of TPOS3Client against the TPOS3 stand-in, started here on free ports.
 */
class ClientJobsTest
{
	@TempDir
	static File s_oDir;
	static TPOS3Server s_oServer;
	static File s_oProps;

	@BeforeAll
	static void startServerAndFetchKeys() throws Exception
	{
		s_oServer = TPOS3Server.start(new File(s_oDir, "server"), 0, 0, 0, 0);
		s_oProps = StandInSetup.writeProperties(s_oDir, s_oServer.getCAPort(), s_oServer.getKeyPort(), s_oServer.getBLPort());
		assertTrue(StandInSetup.fetchKeys(new TPOS3Client(s_oProps.getPath()), "recv"));
	}

	@AfterAll
	static void stopServer()
	{
		s_oServer.stop();
	}

	private static TPOS3Client client() throws Exception
	{
		return new TPOS3Client(s_oProps.getPath());
	}

	private static void setAuth(TPOS3Client _oClient, String _strPan, String _strAmount)
	{
		_oClient.setProperty("TPPan", _strPan);
		_oClient.setProperty("TPExpire", "12/29");
		_oClient.setProperty("TPAmount", _strAmount);
		_oClient.setProperty("TPCurrency", "ISK");
		_oClient.setProperty("TPTransactionType", "1");
	}

	private static void addEPNLine(TPOS3Client _oClient, String _strInvoice, String _strTotal)
	{
		_oClient.startDetailData("EPN", "DetailDataList");
		_oClient.setProperty("InvoiceNumber", _strInvoice);
		_oClient.setProperty("InvoiceDate", "01022003");
		_oClient.setProperty("DeliveryAddress", "Street 1");
		_oClient.setProperty("Description", "Part & more");
		_oClient.setProperty("Price", _strTotal);
		_oClient.setProperty("VATPct", "0");
		_oClient.setProperty("VAT", "0");
		_oClient.setProperty("TotTotAmount", _strTotal);
		assertTrue(_oClient.applyDetailDataType());
	}

	/**
	 * An approved authorisation with one EPN detail line; returns its transaction number.
	 */
	private static String authorise(TPOS3Client _oClient, String _strInvoice) throws Exception
	{
		addEPNLine(_oClient, _strInvoice, "1500");
		setAuth(_oClient, "4111111111111111", "1500");
		assertTrue(_oClient.sendAuthorisationReq(), _oClient.getProperty("TPErrorText"));
		return _oClient.getProperty("TPTransactionNumber");
	}

	@Test
	void caCertificateAndKeyPairAreStored() throws Exception
	{
		TPOS3Client oClient = client();
		assertTrue(oClient.sendCACertificateReq());
		assertFalse(oClient.getProperty("TPCAName").isEmpty());
		assertTrue(oClient.getProperty("TPCAFingerprint").matches("([0-9A-F]{2}:){19}[0-9A-F]{2}"));
		oClient.confirmCACertificate();
		assertTrue(new File(s_oDir, "Keys/CA_cer.pem").exists());
		assertTrue(new File(s_oDir, "KeysK/CA_cer.pem").exists());

		oClient.setProperty("TPKeyReceivePassword", "recv");
		assertTrue(oClient.sendKeyPairReq());
		assertTrue(new File(s_oDir, "Keys/CL_cer.pem").exists());
		assertTrue(new File(s_oDir, "Keys/CL_prv.pem").exists());
		Properties oProps = new Properties();
		FileInputStream oFIS = new FileInputStream(s_oProps);
		oProps.load(oFIS);
		oFIS.close();
		String strStored = oProps.getProperty("ClientBLResolver.IPSet1.OwnKeyPassword");
		assertNotEquals("recv", strStored);
		assertEquals("recv", ClientUtils.decryptPassword(strStored));
		// the rewritten file keeps the paths absolute
		assertEquals(StandInSetup.path(new File(s_oDir, "Keys")), oProps.getProperty("ClientBLResolver.IPSet1.KeyPath"));

		assertFalse(oClient.setSSLKeyPassword("wrong"));
		assertEquals("2014", oClient.getProperty("TPErrorNumber"));
	}

	@Test
	void authorisationUsesTheCancelQueue() throws Exception
	{
		TPOS3Client oClient = client();
		// an expired cancel message waits in the queue
		ClientTPOS3Message oCancel = new ClientTPOS3Message("C_CANCEL_AUTH_Q");
		oCancel.setProperty("TP242", "20010101000000000");
		File oExpired = new File(s_oDir, "Q/20010101000000000.xml");
		FileOutputStream oFOS = new FileOutputStream(oExpired);
		oCancel.writeWithAttachments(oFOS);
		oFOS.close();

		String strTransNum = authorise(oClient, "INV-A");
		assertEquals("0", oClient.getProperty("TPTotalResponseCode"));
		assertTrue(oClient.getProperty("TPAuthorIdentifyResponse").matches("\\d{6}"));
		assertFalse(strTransNum.isEmpty());
		assertTrue(oClient.getProperty("TPDate").matches("\\d{8}"));
		// the expired one was sent first, and the authorisation's own cancel file is gone
		assertFalse(oExpired.exists());
		assertEquals(0, new File(s_oDir, "Q").list().length);

		setAuth(oClient, "4111111111111112", "1500");
		assertFalse(oClient.sendAuthorisationReq());
		assertEquals("1", oClient.getProperty("TPTotalResponseCode"));
	}

	@Test
	void refusedDetailDataIsNotCountedInTheNextOrder() throws Exception
	{
		TPOS3Client oClient = client();
		addEPNLine(oClient, "INV-R", "500");
		setAuth(oClient, "4111111111111111", "900");
		assertFalse(oClient.sendAuthorisationReq());
		assertEquals("2032", oClient.getProperty("TPErrorNumber"));
		authorise(oClient, "INV-G");
	}

	@Test
	void voidIsConfirmedOnce() throws Exception
	{
		TPOS3Client oClient = client();
		String strTransNum = authorise(oClient, "INV-V");
		oClient.setProperty("TPVoidedTransactionNumber", strTransNum);
		assertTrue(oClient.sendVoidAuthorisationReq());
		// the confirmation marked it void
		oClient.setProperty("TPVoidedTransactionNumber", strTransNum);
		assertFalse(oClient.sendVoidAuthorisationReq());
		assertEquals("1", oClient.getProperty("TPTotalResponseCode"));
	}

	@Test
	void transactionComesBackWithItsDetailLines() throws Exception
	{
		TPOS3Client oClient = client();
		String strTransNum = authorise(oClient, "INV-T");

		oClient.setProperty("TPTransactionNumber", strTransNum);
		assertTrue(oClient.sendTransactionReq());
		assertEquals(1, oClient.getIncomingAttachmentCount());
		Hashtable oLine = oClient.getFirstAttachmentLine();
		assertNotNull(oLine);
		assertEquals("INV-T", oClient.getAttachmentProperty("InvoiceNumber"));
		assertNull(oClient.getNextAttachmentLine());
		assertTrue(new String(oClient.getIncomingAttachment(-1)).contains("L_TRANSACTION_RSP"));

		oClient.setProperty("TPTransactionNumber", "999999");
		assertFalse(oClient.sendTransactionReq());
	}

	@Test
	void transactionListCountsTheTransactions() throws Exception
	{
		TPOS3Client oClient = client();
		String strTransNum = authorise(oClient, "INV-L");
		oClient.setProperty("TPSeperator", "|");
		assertTrue(oClient.sendTransactionListReq());
		int iCount = Integer.parseInt(oClient.getProperty("TPLineCount"));
		assertTrue(iCount >= 1);
		assertTrue(oClient.getProperty("TPListData").contains(strTransNum + "|"));

		oClient.setProperty("TPCountOnly", "1");
		assertTrue(oClient.sendTransactionListReq());
		assertEquals("", oClient.getProperty("TPListData"));
	}

	@Test
	void transactionDocumentIsKeptWithAKnownTransaction() throws Exception
	{
		TPOS3Client oClient = client();
		String strTransNum = authorise(oClient, "INV-D");
		String strBatch = oClient.getProperty("TPBatchNumber");

		addEPNLine(oClient, "INV-DOC", "1500");
		oClient.setProperty("TPAmount", "1500");
		oClient.setProperty("TPBatchNumber", strBatch);
		oClient.setProperty("TPTransactionNumber", strTransNum);
		assertTrue(oClient.sendDetailDataListReq());
		oClient.setProperty("TPTransactionNumber", strTransNum);
		assertTrue(oClient.sendTransactionReq());
		assertEquals("INV-DOC", oClient.getAttachmentProperty("InvoiceNumber"));

		oClient.setProperty("TPBatchNumber", strBatch);
		oClient.setProperty("TPTransactionNumber", "999999");
		assertFalse(oClient.sendDetailDataListReq());
	}

	@Test
	void cardTypeComesFromTheNumber() throws Exception
	{
		TPOS3Client oClient = client();
		oClient.setProperty("TPPan", "4111111111111111");
		assertTrue(oClient.sendCardTypeReq());
		String strBrand = oClient.getProperty("TPCardBrandName");
		assertFalse(strBrand.isEmpty());
		assertFalse(oClient.getProperty("TPCardTypeName").isEmpty());

		oClient.setProperty("TPTrack2", "4111111111111111=2912101");
		assertTrue(oClient.sendCardTypeReq());
		assertEquals(strBrand, oClient.getProperty("TPCardBrandName"));

		oClient.setProperty("TPPan", "9999999999999995");
		assertFalse(oClient.sendCardTypeReq());
	}

	@Test
	void newBatchMobTraceAndCalculation() throws Exception
	{
		TPOS3Client oClient = client();
		assertTrue(oClient.sendNewBatchReq());
		int iClosed = Integer.parseInt(oClient.getProperty("TPClosedBatchNumber"));
		assertEquals(iClosed + 1, Integer.parseInt(oClient.getProperty("TPOpenedBatchNumber")));

		oClient.setProperty("TPMOB", "RULE7");
		assertTrue(oClient.sendMOBSetReq());
		assertEquals("RULE7", oClient.getProperty("TPMOB"));
		assertFalse(oClient.sendMOBSetReq());

		assertTrue(oClient.sendTraceReq());
		assertTrue(Long.parseLong(oClient.getProperty("TPTraceClient2Client")) >= 0);
		assertTrue(Long.parseLong(oClient.getProperty("TPTraceSPS2SPS")) >= 0);

		oClient.setProperty("TPCashPrice", "120000");
		oClient.setProperty("TPDownPayment", "20000");
		oClient.setProperty("TPInterestRate", "12");
		oClient.setProperty("TPNumPayments", "12");
		assertTrue(oClient.sendCalculateSerPaymReq());
		assertEquals(8884.88, Double.parseDouble(oClient.getProperty("TPFirstPayment")), 0.01);

		assertFalse(oClient.sendResponseCopyReq());
		assertFalse(oClient.sendNameAndAddressReq());
	}

	@Test
	void listenerHearsTheLongerWait() throws Exception
	{
		TPOS3Server oSlow = TPOS3Server.start(new File(s_oDir, "server"), 0, 0, 0, 300);
		try
		{
			File oSlowProps = StandInSetup.changed(s_oProps, new File(s_oDir, "slow.properties"),
				"ClientBLResolver.IPSet1.Port", String.valueOf(oSlow.getBLPort()));
			TPOS3Client oClient = new TPOS3Client(oSlowProps.getPath());
			final Vector oStatus = new Vector();
			final Vector oLines = new Vector();
			oClient.setListener(new TPOS3Listener()
			{
				public void statusChange(String _strType, long _lStart, long _lDeadline)
				{
					oStatus.add(_strType + ":" + (_lDeadline - _lStart));
				}
				public void logLine(String _strLine)
				{
					oLines.add(_strLine);
				}
			});
			assertTrue(oClient.sendTraceReq());
			assertEquals(1, oStatus.size());
			assertTrue(((String)oStatus.get(0)).endsWith(":" + (10000 + 300)), (String)oStatus.get(0));
			assertFalse(oLines.isEmpty());
		}
		finally
		{
			oSlow.stop();
		}
	}

	@Test
	void otherIPSetsAndAServerThatIsNotThere() throws Exception
	{
		String strDead = String.valueOf(StandInSetup.deadPort());
		File oDeadProps = StandInSetup.changed(s_oProps, new File(s_oDir, "dead.properties"),
			"ClientCAResolver.IPSet1.Port", strDead, "ClientBLResolver.IPSet1.Port", strDead);
		TPOS3Client oClient = new TPOS3Client(oDeadProps.getPath());
		assertFalse(oClient.sendCACertificateReq());
		assertEquals("2010", oClient.getProperty("TPErrorNumber"));

		// the authorisation's cancel file stays queued when the server is not there
		setAuth(oClient, "4111111111111111", "1500");
		assertFalse(oClient.sendAuthorisationReq());
		assertEquals("2010", oClient.getProperty("TPErrorNumber"));
		String[] astrQueued = new File(s_oDir, "Q").list();
		assertEquals(1, astrQueued.length);
		new File(s_oDir, "Q/" + astrQueued[0]).delete();

		oClient.setIPSet(2);
		assertTrue(oClient.sendCACertificateReq());
	}
}
