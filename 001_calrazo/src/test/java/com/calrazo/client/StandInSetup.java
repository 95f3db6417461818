package com.calrazo.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Writes a client property file whose resolvers point at the TPOS3 stand-in on this machine.
 */
public class StandInSetup
{
	/**
	 * A port that nothing listens on.
	 */
	public static int deadPort() throws Exception
	{
		ServerSocket oSocket = new ServerSocket(0);
		int iPort = oSocket.getLocalPort();
		oSocket.close();
		return iPort;
	}

	public static String path(File _oFile)
	{
		return _oFile.getAbsolutePath().replace('\\', '/');
	}

	/**
	 * All three IP sets get the same ports. The key resolver keeps its CA file in KeysK, the BL
	 * resolver its CA file and own keys in Keys; the void queue is Q.
	 */
	public static File writeProperties(File _oDir, int _iCAPort, int _iKeyPort, int _iBLPort) throws Exception
	{
		new File(_oDir, "Q").mkdirs();
		new File(_oDir, "Keys").mkdirs();
		new File(_oDir, "KeysK").mkdirs();
		StringBuffer strbProps = new StringBuffer();
		for (int n = 1; n <= 3; n++)
		{
			strbProps.append("ClientCAResolver.IPSet" + n + ".Host=localhost\nClientCAResolver.IPSet" + n + ".Port=" + _iCAPort
				+ "\nClientCAResolver.IPSet" + n + ".Type=1\n");
			strbProps.append("ClientKeyResolver.IPSet" + n + ".Host=localhost\nClientKeyResolver.IPSet" + n + ".Port=" + _iKeyPort
				+ "\nClientKeyResolver.IPSet" + n + ".Type=2\nClientKeyResolver.IPSet" + n + ".KeyPath=" + path(new File(_oDir, "KeysK"))
				+ "\nClientKeyResolver.IPSet" + n + ".CACert=CA_cer.pem\n");
			strbProps.append("ClientBLResolver.IPSet" + n + ".Host=localhost\nClientBLResolver.IPSet" + n + ".Port=" + _iBLPort
				+ "\nClientBLResolver.IPSet" + n + ".Type=3\nClientBLResolver.IPSet" + n + ".KeyPath=" + path(new File(_oDir, "Keys"))
				+ "\nClientBLResolver.IPSet" + n + ".CACert=CA_cer.pem\nClientBLResolver.IPSet" + n + ".OwnCert=CL_cer.pem\n"
				+ "ClientBLResolver.IPSet" + n + ".OwnKey=CL_prv.pem\nClientBLResolver.IPSet" + n + ".OwnKeyPassword=\n");
		}
		strbProps.append("MerchantID=M01\nLocationID=0000000001\nPOSID=M01001001\n");
		strbProps.append("Log.FileName=" + path(new File(_oDir, "client.log")) + "\nTPOS3VoidQueue=" + path(new File(_oDir, "Q")) + "\n");
		File oFile = new File(_oDir, "client.properties");
		FileOutputStream oFOS = new FileOutputStream(oFile);
		oFOS.write(strbProps.toString().getBytes());
		oFOS.close();
		return oFile;
	}

	/**
	 * Copies a property file with some values changed, given as name, value, name, value ...
	 */
	public static File changed(File _oFrom, File _oTo, String... _astrNamesAndValues) throws Exception
	{
		Properties oProps = new Properties();
		FileInputStream oFIS = new FileInputStream(_oFrom);
		oProps.load(oFIS);
		oFIS.close();
		for (int n = 0; n < _astrNamesAndValues.length; n += 2)
			oProps.setProperty(_astrNamesAndValues[n], _astrNamesAndValues[n + 1]);
		FileOutputStream oFOS = new FileOutputStream(_oTo);
		oProps.store(oFOS, null);
		oFOS.close();
		return _oTo;
	}

	/**
	 * Fetches and confirms the CA certificate, then the key pair with the receive password.
	 */
	public static boolean fetchKeys(TPOS3Client _oClient, String _strPassword)
	{
		if (!_oClient.sendCACertificateReq())
			return false;
		_oClient.confirmCACertificate();
		_oClient.setProperty("TPKeyReceivePassword", _strPassword);
		return _oClient.sendKeyPairReq();
	}
}
