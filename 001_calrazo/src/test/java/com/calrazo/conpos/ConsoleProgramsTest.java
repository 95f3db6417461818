package com.calrazo.conpos;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calrazo.client.StandInSetup;
import com.calrazo.client.TPOS3Client;

import tpos3.standin.TPOS3Server;

/**
 * The three console programs, each through its own code, against the TPOS3 stand-in.
 */
class ConsoleProgramsTest
{
	@TempDir
	static File s_oDir;
	static TPOS3Server s_oServer;
	static File s_oProps;

	@BeforeAll
	static void startServer() throws Exception
	{
		s_oServer = TPOS3Server.start(new File(s_oDir, "server"), 0, 0, 0, 0);
		s_oProps = StandInSetup.writeProperties(s_oDir, s_oServer.getCAPort(), s_oServer.getKeyPort(), s_oServer.getBLPort());
	}

	@AfterAll
	static void stopServer()
	{
		s_oServer.stop();
	}

	/**
	 * Gives one line per read, as a person typing at a terminal does.
	 */
	private static InputStream typed(final String _strLines)
	{
		return new InputStream()
		{
			private int m_iPos = 0;
			public int read()
			{
				return m_iPos < _strLines.length() ? _strLines.charAt(m_iPos++) : -1;
			}
			public int read(byte[] _abytBuf, int _iOff, int _iLen)
			{
				int iRead = 0;
				while (iRead < _iLen && m_iPos < _strLines.length())
				{
					char c = _strLines.charAt(m_iPos++);
					_abytBuf[_iOff + iRead++] = (byte)c;
					if (c == '\n')
						break;
				}
				return iRead == 0 ? -1 : iRead;
			}
		};
	}

	private static void writeFile(File _oFile, String _strText) throws Exception
	{
		FileOutputStream oFOS = new FileOutputStream(_oFile);
		oFOS.write(_strText.getBytes());
		oFOS.close();
	}

	@Test
	void conPosMenuFetchesKeysAndAuthorises() throws Exception
	{
		InputStream oIn = System.in;
		PrintStream oOut = System.out;
		ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
		try
		{
			System.setIn(typed("1\n2\n3\n9\n0\n"));
			System.setOut(new PrintStream(oBOS, true));
			TPOSConPos oConPos = new TPOSConPos(s_oProps.getPath());
			Method oRunMenu = TPOSConPos.class.getDeclaredMethod("runMenu");
			oRunMenu.setAccessible(true);
			oRunMenu.invoke(oConPos);
		}
		finally
		{
			System.setIn(oIn);
			System.setOut(oOut);
		}
		String strOut = oBOS.toString();
		assertTrue(strOut.contains("Certificate received OK"), strOut);
		assertTrue(strOut.contains("Keys received OK"), strOut);
		assertTrue(strOut.matches("(?s).*Authorisation granted\\s+Authorisation number is : \\d{6}.*"), strOut);
		// the second order's detail total does not match its amount
		assertTrue(strOut.contains("Error in authorisation : 2032"), strOut);
		assertTrue(strOut.contains("Invalid option"), strOut);
	}

	private static final String DETAIL = ";1;20112002;Ref;a1a;1;1500;0;0;1500;CT1;CC1;INV1;20112002;Street 1;20112002;Part;1500;0;0;1500\n";

	@Test
	void batchAuthorWritesAStatusLinePerOrder() throws Exception
	{
		assertTrue(StandInSetup.fetchKeys(new TPOS3Client(s_oProps.getPath()), "recv"));
		File oIn = new File(s_oDir, "batch.txt");
		// an empty field (Reference) keeps the later values in their places
		writeFile(oIn, "HEADER\nHEAD DATA\n"
			+ "A1;1001;M01;0000000001;M01001001;1500;ISK;4111111111111111;1229\nD1" + DETAIL.replace(";Ref;", ";;")
			+ "A1;1002;M01;0000000001;M01001001;1500;ISK;4111111111111112;1229\nD1" + DETAIL);
		File oOut = new File(s_oDir, "batch.out");
		new BatchAuthor(s_oProps.getPath()).processBatch(oIn.getPath(), oOut.getPath());

		List oLines = Files.readAllLines(oOut.toPath());
		assertTrue(((String)oLines.get(0)).matches("1001;OK;\\d{6};"), oLines.toString());
		assertTrue(((String)oLines.get(2)).startsWith("1002;error;"), oLines.toString());
	}

	@Test
	void batchAuthorWWMWritesOKLinesAndRetriesFailures() throws Exception
	{
		assertTrue(StandInSetup.fetchKeys(new TPOS3Client(s_oProps.getPath()), "recv"));
		File oWWMProps = StandInSetup.changed(s_oProps, new File(s_oDir, "wwm.properties"),
			"WriteTimeOutToNewFile", "TRUE", "DelayInterval", "0");

		File oIn = new File(s_oDir, "wwm.txt");
		writeFile(oIn, "WWM,R1,4111111111111111,12,29,15.00,ISK\n");
		File oOut = new File(s_oDir, "wwm.out");
		BatchAuthorWWM oWWM = new BatchAuthorWWM(oWWMProps.getPath());
		oWWM.processBatch(oIn.getPath(), oOut.getPath());
		oWWM.cleanUp();
		String strOut = new String(Files.readAllBytes(oOut.toPath()));
		assertTrue(strOut.matches("WWM,R1,4111111111111111,12,29,15.00,ISK,OK,\\d{6},\\d{8},\\d{6}\n"), strOut);
		assertFalse(new File(oIn.getPath() + ".Retry").exists());

		// with no server there, all three tries fail and the orders go to the .Retry file; the
		// console shows no card number
		writeFile(oIn, "WWM,R1,4111111111111111,12,29,15.00,ISK\nWWM,R2,4111111111111111,01,30,20.50,ISK\n");
		StandInSetup.changed(oWWMProps, oWWMProps, "ClientBLResolver.IPSet1.Port", String.valueOf(StandInSetup.deadPort()));
		PrintStream oOutStream = System.out;
		ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(oBOS, true));
			oWWM = new BatchAuthorWWM(oWWMProps.getPath());
			oWWM.processBatch(oIn.getPath(), oOut.getPath());
			oWWM.cleanUp();
		}
		finally
		{
			System.setOut(oOutStream);
		}
		assertTrue(oBOS.toString().contains(">WWM,R2,****1111,**,**,20.50,ISK<"), oBOS.toString());
		assertFalse(oBOS.toString().contains("4111111111111111"), oBOS.toString());
		assertEquals("WWM,R1,4111111111111111,12,29,15.00,ISK\nWWM,R2,4111111111111111,01,30,20.50,ISK\n", new String(Files.readAllBytes(new File(oIn.getPath() + ".Retry").toPath())));
		assertTrue(new String(Files.readAllBytes(oOut.toPath())).startsWith("WWM,R1,4111111111111111,12,29,15.00,ISK,error,2010"));
	}
}
