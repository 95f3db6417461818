/*
 * Reads a comma-separated order file and sends a card authorisation request for each order line
 * through a TPOS3Client, trying each order up to maxAttempts times. It writes one result line per
 * order to an output file. Merchant, location, POS and credential settings start from built-in
 * defaults and are overridden from the same property file the client loads. Orders still failing
 * on the last attempt can be copied to a ".Retry" file and/or written as errors to the output, as
 * two properties choose. processBatch opens the static streams that processOrder writes to, and
 * cleanUp must run afterwards because it relies on the retry file name set there.
 */
package com.calrazo.conpos;

import com.calrazo.client.TPOS3Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

public class BatchAuthorWWM {
   
 private static final String VERSION = "1.000";  

 private TPOS3Client tposClient;
 

 /**
  * Number of requests per order. With 3, a request that keeps failing is sent three times.
  */
 private static int  maxAttempts = 3;


 
 /**
  * Static streams opened in processBatch and written by processOrder.
  */
 private static FileOutputStream outFile;
 private static FileOutputStream timeOutFile;


 /**
  * Set by the constructor before readProperties reads it.
  */
 private static String propertyFileName ="";
 /**
  * Defaults that stay in use when the property file lacks the key or leaves it empty.
  */
 private String merchantId  = "TST0012";
 private String locationId  = "0000000001";
 private String userId	   = "TST001 ";
 private String password     = "PASSWORD";
 private String posId  =	    "TST001001";
 /**
  * The constructor exits if skipTimeOutInOutPutFile is true while this flag is false.
  */
 private boolean writeTimeOutToNewFile = false;
 private boolean skipTimeOutInOutPutFile = false;
 private String timeOutFileName = "";
 /**
  * Milliseconds to sleep before each order is handled.
  */
 private int delayInterval = 500;
 
 /**
  * Set in the constructor; cleanUp prints the time elapsed since then.
  */
 private long startTime = 0 ;

 private static String pendingFileName = null;
 
     
  /**
   * propertyFileName must be set before applyProperties, because readProperties opens that file.
   */
  public BatchAuthorWWM(String _strPropertyFileName) throws IOException {
startTime =    System.currentTimeMillis(); 
      propertyFileName = _strPropertyFileName;
      tposClient = new TPOS3Client(_strPropertyFileName);
      applyProperties();
      

  }
  
  /**
   * Returns null on any failure, such as a missing file, and applyProperties then keeps every
   * default.
   */
  private Properties readProperties(){
    try{
        FileInputStream oFIS = new FileInputStream(propertyFileName);
        Properties oProps = new Properties();
        oProps.load(oFIS);
        oFIS.close();
        return oProps;
    }catch(Exception ex){
        return null;
    }
}
  
  
  /**
   * A key replaces its default only when it is present and non-empty. For the flags, " true " is
   * trimmed and matched without case, so it becomes true, while any other text becomes false.
   */
  private void applyProperties(){
    try {
        
        Properties oProps = readProperties();
        
        if(oProps == null){
            return;
        }
        
        if(oProps.getProperty("MerchantId") != null && oProps.getProperty("MerchantId").length() > 0){
            merchantId = oProps.getProperty("MerchantId");
        }

        if(oProps.getProperty("LocationId") != null && oProps.getProperty("LocationId").length() > 0){
            locationId = oProps.getProperty("LocationId");
        }

        if(oProps.getProperty("UserId") != null && oProps.getProperty("UserId").length() > 0){
            userId = oProps.getProperty("UserId");
        }

        if(oProps.getProperty("Password") != null && oProps.getProperty("Password").length() > 0){
            password = oProps.getProperty("Password");
        }
        
        if(oProps.getProperty("PosId") != null && oProps.getProperty("PosId").length() > 0){
            posId = oProps.getProperty("PosId");
        }

        if(oProps.getProperty("WriteTimeOutToNewFile") != null && oProps.getProperty("WriteTimeOutToNewFile").length() > 0){
            writeTimeOutToNewFile = oProps.getProperty("WriteTimeOutToNewFile").trim().equalsIgnoreCase("TRUE");
        }

        if(oProps.getProperty("SkipTimeOutInOutPutFile") != null && oProps.getProperty("SkipTimeOutInOutPutFile").length() > 0){
            skipTimeOutInOutPutFile = oProps.getProperty("SkipTimeOutInOutPutFile").trim().equalsIgnoreCase("TRUE");
        }
        // A non-numeric value such as "fast" falls back to 500 ms with a message.
        if(oProps.getProperty("DelayInterval") != null && oProps.getProperty("DelayInterval").length() > 0){
           try {
            delayInterval = Integer.parseInt(oProps.getProperty("DelayInterval"));
           } catch (NumberFormatException e) { 
            delayInterval = 500;
             System.out.println("Set delay interval as 500 ms.");
           }
        }
        // This combination would record timed-out orders nowhere, so the program exits with status
        // 1.
        if (!writeTimeOutToNewFile && skipTimeOutInOutPutFile) {
            System.out.println("Time out's transaction must be written to new file and/or outputfile ");
            System.out.println("Check the \"WriteTimeOutToNewFile\" and \"SkipTimeOutInOutPutFile\" property   ");
            System.out.println("in properties file ("+propertyFileName+")");
            System.exit(1);
            
        }     
        

        
    } catch (Exception ex) {

        // Any other exception is only printed, and settings applied before it keep their new
        // values.
        System.out.println("ex.getLocalizedMessage() = "+ex.getLocalizedMessage());
    }
}
  /**
   * "orders.txt" gives "orders.txt.Retry". The name is kept in the field so cleanUp can find the
   * file.
   */
  private String buildTimeOutFileName(String _baseName) {

     String timeOutFileName =_baseName + ".Retry";
     this.timeOutFileName = timeOutFileName ;
     return timeOutFileName ;
  }
  
  
  


  
  
  
  

  public void processBatch(String _strTransFileName, String _strOutFileName) {

    String inLine = null;
    StringTokenizer authorLine = null;
    BufferedReader inLines = null;
    try {
      FileReader  inFile = new FileReader(_strTransFileName);
      inLines = new BufferedReader(inFile);
      
      

      // The retry file is created on every run, even when no order ends up in it; cleanUp deletes
      // it if it stays empty.
      outFile = new FileOutputStream(_strOutFileName);
      // The retry name comes from the input file name, not the output name.
      timeOutFile = new FileOutputStream(buildTimeOutFileName(_strTransFileName));

      // An empty file gives null here, and a line shorter than three characters throws in
      // substring. Either case ends in the generic catch with nothing processed.
      inLine = inLines.readLine();  // Read head 

      // The first line is only processed when it is an order record
      if(inLine.substring(0,3).equals("WWM")){
         processOrder(inLine);
      }

      // Every later line goes to processOrder whatever its record identifier.
      while (inLines.ready()) {
            inLine = inLines.readLine();
            // Lines are echoed only in masked form, so the full card number never reaches the
            // console.
            System.out.println(">"+maskCard(inLine)+"<");
            if (inLine != null) {
               processOrder(inLine);
            }
        
      }
      outFile.close();
      timeOutFile.close();
      
    } catch (FileNotFoundException e) {
        System.out.println("Input file not found: " + _strTransFileName); 
    } catch (Exception e) {
       System.out.println("Processing aborted when processing " + maskCard(inLine) +" " + e.toString());
    } finally {
       // The input is closed here, and so are the output and retry files after an error
       try {
          if (inLines != null) inLines.close();
          if (outFile != null) outFile.close();
          if (timeOutFile != null) timeOutFile.close();
       } catch (IOException e) {
       }
    }

  }
  
  
  
  
  
  
  /**
   * An order line as shown on the console: the card number shows only its last four digits and
   * the expiry not at all.
   */
  private static String maskCard(String _strLine) {
     // String.valueOf turns null into "null". The first two fields are kept, the third keeps its
     // last four characters, and the next two become "**". For example,
     // "WWM,42,1234567812345678,12,25,10.00,DKK" becomes "WWM,42,****5678,**,**,10.00,DKK". Lines
     // with too few commas come back unchanged.
     return String.valueOf(_strLine).replaceFirst("^([^,]*,[^,]*,)[^,]*?([^,]{0,4}),[^,]*,[^,]*", "$1****$2,**,**");
  }

  /**
   * Order fields are identifier, rebill id, card number, expiry month, expiry year, amount and
   * currency. The sleep happens first, even for lines that are then rejected as too short.
   */
  private void processOrder(String strCurrentOrder) throws IOException {
        StringTokenizer authorLine = new StringTokenizer(strCurrentOrder, ",");
        String strCurrError = "";                
        String strCurrAuthNR = "";     
        

        try {
            Thread.sleep(delayInterval);
        } catch (Exception e) {
               System.out.println("Thread "+e.getMessage());
        }     
        // StringTokenizer skips empty fields, so a line like "WWM,,..." counts fewer tokens than
        // it has commas.
        if(authorLine.countTokens() < 7 ){
            strCurrError = "Tokens are less then 8 ";
            outFile.write((strCurrentOrder + ","+"error,"+strCurrError+"\n").getBytes());
            return;
        
        }
        
        authorLine.nextToken(); // Skip record identifier
        String rebillId  = authorLine.nextToken();   // Rebill id
        String cardNumber = authorLine.nextToken(); // Credit card number 
        String cardHolderRef  = "WWM 2004-04-05";   // Frivilligt
        String expmonth   = authorLine.nextToken();          // Valid mont 
        String expyear    = authorLine.nextToken();          // Valid year
        String amount = authorLine.nextToken();     // Order amount
        // Remove the decimal point from the amount
        StringBuffer strbAmount = new StringBuffer(amount);
        int index = strbAmount.indexOf(".");
        strbAmount.replace(index,index+1,"");
        amount = strbAmount.toString();
        
        String currency = authorLine.nextToken();   // Order currency
        

        boolean bRetVal = false;
        boolean bDoRetry = true;
        boolean bTimeOut  = false;
        int iAttempts = 0; 
        String strDate = "";
        String strTime = "";

        
        
        // Every attempt sets all request properties again before sending. The loop stops when a
        // code ends retrying or the attempt count reaches maxAttempts.
        while(bDoRetry && !bTimeOut){
            iAttempts++;
             
        tposClient.setProperty("TPUserId", userId);
        tposClient.setProperty("TPPassword", password);
        
        tposClient.setProperty("TPMerchantID",  merchantId);
        tposClient.setProperty("TPLocationID",  locationId);
        tposClient.setProperty("TPPOSID",       	posId);
        tposClient.setProperty("TPAmount",      	amount);
        tposClient.setProperty("TPCurrency",    		currency);
        tposClient.setProperty("TPPan",         	cardNumber);
        tposClient.setProperty("TPExpire",      	expmonth+expyear);
        
        tposClient.setProperty("TPMerchRef",      	rebillId);
        tposClient.setProperty("TPCustRef",      	cardHolderRef);
        tposClient.setProperty("TPTransactionType", "1");
        tposClient.setProperty("TPCardHolderCode", "0");
        tposClient.setProperty("TPAuthenticationMethod", "0");
        
        bRetVal = tposClient.sendAuthorisationReq();
        if (!bRetVal) {
            strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText") ;
            // When error number and text are both empty, only the two-space separator is left, so
            // the error is reported as "Timeout".
            if(strCurrError.trim().length() < 2){
                strCurrError = "Timeout";

            }
            bDoRetry = true;
        } 
        // Read after every attempt, so the output carries the date and time of the last attempt.
        strDate = tposClient.getProperty("TPDate");
        strTime = tposClient.getProperty("TPTime");
        
        
        if (bRetVal) {                
            // Code 0 accepts and codes 1 to 3 refuse; all four stop retrying. Code 4 keeps
            // retrying. A missing or non-numeric code throws NumberFormatException and aborts the
            // batch.
            switch (Integer.parseInt(tposClient.getProperty("TPTotalResponseCode"), 10)) {
              case 0: 
                   // Order accepted
                   strCurrAuthNR = tposClient.getProperty("TPAuthorIdentifyResponse");
                   bRetVal = true;
                   bDoRetry = false;
                   break;
              
              case 1: // Order refused
                   strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText");
                   bRetVal = false;
                   bDoRetry = false;
                   break;
                    
              case 2:
                   strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText");
                   bRetVal = false;
                   bDoRetry = false;
                   break;                   
              case 3:
              
                   strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText");
                   bRetVal = false;
                   bDoRetry = false;
                   break;

              case 4: // Retried until the attempts run out
              
                   strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText");
                   
                   bRetVal = false;
                   bDoRetry = true;
                   break;
                    
                   
            
              }  
         }  
         // The code is parsed here even after a failed request. Values above 4 are only printed
         // and change neither bRetVal nor bDoRetry.
         if(Integer.parseInt(tposClient.getProperty("TPTotalResponseCode"), 10) > 4 ){
             System.out.println("Total Response Code h\u00e6rri en 4" + Integer.parseInt(tposClient.getProperty("TPTotalResponseCode"), 10));
         }
            
         // bTimeOut is also set when the last attempt succeeds. The bRetVal check below then
         // takes precedence and writes OK.
         if(iAttempts == maxAttempts){
            bTimeOut  = true;
         }
            
       }

         // The original order line is kept in full, followed by either "OK,authNr,date,time" or
         // "error,text,date,time".
         if (bRetVal) {
            outFile.write((strCurrentOrder + "," + "OK," + strCurrAuthNR+ "," + strDate+ "," + strTime+ "\n").getBytes()
            );
         } else {
            // bTimeOut depends only on the attempt count. With codes 4, 4, 1, for example, the
            // third attempt's refusal also takes this branch.
            if(bTimeOut){
               if (writeTimeOutToNewFile) {              
                  // The raw order line is written in the input format, without result fields.
                  timeOutFile.write((strCurrentOrder +"\n").getBytes());
               }
               if (!skipTimeOutInOutPutFile) {              
                  outFile.write((strCurrentOrder + ","+"error," + strCurrError+ "," + strDate+ "," + strTime+ "\n").getBytes());
               }
               
            } else {
              outFile.write((strCurrentOrder + ","+"error," + strCurrError+ "," + strDate+ "," + strTime+ "\n").getBytes());
              
            }
            
         }
  }
  
  
  /**
   * Semicolon-separated values after the identifier are set in order onto a detail data record.
   * Empty fields are skipped, and fewer than twenty values throw NoSuchElementException.
   */
  private void processDetailData(String inLine) {
        StringTokenizer detailLine = new StringTokenizer(inLine, ";");
        detailLine.nextToken(); //skip record identifier
        tposClient.startDetailData("EPN", "DetailDataList");
        tposClient.setProperty("OrderNumber", detailLine.nextToken());
        tposClient.setProperty("OrderDate", detailLine.nextToken());
        tposClient.setProperty("Reference", detailLine.nextToken());
        tposClient.setProperty("PartNumber", detailLine.nextToken());
        tposClient.setProperty("Quantity", detailLine.nextToken());
        tposClient.setProperty("NetPartPrice", detailLine.nextToken());
        tposClient.setProperty("Discount", detailLine.nextToken());
        tposClient.setProperty("DiscountPct", detailLine.nextToken());
        tposClient.setProperty("DetailTotalAmount", detailLine.nextToken());
        tposClient.setProperty("CostType", detailLine.nextToken());
        tposClient.setProperty("CostCenter", detailLine.nextToken()); 
        tposClient.setProperty("InvoiceNumber", detailLine.nextToken());
        tposClient.setProperty("InvoiceDate", detailLine.nextToken());  
        tposClient.setProperty("DeliveryAddress", detailLine.nextToken()); 
        tposClient.setProperty("DeliveryDate", detailLine.nextToken());   
        tposClient.setProperty("Description", detailLine.nextToken());
        tposClient.setProperty("Price", detailLine.nextToken());
        tposClient.setProperty("VATPct", detailLine.nextToken());
        tposClient.setProperty("VAT", detailLine.nextToken());
        tposClient.setProperty("TotTotAmount", detailLine.nextToken());
        tposClient.applyDetailDataType();       
  }

  
  
  /**
   * Removes an empty retry file and prints the elapsed processing time.
   */
public void cleanUp(){
    // length() is 0 for an empty or non-existent file, so deletion is attempted in both cases.
    File oTimeOutFile = new File(timeOutFileName);
    if(oTimeOutFile.length() == 0){
        oTimeOutFile.delete();
    
    }
    System.out.println("Process worktime was "+(System.currentTimeMillis() - startTime) + " mills");
}
  /**
   * Execute from command line
   * @param 1: TPOS3.properties file 
   * @param 2: The TEST-file with transactions
   * @param 3: Output-file with status
   */
public static void main(String[] _astrArgs) { 
    // cleanUp runs only if processBatch returns, and the exit status is 0 even after an exception.
    BatchAuthorWWM oTPOS = null;
    if (_astrArgs.length < 3) {
      System.out.println("\n\nPrgm to be invoked with the following pramaters:\n"+
                         "1) Property filename \n2) Input transaction filename \n"+
                         "3) Output status filename");
      System.exit(1);
    }
    System.out.println("Processing of batch TEST authorisations with detail data\n"+
                     "Parameters: \n "+_astrArgs[0]+"\n "+_astrArgs[1]+"\n"+_astrArgs[2]);
    try {
      // The constructor itself can end the program with status 1 when the timeout flags conflict.
      oTPOS = new BatchAuthorWWM(_astrArgs[0]); 
      oTPOS.processBatch(_astrArgs[1], _astrArgs[2]);
      oTPOS.cleanUp();

    } catch (Exception e) {
      e.printStackTrace();
      

    } 
    
    System.exit(0);
  }
}
