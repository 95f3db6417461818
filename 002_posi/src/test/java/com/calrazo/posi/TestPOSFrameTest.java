/*
 * Drives the whole test POS end to end in one JVM. It starts a TPOS3Server on free local ports
 * with a 300 ms reply delay, makes a temporary copy of the conf folder pointed at those ports, and
 * builds one TestPOSFrame on the event thread. All tests share that frame, server and folder and
 * run in their @Order sequence, because later tests depend on what earlier ones leave: the CA
 * certificate, the client key files the BL port demands, and the card number saved in test 4. GUI
 * actions go through invokeAndWait, and any dialog a click opens is answered by a polling thread
 * that answer() starts before the click.
 */
package com.calrazo.posi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import tpos3.standin.TPOS3Server;

/**
 * The test POS started on a copy of conf/ against the TPOS3 stand-in on free ports, its panels
 * sending in the order a user must: CA certificate, key pair, then the BL requests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class TestPOSFrameTest
{
	@TempDir
	static Path s_oDir;
	private TPOS3Server m_oServer;
	private TestPOSFrame m_oFrame;

	@BeforeAll
	void start() throws Exception
	{
		// the stand-in's delay keeps each reply from coming before the send dialog is shown
		m_oServer = TPOS3Server.start(s_oDir.resolve("server").toFile(), 0, 0, 0, 300);
		// Files.walk yields the conf folder itself first and each folder before its contents, so
		// folders are copied as empty folders before the files inside them. The root maps to
		// s_oDir, which already exists, so it is skipped.
		try(Stream<Path> oFiles = Files.walk(Paths.get("conf")))
		{
			for(Path oFile : oFiles.collect(Collectors.toList()))
			{
				// relativize and then resolve keep each path's place below conf; for example,
				// conf/xsl/a.xsl lands at xsl/a.xsl under the temporary folder.
				Path oTarget = s_oDir.resolve(Paths.get("conf").relativize(oFile).toString());
				if(!Files.exists(oTarget))
				{
					Files.copy(oFile, oTarget);
				}
			}
		}
		// Each occurrence of Port=10401, 10402 or 10403 (the ports TPOS3Server.main defaults to)
		// is pointed at the port the server actually got. Text that is not found leaves the file
		// unchanged.
		replace("client.properties", "Port=10401", "Port=" + m_oServer.getCAPort());
		replace("client.properties", "Port=10402", "Port=" + m_oServer.getKeyPort());
		replace("client.properties", "Port=10403", "Port=" + m_oServer.getBLPort());
		// PosOptionsDialog labels this key as the OK button of the send dialog; setting it to 0
		// leaves the send dialog without a button the tests would have to click.
		replace("TestPOS.properties", "MessageDialog.ShowButton=1", "MessageDialog.ShowButton=0");

		// The frame is built and shown on the event thread, and invokeAndWait keeps start from
		// returning until that is done.
		SwingUtilities.invokeAndWait(() ->
		{
			m_oFrame = new TestPOSFrame(s_oDir.resolve("TestPOS.properties").toString());
			m_oFrame.setVisible(true);
		});
	}

	@AfterAll
	void stop() throws Exception
	{
		// The frame is disposed on the event thread before the server's sockets are closed.
		SwingUtilities.invokeAndWait(() -> m_oFrame.dispose());
		m_oServer.stop();
	}

	@Test
	@Order(1)
	void firstRunRewritesPathsAndListsPanels() throws Exception
	{
		// The frame's first start is expected to have rewritten the copied files: no "***" left in
		// client.properties, paths under the temporary folder ending in a separator, and
		// InitialRun set to False.
		String strClientProps = Files.readString(s_oDir.resolve("client.properties"));
		assertFalse(strClientProps.contains("***"));
		String strDir = s_oDir.toAbsolutePath() + File.separator;
		assertTrue(strClientProps.contains("ClientBLResolver.IPSet3.KeyPath=" + strDir + "Keys" + File.separator + "\n"));
		assertTrue(strClientProps.contains("TPOS3VoidQueue=" + strDir + "Q" + File.separator + "\n"));

		Properties oProps = load("TestPOS.properties");
		assertEquals("False", oProps.getProperty("InitialRun"));
		assertEquals(strDir + "xsl" + File.separator + "TPOS3.xsl", oProps.getProperty("XSLFile"));

		// Five panels are listed, the fifth is named Detail data, and the CA panel is already
		// shown although no test has selected a list entry yet.
		assertEquals(5, m_oFrame.jLstOps.getModel().getSize());
		assertEquals("Detail data", m_oFrame.jLstOps.getModel().getElementAt(4).toString());
		assertTrue(m_oFrame.jSplitPane2.getRightComponent() instanceof CACertPanel);
	}

	@Test
	@Order(2)
	void caPanelConfirmsAndWritesTheCAFile() throws Exception
	{
		CACertPanel oPanel = (CACertPanel)panel(0);
		// answer is started before the click. click waits on the event thread until the button's
		// handler returns, so if the handler opens this dialog modally, only the helper's Yes lets
		// the click finish.
		answer("Confirm CA Certificate", "Yes", null);
		click(oPanel.jButton1);
		assertReplyShown(oPanel, "L_CACERT_RSP");
		// File.length is 0 for a missing file too, so this fails whether the certificate was never
		// written or was written empty.
		assertTrue(s_oDir.resolve("Keys/CA_cer.pem").toFile().length() > 0);
	}

	@Test
	@Order(3)
	void keyPanelWritesTheOwnKeys() throws Exception
	{
		KeyReqPanel oPanel = (KeyReqPanel)panel(1);
		oPanel.pfReceivePassword.setText("receive1");
		click(oPanel.jButton1);
		assertReplyShown(oPanel, "L_CL_SSLKEY_RSP");
		// The BL port accepts only clients presenting a certificate signed by the server's CA, so
		// the BL requests in the later tests depend on these two files.
		assertTrue(s_oDir.resolve("Keys/CL_cer.pem").toFile().length() > 0);
		assertTrue(s_oDir.resolve("Keys/CL_prv.pem").toFile().length() > 0);
	}

	@Test
	@Order(4)
	void cardTypePanelSendsAndKeepsTheCardNumber() throws Exception
	{
		CardTypePanel oPanel = (CardTypePanel)panel(2);
		oPanel.tfPAN.setText("4111111111111111");
		click(oPanel.jButton1);
		assertReplyShown(oPanel, "L_CARD_TYPE_RSP");
		// The server's card-type check does not use Luhn; it walks its table in order. For
		// 4111111111111111 no longer prefix matches 411111, 4111, 411 or 41, so the last row,
		// leading 4, gives Visa.
		assertEquals("Visa", oPanel.m_oClient.getProperty("TPCardTypeName"));

		// switching away saves it, switching back shows it again, and it is written to the file
		panel(3);
		assertEquals("4111111111111111", oPanel.m_oProps.getProperty("CardType.PAN"));
		oPanel.tfPAN.setText("");
		panel(2);
		assertEquals("4111111111111111", oPanel.tfPAN.getText());
		m_oFrame.saveProperties();
		assertEquals("4111111111111111", load("TestPOS.properties").getProperty("CardType.PAN"));
	}

	@Test
	@Order(5)
	void mobPanelSends() throws Exception
	{
		MOBPanel oPanel = (MOBPanel)panel(3);
		oPanel.tfMOBCode.setText("12345");
		click(oPanel.jButton1);
		assertReplyShown(oPanel, "L_MOB_RSP");

		// the progress and animation threads of the send dialogs end with their requests
		for(int n = 0; n < 20 && progressThreads() > 0; n++)
		{
			Thread.sleep(100);
		}
		assertEquals(0, progressThreads());
	}

	@Test
	@Order(6)
	void detailPanelAddsDataAndSendsTheTransactionDocument() throws Exception
	{
		DetailPanel oPanel = (DetailPanel)panel(4);
		// a transaction for the document to belong to
		oPanel.m_oClient.setProperty("TPPan", "4111111111111111");
		oPanel.m_oClient.setProperty("TPAmount", "1500");
		assertTrue(oPanel.m_oClient.sendAuthorisationReq());
		String strBatch = oPanel.m_oClient.getProperty("TPBatchNumber");
		String strTrans = oPanel.m_oClient.getProperty("TPTransactionNumber");

		// Runs in one event-thread task, so the handler entry, the type choice and the table edit
		// all happen before Add is clicked. focusLost is called by hand with null because setText
		// moves no focus.
		SwingUtilities.invokeAndWait(() ->
		{
			oPanel.tfDetailHandler.setText("EPI");
			oPanel.tfDetailHandler_focusLost(null);
			oPanel.cmbDetailType.setSelectedItem("PurchaseCardHeader");
			for(int n = 0; n < oPanel.tblProperties.getRowCount(); n++)
			{
				if("InvoiceNumber".equals(oPanel.tblProperties.getValueAt(n, 0)))
				{
					oPanel.tblProperties.setValueAt("INV-7", n, 1);
				}
			}
			oPanel.btnAdd.doClick();
		});
		// The server finds the document's transaction by its number and, when a batch is given,
		// requires that batch to match, or else answers 1003. The dialog is therefore filled with
		// the numbers from the authorisation.
		answer("Transaction document", "OK", oDlg ->
		{
			((TransDocDialog)oDlg).tfBatchNum.setText(strBatch);
			((TransDocDialog)oDlg).tfTransNum.setText(strTrans);
		});
		click(oPanel.jButton1);
		assertReplyShown(oPanel, "L_TRANS_DOC_ACK");
		assertEquals(strTrans, oPanel.m_oClient.getProperty("TPTransactionNumber"));
	}

	@Test
	@Order(7)
	void terminalSettingsStoreThePasswordEncrypted() throws Exception
	{
		// a card number typed but not yet saved is still there after the dialog
		CardTypePanel oCardPanel = (CardTypePanel)panel(2);
		oCardPanel.tfPAN.setText("4222222222222");
		// Fills the user id and password and then clicks OK, so the password is checked afterwards
		// in the properties of the panel that is shown.
		answer("POS Information", "OK", oDlg ->
		{
			((POSInfoDialog)oDlg).tfUserID.setText("user1");
			((POSInfoDialog)oDlg).pfPassword.setText("secret");
		});
		click(m_oFrame.btnSetPOSInfo);

		MessagePanel oPanel = (MessagePanel)m_oFrame.jSplitPane2.getRightComponent();
		String strStored = oPanel.m_oProps.getProperty("Terminal.Password");
		// The stored form must not contain the clear text, yet it must decrypt back to it.
		assertFalse(strStored.contains("secret"));
		assertEquals("secret", ClientUtils.decryptPassword(strStored));
		assertEquals("secret", oPanel.m_strPassword);
		assertTrue(m_oFrame.jtPOSInfo.getText().contains("Usr.: user1"));
		assertEquals("4222222222222", oCardPanel.tfPAN.getText());
	}

	@Test
	@Order(8)
	void caRequestAndTraceFromTheMenu() throws Exception
	{
		// The menu send raises the same confirmation as test 2, so it is answered with Yes the
		// same way.
		answer("Confirm CA Certificate", "Yes", null);
		click(m_oFrame.jMenuOpsSSLCA);
		MessagePanel oPanel = (MessagePanel)m_oFrame.jSplitPane2.getRightComponent();
		assertTrue(oPanel instanceof CACertPanel);
		assertReplyShown(oPanel, "L_CACERT_RSP");

		// Trace is sent with the CA panel still shown. The server answers X_TRACE with its receive
		// and send times in TP996 and TP993.
		click(m_oFrame.jMenuOpsTrace);
		assertReplyShown(oPanel, "X_TRACE");
		assertTrue(m_oFrame.jEditorPane1.getText().contains("CP601"));
		assertTrue(m_oFrame.jEditorPane1.getText().contains("CP602"));
	}


	//////////////////////////////////////////////////////////////////
	// helpers
	//////////////////////////////////////////////////////////////////

	// the reply was good, and the editor pane shows it through the shipped XSL
	private void assertReplyShown(MessagePanel _oPanel, String _strMTID) throws Exception
	{
		// A total response code of 0 means success; on failure, JUnit reports the client's error
		// text given as the message.
		assertEquals("0", _oPanel.m_oClient.getProperty("TPTotalResponseCode"), _oPanel.m_oClient.getProperty("TPErrorText"));
		// Takes the first mtid attribute in the attachment the client returns for -1; the server
		// writes it on the MESSAGE element, for example mtid="L_MOB_RSP".
		Matcher oMatcher = Pattern.compile("mtid=\"([^\"]*)\"").matcher(new String(_oPanel.m_oClient.getIncomingAttachment(-1)));
		assertTrue(oMatcher.find());
		assertEquals(_strMTID, oMatcher.group(1));
		// The HTML from the panel and the text in the editor pane must both show the mtid and
		// TP238, which shows the reply reached the screen and not just the client.
		String strHTML = _oPanel.getMessageAsHTML();
		assertTrue(strHTML.contains("<h3>" + _strMTID + "</h3>"), strHTML);
		assertTrue(strHTML.contains("<td>TP238</td>"), strHTML);
		String strShown = m_oFrame.jEditorPane1.getText();
		assertTrue(strShown.contains(_strMTID) && strShown.contains("TP238"), strShown);
	}

	// selects list entry n, as a click in the list does, and returns its panel
	private MessagePanel panel(int _iIndex) throws Exception
	{
		// JList selection listeners run within setSelectedIndex, so once invokeAndWait returns,
		// the panel swap they make can be checked at once.
		SwingUtilities.invokeAndWait(() -> m_oFrame.jLstOps.setSelectedIndex(_iIndex));
		MessagePanel oPanel = ((PanelEntry)m_oFrame.jLstOps.getModel().getElementAt(_iIndex)).m_oPanel;
		assertTrue(m_oFrame.jSplitPane2.getRightComponent() == oPanel);
		return oPanel;
	}

	private static long progressThreads()
	{
		// Counts threads whose stack holds any frame of a method named exactly runProgress or
		// runLoop; String.matches must match the whole method name.
		return Thread.getAllStackTraces().values().stream()
			.filter(aoStack -> Stream.of(aoStack).anyMatch(oFrame -> oFrame.getMethodName().matches("runProgress|runLoop"))).count();
	}

	private static void click(AbstractButton _oButton) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> _oButton.doClick());
	}

	// answers the next dialog titled _strTitle: fills it, then clicks its button _strButton
	private static void answer(String _strTitle, String _strButton, Consumer<Dialog> _oFill)
	{
		// Checks every 100 ms, up to 300 times (about 30 seconds), for a showing Dialog with
		// exactly this title. The fill and the click then run later on the event thread, and the
		// thread ends after the first match, or when time runs out without doing anything.
		Thread oThread = new Thread(() ->
		{
			for(int n = 0; n < 300; n++)
			{
				for(Window oWindow : Window.getWindows())
				{
					if(oWindow.isShowing() && oWindow instanceof Dialog && _strTitle.equals(((Dialog)oWindow).getTitle()))
					{
						SwingUtilities.invokeLater(() ->
						{
							if(_oFill != null)
							{
								_oFill.accept((Dialog)oWindow);
							}
							findButton(oWindow, _strButton).doClick();
						});
						return;
					}
				}
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					return;
				}
			}
		});
		// A daemon thread, so a poller whose dialog never appears cannot keep the JVM alive.
		oThread.setDaemon(true);
		oThread.start();
	}

	private static AbstractButton findButton(Container _oContainer, String _strText)
	{
		// Depth-first search over the component tree; returns the first button whose text equals
		// _strText, or null when there is none.
		for(Component oComp : _oContainer.getComponents())
		{
			if(oComp instanceof AbstractButton && _strText.equals(((AbstractButton)oComp).getText()))
			{
				return (AbstractButton)oComp;
			}
			if(oComp instanceof Container && findButton((Container)oComp, _strText) != null)
			{
				return findButton((Container)oComp, _strText);
			}
		}
		return null;
	}

	private static void replace(String _strFile, String _strOld, String _strNew) throws Exception
	{
		Path oFile = s_oDir.resolve(_strFile);
		// Files.readString and writeString use UTF-8, and String.replace changes every occurrence,
		// not only the first.
		Files.writeString(oFile, Files.readString(oFile).replace(_strOld, _strNew));
	}

	private static Properties load(String _strFile) throws Exception
	{
		Properties oProps = new Properties();
		try(FileInputStream oFIS = new FileInputStream(s_oDir.resolve(_strFile).toFile()))
		{
			oProps.load(oFIS);
		}
		return oProps;
	}
}
