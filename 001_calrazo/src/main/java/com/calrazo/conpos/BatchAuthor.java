/*
 * Reads a semicolon-separated transaction file and sends one card authorisation request per "A1"
 * record through a TPOS3Client, writing one result line per request to an output file. The first
 * two input lines are skipped and the third is taken as the first pending authorisation record.
 * Each later "D1" line adds detail data to the client for the pending record. Each later "A1" line
 * first sends the pending record and then becomes the new pending one. The static outFile is
 * opened by processBatch and written by authorise, so authorise may only run while processBatch
 * holds it open.
 */
package com.calrazo.conpos;

import com.calrazo.client.TPOS3Client;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class BatchAuthor {
   
 private static final String VERSION = "1.000";  

 /**
  * One client instance is shared by authorise and processDetailData, so detail data set from D1
  * lines is already on the client when the next authorisation is sent.
  */
 private TPOS3Client tposClient;
 
 private static FileOutputStream outFile;
     
 



    /**
     * Set on the client before every authorisation request.
     */
    private static String userId   = "USER_ID";
    private static String password = "PASSWORD";
    
    
     
     
     
  /**
   * Any IOException from building the client propagates to the caller.
   */
  public BatchAuthor(String _strPropertyFileName) throws IOException {
      
    tposClient = new TPOS3Client(_strPropertyFileName);
  }
  
  
  
  
  
  
  public void processBatch(String _strTransFileName, String _strOutFileName) {

    String inLine = null;
    StringTokenizer authorLine = null;
    BufferedReader inLines = null;
    try {
      FileReader  inFile = new FileReader(_strTransFileName);
      inLines = new BufferedReader(inFile);
      
      outFile = new FileOutputStream(_strOutFileName);
     
      inLines.readLine();  // Read header 
      inLines.readLine();  // Read head data
      inLine = inLines.readLine();  // Read authorize
      // If the file ends after the two skipped lines, no request is sent and the output file is
      // left empty.
      if (inLine != null) {
         authorLine = new StringTokenizer(inLine, ";");
         // The loop ends when the reader reports nothing ready. Lines that are neither D1 nor A1
         // are ignored. A line shorter than two characters throws in substring, which aborts the
         // batch.
         while (inLines.ready()) {
            inLine = inLines.readLine();
            if (inLine != null) {
               if (inLine.substring(0,2).equalsIgnoreCase("D1")) {   // Process detail data
                  processDetailData(inLine);
               } else if (inLine.substring(0,2).equalsIgnoreCase("A1")) {
                  // The pending record is sent before it is replaced, so D1 lines between two A1
                  // lines go with the earlier one.
                  authorise(authorLine);
                  authorLine = new StringTokenizer(inLine, ";");
               }     
            }
         }
         // The last pending record has no A1 line after it, so it is sent here.
         authorise(authorLine);
      }
      outFile.close();
      
    } catch (FileNotFoundException e) {
        System.out.println("Input file not found: " + _strTransFileName); 
    } catch (Exception e) {
       // Any other failure, such as a record with too few fields, ends the whole batch. Result
       // lines already written stay in the output.
       System.out.println("Processing aborted when processing " + inLine +" " + e.toString());
    } finally {
       // The input is closed here, and so is the output after an error
       try {
          if (inLines != null) inLines.close();
          if (outFile != null) outFile.close();
       } catch (IOException e) {
       }
    }

  }
  
  
  
  
  
  
  /**
   * Fields in order are identifier, order number, merchant, location, POS, amount, currency, PAN
   * and expiry. StringTokenizer skips empty fields, so an empty field shifts later values left,
   * and a short record throws NoSuchElementException. Writes "order;OK;authNr;" or
   * "order;error;number  text;".
   */
  private void authorise(StringTokenizer authorLine) throws IOException {
        String strCurrentOrder = "";
        String strCurrError = "";
        String strCurrAuthNR = ""; 
        boolean bRetVal;
        tposClient.setProperty("TPUserId", userId);
        tposClient.setProperty("TPPassword", password);
        
        authorLine.nextToken(); // Skip record identifier
        strCurrentOrder = authorLine.nextToken();   // Order Number
        tposClient.setProperty("TPMerchantID",  authorLine.nextToken());
        tposClient.setProperty("TPLocationID",  authorLine.nextToken());
        tposClient.setProperty("TPPOSID",       authorLine.nextToken());
        tposClient.setProperty("TPAmount",      authorLine.nextToken());
        tposClient.setProperty("TPCurrency",    authorLine.nextToken());
        tposClient.setProperty("TPPan",         authorLine.nextToken());
        tposClient.setProperty("TPExpire",      authorLine.nextToken());
        tposClient.setProperty("TPTransactionType", "1");
        
        bRetVal = tposClient.sendAuthorisationReq();
        if (!bRetVal) {
            strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText") ;
        } 
        if (bRetVal) {                
            // Code 0 is accepted and codes 1 to 3 become errors. Any other code leaves bRetVal
            // true with an empty authorisation number, so it is written as OK. A missing or
            // non-numeric code throws NumberFormatException.
            switch (Integer.parseInt(tposClient.getProperty("TPTotalResponseCode"), 10)) {
              case 0: // Order accepted
                   strCurrAuthNR = tposClient.getProperty("TPAuthorIdentifyResponse");
                   break;
              
              case 1: // Order refused
                   strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText");
                   bRetVal = false;
                   break;
                    
              case 2:
                   strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText");
                   bRetVal = false;
                   break;                   
              case 3:
                   strCurrError = tposClient.getProperty("TPErrorNumber") +"  " + tposClient.getProperty("TPErrorText");
                   bRetVal = false;
                   break;
            }  
         }   
         if (bRetVal) {
            // Lines end with "\n\r" in that order, and getBytes uses the platform default charset.
            outFile.write((strCurrentOrder + ";OK;" + strCurrAuthNR + ";\n\r").getBytes());
         } else {
            outFile.write((strCurrentOrder + ";error;" + strCurrError + ";\n\r").getBytes());
         }
  }
  
  
  private void processDetailData(String inLine) {
        // Empty fields are kept, so "D1;5;;X" yields D1, 5, "", X, and X lands in Reference.
        // Twenty values must follow the identifier (index 0).
        String[] detailLine = inLine.split(";", -1);
        // The calls run in a fixed order: startDetailData opens the record, the twenty fields are
        // set, then applyDetailDataType completes it.
        tposClient.startDetailData("EPN", "DetailDataList");
        tposClient.setProperty("OrderNumber", detailLine[1]);
        tposClient.setProperty("OrderDate", detailLine[2]);
        tposClient.setProperty("Reference", detailLine[3]);
        tposClient.setProperty("PartNumber", detailLine[4]);
        tposClient.setProperty("Quantity", detailLine[5]);
        tposClient.setProperty("NetPartPrice", detailLine[6]);
        tposClient.setProperty("Discount", detailLine[7]);
        tposClient.setProperty("DiscountPct", detailLine[8]);
        tposClient.setProperty("DetailTotalAmount", detailLine[9]);
        tposClient.setProperty("CostType", detailLine[10]);
        tposClient.setProperty("CostCenter", detailLine[11]); 
        tposClient.setProperty("InvoiceNumber", detailLine[12]);
        tposClient.setProperty("InvoiceDate", detailLine[13]);  
        tposClient.setProperty("DeliveryAddress", detailLine[14]); 
        tposClient.setProperty("DeliveryDate", detailLine[15]);   
        tposClient.setProperty("Description", detailLine[16]);
        tposClient.setProperty("Price", detailLine[17]);
        tposClient.setProperty("VATPct", detailLine[18]);
        tposClient.setProperty("VAT", detailLine[19]);
        tposClient.setProperty("TotTotAmount", detailLine[20]);
        tposClient.applyDetailDataType();       
  }

  
  
  /**
   * Execute from command line
   * @param 1: TPOS3.properties file 
   * @param 2: The TEST-file with transactions and detaildata
   * @param 3: Output-file with status
   */

public static void main(String[] _astrArgs) { 
    // Fewer than three arguments prints usage and exits with status 1. Otherwise the program exits
    // with 0 even after an exception.
    BatchAuthor oTPOS = null;
    if (_astrArgs.length < 3) {
      System.out.println("\n\nPrgm to be invoked with the following pramaters:\n"+
                         "1) Property filename \n2) Input transaction filename \n"+
                         "3) Output status filename");
      System.exit(1);
    }
    System.out.println("Processing of batch TEST authorisations with detail data\n"+
                     "Parameters: \n "+_astrArgs[0]+"\n "+_astrArgs[1]+"\n"+_astrArgs[2]);
    try {
      oTPOS = new BatchAuthor(_astrArgs[0]); 
      oTPOS.processBatch(_astrArgs[1], _astrArgs[2]);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    System.exit(0);
  }
}
