/*
 * Checks each detail line of one payment message, keeps a running total of the line amounts and
 * compares it with the message's authorised amount; it also turns an XML string of detail lines
 * into tables of field values. For each line, startDetailData raises the line counter, and then
 * endDetailData reads that line's fields from the current property set, checks them, adds the line
 * total and hands over to the base class. Once all lines are in, validateDetailData compares the
 * sum with the TPAmount property and records an error text if they differ. The static parse method
 * runs separately on a fresh handler: nextLine cuts the input into DETAILDATALIST blocks, and
 * parseLine pulls each known field from a block.
 */
package com.calrazo.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The purpose of this class is to handle detail data in an EPN special way!
 */
class EPN_DD_Handler extends BaseDetailDataHandler {

    /**
     * Name under which FIELD_NAMES is registered with the base class.
     */
    private static final String detailDataType = "DetailDataList";
    /**
     * Counts the detail lines of this handler, that is of one message; error messages use it as
     * the current detail line.
     */
    private int lineNumber = 0;
    /**
     * Stays empty until validateDetailData finds a mismatch, and nothing here clears it again.
     */
    private String validationError = "";
    /**
     * Sum of TotTotAmount over every line that passed endDetailData, compared with TPAmount in
     * validateDetailData.
     */
    long m_lTotTotAmount = 0;
    private static final String[] FIELD_NAMES = { 
      "OrderNumber",
      "OrderDate",
      "InvoiceNumber",
      "Reference",
      "Description",
      "PartNumber",
      "Quantity",
      "NetPartPrice",
      "Price",
      "VAT",
      "VATPct",
      "TotTotAmount",
      "Discount",
      "DiscountPct",
      "DetailTotalAmount",
      "DeliveryDate",
      "CostType",
      "CostCenter",
      "DeliveryAddress",
      "InvoiceDate",
      "TPErrorText",
      "TPErrorNumber"
    };

    /**
     * Registers the detail data type and its field names.
     */
    protected void setHandlerData()
    {
        addDetailDataType(detailDataType, FIELD_NAMES);
    }

    
    /**
     * A value that is null, empty or contains a newline is rejected, and the message carries the
     * current line number.
     */
    private void checkText(String _strData, String _strFieldName) throws IllegalArgumentException {
        if((_strData == null) || (_strData.length()==0))
            throw new IllegalArgumentException(_strFieldName+" is missing in detail data line "+lineNumber+".");
        if(_strData.indexOf('\n') > -1)
            throw new IllegalArgumentException(_strFieldName+" contains newline character in line "+lineNumber+".");
    }

    public void startDetailData(String _strDetailDataType) throws IllegalArgumentException {
        super.startDetailData(_strDetailDataType);
        lineNumber++;
    }

    private void checkDate(String _strData, String _strFieldName) throws IllegalArgumentException {
        SimpleDateFormat _oDateFormat = new SimpleDateFormat("ddMMyyyy");
        // With leniency off, an impossible date such as 31022020 fails to parse instead of rolling
        // over into March.
        _oDateFormat.setLenient(false);

        if((_strData == null) || (_strData.length()==0))
            throw new IllegalArgumentException(_strFieldName+" missing in detail data line "+lineNumber+".");
        
        try
        {
            _oDateFormat.parse(_strData);
        }
        catch(ParseException pe)
        {
            throw new IllegalArgumentException(_strFieldName+" does not match ddmmyyyy format in line "+lineNumber+".("+_strData+")");
        }
            
    }

    private long parseLongField(String _strData, String _strFieldName) throws IllegalArgumentException {
        long lData;
        if((_strData == null) || (_strData.length()==0))
            throw new IllegalArgumentException(_strFieldName+" missing in detail data line "+lineNumber+".");
        
        try
        {
            // Long.valueOf rejects decimals and empty values, so "12.50" ends up as a "must be a
            // legal number" error.
            lData = Long.valueOf(_strData).longValue();
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(_strFieldName+" must be a legal number. Line "+lineNumber+".("+_strData+")");
        }
        
        return lData;
    }

    private void checkPositiveNumber(String _strData, String _strFieldName) throws IllegalArgumentException {
        if((_strData == null) || (_strData.length()==0))
            throw new IllegalArgumentException(_strFieldName+" missing in detail data line "+lineNumber+".");
        
        // Only a leading minus is rejected, so "0" passes as a positive number.
        if(_strData.charAt(0) == '-')
            throw new IllegalArgumentException(_strFieldName+" must be a positive number. Line "+lineNumber+".");
        try
        {
            // The parsed value is discarded; only the check that it parses matters.
            Long.valueOf(_strData).longValue();
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(_strFieldName+" must be a legal number. Line "+lineNumber+".");
        }
            
    }

    /**
     * The checks run in a fixed order and the first failure throws, so only one error per line is
     * reported and the base endDetailData is not reached for that line.
     */
    public void endDetailData() throws IllegalArgumentException {
        String _strFieldName;
        String _strProp;

        //InvoiceNumber 
        _strFieldName = "InvoiceNumber";
        _strProp = (String)m_oCurrentPropertySet.get("InvoiceNumber");
        checkText(_strProp, _strFieldName);
        
        //InvoiceDate
        _strFieldName = "InvoiceDate";
        _strProp = (String)m_oCurrentPropertySet.get("InvoiceDate");
        checkDate(_strProp, _strFieldName);
        
        //DeliveryAddress
        _strFieldName = "DeliveryAddress";
        _strProp = (String)m_oCurrentPropertySet.get("DeliveryAddress");
        checkText(_strProp, _strFieldName);

        //DeliveryDate
        _strFieldName = "DeliveryDate";
        _strProp = (String)m_oCurrentPropertySet.get("DeliveryDate");
        // DeliveryDate is optional: it is checked only when present and non-empty.
        if(_strProp != null && _strProp.length()>0)
            checkDate(_strProp, _strFieldName);

        //Description
        _strFieldName = "Description";
        _strProp = (String)m_oCurrentPropertySet.get("Description");
        checkText(_strProp, _strFieldName);
        
        //Price
        _strFieldName = "Price";
        _strProp = (String)m_oCurrentPropertySet.get("Price");
        long _lPrice = parseLongField(_strProp, _strFieldName);

        //VATPct
        _strFieldName = "VATPct";
        _strProp = (String)m_oCurrentPropertySet.get("VATPct");
        checkPositiveNumber(_strProp, _strFieldName);

        //VAT
        _strFieldName = "VAT";
        _strProp = (String)m_oCurrentPropertySet.get("VAT");
        long _lVAT = parseLongField(_strProp, _strFieldName);

        //TotTotAmount
        _strFieldName = "TotTotAmount";
        String _stTotTotAmount = (String)m_oCurrentPropertySet.get("TotTotAmount");
        // This separate check gives a missing total its own message before parseLongField would
        // report it.
        if(_stTotTotAmount == null || _stTotTotAmount.length()==0)
            throw new IllegalArgumentException("Total amount in detail data is missing in line "+lineNumber+".");

        // Total may differ from Price + VAT by at most 100 (1.0)
        long _lTotTot = parseLongField(_stTotTotAmount, "TotTotAmount");
        // Example: with Price 1000 and VAT 250, any total from 1150 to 1350 is accepted.
        if(_lTotTot < _lPrice + _lVAT - 100 || _lTotTot > _lPrice + _lVAT + 100)
            throw new IllegalArgumentException("The difference between Price + VAT and Total Amount is more than 1.0 in line "+lineNumber+".");

        //OrderDate
        _strFieldName = "OrderDate";
        String _stOrderDate = (String)m_oCurrentPropertySet.get("OrderDate");
        if(_stOrderDate != null && _stOrderDate.length()>0)
            checkDate(_stOrderDate, _strFieldName);


        //DiscountPct
        _strFieldName = "DiscountPct";
        _strProp = (String)m_oCurrentPropertySet.get(_strFieldName);
        // Unlike the optional dates, an empty DiscountPct is still checked and fails as missing;
        // only an absent value is skipped.
        if(_strProp != null)
            checkPositiveNumber(_strProp, _strFieldName);
        
        // Added only after every check passed, so a rejected line never affects the running total.
        m_lTotTotAmount += _lTotTot;
        super.endDetailData();
    }

    /**
     * Returns the validationError.
     * 
     * @return String
     */
    public String getValidationError() {
        return validationError;
    }

    /**
     * Checks that the summed detail amounts match the authorised amount.
     * 
     * @param _oMsgToSend
     * @return boolean true if the amounts match, false otherwise
     */
    public boolean validateDetailData(ClientTPOS3Message _oMsgToSend) {
        //Authorized amount
        long _lAuthAmount=0;
        try
        {
            // A missing or non-numeric TPAmount makes Long.valueOf throw, and the authorised
            // amount then falls back to 0.
            _lAuthAmount = Long.valueOf(_oMsgToSend.getProperty(TPOS3Defs.prop2Tag("TPAmount"))).longValue();
        }
        catch(Exception e)
        {
            _lAuthAmount=0;
        }
        if(_lAuthAmount != m_lTotTotAmount)
            validationError = " Total detail amount does not match total authorisation amount. Auth. amount = "+_lAuthAmount+", Detail Amount = "+m_lTotTotAmount;
        // Returns true only for an exact match; the ±100 tolerance applies to each line, not to
        // the sum.
        return (_lAuthAmount == m_lTotTotAmount);
    }

    /*########################               XML PART               ############*/


    private static String LINE_START_TAG = "<DETAILDATALIST";
    /**
     * Matching is case-sensitive, so only upper-case tags are recognised.
     */
    private static String LINE_END_TAG = "</DETAILDATALIST>";
    
    /**
     * Input not yet consumed; nextLine shortens it after each block it returns.
     */
    private String xmlData;
    
    private String nextLine() {
        try
        {
            int iStartPos = xmlData.indexOf(LINE_START_TAG);
            int iEndPos = xmlData.indexOf(LINE_END_TAG);

            // If either tag is missing, parsing ends and null is returned. If the end tag comes
            // before the start tag, substring throws; the exception is caught and null is returned
            // too.
            if(iStartPos>-1 && iEndPos>-1)
            {
               // The returned block starts at the opening tag, with its attributes, and stops just
               // before the closing tag.
               String line = xmlData.substring(iStartPos, iEndPos);
               xmlData = xmlData.substring(iEndPos+ LINE_END_TAG.length());
               return line;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null; 
    }

 private String extractElement( String _line, String _elementName)
    {
        try
        {
            // The closing '>' keeps "<VAT>" from matching "<VATPCT>"; only the first occurrence in
            // the block is used.
            int iStart = _line.indexOf("<"+_elementName.toUpperCase()+">");
            int iEnd = _line.indexOf("</"+_elementName.toUpperCase()+">");

            if (iStart==-1 || iEnd == -1) return null;


            // Skips the opening tag of name length plus 2 characters; for "<PRICE>1250</PRICE>"
            // the value starts 7 characters after iStart and yields "1250".
            return _line.substring( iStart+_elementName.length()+2, iEnd);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
/**
 * 
 * @param _line
 * @return table of field values keyed by upper-case field name
 */
    private Hashtable parseLine(String _line)
    {
         Hashtable retTable = new Hashtable();
         // Fields missing from a block are left out of the table, since a Hashtable cannot hold
         // null values.
         for (int i=0; i< FIELD_NAMES.length; i++)
         {
             String fieldvalue = extractElement(_line, FIELD_NAMES[i]);
             if(fieldvalue!=null)
                 retTable.put(FIELD_NAMES[i].toUpperCase(), fieldvalue);
         }
         return retTable;
     }
/**
 * 
 * @param xmlAtt
 * @return Vector of parsed lines
 */
    private Vector parseAll(String xmlAtt)
    {
         try
         {Vector oVect = new Vector();
         
             // Must be set before nextLine, which reads and consumes this field.
             xmlData = xmlAtt;
             String line = nextLine(); 
             while (line!=null)
             {
                 oVect.add( parseLine(line));
                 line = nextLine(); 
             }
             return oVect;
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
         return null;
     }
     

     
    
/**
 * 
 * @param xmlAtt
 * @return Vector of parsed lines or null if incorrect.
 */
    public static Vector parse( String xmlAtt)
    {
        // Each call uses its own handler, so xmlData is never shared between parses; no field
        // checks run on this path.
        EPN_DD_Handler oHandler= new EPN_DD_Handler();
        
        return oHandler.parseAll( xmlAtt);
     }
     
}
