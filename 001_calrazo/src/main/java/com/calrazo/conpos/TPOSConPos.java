package com.calrazo.conpos;

import com.calrazo.client.TPOS3Client;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TPOSConPos {
	private static final String VERSION = "1.000";
	
	private TPOS3Client 	client;
	
	private String merchantId;
	private String locationId;
	private String posId;
	private String userId;
	private String password;
	private String receiveKeyPassword;
	/**
	 * One reader for all answers, so no line typed ahead is lost in a reader thrown away.
	 */
	private BufferedReader inputReader = new BufferedReader(new InputStreamReader(System.in));

	public TPOSConPos(String _strFileName)
	{
		try
		{
			// Create the client interface
			this.client = new TPOS3Client(_strFileName);
			System.out.print("TPOS Library Version is : ");
			System.out.println(this.client.getVersion());

			this.merchantId = "M01";
			this.locationId = "0000000001";
			this.posId = "M01001001";
			this.userId = "M01";
			this.password = "M01";
			this.receiveKeyPassword = "password";
			
			showIds();
		}
		catch (Exception e)
		{
			// Just print a stack trace
			e.printStackTrace();
		}
	}

	public void exitFinale()
	{
		// Release the client
		this.client = null;
	}

	private void getCertificate()
	{
		try
		{
			boolean bRetVal;

			System.out.println("Getting Certificate");

			// Set some values
			this.client.setProperty("TPMerchantID", this.merchantId);
			this.client.setProperty("TPLocationID", this.locationId);
			this.client.setProperty("TPPOSID", this.posId);

			// Send certificate request
			bRetVal = this.client.sendCACertificateReq();

			// Check the result
			if (bRetVal == false)
			{
				// The request failed, print the error
				System.out.println("Error in get CA Cert : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));

				return ;
			}
			else
			{
				// The routine did not fail, check if the bank sent an error message
				switch (Integer.parseInt(this.client.getProperty( "TPTotalResponseCode"), 10))
				{
					case 0:
						break;
					default:
						System.out.println("Error in get CA Cert : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						return ;
				}
			}
			
			System.out.println("Confirming Certificate");
			this.client.confirmCACertificate();			
			System.out.println("Certificate received OK");
			
		}
		catch (Exception e)
		{
			// Just print a stack trace
			e.printStackTrace();
		}
	}

	private void getKeys()
	{
		try
		{
			boolean bRetVal;

			System.out.println("Getting Keys");

			// Set some values
			this.client.setProperty("TPMerchantID", this.merchantId);
			this.client.setProperty("TPLocationID", this.locationId);
			this.client.setProperty("TPPOSID", this.posId);
			this.client.setProperty("TPKeyReceivePassword", this.receiveKeyPassword);

			// Send key pair request
			bRetVal = this.client.sendKeyPairReq();

			// Check the result
			if (bRetVal == false)
			{
				// The request failed, print the error
				System.out.println("Error in get Keys : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));

				return ;
			}
			
			System.out.println("Keys received OK");
			
		}
		catch (Exception e)
		{
			// Just print a stack trace
			e.printStackTrace();
		}
	}

	private void getAuthorisation()
	{
		try
		{
			boolean bRetVal;

			System.out.println("Getting Authorisation");

			// Start a new detail data type
			this.client.startDetailData("EPN", "DetailDataList");
			this.client.setProperty("OrderNumber",     "1");
			this.client.setProperty("OrderDate",     "20112002");
			this.client.setProperty("Reference",     "Ref01");
			this.client.setProperty("PartNumber",     "a1a");
			this.client.setProperty("Quantity",     "10");
			this.client.setProperty("NetPartPrice",     "1000");
			this.client.setProperty("Discount",     "0");
			this.client.setProperty("DiscountPct",     "0");
			this.client.setProperty("DetailTotalAmount",     "10000");
			this.client.setProperty("CostType",     "CT1");
			this.client.setProperty("CostCenter",     "CostCenter1");
			this.client.setProperty("InvoiceNumber",     "123456");
			this.client.setProperty("InvoiceDate",     "20112002");
			this.client.setProperty("DeliveryAddress",     "Deeelivveryy addddresss");
			this.client.setProperty("DeliveryDate",     "20112002");
			this.client.setProperty("Description",     "description with & and <");
			this.client.setProperty("Price",     "10000");
			this.client.setProperty("VATPct",     "0");
			this.client.setProperty("VAT",     "0");
			this.client.setProperty("TotTotAmount",     "10000");
			this.client.applyDetailDataType();

			this.client.startDetailData("EPN", "DetailDataList");
			this.client.setProperty("OrderNumber",     "1");
			this.client.setProperty("OrderDate",     "20112002");
			this.client.setProperty("Reference",     "Ref01");
			this.client.setProperty("PartNumber",     "a2a");
			this.client.setProperty("Quantity",     "1");
			this.client.setProperty("NetPartPrice",     "4000");
			this.client.setProperty("Discount",     "0");
			this.client.setProperty("DiscountPct",     "0");
			this.client.setProperty("DetailTotalAmount",     "4000");
			this.client.setProperty("CostType",     "CT1");
			this.client.setProperty("CostCenter",     "CostCenter1");
			this.client.setProperty("InvoiceNumber",     "123456");
			this.client.setProperty("InvoiceDate",     "31072003");
			this.client.setProperty("DeliveryAddress",     "Deeelivveryy addddresss");
			this.client.setProperty("DeliveryDate",     "31072003");
			this.client.setProperty("Description",     "This description does not include illegal xml characters");
			this.client.setProperty("Price",     "4000");
			this.client.setProperty("VATPct",     "0");
			this.client.setProperty("VAT",     "0");
			this.client.setProperty("TotTotAmount",     "4000");
			this.client.applyDetailDataType();

			// Set some values
			this.client.setProperty("TPUserId", this.userId);
			this.client.setProperty("TPPassword", this.password);
			this.client.setProperty("TPMerchantID", this.merchantId);
			this.client.setProperty("TPLocationID", this.locationId);
			this.client.setProperty("TPPOSID", this.posId);
			this.client.setProperty("TPPan",			"4507280000000230");
			this.client.setProperty("TPExpire", 		"0412");
			this.client.setProperty("TPAmount", 		"14000");
			this.client.setProperty("TPCurrency", 	"ISK");
			this.client.setProperty("TPTransactionType",	"1");
			this.client.setProperty("TPCardHolderCode","1");

			// Send authorisation request
			bRetVal = this.client.sendAuthorisationReq();

			// Check the result
			if (bRetVal == false)
			{
				// The request failed, print the error
				System.out.println("Error in authorisation : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));

				return ;
			}
			else
			{
				// The routine did not fail, check if the bank sent an error message
				switch (Integer.parseInt(this.client.getProperty( "TPTotalResponseCode"), 10))
				{
					case 0:
						System.out.println("Authorisation granted");
						System.out.println("Authorisation number is : " + this.client.getProperty( "TPAuthorIdentifyResponse"));
						break;
					case 1:
						System.out.println("Authorisation denied : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						break;
					case 2:
						System.out.println("Authorisation denied, pick up card : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						break;
					case 3:
						System.out.println("Authorisation denied, call for manual authorisation");
						break;
				}
			}

			this.client.startDetailData("EPN", "DetailDataList");
			this.client.setProperty("OrderNumber",     "2");
			this.client.setProperty("OrderDate",     "20112002");
			this.client.setProperty("Reference",     "Ref02");
			this.client.setProperty("PartNumber",     "a2a");
			this.client.setProperty("Quantity",     "10");
			this.client.setProperty("NetPartPrice",     "1000");
			this.client.setProperty("Discount",     "0");
			this.client.setProperty("DiscountPct",     "0");
			this.client.setProperty("DetailTotalAmount",     "10000");
			this.client.setProperty("CostType",     "CT2");
			this.client.setProperty("CostCenter",     "Cost Center 2");
			this.client.setProperty("InvoiceNumber",     "123456");
			this.client.setProperty("InvoiceDate",     "20112002");
			this.client.setProperty("DeliveryAddress",     "Delivery address");
			this.client.setProperty("DeliveryDate",     "20112002");
			this.client.setProperty("Description",     "L\u00fdsing");
			this.client.setProperty("Price",     "10000");
			this.client.setProperty("VATPct",     "0");
			this.client.setProperty("VAT",     "0");
			this.client.setProperty("TotTotAmount",     "10000");
			this.client.applyDetailDataType();

			// Set some values
			this.client.setProperty("TPUserId", this.userId);
			this.client.setProperty("TPPassword", this.password);
			this.client.setProperty("TPMerchantID", this.merchantId);
			this.client.setProperty("TPLocationID", this.locationId);
			this.client.setProperty("TPPOSID", this.posId);
			this.client.setProperty("TPPan",			"4507280000000230");
			this.client.setProperty("TPExpire", 		"0412");
			this.client.setProperty("TPAmount", 		"24000");
			this.client.setProperty("TPCurrency", 	"ISK");
			this.client.setProperty("TPTransactionType",	"1");

			// Send authorisation request
			bRetVal = this.client.sendAuthorisationReq();

			// Check the result
			if (bRetVal == false)
			{
				// The request failed, print the error
				System.out.println("Error in authorisation : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));

				return ;
			}
			else
			{
				// The routine did not fail, check if the bank sent an error message
				switch (Integer.parseInt(this.client.getProperty( "TPTotalResponseCode"), 10))
				{
					case 0:
						System.out.println("Authorisation granted");
						System.out.println("Authorisation number is : " + this.client.getProperty( "TPAuthorIdentifyResponse"));
						break;
					case 1:
						System.out.println("Authorisation denied : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						break;
					case 2:
						System.out.println("Authorisation denied, pick up card : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						break;
					case 3:
						System.out.println("Authorisation denied, call for manual authorisation");
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Just print a stack trace
			e.printStackTrace();
		}
	}

	private void preAuthorise()
	{
		try
		{
			boolean bRetVal;

			System.out.println("Getting Authorisation only (pre-Authorize)");

			// Set some values
			this.client.setProperty("TPUserId", this.userId);
			this.client.setProperty("TPPassword", this.password);
			this.client.setProperty("TPMerchantID", this.merchantId);
			this.client.setProperty("TPLocationID", this.locationId);
			this.client.setProperty("TPPOSID", this.posId);
			this.client.setProperty("TPPan",			"4507280000053767");
			this.client.setProperty("TPExpire", 		"0309");
			this.client.setProperty("TPAmount", 		"90000");
			this.client.setProperty("TPCurrency", 	"ISK");
			this.client.setProperty("TPTransactionType",		"5");

			// Send authorisation request
			bRetVal = this.client.sendAuthorisationReq();

			// Check the result
			if (bRetVal == false)
			{
				// The request failed, print the error
				System.out.println("Error in authorisation : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));

				return ;
			}
			else
			{
				// The routine did not fail, check if the bank sent an error message
				switch (Integer.parseInt(this.client.getProperty( "TPTotalResponseCode"), 10))
				{
					case 0:
						System.out.println("Authorisation granted");
						System.out.println("Authorisation number is : " + this.client.getProperty( "TPAuthorIdentifyResponse"));
						break;
					case 1:
						System.out.println("Authorisation denied : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						break;
					case 2:
						System.out.println("Authorisation denied, pick up card : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						break;
					case 3:
						System.out.println("Authorisation denied, call for manual authorisation");
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Just print a stack trace
			e.printStackTrace();
		}
	}

	private void postAuthorise()
	{
		try
		{
			boolean bRetVal;
			String strManAuth;

			System.out.println("Getting Manual Authorisation (Post-Authorize)");

			// Request some values from the user
			strManAuth = readStringInput("Enter authorization number", "000000");

			// Set some values

			this.client.setProperty("TPUserId", this.userId);
			this.client.setProperty("TPPassword", this.password);
			this.client.setProperty("TPMerchantID", this.merchantId);
			this.client.setProperty("TPLocationID", this.locationId);
			this.client.setProperty("TPPOSID", this.posId);
			this.client.setProperty("TPPan",			"4507280000053767");
			this.client.setProperty("TPExpire", 		"0309");
			this.client.setProperty("TPAmount", 		"90000");
			this.client.setProperty("TPCurrency", 	"ISK");
			this.client.setProperty("TPTransactionType",	"1");
			this.client.setProperty("TPAuthorIdentifyResponse",	strManAuth);

			// Send authorisation request
			bRetVal = this.client.sendAuthorisationReq();

			// Check the result
			if (bRetVal == false)
			{
				// The request failed, print the error
				System.out.println("Error in authorisation : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));

				return ;
			}
			else
			{
				// The routine did not fail, check if the bank sent an error message
				switch (Integer.parseInt(this.client.getProperty( "TPTotalResponseCode"), 10))
				{
					case 0:
						System.out.println("Authorisation granted");
						System.out.println("Authorisation number is : " + this.client.getProperty( "TPAuthorIdentifyResponse"));
						break;
					case 1:
						System.out.println("Authorisation denied : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						break;
					case 2:
						System.out.println("Authorisation denied, pick up card : " + this.client.getProperty( "TPErrorNumber") + "  " + this.client.getProperty("TPErrorText"));
						break;
					case 3:
						System.out.println("Authorisation denied, call for manual authorisation");
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Just print a stack trace
			e.printStackTrace();
		}
	}

	private int readIntInput(String _strPrompt)
	{
		Integer oIntValue = null;

		do
		{
			oIntValue = null;

			System.out.print(_strPrompt);
			System.out.print(" : ");
	
			try
			{
				String strValue = inputReader.readLine();
				// End of input leaves the menu as 0 does
				if (strValue == null)
					return 0;
				strValue = strValue.trim();
				
				oIntValue = new Integer(Integer.parseInt(strValue));
			}
			catch (Exception e)
			{
				// Start over
				oIntValue = null;
			}
		}
		
		while (oIntValue == null);
		
		return oIntValue.intValue();
	}

	private String readStringInput(String _strPrompt, String _strDefValue)
	{
		String strValue = null;

		System.out.print(_strPrompt);
		System.out.print("[" + _strDefValue + "] : ");

		try
		{
			strValue = inputReader.readLine();
			strValue = strValue.trim();
	
			if (strValue.equalsIgnoreCase(""))
				strValue = _strDefValue;
		}
		catch (Exception e)
		{
			// Fall back to the default value
			strValue = _strDefValue;
		}

		// Return the value
		return strValue;
	}

	private void changeIds()
	{
		showIds();
		
		// Request some values from the user
		this.merchantId = readStringInput("Enter MerchantId", this.merchantId);
		this.locationId = readStringInput("Enter LocationId", this.locationId);
		this.posId = readStringInput("Enter PosId is", this.posId);
		this.userId = readStringInput("Enter UserId", this.userId);
		this.password = readStringInput("Enter Password", this.password);
		this.receiveKeyPassword = readStringInput("Enter Receive key password", this.receiveKeyPassword);
		
		showIds();
	}

	private void showIds()
	{
		System.out.println("");
		System.out.println("          MerchantId is : " + this.merchantId);
		System.out.println("          LocationId is : " + this.locationId);
		System.out.println("               PosId is : " + this.posId);
		System.out.println("              UserId is : " + this.userId);
		System.out.println("            Password is : " + this.password);
		System.out.println("Receive key password is : " + this.receiveKeyPassword);
		System.out.println("");
	}

	private static void showBanner()
	{
		System.out.println("");
		System.out.println("Java Client Demo    Version " + VERSION);
		System.out.println("(C) 2001 Example Software");
		System.out.println("");
	}

	private void showMenu()
	{
		showBanner();

		System.out.println("");
		System.out.println("       M A I N   M E N U");
		System.out.println("       =================");
		System.out.println("");
		System.out.println("");
		System.out.println("0. Exit");
		System.out.println("");
		System.out.println("1. Get Certificate");
		System.out.println("2. Get Keys");
		System.out.println("3. Get Authorisation");
		System.out.println("4. Authorisation only (Pre-Authorize)");
		System.out.println("5. get Manual Authorisation (Post-Authorize)");
		System.out.println("6. Change Id's");
		System.out.println("");
	
	}

	private void runMenu()
	{
		int iOption;

		do
		{
			showMenu(); 
			iOption = readIntInput("Select");
	
			switch (iOption)
			{
				case 0:
					break;
				case 1:
					getCertificate();
					break;
				case 2:
					getKeys();
					break;
				case 3:
					getAuthorisation();
					break;
				case 4:
					preAuthorise();
					break;
				case 5:
					postAuthorise();
					break;
				case 6:
					changeIds();
					break;
				default:
					System.out.print('\u0007');
					System.out.println("Invalid option");
					break;
			}
		}
		while (iOption != 0);
	
		// Exit
		this.client = null;
	}

	public static void main(String[] _astrArgs)
	{
		TPOSConPos	oTPOS = null;
		boolean		bAgain;
		
		if (_astrArgs.length != 1)
		{
			System.out.println("A property file must be specified\n\n");
			System.exit(1);
		}
		
		System.out.println("Starting application");
		
		oTPOS = new TPOSConPos(_astrArgs[0]);
		// Without a client no menu option can work; the error is already printed
		if (oTPOS.client == null)
			System.exit(1);

		do
		{
			bAgain = false;
			
			// Start main menu
			oTPOS.runMenu();
		}
		while (bAgain == true);
		
		System.exit(0);
	}
	
}
