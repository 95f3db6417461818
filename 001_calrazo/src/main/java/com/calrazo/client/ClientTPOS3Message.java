/*
 * Represents one TPOS3 protocol message: a message type ID (mtid) plus an optional, ordered list
 * of raw byte-array attachments, built on the element handling it inherits from ClientMessage. The
 * string constants name the TPnnn tags that message elements can carry. createNewMessage builds an
 * instance only for a fixed set of accepted type IDs. For the wire, writeWithAttachments buffers
 * the writeTo output, then sends it and each attachment as length-prefixed blocks ended by a zero
 * length, and readAttachments reads that attachment tail back. The attachment Vector is created
 * lazily and stays null until the first attachment is added or copied.
 */
package com.calrazo.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Vector;

class ClientTPOS3Message extends ClientMessage          
{
    ////////////////////////////////////////
    // All possible tags used in any message

    // authorisation messages
    public static final String TAG_PAN								= "TP002";      
    public static final String TAG_AMOUNT							= "TP004";	
    public static final String TAG_EXPIRE 							= "TP014";
    public static final String TAG_MERCHANTCATCODE 					= "TP018";
    public static final String TAG_POSDATACODE						= "TP022";
    public static final String TAG_TRACK2							= "TP035";    
    public static final String TAG_TRACK3							= "TP036";  
    public static final String TAG_INTRETRREF						= "TP037";   
    public static final String TAG_AUTHIDRESP						= "TP038";
    public static final String TAG_ACTIONCODE						= "TP039";
    public static final String TAG_MERCHANTNUMAUTHOR				= "TP042";
    public static final String TAG_TRACK1							= "TP045";  
    public static final String TAG_CURRENCY							= "TP049";   
    public static final String TAG_PIN							    = "TP052";   
        
    // central & local server messages
    public static final String TAG_USER 							= "TP201";
    public static final String TAG_PASSWORD 						= "TP202";         
    public static final String TAG_AUTHORAMOUNT 					= "TP207";
    public static final String TAG_AUTHORCURRENCY 					= "TP208";
    public static final String TAG_SUBMISSIONAMOUNT 				= "TP209";
    public static final String TAG_SUBMISSIONCURRENCY 				= "TP210";
    public static final String TAG_CASHBACKAMOUNT		 			= "TP211";
    public static final String TAG_CASHBACKCURRENCY 				= "TP212";                
    public static final String TAG_CUSTREF		 					= "TP215";
    public static final String TAG_TILLREF 							= "TP216";                
    public static final String TAG_MERCHREF		 					= "TP217";               
    public static final String TAG_ADDRESSVERIFY                    = "TP218";
    public static final String TAG_NUMPAYMENTS          			= "TP219";
    public static final String TAG_FIRSTPAYMENT	                    = "TP220";
    public static final String TAG_DATE                             = "TP221";
    public static final String TAG_TIME 							= "TP222";
    public static final String TAG_BRANDNAME 						= "TP223";      
    public static final String TAG_BATCHNUMBER                      = "TP224";
    public static final String TAG_POSSERIALNUM			          	= "TP225";
    public static final String TAG_LOCATIONNUMBER			        = "TP226";
    public static final String TAG_POSNUMBER                        = "TP227";
    public static final String TAG_CARDTYPENAME                     = "TP228";
    public static final String TAG_AUTHCODE		                    = "TP229";
    public static final String TAG_AUTHENTMETHOD					= "TP230";
    public static final String TAG_TRANSTYPE                        = "TP232";
    public static final String TAG_TRANSNUM			                = "TP233";
    public static final String TAG_VOIDEDTRANSNUM		            = "TP234";
    public static final String TAG_TIMEZONE		                    = "TP235";      
    public static final String TAG_CARDHOLDPRESENCE		            = "TP241";
    public static final String TAG_REVINTRETRREF                    = "TP242";
    public static final String TAG_MERCHANTNUMSUBM  			    = "TP243";
    public static final String TAG_MERCHANTNAME          			= "TP244";
    public static final String TAG_MERCHANTLOCNAME          		= "TP245";
    public static final String TAG_MERCHANTLOCSTREET 				= "TP246";
    public static final String TAG_MERCHANTLOCZIP		            = "TP247";
    public static final String TAG_MERCHANTLOCCITY                  = "TP248";
    public static final String TAG_MERCHANTLOCSTATE                 = "TP249";                     
    public static final String TAG_MERCHANTLOCCOUNTRYA2             = "TP250";
    public static final String TAG_MERCHANTLOCCOUNTRYA3             = "TP251";
    public static final String TAG_MERCHANTLOCCOUNTRYNUM            = "TP252";
    public static final String TAG_CARDBRANDID                      = "TP253";
    public static final String TAG_CARDTYPEID                       = "TP254";    
    public static final String TAG_AUTHSRC_ID 				        = "TP256";
    public static final String TAG_AUTHSRC_FWD_ID 					= "TP257";
    public static final String TAG_AUTHSRC_ACQ_ID					= "TP258";
    public static final String TAG_AUTHSRC_AUTH_AGNT_ID			    = "TP259";
    public static final String TAG_AUTHSRC_RCV_ID		            = "TP260";
    public static final String TAG_AUTHSRC_AUTH_COUNTRY             = "TP261";
    public static final String TAG_AUTHSRC_FWD_COUNTRY              = "TP262";
    public static final String TAG_AUTHSRC_ACQ_COUNTRY              = "TP263";
    public static final String TAG_AUTHSRC_RCV_COUNTRY              = "TP264";
    public static final String TAG_MERCHANTNUMOTHER 				= "TP265";
    public static final String TAG_CASHBACKSUBMAMOUNT	            = "TP266";
    
    public static final String TAG_CASHBACKSUBMCURR                 = "TP267";
    
    public static final String TAG_ADVISERESPCODE           		= "TP268";
    public static final String TAG_DATETIMEFROM        		        = "TP269";
    public static final String TAG_DATETIMETO         		        = "TP270";
    public static final String TAG_SEPERATOR 						= "TP271";
    public static final String TAG_GROUPBYFLAGS                     = "TP272";
    public static final String TAG_COUNTONLY            		    = "TP273";
    public static final String TAG_LINECOUNT			            = "TP274";
    public static final String TAG_INCOMPLETEFLAG			        = "TP275"; 
    public static final String TAG_LISTDATA		                    = "TP276";
    public static final String TAG_CARDCHAR		                    = "TP277";
    public static final String TAG_ADDDELAY		                    = "TP278";
    
    public static final String TAG_DELAYREASON		                    = "TP279";
    
    public static final String TAG_SECFRONTSERVERROLE              = "TP282";
    public static final String TAG_ISSUERRESPCODE                  = "TP283";
    public static final String TAG_CURRCODENUMERIC                 = "TP284";
    public static final String TAG_CURRCODEEXPONENT                = "TP285";
    public static final String TAG_AUTHORCURRCODENUMERIC           = "TP286";
    public static final String TAG_AUTHORCURRCODEEXPONENT          = "TP287";
    public static final String TAG_SUBMCURRCODENUMERIC             = "TP288";
    public static final String TAG_SUBMCURRCODEEXPONENT            = "TP289";
    
    public static final String TAG_VOIDEDAUTHORIDRESPONSE          = "TP290";
    
    public static final String TAG_AUTHPATHREASONCODE              = "TP291";
    
    public static final String TAG_DETAILEXPECTED                  = "TP292";
    
    public static final String TAG_CVC2                            = "TP293";
    
    public static final String TAG_MOBRULE                         = "TP294";
    
    public static final String TAG_UTCDATE   		               = "TP295";
    public static final String TAG_UTCTIME                         = "TP296";
    public static final String TAG_OPENEDBATCHNUMBER               = "TP297";
    public static final String TAG_CLOSINGBATCHNUMBER              = "TP298";
     
    public static final String TAG_SPSSQ                  	      = "TP800";
    public static final String TAG_SPNAMEADDRESS                   = "TP801";
    public static final String TAG_SPHOMEPHONE                     = "TP802";
    public static final String TAG_SPWORKPHONE                     = "TP803";
    public static final String TAG_SPDOWNPAYMENT                   = "TP804";
    public static final String TAG_SPLOANFEE                       = "TP805";
    public static final String TAG_SPTRANSFEE                      = "TP806";
    public static final String TAG_SPREGISTRATIONTAX               = "TP807";
    public static final String TAG_SPLOANTAX                       = "TP808";
    public static final String TAG_SPINTERESTRATE                  = "TP809";
    public static final String TAG_SPAGREEMENTTYPE                 = "TP810";
    public static final String TAG_SPSALESPERSON                   = "TP811";
    public static final String TAG_SPDESCRIPTION                   = "TP812";
    public static final String TAG_SPISSUEDATE                     = "TP813";
    public static final String TAG_SPCASHPRICE                     = "TP814";
    public static final String TAG_SPFIXEDINTEREST                 = "TP815";
    
    public static final String TAG_CPSNETWORKPROBLEM               = "TP901";    
    
    
    // TPOS tags
    public static final String TAG_POSID							= "TP041";    
    public static final String TAG_MERCHANTID			    		= "TP203";          
    public static final String TAG_LOCATIONID			    		= "TP204";          
    public static final String TAG_LOCALSERVERID 					= "TP205";        
    public static final String TAG_ERRORNUMBER  					= "TP236";
    public static final String TAG_ERRORTEXT                        = "TP237";                
    public static final String TAG_TOTALRESPONSECODE           		= "TP238";  
    public static final String TAG_INTERNALERRCODE     		        = "TP239";  
    public static final String TAG_ISSUERRESPONSETEXT               = "TP240"; 
    public static final String TAG_CONFIGTYPES                      = "TP280";
    public static final String TAG_TABLEDATA                        = "TP281";
    

    /**
     * Package-visible count stored by setExpectedNumAttachments; it is kept apart from the real
     * attachment list, so getNumAttachments and the wire format never read it.
     */
    int m_iExpectedNumAttachments = 0;	    
    /**
     * Lazily created list of byte[] attachments, kept in insertion order. Null means "no
     * attachments", so every accessor below checks for null before touching it.
     */
    private Vector attachments = null;
    
	/**
	 * Message type ID. It is written into the header and description exactly as stored, in
	 * whatever case the caller passed.
	 */
	private String mtid;
   
	public ClientTPOS3Message(String _strMTID)
	{
	    mtid = _strMTID;
	}

	/**
	 * Leaves mtid null. Until setMTID is called, description() returns "TPOS3:null" and the header
	 * carries mtid="null", because Java string concatenation renders null that way.
	 */
	public ClientTPOS3Message()
	{        
	}
	
	/**
	 * Copies the template's elements through the inherited copyElementsFromMessage. Attachments
	 * are not copied here; use copyAttachmentsFromMessage for those.
	 */
	public ClientTPOS3Message(String _strMTID, ClientMessage _oTemplate)
	{
	    mtid = _strMTID;
	    
	    this.copyElementsFromMessage(_oTemplate);
	}	
	
	public void setMTID(String _strMTID)
	{
	    this.mtid = _strMTID;
	}
	
	public String getMTID()
	{
	    return mtid;
	}
	
	public void setExpectedNumAttachments(int _iNum)
	{
	    m_iExpectedNumAttachments = _iNum;
	}
	
    public String description()
    {
        // Combines a fixed prefix with the type ID, e.g. mtid "C_AUTH_REQ" gives
        // "TPOS3:C_AUTH_REQ".
        return "TPOS3:" + mtid;
    }
    
    public int getNumAttachments()
    {
        // A list that was never created counts as empty, so callers such as writeMessageHeader and
        // the write loop get 0 rather than a NullPointerException.
        if (attachments == null)
            return 0;
        
        return attachments.size();
    }
    
    public void addAttachment(byte[] _abytAttachment)
    {
        // The list is created on the first add, so a message without attachments never allocates a
        // Vector.
        if (attachments == null)
            attachments = new Vector();
        
        attachments.add(_abytAttachment);
    }
    
    public byte[] getAttachment(int _iNum)
    {
        // Returns null both when no list exists and when the index is out of range, because the
        // Vector's index exception is caught below.
        if (attachments == null)
            return null;
        
        try
        {
            return (byte[])attachments.get(_iNum);
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     *
     * @return true, if attachment removed; otherwise false
     */
    public boolean removeAttachment(int _iNum)
    {
        if (attachments == null)
            return false;
        
        try
        {
            // Vector.remove(int) returns the removed element, so this is true for any stored
            // non-null array. Later attachments shift down one index; removing index 0 of three
            // leaves the old index 1 at index 0.
            return (attachments.remove(_iNum) != null);
        }
        catch(Exception e)
        {
            // An out-of-range index throws inside Vector.remove and is reported as false instead
            // of propagating.
            return false;
        }
    }

    protected void writeMessageHeader(Writer writer) throws IOException
    {
        // Emits the opening MESSAGE element with the type ID and current attachment count, e.g.
        // mtid "L_AUTH_RSP" with 2 attachments gives <MESSAGE mtid="L_AUTH_RSP" attachments="2">
        // followed by a newline.
        writer.write("<MESSAGE mtid=" + "\"" + mtid + "\" " 
            + "attachments" + "=" + "\""
            + String.valueOf(getNumAttachments()) + "\">\n");        
    }    
    
    protected String getApplication()
    {
        // Fixed application identifier for this message family.
        return "tpos3";
    }

    protected String getVersion()
    {
        // Fixed protocol version string for this message family.
        return "3.1";
    }     
    
    public static ClientTPOS3Message createNewMessage(String _strMTID) throws Exception
    {
        // Matches the requested type ID case-insensitively against the accepted list, so
        // "c_auth_req" is accepted, and the ID is stored in the case given. A null argument throws
        // NullPointerException from the first equalsIgnoreCase call.
        if (_strMTID.equalsIgnoreCase("C_CACERT_REQ"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("L_CACERT_RSP"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("C_CL_SSLKEY_REQ"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("L_CL_SSLKEY_RSP"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("X_TRACE"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("C_NEW_BATCH_REQ"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("L_NEW_BATCH_RSP"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("C_AUTH_REQ"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("L_AUTH_RSP"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("X_WAIT_LONG"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("C_CARD_TYPE_REQ"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("L_CARD_TYPE_RSP"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("C_TRANS_LIST_REQ"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("L_TRANS_LIST_RSP"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("C_TRANSACTION_REQ"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("L_TRANSACTION_RSP"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("C_VOID_REQ"))
            return new ClientTPOS3Message(_strMTID);
        else if (_strMTID.equalsIgnoreCase("L_VOID_RSP"))
            return new ClientTPOS3Message(_strMTID);        
        else if (_strMTID.equalsIgnoreCase("C_MOB_REQ"))
            return new ClientTPOS3Message(_strMTID);        
        else if (_strMTID.equalsIgnoreCase("L_MOB_RSP"))
            return new ClientTPOS3Message(_strMTID);                    
        else if (_strMTID.equalsIgnoreCase("C_TRANS_DOC"))
            return new ClientTPOS3Message(_strMTID);        
        else if (_strMTID.equalsIgnoreCase("L_TRANS_DOC_ACK"))
            return new ClientTPOS3Message(_strMTID);                    
        else if (_strMTID.equalsIgnoreCase("C_CALCULATE_REQ"))
            return new ClientTPOS3Message(_strMTID);        
        else if (_strMTID.equalsIgnoreCase("L_CALCULATE_RSP"))
            return new ClientTPOS3Message(_strMTID);     
        else if (_strMTID.equalsIgnoreCase("L_VOID_ACK"))
            return new ClientTPOS3Message(_strMTID);        
	    else if (_strMTID.equalsIgnoreCase("C_VOID_CONF"))
	        return new ClientTPOS3Message(_strMTID);      
	    else if (_strMTID.equalsIgnoreCase("C_CANCEL_AUTH_Q"))
	        return new ClientTPOS3Message(_strMTID);      
	    else if (_strMTID.equalsIgnoreCase("L_CANCEL_AUTH_ACK"))
  	        return new ClientTPOS3Message(_strMTID);      	        
        
        
        // Any ID not in the list above ends here, so callers get an exception rather than a
        // message with an unrecognised type.
        throw new Exception("Unknown message");
    }     
    
	public void copyAttachmentsFromMessage(ClientTPOS3Message _oFromMsg)
	{
		// If the source has no list, this message's existing attachments are left unchanged rather
		// than cleared.
		if (_oFromMsg.attachments != null)
		{
			// The new Vector holds the same byte[] references as the source, so changing an
			// array's contents affects both messages, while adding or removing entries affects
			// only this one.
			attachments = new Vector(_oFromMsg.attachments);
		}
	}    
	
	/**
	 * Reads only the attachment tail written by writeWithAttachments, so the stream must already
	 * be positioned past the message's own length-prefixed block. Each block read is appended
	 * after any attachments already held.
	 */
	public void readAttachments(InputStream _oIS) throws IOException
	{
	    try
        {            
            // read attachments, if any
            int iLength = CommUtils.readInt(_oIS);

            // A zero length is the terminator that writeWithAttachments writes after the last
            // attachment. For lengths 10, 5, 0, two attachments of 10 and 5 bytes are added.
            while (iLength != 0)
            {
                // A length of -1 from readInt is treated as the stream ending before the
                // terminator and becomes an IOException.
                if (iLength == -1)
                    throw new java.io.IOException("Unexpected end of stream");

                byte[] abytAtt = CommUtils.readBlock(_oIS, iLength);
                
                addAttachment(abytAtt);
                
                iLength = CommUtils.readInt(_oIS);                    
            }            
        }            
        catch(NoMessageException e)
        {
            // Running out of input inside readInt or readBlock is reported to callers as the same
            // IOException as the -1 case.
            throw new java.io.IOException("Unexpected end of stream");
        }
	}
	
	/**
	 * Returns only what writeTo produces, decoded with the platform default charset. The
	 * length-prefixed attachment blocks that writeWithAttachments adds are not part of this
	 * string.
	 */
	public String getAttachmentsString() throws IOException
	{
	    ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
	    
	    this.writeTo(oBOS);
	    
	    oBOS.flush();
	    
	    return new String(oBOS.toByteArray());
	}       
	
	   
    /**
     * Writes message + attachments to the output stream
     *    
     */
    public void writeWithAttachments(OutputStream _oOS)
        throws java.io.IOException
    {
        // The message is rendered into memory first because its total byte length has to be
        // written before its bytes.
        ByteArrayOutputStream oBOS = new ByteArrayOutputStream();
        
        this.writeTo(oBOS);
        
        oBOS.flush();
        
        byte[] abytMsgData = oBOS.toByteArray();
        int iLength = abytMsgData.length;
        // write data length and data
        CommUtils.writeInt(_oOS, iLength);
        CommUtils.writeBlock(_oOS, abytMsgData);
        
        // write attachments
        for (int n = 0; n < getNumAttachments(); n++)
        {
            // Attachments are sent in list order, which readAttachments on the receiving side
            // keeps by appending.
            byte[] abytAttData = getAttachment(n);
            iLength = abytAttData.length;
            CommUtils.writeInt(_oOS, iLength);
            CommUtils.writeBlock(_oOS, abytAttData);
        }    
        
        // write final zero length
        CommUtils.writeInt(_oOS, 0);            
    
        // Flushes so the whole frame, including the zero terminator, leaves any buffering in the
        // given stream before the method returns.
        _oOS.flush();
    }    
}
